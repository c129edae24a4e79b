/*
 * Chain node for the salary file and salary item level; it uses the inherited superposition.
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import kd.swc.hscs.business.cost.vo.CostCfg;

/**
 * 叠加链节点：薪资档案-薪酬项目的成本配置
 */
public class SalaryfileItemCostCfgNode extends AbstractCostCfgNode {
    public SalaryfileItemCostCfgNode(CostCfg costCfg) {
        super(costCfg);
    }
}
