/*
 * Chain node that applies a salary item's cost calculation entries, stored under the "COST" key,
 * to the accumulated results instead of merging a level configuration.
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import java.util.List;
import java.util.Map;

import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;

/**
 * 叠加链节点：薪酬项目的成本计算方式，已叠加的结果按其成本项 COST 分摊
 */
public class SalaryItemCostCfgNode extends AbstractCostCfgNode {
    /**
     * 成本计算方式，可为空
     */
    private final Map<String, List<Map<String, Object>>> costItemCfgInfo;

    public SalaryItemCostCfgNode(Map<String, List<Map<String, Object>>> costItemCfgInfo) {
        // No level configuration is passed, because this node overrides superposition and never
        // uses the base field.
        super(null);
        this.costItemCfgInfo = costItemCfgInfo;
    }

    @Override
    public List<Map<String, Object>> superposition(GenerateCostSetUpService service,
                                                   List<Map<String, Object>> superpositionRstList) {
        List<Map<String, Object>> costItemCfgEntryList = costItemCfgInfo == null ? null : costItemCfgInfo.get("COST");
        // A missing map or a missing COST key returns the accumulated results unchanged, and the
        // chain moves on to the next node.
        if (costItemCfgEntryList == null) {
            return superpositionRstList;
        }
        return service.superpositionCostCfg(superpositionRstList, costItemCfgEntryList);
    }
}
