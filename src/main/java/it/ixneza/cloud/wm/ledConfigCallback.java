package it.ixneza.cloud.wm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * GATT callback that writes plugin.ledConfig to the device's characteristic while
 * plugin.ledToConfig is set, then disconnects.
 *
 * What is written, in one write: 0x06, then step and option (as UTF-8 text), each after one byte
 * with its length.
 */
public class ledConfigCallback extends BluetoothGattCallbackThd {

    private static final String TAG = "THD-GWPLUGIN-LED";
    private static final int LED_CMD = 0x06;

    public ledConfigCallback(GatewayPlugin gw, String servUUID, String charUUID) {
        super(gw, "ledConfig", servUUID, charUUID);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // After the write ledToConfig is already false, so this call disconnects.
        sendData(gatt, characteristic);
    }

    @Override
    protected void sendData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // One write per set flag; any sendData without it disconnects.
        if (plugin.ledToConfig) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // Example: step "2" and option "blink" give 0x06, 1, '2', 5, "blink", which is 9 bytes
            // in one write.
            characteristic.setValue(frame(LED_CMD, plugin.ledConfig.step.getBytes(StandardCharsets.UTF_8),
                    plugin.ledConfig.option.getBytes(StandardCharsets.UTF_8)));
            boolean result = gatt.writeCharacteristic(characteristic);
            Log.i(TAG, "result write " + result);
            // Cleared whatever writeCharacteristic returned.
            plugin.ledToConfig = false;
        } else {
            gatt.disconnect();
        }
    }
}
