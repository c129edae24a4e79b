// Stand-in for the suite base module's attendance-integration processing state codes.
package kd.swc.hsbp.common.enums;

public enum IntegrationProcessStateEnum {
    PENDING("1"),
    RUNNING("2"),
    COMPLETE("3");

    private final String code;

    IntegrationProcessStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
