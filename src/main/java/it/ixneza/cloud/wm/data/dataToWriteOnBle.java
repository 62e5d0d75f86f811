/*
 * Pairs an index with a byte payload and two flags, sent and result, that begin false.
 */
package it.ixneza.cloud.wm.data;

import java.util.Arrays;

public class dataToWriteOnBle {

    public int index;
    public byte[] data;
    public boolean sent = false;
    public boolean result = false;

    public dataToWriteOnBle(int indexi, byte[] datai){
        index = indexi;
        data = datai;
    }

    @Override
    public String toString() {
        // For index 3, sent true, data {1,2} and result false this gives "Data[3] S:1 D:[1, 2]
        // R:0".
        return "Data[" + index + "]" +
                " S:" + (sent? "1" : "0") +
                " D:" + Arrays.toString(data) +
                " R:" + (result? "1":"0") ;
    }
}
