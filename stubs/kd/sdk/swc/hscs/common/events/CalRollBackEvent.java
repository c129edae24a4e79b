// Stand-in for the extension SDK's calculation roll-back event.
package kd.sdk.swc.hscs.common.events;

import java.util.List;

public class CalRollBackEvent {
    private final Long calTaskId;
    private final List<Long> calPersonIdList;
    private final Long calRecordId;
    private final String cancelType;

    public CalRollBackEvent(Long calTaskId, List<Long> calPersonIdList, Long calRecordId, String cancelType) {
        this.calTaskId = calTaskId;
        this.calPersonIdList = calPersonIdList;
        this.calRecordId = calRecordId;
        this.cancelType = cancelType;
    }
}
