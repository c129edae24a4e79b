// Stand-in for the suite base module's salary slip encryption levels.
package kd.swc.hsbp.common.enums;

public enum SalarySlipEncryptLevelEnum {
    LOW("1"),
    HIGH("2");

    private final String code;

    SalarySlipEncryptLevelEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
