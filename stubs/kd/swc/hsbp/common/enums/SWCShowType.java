// Stand-in for the suite base module's salary item show types.
package kd.swc.hsbp.common.enums;

public enum SWCShowType {
    AMOUNT("amount"),
    NUM("num"),
    TEXT("text"),
    DATE("date");

    private final String code;

    SWCShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
