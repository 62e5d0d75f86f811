package it.ixneza.cloud.wm;

/**
 * Keeps the plugin with the device's service and characteristic IDs.
 */
public class bleUtil {

    private GatewayPlugin plugin;
    private final String DEVICE_SERVICE_ID;
    private final String DEVICE_CHARACTERISTIC_ID;

    /**
     * Same fields as bleDeviceUtil, but the plugin is the first argument here.
     */
    public bleUtil(GatewayPlugin gw, String servUUID, String charUUID) {
        this.plugin = gw;
        this.DEVICE_SERVICE_ID = servUUID;
        this.DEVICE_CHARACTERISTIC_ID = charUUID;
    }
}
