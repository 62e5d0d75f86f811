/*
 * Starts the Capacitor bridge activity with the gateway plugin registered, before super.onCreate
 * builds the bridge.
 */
package it.ixneza.cloud.wm;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "THD";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        this.registerPlugin(GatewayPlugin.class);

        super.onCreate(savedInstanceState);



    }



}
