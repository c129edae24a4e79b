/*
 * Serializable, cloneable result of one item for one calculated person over one date range. It
 * holds the item enum, ids and types, the raw result as an Object, proration type and index, and
 * original amount, currency and exchange-rate details. CalResultVO extends it with salary-item
 * results. Apart from clone, every member is a plain accessor.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.swc.hsbp.common.enums.CalResultItemEnum;

/**
 * 计算结果项目：取数、支持、业务及薪酬项目在某一区间的结果值
 */
public class CalResultItem implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private CalResultItemEnum itemEnum;
    private Long calPersonId;
    private Long itemId;
    private String itemType;
    private String dataShowType;
    /**
     * Typed as Object so it can hold any kind of result. Readers must cast it, and a clone shares
     * the same instance.
     */
    private Object itemResult;
    private String prorateType;
    private Date startDate;
    private Date endDate;
    /**
     * Primitive int, so an unset index reads as 0 and cannot be told apart from an explicit 0.
     */
    private int prorationIndex;
    private BigDecimal oriAmountValue;
    private Long oriCurrencyId;
    /**
     * Boxed Boolean with three states: null when never set, true or false. Unboxing a null throws
     * NullPointerException.
     */
    private Boolean exRateType;
    private BigDecimal exRateValue;

    /**
     * Leaves every reference field null and prorationIndex at 0.
     */
    public CalResultItem() {
    }

    /**
     * Sets only the enum; every other field starts as in the no-argument constructor.
     */
    public CalResultItem(CalResultItemEnum itemEnum) {
        this.itemEnum = itemEnum;
    }

    /**
     * Makes a shallow copy through Object.clone. The copy keeps the runtime class, so a
     * CalResultVO clones as a CalResultVO with its own fields copied, but the Date, Object and
     * BigDecimal fields point at the same instances. Because the class implements Cloneable, the
     * catch branch is not reached in practice; it rethrows as an unchecked IllegalStateException
     * so callers need no try block.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public CalResultItemEnum getItemEnum() {
        return itemEnum;
    }

    public void setItemEnum(CalResultItemEnum itemEnum) {
        this.itemEnum = itemEnum;
    }

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getDataShowType() {
        return dataShowType;
    }

    public void setDataShowType(String dataShowType) {
        this.dataShowType = dataShowType;
    }

    public Object getItemResult() {
        return itemResult;
    }

    public void setItemResult(Object itemResult) {
        this.itemResult = itemResult;
    }

    public String getProrateType() {
        return prorateType;
    }

    public void setProrateType(String prorateType) {
        this.prorateType = prorateType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getProrationIndex() {
        return prorationIndex;
    }

    public void setProrationIndex(int prorationIndex) {
        this.prorationIndex = prorationIndex;
    }

    public BigDecimal getOriAmountValue() {
        return oriAmountValue;
    }

    public void setOriAmountValue(BigDecimal oriAmountValue) {
        this.oriAmountValue = oriAmountValue;
    }

    public Long getOriCurrencyId() {
        return oriCurrencyId;
    }

    public void setOriCurrencyId(Long oriCurrencyId) {
        this.oriCurrencyId = oriCurrencyId;
    }

    public Boolean getExRateType() {
        return exRateType;
    }

    public void setExRateType(Boolean exRateType) {
        this.exRateType = exRateType;
    }

    public BigDecimal getExRateValue() {
        return exRateValue;
    }

    public void setExRateValue(BigDecimal exRateValue) {
        this.exRateValue = exRateValue;
    }
}
