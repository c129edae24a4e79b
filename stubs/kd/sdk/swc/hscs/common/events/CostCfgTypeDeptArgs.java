// Stand-in for the extension SDK's arguments of the organisation cost-configuration check.
package kd.sdk.swc.hscs.common.events;

import java.util.List;

public class CostCfgTypeDeptArgs {
    private List<Long> costCfgIdList;
    private Long selectedId;
    private Boolean checkPass;

    public void setCostCfgIdList(List<Long> costCfgIdList) {
        this.costCfgIdList = costCfgIdList;
    }

    public void setSelectedId(Long selectedId) {
        this.selectedId = selectedId;
    }

    public Boolean getCheckPass() {
        return checkPass;
    }

    public void setCheckPass(Boolean checkPass) {
        this.checkPass = checkPass;
    }
}
