/*
 * Holds a UUID, three values K1, K2 and K3, an SSID and a PSW, all set once by the constructor but
 * left public and mutable.
 */
package it.ixneza.cloud.wm.data;

public class dataForCollaudo {

    public String UUID;
    public String K1, K2, K3;
    public String SSID, PSW;

    public dataForCollaudo(String UUIDi, String K1i, String K2i, String K3i, String SSIDi, String PSWi ){
        UUID = UUIDi;
        K1 = K1i;
        K2 = K2i;
        K3 = K3i;
        SSID = SSIDi;
        PSW = PSWi;
    }

    @Override
    public String toString() {
        // Prints every field as it stands, including PSW; a null field shows as null.
        return "dataForCollaudo{" +
                "UUID='" + UUID + '\'' +
                ", K1='" + K1 + '\'' +
                ", K2='" + K2 + '\'' +
                ", K3='" + K3 + '\'' +
                ", SSID='" + SSID + '\'' +
                ", PSW='" + PSW + '\'' +
                '}';
    }
}
