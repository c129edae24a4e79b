// Stand-in for the suite base module's cal person's tax push state codes.
package kd.swc.hsbp.common.enums;

public enum TaxStateEnum {
    UNPUSH("0"),
    PUSHED("1"),
    PULLED("2");

    private final String code;

    TaxStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
