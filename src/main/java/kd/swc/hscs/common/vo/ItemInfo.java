/*
 * Serializable description of an item: name, data type id, length, scale and rounding id, with
 * plain accessors.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * 支持项目信息：数据类型、数据长度、精度及舍入方式
 */
public class ItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * dataTypeId and dataroundId are primitive long, and dataLength and scale are primitive int,
     * so unset values read as 0. In SalaryItemVO, by contrast, scale and dataroundId are boxed and
     * can be null.
     */
    private long dataTypeId;
    private int dataLength;
    private int scale;
    private long dataroundId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public long getDataroundId() {
        return dataroundId;
    }

    public void setDataroundId(long dataroundId) {
        this.dataroundId = dataroundId;
    }
}
