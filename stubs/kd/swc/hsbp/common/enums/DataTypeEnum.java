// Stand-in for the suite base module's item data types: the id of each type's base-data row.
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {
    NUMBERIC(1010L),
    AMOUNT(1020L),
    STRING(1030L),
    DATE(1050L);

    private final long dbId;

    DataTypeEnum(long dbId) {
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }

    /** The type of an item's show type ("num", "amount", "text", "date"), or null for another. */
    public static DataTypeEnum getDataType(String showType) {
        if (showType == null) {
            return null;
        }
        switch (showType) {
            case "num":
                return NUMBERIC;
            case "amount":
                return AMOUNT;
            case "text":
                return STRING;
            case "date":
                return DATE;
            default:
                return null;
        }
    }
}
