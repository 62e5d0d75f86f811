/*
 * Holds a UUID with step and option strings, each kept as text and set by the constructor.
 */
package it.ixneza.cloud.wm.data;

public class dataForLedConfig {

    public String UUID;
    public String step, option;


    public dataForLedConfig(String UUIDi, String stepi, String optioni){
        UUID = UUIDi;
        step = stepi;
        option = optioni;
    }

    @Override
    public String toString() {
        // Lists the three fields in declaration order.
        return "dataForLedConfig{" +
                "UUID='" + UUID + '\'' +
                ", step='" + step + '\'' +
                ", option='" + option + '\'' +
                '}';
    }

}
