/*
 * Tests the "Gtw" plugin end to end through Start. Each test scripts devices, Bluetooth, Wi-Fi and
 * permission answers as lines, calls plugin methods by name with JSON, and checks three things:
 * what the calls resolve, the GatewayEvents in order, and what each BleDevice ends up holding.
 * setUp builds a fresh Start for every test, so no devices, events or adapter state carry over
 * between tests. The helpers turn events into "type data" strings and clear them as they read, so
 * each assertion sees only the events since the previous read.
 */
package it.ixneza.cloud.wm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import it.ixneza.cloud.wm.device.BleDevice;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class GatewayPluginTest {

    /**
     * A Start device line with name, MAC, ID, model, status and rev, in that order. The MAC
     * AA:BB:CC:DD:EE:01 is what shows up, without colons and with a "swm-" prefix, as the UUID in
     * DEVICE and SVET_FOUND.
     */
    private static final String SVET = "device SVET AA:BB:CC:DD:EE:01 WM000123 3 1 62";
    private static final String DEVICE = "{\"UUID\":\"swm-AABBCCDDEE01\"";
    /**
     * The event a scan is expected to send for SVET.
     */
    private static final String SVET_FOUND = "bleDevice {\"UUID\":\"swm-AABBCCDDEE01\",\"name\":\"SVET\",\"status\":1,"
            + "\"snr\":-60,\"modelType\":\"3\",\"bleProtocolRev\":2}";
    /**
     * DEVICE is left unclosed so that tests can append more fields or a bare closing brace.
     */
    private static final String LED = "ledConfig " + DEVICE + ",\"step\":\"2\",\"option\":\"blink\"}";

    private Start start;

    @Before
    public void setUp() {
        // Output goes to a null stream because the tests read the events and resolved values, not
        // the printed log.
        start = new Start(new PrintStream(OutputStream.nullOutputStream()));
    }

    private JSObject call(String methodAndJson) throws Exception {
        return start.line("call " + methodAndJson);
    }

    /** Each GatewayEvent as "eventType data", the list emptied. */
    private List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        for (JSObject e : start.events) {
            // Gives strings like "bleStatus 1" that compare directly with List.of literals.
            events.add(e.getString("eventType") + " " + e.get("data"));
        }
        // Clearing here is what limits each later events() call to what happened after this one.
        start.events.clear();
        return events;
    }

    /** The devices are around, Bluetooth is on, and a scan has found them and stopped. */
    private BleDevice found(String... devices) throws Exception {
        for (String device : devices) {
            start.line(device);
        }
        start.line("bluetooth on");
        call("scanBle {\"start\":true}");
        call("scanBle {\"start\":false}");
        start.events.clear();
        return start.devices.get(0);
    }

    private int connections(BleDevice d) {
        // Counts the GATT connections Robolectric recorded on the device, one per connection
        // attempt, which the retry tests compare against their drop counts.
        return shadowOf(d.device).getBluetoothGatts().size();
    }

    @Test
    public void appStartsWithGtwAndChecksBluetooth() throws Exception {
        assertFalse(call("checkBleEnable").getBoolean("result"));
        start.line("bluetooth on");
        assertTrue(call("checkBleEnable").getBoolean("result"));
    }

    @Test
    public void bluetoothTurnedOnSendsAppStatus20() throws Exception {
        call("checkBleEnable");
        start.line("bluetooth on");
        assertEquals(List.of("appStatus 20"), events());
    }

    @Test
    public void checkBleAuthNeedsLocationScanAndConnect() throws Exception {
        assertFalse(call("checkBleAuth").getBoolean("result"));
        // Fine location alone still gives false, so checkBleAuth needs further permissions, which
        // requestBleAuth asks for and the "grant" answer supplies.
        shadowOf(start.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(call("checkBleAuth").getBoolean("result"));
        start.line("permissions grant");
        call("requestBleAuth");
        assertTrue(call("checkBleAuth").getBoolean("result"));
    }

    @Test
    public void requestBleAuthAnswerReachesThePluginAsAppStatus20() throws Exception {
        // The denial takes effect when Start answers the permission dialog that requestBleAuth
        // opens.
        start.line("permissions deny");
        call("requestBleAuth");
        assertEquals(GatewayPlugin.PERMISSIONS_REQUEST_LOCATION, shadowOf(start.activity).getLastRequestedPermission().requestCode);
        // The denied result still travels back to the plugin through the bridge's request-code
        // routing and shows up as this event.
        assertEquals(List.of("appStatus 20"), events());
        assertFalse(call("checkBleAuth").getBoolean("result"));
    }

    @Test
    public void requestEnableBleStartsTheSystemRequestOnlyWhenOff() throws Exception {
        Bridge bridge = start.activity.getBridge();
        // The bridge is called directly rather than through call(), because Start.line would
        // consume the started activity in answerSystem before getNextStartedActivityForResult
        // could see it.
        bridge.callPluginMethod("Gtw", "requestEnableBle", new JSObject());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(start.activity).getNextStartedActivityForResult().intent.getAction());
        start.line("bluetooth on");
        bridge.callPluginMethod("Gtw", "requestEnableBle", new JSObject());
        // With the adapter on, the plugin starts no request activity.
        assertNull(shadowOf(start.activity).getNextStartedActivityForResult());
    }

    @Test
    public void getCurrentWiFiGivesTheQuotedSsidOrNull() throws Exception {
        start.line("wifi Home Net");
        assertEquals("\"Home Net\"", call("getCurrentWiFi").getString("result"));
        start.line("wifi none");
        // With no SSID set, the plugin resolves this literal string.
        assertEquals("_null", call("getCurrentWiFi").getString("result"));
    }

    @Test
    public void scanBleReportsDevicesAndKeepsEachCompanyDeviceOnce() throws Exception {
        start.line(SVET);
        start.line("device Pixel 11:22:33:44:55:66");
        // While Bluetooth is off there is no scanner, so no scan starts.
        assertFalse(call("scanBle {\"start\":true}").getBoolean("result"));
        assertEquals(List.of("bleStatus 0"), events());
        start.line("bluetooth on");
        call("scanBle {\"start\":true}");
        start.line("wifi none");
        String other = "bleDeviceOther {\"UUID\":\"112233445566\",\"name\":\"Pixel\",\"status\":0,\"snr\":-60,"
                + "\"modelType\":\"other\",\"bleProtocolRev\":0}";
        // Each device appears twice because Start re-advertises after every line while the adapter
        // is on: once after the call that starts the scan, and once after the wifi line. Every
        // report still maps to a single SVET handle.
        assertEquals(List.of("appStatus 20", "bleStatus 1", SVET_FOUND, other, SVET_FOUND, other), events());
        assertEquals(1, ((GatewayPlugin) start.activity.getBridge().getPlugin("Gtw")).deviceHandles.size());
        call("scanBle {\"start\":false}");
        assertEquals(List.of("bleStatus 0"), events());
        // A call without "start" is rejected and changes nothing.
        assertNull(call("scanBle {}"));
        assertEquals(List.of(), events());
    }

    @Test
    public void scanCountsANameInOtherCaseButNotAShortRecord() throws Exception {
        // The lower-case name "svBA" is expected back as "SVBA" and counted as a company device.
        start.line("device svBA 00:00:00:00:00:01 ID 1 0 60");
        start.line("bluetooth on");
        call("scanBle {\"start\":true}");
        BluetoothDevice svet = ShadowBluetoothDevice.newInstance("00:00:00:00:00:02");
        shadowOf(svet).setName("SVET");
        // An all-zero 30-byte record with the name "SVET" is sent straight to every registered
        // scan callback. The test expects this device to come back as bleDeviceOther.
        ScanResult shortRecord = new ScanResult(svet, ScanRecord.parseFromBytes(new byte[30]), -70, 0);
        BluetoothAdapter adapter = start.activity.getSystemService(BluetoothManager.class).getAdapter();
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, shortRecord);
        }
        List<String> events = events();
        assertTrue(events.get(1), events.get(1).startsWith("bleDevice {\"UUID\":\"swm-000000000001\",\"name\":\"SVBA\""));
        assertTrue(events.get(2), events.get(2).startsWith("bleDeviceOther {\"UUID\":\"000000000002\",\"name\":\"SVET\""));
    }

    @Test
    public void getDeviceRealIDStopsTheScanAndReadsTheID() throws Exception {
        found(SVET);
        call("scanBle {\"start\":true}");
        // Drops the start event so that the assertion shows getDeviceRealID itself stopping the
        // scan.
        events();
        call("getDeviceRealID " + DEVICE + "}");
        assertEquals(List.of("bleStatus 0", "bleDeviceID WM000123"), events());
    }

    @Test
    public void getDeviceRealIDOfAnUnknownDeviceConnectsNothing() throws Exception {
        BleDevice d = found(SVET);
        // An unknown UUID still resolves true, but no GATT connection is opened.
        assertTrue(call("getDeviceRealID {\"UUID\":\"swm-000000000000\"}").getBoolean("result"));
        assertEquals(0, connections(d));
    }

    @Test
    public void anIdReplyShorterThanItsLengthIsCut() throws Exception {
        found("device SVET AA:BB:CC:DD:EE:01 ABCDEFGHIJKLMNOPQRSTU 3 1 62");
        call("getDeviceRealID " + DEVICE + "}");
        // The device holds a 21-character ID, and the test expects only its first 17 characters.
        assertEquals(List.of("bleStatus 0", "bleDeviceID ABCDEFGHIJKLMNOPQ"), events());
    }

    @Test
    public void configDeviceWritesTokenSsidAndPassword() throws Exception {
        BleDevice d = found(SVET);
        // This password is 45 characters long, so it alone is more than configCallback's 20-byte
        // write. The config therefore goes out as at least three writes, all of which must be
        // written in order.
        String psw = "a password long enough to need several writes";
        call("configDevice " + DEVICE + ",\"TOKEN\":\"0a1B2c3D\",\"SSID\":\"HomeNet\",\"PSW\":\"" + psw + "\"}");
        assertEquals(List.of("bleStatus 201", "bleActionStatus 1"), events());
        // The token is read back in upper case because configCallback sends it hex-decoded as
        // bytes rather than as the text that was given.
        assertEquals("0A1B2C3D HomeNet " + psw, d.token + " " + d.ssid + " " + d.psw);
    }

    @Test
    public void configDeviceWithATokenThatIsNotHexWritesNothing() throws Exception {
        BleDevice d = found(SVET);
        // Because "0G" is not hex, decodeHex throws, and configCallback disconnects before its
        // first write.
        call("configDevice " + DEVICE + ",\"TOKEN\":\"0G\",\"SSID\":\"HomeNet\",\"PSW\":\"secret\"}");
        assertEquals(List.of("bleStatus 201"), events());
        BluetoothGatt gatt = shadowOf(d.device).getBluetoothGatts().get(0);
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void ledConfigWritesStepAndOption() throws Exception {
        BleDevice d = found(SVET);
        call(LED);
        assertEquals(List.of("bleActionStatus 1"), events());
        assertEquals("2 blink", d.step + " " + d.option);
    }

    @Test
    public void ledConfigRetriesADroppedConnection() throws Exception {
        BleDevice d = found(SVET);
        // With one dropped connection the plugin connects a second time, and that connection
        // completes the write.
        d.connectionsToDrop = 1;
        call(LED);
        assertEquals("blink", d.option);
        assertEquals(2, connections(d));
        assertEquals(List.of("bleActionStatus 1"), events());
    }

    @Test
    public void ledConfigGivesUpAfterTheFourthFailedTry() throws Exception {
        BleDevice d = found(SVET);
        // All four attempts are dropped, so 4 connections are recorded, nothing is written, and
        // the same bleActionStatus 1 event is still sent.
        d.connectionsToDrop = 5;
        call(LED);
        assertNull(d.option);
        assertEquals(4, connections(d));
        assertEquals(List.of("bleActionStatus 1"), events());
    }
}
