/*
 * Serializable link, for one calculated person, from a salary item id to a business item id at a
 * given proration index, with plain accessors only.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * 薪酬项目与其取值业务项目的关系
 */
public class CalResultItemRel implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long calPersonId;
    private Long salaryItemId;
    private Long bizItemId;
    /**
     * Primitive int, 0 when never set. CalResultItem has a field of the same name and type.
     */
    private int prorationIndex;

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public int getProrationIndex() {
        return prorationIndex;
    }

    public void setProrationIndex(int prorationIndex) {
        this.prorationIndex = prorationIndex;
    }
}
