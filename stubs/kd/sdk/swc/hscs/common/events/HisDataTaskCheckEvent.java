// Stand-in for the extension SDK's history-data check event: the passed rows by id, and the failures a plug-in adds.
package kd.sdk.swc.hscs.common.events;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.swc.hscs.common.hisdatacheck.DataCheckFailDTO;

public class HisDataTaskCheckEvent {
    private final Map<Long, DataCheckFailDTO> checkFailMap;

    public HisDataTaskCheckEvent(Map<Long, DynamicObject> dataMap, Map<Long, DataCheckFailDTO> checkFailMap, String writeTaskType) {
        this.checkFailMap = checkFailMap;
    }

    public Map<Long, DataCheckFailDTO> getCheckFailMap() {
        return checkFailMap;
    }
}
