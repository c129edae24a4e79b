// Stand-in for the suite base module's attendance-integration batch message state codes.
package kd.swc.hsbp.common.enums;

public enum MessageStateEnum {
    COMPLETE("1");

    private final String code;

    MessageStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
