package it.ixneza.cloud.wm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import it.ixneza.cloud.wm.data.dataToWriteOnBle;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.codec.DecoderException;

/**
 * GATT callback that writes plugin.config to the device's characteristic, then disconnects.
 *
 * What is written: 0x05, then TOKEN (its hex decoded to bytes), SSID and PSW (as UTF-8 text), each
 * after one byte with its length; cut into writes of at most 20 bytes (the default BLE payload),
 * sent one at a time, the next once the previous one is written.
 */
public class configCallback extends BluetoothGattCallbackThd {

    private static final String TAG = "THD-GWPLUGIN-CONFIG";
    private static final int CONFIG_CMD = 0x05;
    private static final int MAX_WRITE = 20;

    private final Vector<dataToWriteOnBle> dataToWrite = new Vector<>();
    private dataToWriteOnBle current;

    public configCallback(GatewayPlugin gw, String servUUID, String charUUID) {
        super(gw, "config", servUUID, charUUID);
    }

    @Override
    protected void sendData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Cleared first, so a repeated sendData starts again from chunk 0 instead of adding to old
        // chunks.
        dataToWrite.clear();
        byte[] data;
        try {
            // A TOKEN that is not hex fails here, before any write, so the device gets nothing.
            data = frame(CONFIG_CMD, GatewayPlugin.decodeHex(plugin.config.TOKEN),
                    plugin.config.SSID.getBytes(StandardCharsets.UTF_8),
                    plugin.config.PSW.getBytes(StandardCharsets.UTF_8));
        } catch (DecoderException e) {
            Log.e(TAG, e.getMessage());
            gatt.disconnect();
            return;
        }
        // Example: a 45-byte frame becomes chunks of 20, 20 and 5 bytes, indexed 0, 1 and 2.
        for (int from = 0; from < data.length; from += MAX_WRITE) {
            dataToWrite.add(new dataToWriteOnBle(dataToWrite.size(), Arrays.copyOfRange(data, from, Math.min(data.length, from + MAX_WRITE))));
        }
        writeNext(gatt, characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        current.result = status == BluetoothGatt.GATT_SUCCESS;
        writeNext(gatt, characteristic);
    }

    /**
     * Sends the first unsent chunk and returns; the next one goes from onCharacteristicWrite,
     * since GATT takes one pending write at a time.
     */
    private void writeNext(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        for (dataToWriteOnBle d : dataToWrite) {
            if (!d.sent) {
                current = d;
                d.sent = true;
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                characteristic.setValue(d.data);
                boolean result = gatt.writeCharacteristic(characteristic);
                Log.i(TAG, "write " + d.index + " result " + result);
                return;
            }
        }
        // Reached once every chunk is marked sent, whatever the write statuses were.
        Log.i(TAG, "config written " + dataToWrite);
        plugin.returnEvent("bleActionStatus", 1);
        gatt.disconnect();
    }
}
