/*
 * Base node of the superposition chain. It holds one level's cost configuration and merges it into
 * the results accumulated by earlier nodes, handing those earlier results to the service first.
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import java.util.List;
import java.util.Map;

import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;
import kd.swc.hscs.business.cost.vo.CostCfg;

/**
 * 叠加链的节点：一个层级的成本配置
 */
public abstract class AbstractCostCfgNode {
    /**
     * 该层级的成本配置，可为空
     */
    private final CostCfg costCfg;

    /**
     * The configuration may be null; the node passes it to the service as given.
     */
    protected AbstractCostCfgNode(CostCfg costCfg) {
        this.costCfg = costCfg;
    }

    /**
     * 以已叠加的结果为优先，叠加该层级的成本配置
     *
     * @param service                 成本设置的叠加方法
     * @param superpositionRstList    已叠加的结果
     * @return 叠加后的结果
     */
    public List<Map<String, Object>> superposition(GenerateCostSetUpService service,
                                                   List<Map<String, Object>> superpositionRstList) {
        return service.superpositionRst(superpositionRstList, costCfg);
    }
}
