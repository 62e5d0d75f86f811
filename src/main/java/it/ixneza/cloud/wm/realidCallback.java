/*
 * Runs a GATT exchange with one device: on connection it discovers services, finds characteristics
 * whose UUID text contains the configured service and characteristic IDs, and hands each one to
 * sendData. While plugin.idToWrite is set, sendData writes a fixed three-byte value and clears the
 * flag. When that write completes, the callback runs sendData again, which now reads. A read reply
 * starting with 0x02 is turned into an ID string and sent as a "bleDeviceID" event. Every read
 * ends in disconnect, and the disconnect callback closes the gatt and reports to
 * plugin.manageDisconnection with "realid".
 */
package it.ixneza.cloud.wm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.List;

public class realidCallback extends BluetoothGattCallback {

    private static final String TAG = "THD-GWPLUGIN-REALID" ;

    private GatewayPlugin plugin;
    private final String DEVICE_SERVICE_ID ;
    private final String DEVICE_CHARACTERISTIC_ID ;

    public realidCallback( GatewayPlugin gw, String servUUID, String charUUID ) {
        this.plugin = gw;
        this.DEVICE_SERVICE_ID = servUUID;
        this.DEVICE_CHARACTERISTIC_ID = charUUID;
    }


    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Service discovery is only started once the link is up; its result arrives in
        // onServicesDiscovered.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
            Log.i(TAG, "AAA Connected to GATT server.");
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            Log.i(TAG, "####### BBBB Disconnected from GATT server. STATUS: " + status);
            // Closing the gatt before calling the plugin frees this connection whatever the plugin
            // does next.
            gatt.close();
            plugin.manageDisconnection("realid", status);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        boolean found = false;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> services = gatt.getServices();

            for (BluetoothGattService bgs : services) {
                // The match uses contains on the UUID text, so a short ID matches as a substring
                // of the full lowercase UUID string.
                if( bgs.getUuid().toString().contains(DEVICE_SERVICE_ID)) {
                    Log.i(TAG, "SERVICE UUID --> " + bgs.getUuid().toString());
                    List<BluetoothGattCharacteristic> characteristics = bgs.getCharacteristics();


                    for (BluetoothGattCharacteristic c : characteristics) {
                        if (c.getUuid().toString().contains(DEVICE_CHARACTERISTIC_ID)) {
                            Log.i(TAG, "  CHARACTERISTIC UUID --> " + c.getUuid().toString());
                            found = true;
                            // sendData is called once for each matching characteristic, so several
                            // matches start several operations.
                            sendData(gatt, c);
                        }
                    }
                }
            }
        } else {
            Log.w(TAG, "onServicesDiscovered received: " + status);
        }
        // Without a matching characteristic nothing is sent, so the connection is ended here.
        if (!found) {
            gatt.disconnect();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Keeps the chain going: after the write, idToWrite is already false, so this call issues
        // the read.
        sendData(gatt, characteristic);
    }


    private void sendData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
        if(plugin.idToWrite){
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            byte[] dataToWrite = {0x04,0x04,0x04};
            characteristic.setValue(dataToWrite);
            boolean result = gatt.writeCharacteristic(characteristic);
            Log.i(TAG, "AAAA result write " + result);
            // Clearing the flag here makes later sendData calls read instead of write again.
            plugin.idToWrite = false;
        } else {
            gatt.readCharacteristic(characteristic);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] arg = characteristic.getValue();


        if(arg != null && arg.length >= 2 && arg[0] == 0x02){
            String ID = "";
            // arg[1] gives the ID length, capped by the bytes after index 3; for
            // {0x02,5,x,'A','B','C'} it gives min(5,3)=3 and the ID "ABC". Byte 2 is skipped, and
            // a negative arg[1] gives an empty ID.
            int size = Math.min(arg[1], arg.length - 3);
            for(int i = 0 ; i < size ; i++){
                // Each byte becomes one char directly, with no charset decoding.
                ID += (char)arg[3+i];
            }

            Log.i(TAG, "READ ID " + ID );
            plugin.returnEvent("bleDeviceID", ID);
        }


        // Runs whether or not an ID was parsed, which leads to the disconnected branch above.
        gatt.disconnect();
    }
}
