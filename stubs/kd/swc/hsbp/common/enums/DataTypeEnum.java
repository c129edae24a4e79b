// Stand-in for the suite base module's item data types: the id of each type's base-data row.
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {
    NUMBERIC(1010L),
    STRING(1030L);

    private final long dbId;

    DataTypeEnum(long dbId) {
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }
}
