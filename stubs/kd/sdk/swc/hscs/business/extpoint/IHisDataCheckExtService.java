// Stand-in for the extension SDK's history-data check extension point.
package kd.sdk.swc.hscs.business.extpoint;

import kd.sdk.swc.hscs.common.events.HisDataTaskCheckEvent;

public interface IHisDataCheckExtService {
    void dataCheck(HisDataTaskCheckEvent event);
}
