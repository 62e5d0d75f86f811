/*
 * Runs the app's activity under Robolectric and scripts the outside world one text line at a time.
 * A line can add a BleDevice, switch the adapter and broadcast its state, set the Wi-Fi connection
 * info, choose how the next permission dialog answers, or call a "Gtw" method through the bridge.
 * After every line it answers any activity the app started, lets each device advertise to the LE
 * scanner while the adapter is on, and idles the main looper. Because of that, callbacks and
 * events have landed before the caller reads the public lists. Run feeds a file's lines through
 * the same path and prints the result.
 */
package it.ixneza.cloud.wm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import it.ixneza.cloud.wm.device.BleDevice;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: MainActivity runs under Robolectric (the Android host), and the lines of a file play
 * the web app's and the phone's side. It prints what each "Gtw" call resolves and every
 * GatewayEvent, and at the end what each stand-in device holds.
 * mvn -q test-compile exec:exec@start -Dstart.input=FILE
 */
public class Start {

    /**
     * Kept in the order of the device lines, which is why tests take get(0) as the first device
     * they added.
     */
    public final List<BleDevice> devices = new ArrayList<>();
    /**
     * Only the listener adds to this list; the tests clear it themselves.
     */
    public final List<JSObject> events = new ArrayList<>();
    public final MainActivity activity;
    private final PrintStream out;
    private final Bridge bridge;
    private final BluetoothAdapter adapter;
    /**
     * Starts false, so permission requests are denied until a "permissions grant" line.
     */
    private boolean grant;

    public Start(PrintStream out) {
        // setup() takes the activity through creation, which builds the bridge and its plugins
        // before getBridge is called.
        this.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        this.out = out;
        this.bridge = activity.getBridge();
        this.adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // As on a phone, while Bluetooth is off there is no BLE scanner either.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        // The listener is registered before any line runs, so no event is missed.
        bridge.addListener("Gtw", "GatewayEvent", event -> {
            events.add(event);
            out.println("GatewayEvent " + event);
        });
    }

    /**
     * Plays one line: device NAME MAC [ID MODEL STATUS REV], bluetooth on|off, wifi SSID|none,
     * permissions grant|deny (the user's answer to the next request), call METHOD [JSON].
     * Returns what a call resolved.
     */
    public JSObject line(String line) throws Exception {
        // The split is limited to three pieces so that the JSON of a call line stays whole in
        // w[2], even when it contains spaces.
        String[] w = line.trim().split("\\s+", 3);
        JSObject resolved = null;
        switch (w[0]) {
            case "device":
                String[] a = line.trim().split("\\s+");
                // Missing trailing fields default to an empty ID and zeros. For example, "device
                // Pixel 11:22:33:44:55:66" gives ID "" with model, status and rev all 0.
                devices.add(new BleDevice(a[1], a[2], a.length > 3 ? a[3] : "", number(a, 4), number(a, 5), number(a, 6)));
                break;
            case "bluetooth":
                boolean on = onOff(w[1], "on", "off");
                shadowOf(adapter).setEnabled(on);
                // The broadcast carries the adapter's new state, as the system's state-change
                // broadcast does.
                activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState()));
                break;
            case "wifi":
                WifiInfo info = ShadowWifiInfo.newInstance();
                // Dropping the first four characters removes "wifi" but keeps spaces inside the
                // SSID, so "Home Net" stays one name.
                String ssid = line.trim().substring(4).trim();
                if (!ssid.equals("none")) {
                    shadowOf(info).setSSID(ssid);
                }
                shadowOf(activity.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(info);
                break;
            case "permissions":
                // This only records the answer; answerSystem applies it to the next permission
                // request.
                grant = onOff(w[1], "grant", "deny");
                break;
            case "call":
                JSObject data = new JSObject(w.length > 2 ? w[2] : "{}");
                try {
                    resolved = bridge.callPluginMethod("Gtw", w[1], data);
                    out.println("Gtw." + w[1] + " resolved " + resolved);
                } catch (RuntimeException e) {
                    out.println("Gtw." + w[1] + " rejected: " + e.getMessage());
                }
                break;
            default:
                // This throws before answerSystem and advertising, so an unknown line has no side
                // effects.
                throw new IllegalArgumentException("unknown line");
        }
        // Permission results are answered first, so they reach the plugin before devices advertise
        // and the looper runs.
        answerSystem();
        if (adapter.isEnabled()) {
            for (BleDevice d : devices) {
                // Advertising after every line means a scan that has just started sees devices at
                // once, and repeated lines repeat the reports.
                d.advertise(adapter.getBluetoothLeScanner());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return resolved;
    }

    /** The phone's side of what the app started: the permission dialog answers as the user said. */
    private void answerSystem() {
        IntentForResult started;
        // Drains every pending started activity. Anything that is not a permission request is
        // printed and dropped, so no later caller can see it.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            Intent request = started.intent;
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) {
                out.println("system: started " + request.getAction());
                continue;
            }
            String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            // A new array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so only a
            // denial needs to fill it.
            int[] results = new int[permissions.length];
            if (grant) {
                shadowOf(activity.getApplication()).grantPermissions(permissions);
            } else {
                shadowOf(activity.getApplication()).denyPermissions(permissions);
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            out.println("system: " + Arrays.toString(permissions) + (grant ? " granted" : " denied"));
            // Returning the names and results through receiveResult is how the answer reaches the
            // activity's permission-result path, and from there the bridge.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }
    }

    private static int number(String[] a, int i) {
        // A missing field gives 0; a field that is not a number throws NumberFormatException, and
        // Run reports that line as skipped.
        return a.length > i ? Integer.parseInt(a[i]) : 0;
    }

    private static boolean onOff(String word, String yes, String no) {
        if (!word.equals(yes) && !word.equals(no)) {
            throw new IllegalArgumentException("expected " + yes + " or " + no);
        }
        return word.equals(yes);
    }

    public static void main(String[] args) {
        // Prints the trace of the first failure and exits with 1; with no failures it exits with
        // 0.
        for (Failure failure : new JUnitCore().run(Run.class).getFailures()) {
            System.out.println(failure.getTrace());
            System.exit(1);
        }
        System.exit(0);
    }

    /** Robolectric runs only under its JUnit runner. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            Start start = new Start(System.out);
            List<String> lines = Files.readAllLines(Paths.get(System.getProperty("start.input")));
            for (int n = 1; n <= lines.size(); n++) {
                // n counts from 1 so that skipped-line messages match the file's line numbers.
                // Blank lines and lines starting with # are ignored.
                String line = lines.get(n - 1).trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    start.line(line);
                } catch (Exception e) {
                    // A bad line is reported and the remaining lines still run.
                    System.out.println("line " + n + " skipped: " + e);
                }
            }
            // Prints what each device holds after the whole file has run.
            for (BleDevice d : start.devices) {
                System.out.println(d);
            }
        }
    }
}
