/*
 * Immutable bundle of the cost configurations tied to one salary file: the employee, position and
 * department configurations plus a map of default department configuration values. The
 * superposition chain passes it to the service when a full result becomes a cost setup object.
 */
package kd.swc.hscs.business.cost.vo;

import java.util.Map;

/**
 * 薪资档案相关成本配置：人员、岗位、管理组织及核算组织默认配置
 */
public class SalaryfileInfo {
    /**
     * The salary file id is kept as a String, unlike the Long ids in the other cost value objects.
     */
    private final String salaryfileId;
    private final CostCfg empCostCfg;
    private final CostCfg posCostCfg;
    private final CostCfg deptCostCfg;
    private final Map<String, Object> deptDefaultCostCfgMap;

    public SalaryfileInfo(String salaryfileId, CostCfg empCostCfg, CostCfg posCostCfg, CostCfg deptCostCfg,
                          Map<String, Object> deptDefaultCostCfgMap) {
        this.salaryfileId = salaryfileId;
        this.empCostCfg = empCostCfg;
        this.posCostCfg = posCostCfg;
        this.deptCostCfg = deptCostCfg;
        this.deptDefaultCostCfgMap = deptDefaultCostCfgMap;
    }

    public String getSalaryfileId() {
        return salaryfileId;
    }

    public CostCfg getEmpCostCfg() {
        return empCostCfg;
    }

    public CostCfg getPosCostCfg() {
        return posCostCfg;
    }

    public CostCfg getDeptCostCfg() {
        return deptCostCfg;
    }

    public Map<String, Object> getDeptDefaultCostCfgMap() {
        return deptDefaultCostCfgMap;
    }
}
