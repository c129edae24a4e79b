// Stand-in for the suite base module's attendance-integration ignored flag codes.
package kd.swc.hsbp.common.enums;

public enum IgnoredStateEnum {
    NO("0"),
    YES("1");

    private final String code;

    IgnoredStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
