/*
 * Pairs a device UUID string with the command callback that serves it, both set at construction.
 */
package it.ixneza.cloud.wm;

class BLECallbackForDevice {

    public String UUID;
    public BluetoothGattCallbackDeviceCmd callbackDeviceCmd;

    public  BLECallbackForDevice(String uuid, BluetoothGattCallbackDeviceCmd callback){
        this.UUID = uuid;
        this.callbackDeviceCmd = callback;
    }

}
