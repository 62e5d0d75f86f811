/*
 * Abstract GATT callback that holds a device UUID and one command byte array, and sends the
 * command through the subclass's sendData. The gatt and characteristic it sends on are protected
 * fields that this class never assigns, so a subclass must set them before newCmd is called.
 * newCmd replaces the stored command and sends it at once. connected starts false and firstRun
 * starts true, and nothing here changes either.
 */
package it.ixneza.cloud.wm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

abstract class BluetoothGattCallbackDeviceCmd extends BluetoothGattCallback {
    private static final String TAG = "THD-GWPLUGIN-BLE-CB-CMD";

    public GatewayPlugin plugin;

    public bleDeviceUtil util;

    public byte[] cmd;

    public String UUID;

    protected BluetoothGatt mGatt;
    protected BluetoothGattCharacteristic bleCharatteristic;

    public boolean connected;
    public boolean firstRun;

    public BluetoothGattCallbackDeviceCmd(GatewayPlugin pl, bleDeviceUtil us, byte[] bs, String UUID) {
        super();
        this.plugin = pl;
        this.util = us;
        this.cmd = bs;
        this.UUID = UUID;
        this.connected = false;
        this.firstRun = true;
    }

    protected abstract void sendData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);


    public void newCmd(byte[] bs){
        this.cmd = bs;
        Log.i(TAG, "NEW CMD " + this.UUID);
        sendData(this.mGatt, this.bleCharatteristic);

    }
    public abstract void disconnect();

}
