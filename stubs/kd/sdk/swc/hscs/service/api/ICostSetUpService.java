// Stand-in for the extension SDK's cost set-up extension point: which superior organisation's cost configuration may be used.
package kd.sdk.swc.hscs.service.api;

import kd.sdk.swc.hscs.common.events.CostCfgTypeDeptArgs;

public interface ICostSetUpService {
    void setCostTypeDeptInfo(CostCfgTypeDeptArgs args);

    void checkCostTypeDept(CostCfgTypeDeptArgs args);
}
