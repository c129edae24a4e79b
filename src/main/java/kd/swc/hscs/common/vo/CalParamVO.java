/*
 * Serializable parameters for one calculation batch: string ids for task, record and batch, the
 * calculation type, a result-check flag, and a CalParamCacheInfo holding the bulk of the settings.
 * It has only accessors, and no field is checked or derived from another.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.swc.hscs.common.vo.acc.AccMemberInfo;

/**
 * 一个计算批次的参数：任务、记录、批次、计算类型及缓存的计算参数
 */
public class CalParamVO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These ids are Strings, while CalParamCacheInfo keeps its record id as a Long, so a
     * conversion is needed wherever recordId and calRecordId are compared.
     */
    private String calTaskId;
    private String recordId;
    private String calBatchId;
    private String calType;
    /**
     * Primitive, so false unless set. Its getter is named getResultCheck, not isResultCheck.
     */
    private boolean resultCheck;
    private CalParamCacheInfo calParamMap;
    /**
     * uniqueCodeMap and accMemberMap repeat the types of CalParamCacheInfo's itemUniqueCodeMap and
     * accMemberMap. They are separate fields, so setting one does not fill the other.
     */
    private Map<String, SalaryItemVO> uniqueCodeMap;
    private Map<String, List<AccMemberInfo>> accMemberMap;

    public String getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(String calTaskId) {
        this.calTaskId = calTaskId;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getCalBatchId() {
        return calBatchId;
    }

    public void setCalBatchId(String calBatchId) {
        this.calBatchId = calBatchId;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public boolean getResultCheck() {
        return resultCheck;
    }

    public void setResultCheck(boolean resultCheck) {
        this.resultCheck = resultCheck;
    }

    public CalParamCacheInfo getCalParamMap() {
        return calParamMap;
    }

    public void setCalParamMap(CalParamCacheInfo calParamMap) {
        this.calParamMap = calParamMap;
    }

    public Map<String, SalaryItemVO> getUniqueCodeMap() {
        return uniqueCodeMap;
    }

    public void setUniqueCodeMap(Map<String, SalaryItemVO> uniqueCodeMap) {
        this.uniqueCodeMap = uniqueCodeMap;
    }

    public Map<String, List<AccMemberInfo>> getAccMemberMap() {
        return accMemberMap;
    }

    public void setAccMemberMap(Map<String, List<AccMemberInfo>> accMemberMap) {
        this.accMemberMap = accMemberMap;
    }
}
