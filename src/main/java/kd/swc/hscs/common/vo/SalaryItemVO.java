package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * 薪酬项目：名称、精度及舍入方式
 */
public class SalaryItemVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private Integer scale;
    private Long dataroundId;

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
}
