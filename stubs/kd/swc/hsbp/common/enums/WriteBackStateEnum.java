// Stand-in for the suite base module's attendance-integration write-back state codes.
package kd.swc.hsbp.common.enums;

public enum WriteBackStateEnum {
    INCOMPLETE("1"),
    COMPLETE("2");

    private final String code;

    WriteBackStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
