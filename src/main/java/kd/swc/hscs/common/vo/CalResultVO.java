package kd.swc.hscs.common.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 薪酬项目的计算结果
 */
public class CalResultVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long salaryItemId;
    private String dataShowType;
    private BigDecimal proration;

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public String getDataShowType() {
        return dataShowType;
    }

    public void setDataShowType(String dataShowType) {
        this.dataShowType = dataShowType;
    }

    public void setProration(BigDecimal proration) {
        this.proration = proration;
    }
}
