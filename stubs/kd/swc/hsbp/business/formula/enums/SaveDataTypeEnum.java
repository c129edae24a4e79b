// Stand-in for the suite base module's stored data type of a result, by the item's show type.
package kd.swc.hsbp.business.formula.enums;

public enum SaveDataTypeEnum {
    NUM("num"),
    DATE("date"),
    TEXT("text"),
    AMOUNT("amount");

    private final String showType;

    SaveDataTypeEnum(String showType) {
        this.showType = showType;
    }

    public static SaveDataTypeEnum getDataType(String showType) {
        for (SaveDataTypeEnum type : values()) {
            if (type.showType.equals(showType)) {
                return type;
            }
        }
        return null;
    }
}
