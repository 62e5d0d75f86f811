/*
 * Capacitor plugin, registered as "Gtw", that gives the web layer Bluetooth LE and Wi-Fi
 * operations. Its plugin methods check or request Bluetooth enablement and permissions, and start
 * or stop a low-latency scan. For config, LED config and real-ID requests they find entries in
 * deviceHandles by UUID and open a GATT connection with the matching callback object. Each call
 * resolves at once, and later progress reaches JavaScript as "GatewayEvent" notifications built by
 * returnEvent. checkBT must run before the adapter is used, and BluetoothGattCallbackThd reports
 * disconnections back through manageDisconnection, which retries LED config. Static hex-decoding
 * helpers turn strings into byte arrays.
 */
package it.ixneza.cloud.wm;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import it.ixneza.cloud.wm.data.dataForConfig;
import it.ixneza.cloud.wm.data.dataForLedConfig;
import it.ixneza.cloud.wm.data.dataToWriteOnBle;
import it.ixneza.cloud.wm.data.deviceHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.codec.DecoderException;

/**
 * The location permission declared here uses request code 99, which handleRequestPermissionsResult
 * matches.
 */
@NativePlugin(permissions = { Manifest.permission.ACCESS_FINE_LOCATION }, requestCodes = { GatewayPlugin.PERMISSIONS_REQUEST_LOCATION })
@CapacitorPlugin(name = "Gtw")
public class GatewayPlugin extends Plugin {

    // Both ID strings go into every helper and callback built in the constructor.
    private static final String DEVICE_SERVICE_ID ="3350091a-ccc4-7799-994a-67623d4bffdc";
    private static final String DEVICE_CHARACTERISTIC_ID ="ed751d41-3a1b-f9a8-7342-c3e145e4b6bd";
    private static final String TAG = "THD-GWPLUGIN";
    // Both requestPermissions branches pass this code, so either one ends in the appStatus event.
    public static final int PERMISSIONS_REQUEST_LOCATION = 99;

    // Guards checkBT so the adapter lookup and receiver registration happen once per plugin
    // instance.
    private boolean btChecked = false;
    private static final int REQUEST_ENABLE_BT = 9;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bleScanner;
    private BroadcastReceiver receiver;

    public boolean idToWrite;
    // Searched by d.ble.UUID in configDevice, ledConfig, getDeviceRealID and the LED retry path;
    // this class never adds to it.
    public Vector<deviceHandle> deviceHandles;

    // Null until the first configDevice call, then replaced on each call.
    public dataForConfig config;
    // Null until the first ledConfig call; manageDisconnection reads its UUID to reconnect.
    public dataForLedConfig ledConfig;
    public boolean ledToConfig;

    private String deviceToWatch;

    // Reset to false by configDevice and getDeviceRealID.
    private boolean collaudoOK;
    private Vector<dataToWriteOnBle> collaudoData;

    // Makes startScan and stopScan act only on a real state change, so the scanner is never
    // started twice or stopped when idle.
    private boolean scanInProgress;

    // Counts LED-config reconnects; set to 0 by each ledConfig match and again when
    // manageDisconnection stops retrying.
    private  int retry;

    private Handler handler;

    private bleUtil bleUtil;
    private bleDeviceUtil bleDeviceUtil;

    private thdScanCallback scanCallback;
    private ledConfigCallback ledConfigCallback;
    private realidCallback realidCallback;
    private configCallback configCallback;


