/*
 * Serializable member of an accumulator: owning accumulator code, member key, member type, the
 * codes of the item it refers to, a percentage or fixed value, the add-or-subtract operator, and a
 * used flag.
 */
package kd.swc.hscs.common.vo.acc;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 薪酬累计项成员：所属累计项、成员项目（类型 "1" 薪酬项目，其他为校勘项目）、比例及加减（"1" 加）
 */
public class AccMemberInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String uniqueCode;
    private String memberKey;
    /**
     * memberType and operator are free strings. Codes other than those named in the class comment
     * are accepted without error.
     */
    private String memberType;
    /**
     * slUniqueCode and bsUniqueCode are both kept. Nothing here ensures that only the one matching
     * memberType is set.
     */
    private String slUniqueCode;
    private String bsUniqueCode;
    /**
     * Null until set, so multiplying by it needs a null check.
     */
    private BigDecimal percentFixVal;
    private String operator;
    /**
     * Primitive, false until setUsed(true). It is separate from the used-member record kept in
     * AccDetailsVO.
     */
    private boolean used;

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getMemberType() {
        return memberType;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public String getSlUniqueCode() {
        return slUniqueCode;
    }

    public void setSlUniqueCode(String slUniqueCode) {
        this.slUniqueCode = slUniqueCode;
    }

    public String getBsUniqueCode() {
        return bsUniqueCode;
    }

    public void setBsUniqueCode(String bsUniqueCode) {
        this.bsUniqueCode = bsUniqueCode;
    }

    public BigDecimal getPercentFixVal() {
        return percentFixVal;
    }

    public void setPercentFixVal(BigDecimal percentFixVal) {
        this.percentFixVal = percentFixVal;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}
