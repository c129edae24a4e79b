/*
 * Read-only context for one cost setup generation run, assembled through the nested Builder. The
 * private constructor fixes only the cost allocation id and record id. Every other field is
 * written by a Builder method and stays null, or zero for none here, until that method is called.
 * Once built, the class exposes only getters.
 */
package kd.swc.hscs.business.cost.vo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成本设置计算的公共信息，由 Builder 组装
 */
public class SetUpCommonInfo {
    /**
     * Fixed at construction; batch workers use it to set the cost allocation status once all
     * batches finish.
     */
    private final Long costAllocationId;
    /**
     * Also serves as the key of the progress cache entry and part of the distributed lock name
     * used by the batch workers.
     */
    private final Long costAllocationRecordId;
    private Long costAdapterId;
    private Long calTaskId;
    private Long createOrgId;
    /**
     * Each batch passes this value straight to generateCostSetUp; the codes in use are "1" to
     * regenerate everything and "2" to generate only undefined data.
     */
    private String generateStrategy;
    /**
     * Date is mutable, and only the reference is stored, so later changes to the caller's Date
     * object show through here.
     */
    private Date calTaskEndDate;
    private Date payRollDate;
    private Long costStruId;
    /**
     * Keyed by a Long id with a field name as the value, as set by the Builder.
     */
    private Map<Long, String> costCfgQualityFieldMap;
    private String salaryFileField;
    private Map<Long, DynamicObject> salaryItemInfoMap;
    /**
     * Three levels of keys. The inner map has the same shape as the map SalaryItemCostCfgNode
     * reads its "COST" entries from.
     */
    private Map<String, Map<String, List<Map<String, Object>>>> costSalaryItemAndQualityCfgMap;
    /**
     * Only the array reference is stored, so changes the caller makes to the array after building
     * remain visible here.
     */
    private int[] storageArr;
    private List<String> isRequiredFieldList;
    /**
     * The outer key is a Long id and the inner key a String; the values are CostCfg objects of the
     * kind the chain nodes merge.
     */
    private Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap;
    private Map<Long, Long> salaryItemRefCostItemMap;
    private Map<String, Long> existedCostSetupConstInfoMap;
    /**
     * Maps a String key to a CostCfg; the Builder describes the key as an administrative
     * organization structure number.
     */
    private Map<String, CostCfg> adminOrgStructNumberMap;

    /**
     * Private, so instances come only from the Builder, which always supplies both ids.
     */
    private SetUpCommonInfo(Long costAllocationId, Long costAllocationRecordId) {
        this.costAllocationId = costAllocationId;
        this.costAllocationRecordId = costAllocationRecordId;
    }

    public Long getCostAllocationId() {
        return costAllocationId;
    }

    public Long getCostAllocationRecordId() {
        return costAllocationRecordId;
    }

