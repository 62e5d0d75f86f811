/*
 * Pairs a device's parsed scan data with its BluetoothDevice.
 */
package it.ixneza.cloud.wm.data;

import android.bluetooth.BluetoothDevice;

public class deviceHandle {

    public deviceFromBle ble;
    public BluetoothDevice device;

    public deviceHandle(deviceFromBle blei, BluetoothDevice devicei){
        ble = blei;
        device = devicei;
    }
}