    // Each callback object is built once and shared by every connection made for its activity, so
    // repeated calls reuse the same callback instance.
    public GatewayPlugin() {
        super();
        this.btChecked = false;
        this.deviceToWatch = null;
        this.collaudoOK = false;
        this.collaudoData = new Vector<>();

        this.ledConfig = null;
        this.ledToConfig = true;

        this.scanInProgress = false;

        this.deviceHandles = new Vector<deviceHandle>();

        this.idToWrite = true;

        this.config = null;

        this.retry  = 0;

        this.handler = new Handler(Looper.getMainLooper());

        this.bleUtil = new bleUtil(this, DEVICE_SERVICE_ID, DEVICE_CHARACTERISTIC_ID);
        this.bleDeviceUtil = new bleDeviceUtil(DEVICE_SERVICE_ID, DEVICE_CHARACTERISTIC_ID, this);

        this.scanCallback = new thdScanCallback(this);
        this.ledConfigCallback = new ledConfigCallback(this,DEVICE_SERVICE_ID, DEVICE_CHARACTERISTIC_ID);
        this.realidCallback = new realidCallback(this,DEVICE_SERVICE_ID, DEVICE_CHARACTERISTIC_ID);
        this.configCallback = new configCallback(this,DEVICE_SERVICE_ID, DEVICE_CHARACTERISTIC_ID);
    }

