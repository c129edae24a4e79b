/*
 * Chain node for the employee level; it merges its configuration through the inherited base
 * behavior.
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import kd.swc.hscs.business.cost.vo.CostCfg;

/**
 * 叠加链节点：人员的成本配置
 */
public class EmpCostCfgNode extends AbstractCostCfgNode {
    public EmpCostCfgNode(CostCfg costCfg) {
        super(costCfg);
    }
}
