/*
 * Holds a UUID, a TOKEN, an SSID and a PSW, set by the constructor in that order.
 */
package it.ixneza.cloud.wm.data;

public class dataForConfig {

    public String UUID;
    public String TOKEN;
    public String SSID, PSW;

    public dataForConfig(String UUIDi, String TOKENi, String SSIDi, String PSWi){
        UUID = UUIDi;
        TOKEN = TOKENi;
        SSID = SSIDi;
        PSW = PSWi;
    }

    @Override
    public String toString() {
        // Prints all four fields, TOKEN and PSW included; null fields show as null.
        return "dataForConfig{" +
                "UUID='" + UUID + '\'' +
                ", TOKEN='" + TOKEN + '\'' +
                ", SSID='" + SSID + '\'' +
                ", PSW='" + PSW + '\'' +
                '}';
    }
}
