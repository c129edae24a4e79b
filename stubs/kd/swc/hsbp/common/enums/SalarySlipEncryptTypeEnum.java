// Stand-in for the suite base module's salary slip encryption types.
package kd.swc.hsbp.common.enums;

public enum SalarySlipEncryptTypeEnum {
    SYSTEM("1"),
    PERSON("2");

    private final String code;

    SalarySlipEncryptTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
