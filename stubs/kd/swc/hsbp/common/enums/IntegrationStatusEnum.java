// Stand-in for the suite base module's attendance-integration overall status codes.
package kd.swc.hsbp.common.enums;

public enum IntegrationStatusEnum {
    COMPLETE("2");

    private final String code;

    IntegrationStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
