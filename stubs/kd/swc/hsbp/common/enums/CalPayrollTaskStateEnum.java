// Stand-in for the suite base module's pay-roll task's state codes.
package kd.swc.hsbp.common.enums;

public enum CalPayrollTaskStateEnum {
    CALPROCESSING("1"),
    DISUSED("2"),
    CALED("3");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
