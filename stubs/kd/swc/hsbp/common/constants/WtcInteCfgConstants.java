// Stand-in for the suite base module's attendance-integration setting constants.
package kd.swc.hsbp.common.constants;

public class WtcInteCfgConstants {
    public static final Integer FIELD_SCHEME_ONE = 1;
    public static final Integer FIELD_SCHEME_THREE = 3;
}
