// Stand-in for the suite base module's calculation request's state codes.
package kd.swc.hsbp.common.enums;

public enum CalRequestStatusEnum {
    DOING("1"),
    FINISHED("2");

    private final String code;

    CalRequestStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
