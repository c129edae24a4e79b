/*
 * Chain node for the administrative organization level; it adds nothing to the base node's
 * behavior.
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import kd.swc.hscs.business.cost.vo.CostCfg;

/**
 * 叠加链节点：行政组织的成本配置
 */
public class DepartmentCostCfgNode extends AbstractCostCfgNode {
    public DepartmentCostCfgNode(CostCfg costCfg) {
        super(costCfg);
    }
}
