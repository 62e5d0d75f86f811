/*
 * Stand-in for the company's BLE device (a device is not rebuilt here). It works through
 * Robolectric's Bluetooth shadows: it advertises under its name and MAC with a 31-byte record,
 * offers the device's service and characteristic on connection, answers the ID request and keeps
 * the configuration and LED settings written to it. Its answers come from its own state.
 */
package it.ixneza.cloud.wm.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class BleDevice {

    private static final UUID SERVICE = UUID.fromString("3350091a-ccc4-7799-994a-67623d4bffdc");
    private static final UUID CHARACTERISTIC = UUID.fromString("ed751d41-3a1b-f9a8-7342-c3e145e4b6bd");
    /** One default BLE payload: the characteristic holds no more, so a longer write or answer is cut. */
    private static final int PAYLOAD = 20;
    private static final int GATT_ERROR = 133;

    public final BluetoothDevice device;
    private final String id;
    private final ScanResult advertisement;
    private final BluetoothGattService service;
    private final ByteArrayOutputStream configFrame = new ByteArrayOutputStream();

    /** Connections still to drop, with GATT_ERROR, before one is accepted. */
    public int connectionsToDrop;
    // What the app wrote to the device.
    public String token, ssid, psw, step, option;

    public BleDevice(String name, String mac, String id, int modelType, int status, int protocolRev) {
        this.id = id;
        device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        // Flags, then manufacturer data (company 0xFFFF) up to byte 30: model type, status and
        // protocol revision at bytes 28, 29 and 30.
        byte[] record = new byte[31];
        System.arraycopy(new byte[] {2, 0x01, 0x06, 27, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, 0, record, 0, 7);
        record[28] = (byte) modelType;
        record[29] = (byte) status;
        record[30] = (byte) protocolRev;
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    /** Advertises once: every scan running on the scanner hears the device. */
    public void advertise(BluetoothLeScanner scanner) {
        for (ScanCallback scan : shadowOf(scanner).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }
    }

    /** A connection, as the system makes it: accepted, or dropped, a moment later. */
    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connectionsToDrop > 0) {
                connectionsToDrop--;
                app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            shadow.setGattCallback(new Link(app));
            shadow.addDiscoverableService(service);
            shadow.notifyConnection(device.getAddress());
        });
    }

    /** What the device does with each write; layouts as configCallback and ledConfigCallback state them. */
    private void received(BluetoothGattCharacteristic characteristic) {
        byte[] value = cut(characteristic.getValue());
        if (configFrame.size() > 0 || value[0] == 0x05) {
            configFrame.write(value, 0, value.length);
            List<byte[]> fields = fields(configFrame.toByteArray(), 3);
            if (fields != null) {
                token = Hex.encodeHexString(fields.get(0), false);
                ssid = new String(fields.get(1), StandardCharsets.UTF_8);
                psw = new String(fields.get(2), StandardCharsets.UTF_8);
                configFrame.reset();
            }
        } else if (Arrays.equals(value, new byte[] {0x04, 0x04, 0x04})) {
            byte[] text = id.getBytes(StandardCharsets.UTF_8);
            byte[] answer = new byte[3 + text.length];
            answer[0] = 0x02;
            answer[1] = (byte) text.length;
            System.arraycopy(text, 0, answer, 3, text.length);
            characteristic.setValue(cut(answer));
        } else if (value[0] == 0x06) {
            List<byte[]> fields = fields(value, 2);
            step = new String(fields.get(0), StandardCharsets.UTF_8);
            option = new String(fields.get(1), StandardCharsets.UTF_8);
        }
    }

    /** What of the bytes fits in one payload. */
    private static byte[] cut(byte[] bytes) {
        // This always cuts at 20 bytes, even after the app negotiates a larger MTU. A real BLE
        // link would then carry longer writes and reads whole.
        return Arrays.copyOf(bytes, Math.min(bytes.length, PAYLOAD));
    }

    /** The count fields after the command byte, each after its length byte; null while incomplete. */
    private static List<byte[]> fields(byte[] frame, int count) {
        List<byte[]> fields = new ArrayList<>();
        int at = 1;
        while (fields.size() < count && at < frame.length && at + 1 + (frame[at] & 0xFF) <= frame.length) {
            fields.add(Arrays.copyOfRange(frame, at + 1, at + 1 + (frame[at] & 0xFF)));
            at += 1 + (frame[at] & 0xFF);
        }
        return fields.size() == count ? fields : null;
    }

    @Override
    public String toString() {
        return device.getName() + " " + device.getAddress() + " holds TOKEN=" + token + " SSID=" + ssid
                + " PSW=" + psw + " step=" + step + " option=" + option;
    }

    /** The link between the app's callback and the device. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        /** The device receives the write at once; the app hears it was written a moment later. */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            received(characteristic);
            new Handler(Looper.getMainLooper()).post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }
    }
}
