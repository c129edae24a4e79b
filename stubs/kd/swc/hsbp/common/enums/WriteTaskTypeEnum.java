// Stand-in for the suite base module's import write task types.
package kd.swc.hsbp.common.enums;

public enum WriteTaskTypeEnum {
    HISDATAIMPORT("1");

    private final String code;

    WriteTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
