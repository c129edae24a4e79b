// Stand-in for the extension SDK's calculation roll-back extension point.
package kd.sdk.swc.hscs.business.extpoint;

import kd.sdk.swc.hscs.common.events.CalRollBackEvent;

public interface ICalRollBackExtService {
    void calRollBack(CalRollBackEvent event);
}
