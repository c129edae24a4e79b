// Stand-in for the suite base module's kinds of calculation result items.
package kd.swc.hsbp.common.enums;

public enum CalResultItemEnum {
    SYSITEM,
    SUPPORTITEM,
    BIZITEM,
    SALARYITEM
}
