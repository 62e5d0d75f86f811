/*
 * Stand-in for the Capacitor bridge (com.getcapacitor). The real one needs AppCompat's resources
 * and a WebView running the web app, which the Android host here (Robolectric) does not run.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/**
 * Base of a plugin; the bridge creates it and sets its id.
 */
public class Plugin {

    Bridge bridge;
    String pluginId;

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    /** Sends an event to the web app's listeners of eventName on this plugin. */
    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(pluginId, eventName, data);
    }

    /** A permission result for one of the request codes that the plugin's @NativePlugin declares. */
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** The hosting activity is being destroyed. */
    protected void handleOnDestroy() {
    }
}
