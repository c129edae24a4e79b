// Stand-in for the suite base module's cal person's calculation state codes.
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    UNCAL("1"),
    CALING("2"),
    PRECAL_CALED("3"),
    PRECAL_ERROR("4"),
    TAX_CALED("5"),
    TAXCAL_ERROR("6"),
    PUSHTAX_ERROR("7"),
    PARTIAL_CALED("8"),
    ALL_CALED("9"),
    AFTERCAL_ERROR("10"),
    CANCELCAL_ERROR("11"),
    AUDIT("12"),
    WAIT_APPROVALED("13"),
    APPROVALING("14"),
    APPROVALED_NOT_PASS("15"),
    APPROVAL("16"),
    APPROVALED("17");

    private final String code;

    CalStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
