// Stand-in for the suite base module's attendance-integration processing result codes.
package kd.swc.hsbp.common.enums;

public enum ProcessResultEnum {
    SUCCESS("1"),
    FAILURE("2"),
    IGNORED("3");

    private final String code;

    ProcessResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
