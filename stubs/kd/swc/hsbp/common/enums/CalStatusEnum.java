// Stand-in for the suite base module's calculation record status codes.
package kd.swc.hsbp.common.enums;

public enum CalStatusEnum {
    CALING("0"),
    SUCCESS("1"),
    FAIL("2");

    private final String code;

    CalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
