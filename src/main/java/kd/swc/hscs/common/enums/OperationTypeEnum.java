/*
 * Operation types for calculation records, each mapped to the one-digit code that getCode returns.
 */
package kd.swc.hscs.common.enums;

/**
 * 计算操作记录的操作类型
 */
public enum OperationTypeEnum {
    ANALYSIS("1"),
    FECTHDATA("2"),
    EXPAND("3"),
    SAVE("4"),
    PUSHTAX("5");

    private final String code;

    OperationTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
