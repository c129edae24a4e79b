// Stand-in for the suite base module's salary file's stop-or-hold-pay state codes.
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {
    STATUS_SAVE("1"),
    STATUS_STOPPAY("2");

    private final String code;

    OnHoldStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
