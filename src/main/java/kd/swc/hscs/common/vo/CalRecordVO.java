/*
 * Serializable calculation outcome for one person: a status, a failure type and message, and the
 * failing element, all plain strings.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * 核算人员的计算记录：状态、失败类型、失败原因及错误要素
 */
public class CalRecordVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long calPersonId;
    /**
     * The four strings are free text, and no set of allowed values is enforced here.
     */
    private String calStatus;
    private String failType;
    private String failMsg;
    private String errorElement;

    public Long getCalPersonId() {
        return calPersonId;
    }

    // 计算人员id以文本传入
    public void setCalPersonId(String calPersonId) {
        // Long.valueOf parses the text, so a null, blank or non-numeric id throws
        // NumberFormatException and leaves the field unchanged. For example, "1001" stores 1001L.
        this.calPersonId = Long.valueOf(calPersonId);
    }

    public String getCalStatus() {
        return calStatus;
    }

    public String getFailType() {
        return failType;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public String getErrorElement() {
        return errorElement;
    }

    public void setCalStatus(String calStatus) {
        this.calStatus = calStatus;
    }

    public void setFailType(String failType) {
        this.failType = failType;
    }

    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }

    public void setErrorElement(String errorElement) {
        this.errorElement = errorElement;
    }
}
