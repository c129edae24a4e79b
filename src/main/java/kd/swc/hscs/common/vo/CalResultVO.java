/*
 * Extends CalResultItem with a salary item id, a proration, a calculated amount and result value,
 * and an overwrite flag. It inherits clone, and that copy includes these fields too.
 */
package kd.swc.hscs.common.vo;

import java.math.BigDecimal;

/**
 * 薪酬项目的计算结果
 */
public class CalResultVO extends CalResultItem {
    private static final long serialVersionUID = 1L;

    private Long salaryItemId;
    /**
     * proration and calAmountValue are null until set, so arithmetic on them needs a null check
     * first.
     */
    private BigDecimal proration;
    private BigDecimal calAmountValue;
    private Object calResultValue;
    /**
     * Primitive, false unless set.
     */
    private boolean resultCover;

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public BigDecimal getProration() {
        return proration;
    }

    public void setProration(BigDecimal proration) {
        this.proration = proration;
    }

    public BigDecimal getCalAmountValue() {
        return calAmountValue;
    }

    public void setCalAmountValue(BigDecimal calAmountValue) {
        this.calAmountValue = calAmountValue;
    }

    public Object getCalResultValue() {
        return calResultValue;
    }

    public void setCalResultValue(Object calResultValue) {
        this.calResultValue = calResultValue;
    }

    public boolean isResultCover() {
        return resultCover;
    }

    public void setResultCover(boolean resultCover) {
        this.resultCover = resultCover;
    }
}
