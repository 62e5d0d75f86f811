/*
 * Handles BLE scan results. Devices named SVET, SVEV, SVBT or SVBA (in any letter case) whose scan
 * record is longer than 30 bytes become a deviceFromBle. Its UUID is "swm-" plus the address
 * without colons, and its status, model and protocol come from record bytes 29, 28 and 30. Each is
 * sent as a "bleDevice" event and kept in plugin.deviceHandles. All other results are reported
 * through otherDevice as "bleDeviceOther". Failures are routed to plugin.manageDisconnection.
 */
package it.ixneza.cloud.wm;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import it.ixneza.cloud.wm.data.deviceFromBle;
import it.ixneza.cloud.wm.data.deviceHandle;

import java.util.List;

/**
 * Scan callback that reports every result to the plugin and keeps one deviceHandle per known
 * device in plugin.deviceHandles.
 */
public class thdScanCallback extends ScanCallback {

    private static final String TAG = "THD-GWPLUGIN-SCAN" ;
    private GatewayPlugin plugin;


    public thdScanCallback( GatewayPlugin gw ) {
        this.plugin = gw;
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Batch results are passed only to the superclass and never reported to the plugin.
        super.onBatchScanResults(results);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {

        String UUID;
        String name = result.getDevice().getName();
        if(name != null){
            // Upper-casing makes the name check below case-insensitive.
            name = name.toUpperCase();
        }

        if((name != null) && (name.equals("SVET") || name.equals("SVEV") || name.equals("SVBT") || name.equals("SVBA"))) {


            byte[] arg = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
            // Requiring more than 30 bytes keeps the reads of indexes 28 to 30 in bounds.
            if(arg != null && arg.length > 30) {

                // Address AA:BB:CC:DD:EE:FF gives "swm-AABBCCDDEEFF".
                UUID = "swm-"+result.getDevice().getAddress().replaceAll(":","").toUpperCase();

                // Status is byte 29 read as unsigned, modelType is byte 28 as a signed decimal
                // string, and byte 30 goes through as a signed int, so 0x80 (-128) becomes
                // protocol 0.
                deviceFromBle bleDevice = new deviceFromBle(UUID, name,
                        GatewayPlugin.convertBytesToUnsignedBytes(arg[29]),
                        result.getRssi(),
                        Byte.toString(arg[28]),
                        arg[30] );

                plugin.returnEvent("bleDevice", bleDevice.getJSON());


                boolean uuid_not_present = true;

                // A linear search by UUID; a known device only has its BluetoothDevice refreshed,
                // and its stored ble data keeps the values from its first sighting.
                for(deviceHandle dh : plugin.deviceHandles){
                    if(dh.ble.UUID.equals(bleDevice.UUID)){    // UUID PRESENTE
                        dh.device = result.getDevice();
                        uuid_not_present = false;
                        break;
                    }
                }

                if(uuid_not_present){
                    plugin.deviceHandles.add(new deviceHandle(bleDevice, result.getDevice()));
                }
            } else {
                otherDevice(result);
            }

        } else {

            // proviamo catturando tutti i dispositivi BLE

            otherDevice(result);


        }
    }

    @Override
    public void onScanFailed(int err) {
        Log.e(TAG, "SCAN FAIL " + err);
        // A scan that is already started is not passed to manageDisconnection; all other codes are.
        if(err != SCAN_FAILED_ALREADY_STARTED){
            plugin.manageDisconnection("scan", err);
        }
    }


    private void otherDevice(ScanResult result){
        // Unlike named devices, this UUID has no "swm-" prefix; the name may be null, status and
        // protocol are 0, and modelType is "other".
        String UUID = result.getDevice().getAddress().replaceAll(":","").toUpperCase();

        deviceFromBle bleDevice = new deviceFromBle(UUID, result.getDevice().getName(),
                0,
                result.getRssi(),
                "other",
                0 );


        plugin.returnEvent("bleDeviceOther", bleDevice.getJSON());
    }
}
