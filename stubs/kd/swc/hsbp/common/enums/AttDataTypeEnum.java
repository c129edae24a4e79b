// Stand-in for the suite base module's attendance data type codes (summary or detail).
package kd.swc.hsbp.common.enums;

public enum AttDataTypeEnum {
    SUM("1"),
    DETAIL("2");

    private final String code;

    AttDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