    // On the first call this fetches the adapter, which is null on hardware without Bluetooth, and
    // registers a receiver that sends appStatus 20 each time the adapter reaches STATE_ON.
    private void checkBT(){
        if(!btChecked){
            final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            btChecked = true;
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        // Reads the adapter's current state instead of the intent extra, so any
                        // change that leaves it on fires the event.
                        if(bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){
                            returnEvent("appStatus", 20);
                        }
                    }
                }
            };
            getActivity().registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    // The state receiver is released with the activity that registered it.
    @Override
    protected void handleOnDestroy() {
        // Covers the case where checkBT never ran and no receiver was registered.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    @PluginMethod
    public void checkBleEnable(PluginCall call){
        checkBT();
        JSObject ret = new JSObject();
        // A missing adapter counts as disabled, so the result is false instead of a failure.
        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
            ret.put("result", true);
        } else {
            ret.put("result", false);
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void checkBleAuth(PluginCall call){
        checkBT();
        JSObject ret = new JSObject();
        // From Android 12 on, scanning and connecting need two runtime Bluetooth permissions as
        // well, and the result is true only when all three are granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ret.put("result", false);
            } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ret.put("result", false);
            } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                ret.put("result", false);
            } else {
                ret.put("result", true);
            }
        }else{
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ret.put("result", false);
            } else {
                ret.put("result", true);
            }
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void requestEnableBle(PluginCall call) {
        checkBT();
        // The call resolves before the user answers the dialog; if Bluetooth then turns on, the
        // receiver reports it as appStatus 20.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.i(TAG, "BLE not active");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getActivity().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        call.resolve();
    }

    @PluginMethod
    public void requestBleAuth(PluginCall call){
        checkBT();
        Log.i(TAG, "BLE location");
        // The call resolves immediately, and the outcome arrives later as appStatus 20.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, PERMISSIONS_REQUEST_LOCATION);
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
        }
        call.resolve();
    }


    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_LOCATION:
                // Sent whatever grantResults hold, so the web layer has to call checkBleAuth again
                // to learn the result.
                returnEvent("appStatus", 20);
                break;
        }
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @PluginMethod
    public void scanBle(final PluginCall call) {
        checkBT();
        // The scanner is cached once it is non-null; while Bluetooth is off it stays null and each
        // call tries again.
        if(bleScanner == null){
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        boolean start = call.getBoolean("start");
        Log.i(TAG, "Request SCAN " + start);
        // While Bluetooth is off there is no scanner: no scan starts and the result is false.
        if(start && bleScanner != null) {
            startScan();
        }else{
            stopScan();
        }

        JSObject ret = new JSObject();
        // start true with a scanner gives true, start true without one gives false, and start
        // false always gives true.
        ret.put("result",  !start || bleScanner != null);
        call.resolve(ret);
    }

    // An empty filter list reports every advertiser to scanCallback; bleStatus 1 is sent even if a
    // scan was already running.
    private void startScan(){
        if(!this.scanInProgress) {
            Log.i(TAG, " ---- SCAN START");
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            bleScanner.startScan(filters, settingsBuilder.build(), this.scanCallback);
            this.scanInProgress = true;
        }
        returnEvent("bleStatus", 1);
    }

    // bleStatus 0 is sent even when no scan was running.
    private void stopScan(){
        if(this.scanInProgress) {
            Log.i(TAG, " ---- SCAN STOP");
            bleScanner.stopScan(this.scanCallback);
            this.scanInProgress = false;
        }
        returnEvent("bleStatus", 0);

    }

    @PluginMethod
    public void configDevice(final PluginCall call){
        checkBT();
        Log.i(TAG, "configDevice called!");
        collaudoOK = false;

        // Kept in a public field so objects holding the plugin can read the request after this
        // method returns.
        this.config = new dataForConfig(call.getString("UUID"), call.getString("TOKEN"), call.getString("SSID"), call.getString("PSW"));

        // Every handle whose UUID matches opens its own connection; a UUID not in deviceHandles
        // resolves true without connecting.
        for(deviceHandle d : deviceHandles){
            if(this.config.UUID.equals(d.ble.UUID)){
                Log.i(TAG, "Device for config found");
                // One bleStatus 201 event is sent for each matching handle, before its connection
                // is opened.
                returnEvent("bleStatus", 201);
                // autoConnect true lets Android connect whenever the device becomes available
                // instead of making one direct attempt; TRANSPORT_LE forces LE on dual-mode
                // devices.
                d.device.connectGatt(getContext(), true, this.configCallback,BluetoothDevice.TRANSPORT_LE);
            }
        }
        JSObject ret = new JSObject();
        ret.put("result",  true);
        call.resolve(ret);
    }

    @PluginMethod
    public void ledConfig(final PluginCall call) {
        checkBT();
        Log.i(TAG, "led config called!");
        ledToConfig = true;

        this.ledConfig = new dataForLedConfig(call.getString("UUID"), call.getString("step"), call.getString("option"));

        for(deviceHandle d : deviceHandles){
            if(this.ledConfig.UUID.equals(d.ble.UUID)){
                Log.i(TAG, "Device for led config found");
                // Reset for each match, so every new request starts with a full set of reconnect
                // attempts.
                retry = 0;
                d.device.connectGatt(getContext(), true, this.ledConfigCallback,BluetoothDevice.TRANSPORT_LE);
            }
        }
        JSObject ret = new JSObject();
        ret.put("result",  true);
        call.resolve(ret);
    }

    @PluginMethod
    public void getDeviceRealID(final PluginCall call){
        checkBT();
        Log.i(TAG, "getDeviceRealID called!");
        collaudoOK = false;

        String UUID = call.getString("UUID");
        for(deviceHandle d : this.deviceHandles){
            if(UUID.equals(d.ble.UUID)){
                Log.i(TAG, "Device for getDeviceRealID found");
                idToWrite = true;
                // The scan is stopped before connecting, and bleStatus 0 is sent even if it was
                // already stopped.
                stopScan();
                d.device.connectGatt(getContext(), true, this.realidCallback, BluetoothDevice.TRANSPORT_LE);
            }
        }
        JSObject ret = new JSObject();
        ret.put("result",  true);
        call.resolve(ret);
    }

    @PluginMethod
    public void getCurrentWiFi(final PluginCall call){
        // Stays "_null" unless the SSID is wrapped in quotes, which is how Android returns a known
        // network name. For a network MyNet the result is "\"MyNet\"", quotes included.
        String result="_null";
        try {
            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                WifiInfo wifi_info = wifiManager.getConnectionInfo();

                String ssid = wifi_info.getSSID();
                if(ssid.startsWith("\"") && ssid.endsWith("\"")){
                    result = ssid;
                }
                Log.i(TAG, "--> " + ssid +"  |  "+ wifi_info.getSupplicantState() );
            }else{
                Log.i(TAG, "NO WIFI");
            }
        }catch(Exception e){
            // Any failure while reading Wi-Fi info is only logged, and the call still resolves
            // with "_null".
            Log.e(TAG,e.getMessage() );
        }
        JSObject ret = new JSObject();
        ret.put("result",  result);
        call.resolve(ret);
    }

    // All three overloads send one "GatewayEvent" whose eventType tells listeners apart: appStatus
    // 20, bleStatus 1, 0 or 201, and bleActionStatus 1 are used here.
    public void returnEvent(String eventType, JSObject data) {
        JSObject ret = new JSObject();
        ret.put("eventType", eventType);
        ret.put("data", data);
        notifyListeners("GatewayEvent", ret);
    }

    public void returnEvent(String eventType, int data) {
        JSObject ret = new JSObject();
        ret.put("eventType", eventType);
        ret.put("data", data);
        notifyListeners("GatewayEvent", ret);
    }

    public void returnEvent(String eventType, String data) {
        JSObject ret = new JSObject();
        ret.put("eventType", eventType);
        ret.put("data", data);
        notifyListeners("GatewayEvent", ret);
    }

    // On an LED-config disconnect with a non-zero status, this reconnects while retry is below 3.
    // The first failure sets retry to 1, and after the third failure retry is 3. The next
    // disconnect, or any status of 0, resets retry and sends bleActionStatus 1, so that event
    // means either success or giving up.
    public void manageDisconnection(String activity, int myStatus){
        Log.i(TAG, "MANAGE DISCONNECT " + activity);
        switch (activity){
            case "ledConfig":
                if(myStatus!=0 && retry<3){
                    retry+=1;
                    for(deviceHandle d : deviceHandles){
                        if(ledConfig.UUID.equals(d.ble.UUID)){
                    // autoConnect false makes each retry a direct connection attempt instead of
                    // waiting for the device.
                    d.device.connectGatt(getContext(), false, this.ledConfigCallback,BluetoothDevice.TRANSPORT_LE);
                        }
                    }
                }else{
                    retry  = 0;
                    returnEvent("bleActionStatus", 1);
                }
                break;
            case "scan":
                // The scanner reference is fetched again here instead of reusing bleScanner.
                bleScanner = bluetoothAdapter.getBluetoothLeScanner();
                break;
            default:
                break;
        }
    }


    // Widens a signed byte to 0..255: (byte) 0xF0, which is -16, becomes 240.
    public static int convertBytesToUnsignedBytes(Byte myByte){
        return Byte.toUnsignedInt(myByte);
    }

    // Throws DecoderException for odd length or a non-hex character; "0aFF" gives {0x0A, (byte)
    // 0xFF}.
    public static byte[] decodeHex(String data)
            throws DecoderException
    {
        return decodeHex(data.toCharArray());
    }

    public static byte[] decodeHex(char[] data)
            throws DecoderException
    {
        // An odd length rounds down here, but the three-argument overload rejects it before
        // writing anything.
        byte[] out = new byte[data.length >> 1];
        decodeHex(data, out, 0);
        return out;
    }

    public static int decodeHex(char[] data, byte[] out, int outOffset)
            throws DecoderException
    {
        int len = data.length;
        if ((len & 0x1) != 0) {
            throw new DecoderException("Odd number of characters.");
        }
        int outLen = len >> 1;
        // The free space after outOffset must hold len/2 bytes, otherwise nothing is written.
        if (out.length - outOffset < outLen) {
            throw new DecoderException("Output array is not large enough to accommodate decoded data.");
        }
        // i steps through the characters two at a time and j through the bytes. For "a3", 10
        // shifted left by 4 gives 160, OR 3 gives 163, which is stored as the byte -93.
        int i = 0; for (int j = outOffset; i < len; j++) {
            int f = toDigit(data[i], i) << 4;
            i++;
            f |= toDigit(data[i], i);
            i++;
            out[j] = ((byte)(f & 0xFF));
        }
        // Returns the number of bytes written, not the end offset.
        return outLen;
    }

    protected static int toDigit(char ch, int index)
            throws DecoderException
    {
        // Character.digit with radix 16 accepts 0-9 and a-f in either case.
        int digit = Character.digit(ch, 16);
        if (digit == -1) {
            throw new DecoderException("Illegal hexadecimal character " + ch + " at index " + index);
        }
        return digit;
    }
}
