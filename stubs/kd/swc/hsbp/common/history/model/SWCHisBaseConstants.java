// Stand-in for the suite base module's history constants: the data states of a version that is in use.
package kd.swc.hsbp.common.history.model;

public class SWCHisBaseConstants {
    /** Not yet in force, in force, past. */
    public static String[] getValidStatus() {
        return new String[] {"0", "1", "2"};
    }
}
