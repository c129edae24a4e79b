/*
 * Chain node for the salary file level; it relies entirely on the base node's superposition.
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import kd.swc.hscs.business.cost.vo.CostCfg;

/**
 * 叠加链节点：薪资档案的成本配置
 */
public class SalaryfileCostCfgNode extends AbstractCostCfgNode {
    public SalaryfileCostCfgNode(CostCfg costCfg) {
        super(costCfg);
    }
}
