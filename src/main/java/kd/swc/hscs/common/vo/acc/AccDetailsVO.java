/*
 * Serializable running state of one accumulator for one calculated person: ids, currency, the
 * starting and current values, and a record of which members have already been added. isMemberUsed
 * and memberUsed read and write that record, and getMemberInfo exposes it. A caller can therefore
 * check a member before adding it and mark it afterwards, so the member is not counted twice.
 */
package kd.swc.hscs.common.vo.acc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 薪酬累计项明细：初始值、本次计算的当前值，以及本次已累计过的成员
 */
public class AccDetailsVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long calPersonId;
    private Long accId;
    private Long accResultId;
    private Long currencyId;
    // 本次累计在该累计结果下的序号
    private int index;
    /**
     * Both values start at BigDecimal.ZERO rather than null, so adding to them needs no null check
     * unless a setter was passed null.
     */
    private BigDecimal initValue = BigDecimal.ZERO;
    private BigDecimal currentValue = BigDecimal.ZERO;
    private boolean onlyFormulaUse;
    private AccInfo accInfo;
    // key：成员标识，value：累计时的计算区间
    private Map<String, String> usedMemberMap = new HashMap<>(16);

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public Long getAccId() {
        return accId;
    }

    public void setAccId(Long accId) {
        this.accId = accId;
    }

    public Long getAccResultId() {
        return accResultId;
    }

    public void setAccResultId(Long accResultId) {
        this.accResultId = accResultId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public BigDecimal getInitValue() {
        return initValue;
    }

    public void setInitValue(BigDecimal initValue) {
        this.initValue = initValue;
    }

    public BigDecimal getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(BigDecimal currentValue) {
        this.currentValue = currentValue;
    }

    public boolean isOnlyFormulaUse() {
        return onlyFormulaUse;
    }

    public void setOnlyFormulaUse(boolean onlyFormulaUse) {
        this.onlyFormulaUse = onlyFormulaUse;
    }

    public AccInfo getAccInfo() {
        return accInfo;
    }

    public void setAccInfo(AccInfo accInfo) {
        this.accInfo = accInfo;
    }

    /**
     * True once the key has been recorded, whichever calculation block was stored with it.
     */
    public boolean isMemberUsed(String memberKey) {
        return usedMemberMap.containsKey(memberKey);
    }

    /** 已累计的成员及其计算区间，随明细保存 */
    public Map<String, String> getMemberInfo() {
        // Returns the live map, not a copy, so changes made through it change what isMemberUsed
        // reports.
        return usedMemberMap;
    }

    /**
     * Recording the same key again keeps one entry and replaces its block with the newer value.
     */
    public void memberUsed(String memberKey, String calBlock) {
        usedMemberMap.put(memberKey, calBlock);
    }
}
