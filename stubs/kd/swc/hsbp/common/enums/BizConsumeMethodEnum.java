// Stand-in for the suite base module's business data consume method codes.
package kd.swc.hsbp.common.enums;

public enum BizConsumeMethodEnum {
    SUM("1"),
    AVE("2"),
    MAX("3"),
    MIN("4"),
    NEWEST("5"),
    EARLIEST("6");

    private final String code;

    BizConsumeMethodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
