// Stand-in for the extension SDK's kinds of calculation items: a kind's code and the entity of its items.
package kd.sdk.swc.hsas.common.enums;

/** The code is the prefix of the kind's entry on the calculation table (hsas_calbsentry, hsas_calbcentry, hsas_calspentry). */
public enum SalaryItemTypeEnum {
    BIZITEM("bs", "hsbs_bizitem"),
    FETCHITEM("bc", "hsbs_fetchitem"),
    SUPPORTITEM("sp", "hsbs_supportitem");

    private final String code;
    private final String entityCode;

    SalaryItemTypeEnum(String code, String entityCode) {
        this.code = code;
        this.entityCode = entityCode;
    }

    public String getCode() {
        return code;
    }

    public String getEntityCode() {
        return entityCode;
    }

    /** The code of the kind whose items are rows of the entity, null for another entity. */
    public static String getCodeByEntityCode(String entityCode) {
        for (SalaryItemTypeEnum type : values()) {
            if (type.entityCode.equals(entityCode)) {
                return type.code;
            }
        }
        return null;
    }
}
