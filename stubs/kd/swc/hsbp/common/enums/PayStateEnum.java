// Stand-in for the suite base module's cal person's pay-detail state codes.
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    UNCREATE("1");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
