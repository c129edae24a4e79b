/*
 * Cost configuration constants: a BigDecimal 100 for percentages, and the five source-type ids
 * that cost setup accepts.
 */
package kd.swc.hscs.common.constants;

import java.math.BigDecimal;

import kd.swc.hsbp.common.constants.SWCCostConstants;

/**
 * 成本配置常量
 */
public class CostCfgConstants {
    /**
     * 百分之百
     */
    public static final BigDecimal HUNDRED = BigDecimal.valueOf(100L);

    /**
     * 成本设置使用的成本配置来源类型：薪资档案-薪酬项目、薪资档案、人员、岗位、行政组织
     */
    public static Long[] getAvailableSourceType() {
        // A new array is built on each call, so a caller may modify it without affecting others.
        return new Long[] {SWCCostConstants.COST_TYPE_SALARYFILEITEM, SWCCostConstants.COST_TYPE_SALARYFILE,
            SWCCostConstants.COST_TYPE_EMP, SWCCostConstants.COST_TYPE_POST, SWCCostConstants.COST_TYPE_DEPT};
    }
}
