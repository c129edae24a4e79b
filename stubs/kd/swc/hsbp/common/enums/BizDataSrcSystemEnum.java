// Stand-in for the suite base module's business-data source system codes.
package kd.swc.hsbp.common.enums;

public enum BizDataSrcSystemEnum {
    WTC("1");

    private final String code;

    BizDataSrcSystemEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
