package it.ixneza.cloud.wm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Base GATT callback that keeps a reference to the plugin and, as realidCallback does, discovers
 * services once connected, hands each characteristic whose UUID contains the given service and
 * characteristic strings to sendData, and on disconnection closes the gatt and reports the given
 * activity to plugin.manageDisconnection.
 */
abstract class BluetoothGattCallbackThd extends BluetoothGattCallback {
    private static final String TAG = "THD-GWPLUGIN-BLE-CB";

    public GatewayPlugin plugin;
    private final String activity;
    private final String DEVICE_SERVICE_ID;
    private final String DEVICE_CHARACTERISTIC_ID;

    /**
     * The plugin is stored as given, with no null check.
     */
    public BluetoothGattCallbackThd(GatewayPlugin pl, String activity, String servUUID, String charUUID) {
        super();
        this.plugin = pl;
        this.activity = activity;
        this.DEVICE_SERVICE_ID = servUUID;
        this.DEVICE_CHARACTERISTIC_ID = charUUID;
    }

    protected abstract void sendData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(TAG, activity + " connected to GATT server.");
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(TAG, activity + " disconnected from GATT server. STATUS: " + status);
            gatt.close();
            plugin.manageDisconnection(activity, status);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "onServicesDiscovered received: " + status);
            gatt.disconnect();
            return;
        }
        boolean found = false;
        for (BluetoothGattService bgs : gatt.getServices()) {
            if (bgs.getUuid().toString().contains(DEVICE_SERVICE_ID)) {
                for (BluetoothGattCharacteristic c : bgs.getCharacteristics()) {
                    if (c.getUuid().toString().contains(DEVICE_CHARACTERISTIC_ID)) {
                        found = true;
                        sendData(gatt, c);
                    }
                }
            }
        }
        // Without a matching characteristic nothing is sent, so the connection is ended here.
        if (!found) {
            gatt.disconnect();
        }
    }

    /**
     * A command as the device reads it: the command byte, then each field after one byte with its
     * length.
     */
    protected static byte[] frame(int command, byte[]... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(command);
        for (byte[] field : fields) {
            out.write(field.length);
            out.write(field, 0, field.length);
        }
        return out.toByteArray();
    }
}
