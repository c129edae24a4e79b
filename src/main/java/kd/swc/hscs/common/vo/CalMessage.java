/*
 * Serializable message tied to one calculated person id and one formula id, with plain accessors
 * and no checks.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * 公式计算时给出的提示信息
 */
public class CalMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both ids are boxed Long, so either may be null when never set.
     */
    private Long calPersonId;
    private Long formulaId;
    private String message;

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public Long getFormulaId() {
        return formulaId;
    }

    public void setFormulaId(Long formulaId) {
        this.formulaId = formulaId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
