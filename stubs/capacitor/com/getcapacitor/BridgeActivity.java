/*
 * Stand-in for the Capacitor bridge (com.getcapacitor). The real one needs AppCompat's resources
 * and a WebView running the web app, which the Android host here (Robolectric) does not run.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity that hosts the web app: it creates the bridge, with the plugins registered before,
 * when it is created.
 */
public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    protected Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, initialPlugins);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bridge.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