    public Long getCostAdapterId() {
        return costAdapterId;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public String getGenerateStrategy() {
        return generateStrategy;
    }

    public Date getCalTaskEndDate() {
        return calTaskEndDate;
    }

    public Date getPayRollDate() {
        return payRollDate;
    }

    public Long getCostStruId() {
        return costStruId;
    }

    public Map<Long, String> getCostCfgQualityFieldMap() {
        return costCfgQualityFieldMap;
    }

    public String getSalaryFileField() {
        return salaryFileField;
    }

    public Map<Long, DynamicObject> getSalaryItemInfoMap() {
        return salaryItemInfoMap;
    }

    public Map<String, Map<String, List<Map<String, Object>>>> getCostSalaryItemAndQualityCfgMap() {
        return costSalaryItemAndQualityCfgMap;
    }

    public int[] getStorageArr() {
        return storageArr;
    }

    public List<String> getIsRequiredFieldList() {
        return isRequiredFieldList;
    }

    public Map<Long, Map<String, CostCfg>> getCostBasicCfgInfoMap() {
        return costBasicCfgInfoMap;
    }

    public Map<Long, Long> getSalaryItemRefCostItemMap() {
        return salaryItemRefCostItemMap;
    }

    public Map<String, CostCfg> getAdminOrgStructNumberMap() {
        return adminOrgStructNumberMap;
    }

    /**
     * 公共信息的组装
     */
    public static class Builder {
        /**
         * The one instance under construction; each setter writes into it and returns this Builder
         * so that calls can be chained.
         */
        private final SetUpCommonInfo info;

        public Builder(Long costAllocationId, Long costAllocationRecordId) {
            this.info = new SetUpCommonInfo(costAllocationId, costAllocationRecordId);
        }

        /** 成本适配方案 */
        public Builder costAdaterId(Long costAdapterId) {
            info.costAdapterId = costAdapterId;
            return this;
        }

        /** 计薪任务 */
        public Builder calTaskId(Long calTaskId) {
            info.calTaskId = calTaskId;
            return this;
        }

        /** 成本适配方案的创建组织 */
        public Builder createOrgId(Long createOrgId) {
            info.createOrgId = createOrgId;
            return this;
        }

        /** 生成策略 */
        public Builder generateStrategy(String generateStrategy) {
            info.generateStrategy = generateStrategy;
            return this;
        }

        /** 计薪任务结束日期 */
        public Builder calTaskEndDate(Date calTaskEndDate) {
            info.calTaskEndDate = calTaskEndDate;
            return this;
        }

        /** 薪资所属期 */
        public Builder payRollDate(Date payRollDate) {
            info.payRollDate = payRollDate;
            return this;
        }

        /** 成本核算方案 */
        public Builder costStruId(Long costStruId) {
            info.costStruId = costStruId;
            return this;
        }

        /** 薪酬项目的质量维度字段 */
        public Builder costCfgQualityFieldMap(Map<Long, String> costCfgQualityFieldMap) {
            info.costCfgQualityFieldMap = costCfgQualityFieldMap;
            return this;
        }

        /** 质量维度的算薪档案字段 */
        public Builder salaryFileField(String salaryFileField) {
            info.salaryFileField = salaryFileField;
            return this;
        }

        /** 薪酬项目 */
        public Builder salaryItemInfoMap(Map<Long, DynamicObject> salaryItemInfoMap) {
            info.salaryItemInfoMap = salaryItemInfoMap;
            return this;
        }

        /** 薪酬项目的成本计算方式 */
        public Builder costSalaryItemAndQualityCfgMap(Map<String, Map<String, List<Map<String, Object>>>> costSalaryItemAndQualityCfgMap) {
            info.costSalaryItemAndQualityCfgMap = costSalaryItemAndQualityCfgMap;
            return this;
        }

        /** 维度存储位置 */
        public Builder storageArr(int[] storageArr) {
            info.storageArr = storageArr;
            return this;
        }

        /** 必填段 */
        public Builder isRequiredFieldList(List<String> isRequiredFieldList) {
            info.isRequiredFieldList = isRequiredFieldList;
            return this;
        }

        /** 人员、岗位、行政组织的成本配置 */
        public Builder costBasicCfgInfoMap(Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap) {
            info.costBasicCfgInfoMap = costBasicCfgInfoMap;
            return this;
        }

        /** 薪酬项目-成本项目 */
        public Builder salaryItemRefCostItemMap(Map<Long, Long> salaryItemRefCostItemMap) {
            info.salaryItemRefCostItemMap = salaryItemRefCostItemMap;
            return this;
        }

        /** 已有的成本设置常量 */
        public Builder existedCostSetupConstInfoMap(Map<String, Long> existedCostSetupConstInfoMap) {
            info.existedCostSetupConstInfoMap = existedCostSetupConstInfoMap;
            return this;
        }

        /** 行政组织结构编码-成本配置 */
        public Builder adminOrgStructNumberMap(Map<String, CostCfg> adminOrgStructNumberMap) {
            info.adminOrgStructNumberMap = adminOrgStructNumberMap;
            return this;
        }

        /**
         * Returns the instance being filled, not a copy. Calling builder() twice yields the same
         * object, and setters called afterwards still change it. No field is checked, so any
         * setter not called leaves its field unset.
         */
        public SetUpCommonInfo builder() {
            return info;
        }
    }
}
