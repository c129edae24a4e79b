// Stand-in for the suite base module's salary slip's release state codes.
package kd.swc.hsbp.common.enums;

public enum ReleaseStateEnum {
    RELEASED("1"),
    RELEASEFAILED("2");

    private final String code;

    ReleaseStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
