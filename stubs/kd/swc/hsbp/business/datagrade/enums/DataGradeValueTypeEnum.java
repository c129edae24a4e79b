// Stand-in for the suite base module's data-grade value types: the value type's number and the name that field ids carry.
package kd.swc.hsbp.business.datagrade.enums;

public enum DataGradeValueTypeEnum {
    DECIMAL("1", "decimal"),
    AMOUNT("2", "amount"),
    TEXT("3", "text"),
    INTEGER("4", "integer"),
    DATE("5", "date");

    private final String code;
    private final String desc;

    DataGradeValueTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
