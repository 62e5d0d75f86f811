/*
 * Describes one scanned device and turns it into a JSObject whose keys match the field names.
 */
package it.ixneza.cloud.wm.data;

import com.getcapacitor.JSObject;

public class deviceFromBle {

    public String UUID;
    public String name;
    public int status;
    public int snr;
    public String modelType;
    public int bleProtocolRev;

    public deviceFromBle(String UUIDi, String namei, int statusi, int snri, String modelTypei, int bleProtocolRevi){
        UUID = UUIDi;
        name = namei;
        status = statusi;
        snr = snri;
        modelType = modelTypei;
        // Raw protocol values below 60 become 0 and the rest drop by 60, so 63 gives 3 and 59
        // gives 0.
        bleProtocolRev = (bleProtocolRevi < 60 ? 0 : bleProtocolRevi - 60 );
    }


    public JSObject getJSON(){
        JSObject data = new JSObject();
        data.put("UUID", UUID);
        data.put("name", name);
        data.put("status", status);
        data.put("snr", snr);
        data.put("modelType", modelType);
        data.put("bleProtocolRev", bleProtocolRev);
        return data;
    }
}
