// Stand-in for the suite base module's calculation failure type codes.
package kd.swc.hsbp.common.enums;

public enum FailureTypeEnum {
    CHECK_FAIL("1"),
    ANALYSIS_FAIL("2"),
    CAL_FAIL("3"),
    FETCHDATA_FAIL("4"),
    SAVE_FAIL("5"),
    PUSHTAX_FAIL("6"),
    CALTAX_FAIL("7"),
    CANCELCAL_FAIL("8");

    private final String code;

    FailureTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
