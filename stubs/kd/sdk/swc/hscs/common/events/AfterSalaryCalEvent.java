// Stand-in for the extension SDK's event after a calculated batch is saved.
package kd.sdk.swc.hscs.common.events;

import java.util.List;

public class AfterSalaryCalEvent {
    private final Long calTaskId;
    private final Long calRecordId;
    private final Long calBatchId;
    private final String calType;
    private final List<Long> calPersonIdList;
    private final boolean isFinish;
    private final String traceId;

    public AfterSalaryCalEvent(Long calTaskId, Long calRecordId, Long calBatchId, String calType, List<Long> calPersonIdList,
        boolean isFinish, String traceId) {
        this.calTaskId = calTaskId;
        this.calRecordId = calRecordId;
        this.calBatchId = calBatchId;
        this.calType = calType;
        this.calPersonIdList = calPersonIdList;
        this.isFinish = isFinish;
        this.traceId = traceId;
    }
}
