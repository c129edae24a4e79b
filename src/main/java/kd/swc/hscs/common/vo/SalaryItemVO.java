/*
 * Serializable description of a salary item: name, id, unique code, scale, rounding id, show type
 * and text length, with plain accessors.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * 薪酬项目：名称、精度及舍入方式
 */
public class SalaryItemVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * scale is a boxed Integer and dataroundId a boxed Long, so both may be null. Unboxing either
     * without a check throws NullPointerException.
     */
    private Integer scale;
    private Long dataroundId;
    private Long id;
    private String uniqueCode;
    private String showType;
    /**
     * Primitive int, so 0 when never set.
     */
    private int dataLength;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public Long getDataroundId() {
        return dataroundId;
    }

    public void setDataroundId(Long dataroundId) {
        this.dataroundId = dataroundId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    /** 显示类型：amount、num、text、date */
    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    /** 文本结果的最大长度 */
    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }
}
