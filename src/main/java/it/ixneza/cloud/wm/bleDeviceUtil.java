package it.ixneza.cloud.wm;

/**
 * Keeps the device's service and characteristic IDs with the plugin.
 */
public class bleDeviceUtil {

    private final String DEVICE_SERVICE_ID;
    private final String DEVICE_CHARACTERISTIC_ID;
    private GatewayPlugin plugin;

    /**
     * Stores the arguments as given; null or empty IDs are not rejected.
     */
    public bleDeviceUtil(String servUUID, String charUUID, GatewayPlugin gw) {
        this.DEVICE_SERVICE_ID = servUUID;
        this.DEVICE_CHARACTERISTIC_ID = charUUID;
        this.plugin = gw;
    }
}
