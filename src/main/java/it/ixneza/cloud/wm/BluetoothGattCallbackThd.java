package it.ixneza.cloud.wm;

import android.bluetooth.BluetoothGattCallback;

/**
 * Base GATT callback that only keeps a reference to the plugin.
 */
abstract class BluetoothGattCallbackThd extends BluetoothGattCallback {

    public GatewayPlugin plugin;

    /**
     * The plugin is stored as given, with no null check.
     */
    public BluetoothGattCallbackThd(GatewayPlugin pl) {
        super();
        this.plugin = pl;
    }

}
