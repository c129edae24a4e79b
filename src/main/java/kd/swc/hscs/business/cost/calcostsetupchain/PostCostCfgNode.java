/*
 * Chain node for the position level; superposition is inherited unchanged from the base node.
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import kd.swc.hscs.business.cost.vo.CostCfg;

/**
 * 叠加链节点：岗位的成本配置
 */
public class PostCostCfgNode extends AbstractCostCfgNode {
    public PostCostCfgNode(CostCfg costCfg) {
        super(costCfg);
    }
}
