/*
 * Serializable summary of one calculation operation: a type string, a trace id and two counters,
 * with plain accessors.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * 计算操作记录：计算类型、traceId 及成功失败人数
 */
public class CalOperationVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String calType;
    private String traceId;
    /**
     * Both counts are primitive ints that start at 0 and are not checked against each other or for
     * negatives. Setters replace the value rather than add to it, so any running total is kept by
     * the caller.
     */
    private int successCount;
    private int failCount;

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}
