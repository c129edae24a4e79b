/*
 * Serializable bag of what one calculation run reads: record id and type, period and pay dates,
 * the task map, formulas, item lookups, fetch settings, four on/off flags, the insurance mapping
 * and accumulator data. It does no work of its own; each member is a field with a getter that
 * returns it and a setter that replaces it. Its field types tie it to the rest of this package:
 * FormulaVO and CalConvertVO for formulas, SalaryItemVO, ItemInfo and CalResultItem for items,
 * InsuranceItemMapping, and AccInfo with AccMemberInfo for accumulators. CalParamVO carries one
 * instance as its calParamMap.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.swc.hscs.common.vo.acc.AccInfo;
import kd.swc.hscs.common.vo.acc.AccMemberInfo;
import kd.swc.hscs.common.vo.fetch.CalFetchConfigInfo;

/**
 * 一次计算所需的参数：任务、期间、公式、项目、取数配置、数据分级、累计及业务数据设置，按计算记录与计算类型缓存
 */
public class CalParamCacheInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * calRecordId and calType are stored exactly as passed, with no validation, and calRecordId is
     * null until set.
     */
    private Long calRecordId;
    private String calType;
    /**
     * The three dates are mutable java.util.Date objects held and returned by reference, so
     * changing one through a getter changes it here too. Nothing checks that startDate comes
     * before endDate.
     */
    private Date startDate;
    private Date endDate;
    private Date payrolldate;
    /**
     * calTaskMap, dmMap, spMap and bsMap are String-to-Object maps, so readers must cast their
     * values, and a wrong type only shows up as a ClassCastException where the value is used.
     */
    private Map<String, Object> calTaskMap;
    /**
     * Primitive int, so an unset count reads as 0 rather than null. It is not derived from
     * formulaList or any other field here.
     */
    private int itemCount;
    /**
     * formulaList and fcMap have the same types as the two fields of CalConvertVO, but calConvert
     * is a separate object, so setting one pair leaves the other unchanged.
     */
    private List<FormulaVO> formulaList;
    private Map<String, String> fcMap;
    private Map<String, Object> dmMap;
    private String prorationCal;
    private CalConvertVO calConvert;
    /**
     * CalParamVO has a uniqueCodeMap of the same type. Nothing links the two maps, so each must be
     * set on its own.
     */
    private Map<String, SalaryItemVO> itemUniqueCodeMap;
    /**
     * These string lists keep duplicates and order exactly as supplied, since no set or sort is
     * applied here.
     */
    private List<String> slUniqueCodeList;
    private List<String> needSaveSalaryItemList;
    private List<String> calRuleItemIdList;
    /**
     * Each key maps to a list, so one key can relate to many strings. formulaItemRelMap instead
     * maps each key to a single Long.
     */
    private Map<String, List<String>> slItemRelMap;
    private Map<String, Long> formulaItemRelMap;
    /**
     * The four sp collections are set one by one, and nothing keeps their keys in step. A code
     * found in the list may be missing from any of the maps, and a lookup then returns null.
     */
    private List<String> spUniqueCodeList;
    private Map<String, Object> spMap;
    /**
     * CalResultItem clones shallowly, so a copy taken from this map still shares its Date and
     * result objects with the stored value.
     */
    private Map<String, CalResultItem> spResultMap;
    private Map<String, ItemInfo> spItemInfoMap;
    /**
     * A code in fetchItemCodeList is not guaranteed an entry in the id, data type or config maps.
     * All four are filled separately.
     */
    private List<String> fetchItemCodeList;
    private Map<String, Long> fetchItemCodeIdMap;
    private Map<String, String> fetchItemDataTypeMap;
    /**
     * fetchItemConfigMap and calFetchConfigList hold the same element type but are independent
     * collections. Adding to or removing from one does not change the other.
     */
    private Map<String, CalFetchConfigInfo> fetchItemConfigMap;
    private List<CalFetchConfigInfo> calFetchConfigList;
    private String calConfigPath;
    private Map<String, Object> bsMap;
    /**
     * The four flags are primitive booleans, so each reads false when never set.
     */
    private boolean recordBizData;
    private boolean recordAttBizData;
    private boolean noCountBizData;
    private boolean noCountAtt;
    /**
     * The string key is not checked against the salaryItemId inside its InsuranceItemMapping
     * value.
     */
    private Map<String, InsuranceItemMapping> insuranceItemMap;
    /**
     * Accumulator data comes in three shapes: a list of AccInfo, a string-keyed map of AccInfo,
     * and member lists by string key. AccInfo also carries its own memberInfoList, so members can
     * be reached from there and from accMemberMap, and nothing keeps the two in step.
     */
    private List<AccInfo> accInfoList;
    private Map<String, AccInfo> preTaxAccMap;
    private Map<String, List<AccMemberInfo>> accMemberMap;

    public Long getCalRecordId() {
        return calRecordId;
    }

    public void setCalRecordId(Long calRecordId) {
        this.calRecordId = calRecordId;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getPayrolldate() {
        return payrolldate;
    }

    public void setPayrolldate(Date payrolldate) {
        this.payrolldate = payrolldate;
    }

    /**
     * Returns the stored map itself, not a copy. Every collection getter in this class does the
     * same, so edits through a returned collection are edits to this object.
     */
    public Map<String, Object> getCalTaskMap() {
        return calTaskMap;
    }

    public void setCalTaskMap(Map<String, Object> calTaskMap) {
        this.calTaskMap = calTaskMap;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public List<FormulaVO> getFormulaList() {
        return formulaList;
    }

    public void setFormulaList(List<FormulaVO> formulaList) {
        this.formulaList = formulaList;
    }

    public Map<String, String> getFcMap() {
        return fcMap;
    }

    public void setFcMap(Map<String, String> fcMap) {
        this.fcMap = fcMap;
    }

    public Map<String, Object> getDmMap() {
        return dmMap;
    }

    public void setDmMap(Map<String, Object> dmMap) {
        this.dmMap = dmMap;
    }

    public String getProrationCal() {
        return prorationCal;
    }

    public void setProrationCal(String prorationCal) {
        this.prorationCal = prorationCal;
    }

    public CalConvertVO getCalConvert() {
        return calConvert;
    }

    public void setCalConvert(CalConvertVO calConvert) {
        this.calConvert = calConvert;
    }

    public Map<String, SalaryItemVO> getItemUniqueCodeMap() {
        return itemUniqueCodeMap;
    }

    public void setItemUniqueCodeMap(Map<String, SalaryItemVO> itemUniqueCodeMap) {
        this.itemUniqueCodeMap = itemUniqueCodeMap;
    }

    public List<String> getSlUniqueCodeList() {
        return slUniqueCodeList;
    }

    public void setSlUniqueCodeList(List<String> slUniqueCodeList) {
        this.slUniqueCodeList = slUniqueCodeList;
    }

    public List<String> getNeedSaveSalaryItemList() {
        return needSaveSalaryItemList;
    }

    public void setNeedSaveSalaryItemList(List<String> needSaveSalaryItemList) {
        this.needSaveSalaryItemList = needSaveSalaryItemList;
    }

    public List<String> getCalRuleItemIdList() {
        return calRuleItemIdList;
    }

    public void setCalRuleItemIdList(List<String> calRuleItemIdList) {
        this.calRuleItemIdList = calRuleItemIdList;
    }

    public Map<String, List<String>> getSlItemRelMap() {
        return slItemRelMap;
    }

    public void setSlItemRelMap(Map<String, List<String>> slItemRelMap) {
        this.slItemRelMap = slItemRelMap;
    }

    public Map<String, Long> getFormulaItemRelMap() {
        return formulaItemRelMap;
    }

    public void setFormulaItemRelMap(Map<String, Long> formulaItemRelMap) {
        this.formulaItemRelMap = formulaItemRelMap;
    }

    public List<String> getSpUniqueCodeList() {
        return spUniqueCodeList;
    }

    public void setSpUniqueCodeList(List<String> spUniqueCodeList) {
        this.spUniqueCodeList = spUniqueCodeList;
    }

    public Map<String, Object> getSpMap() {
        return spMap;
    }

    public void setSpMap(Map<String, Object> spMap) {
        this.spMap = spMap;
    }

    public Map<String, CalResultItem> getSpResultMap() {
        return spResultMap;
    }

    public void setSpResultMap(Map<String, CalResultItem> spResultMap) {
        this.spResultMap = spResultMap;
    }

    public Map<String, ItemInfo> getSpItemInfoMap() {
        return spItemInfoMap;
    }

    public void setSpItemInfoMap(Map<String, ItemInfo> spItemInfoMap) {
        this.spItemInfoMap = spItemInfoMap;
    }

    public List<String> getFetchItemCodeList() {
        return fetchItemCodeList;
    }

    public void setFetchItemCodeList(List<String> fetchItemCodeList) {
        this.fetchItemCodeList = fetchItemCodeList;
    }

    public Map<String, Long> getFetchItemCodeIdMap() {
        return fetchItemCodeIdMap;
    }

    public void setFetchItemCodeIdMap(Map<String, Long> fetchItemCodeIdMap) {
        this.fetchItemCodeIdMap = fetchItemCodeIdMap;
    }

    public Map<String, String> getFetchItemDataTypeMap() {
        return fetchItemDataTypeMap;
    }

    public void setFetchItemDataTypeMap(Map<String, String> fetchItemDataTypeMap) {
        this.fetchItemDataTypeMap = fetchItemDataTypeMap;
    }

    public Map<String, CalFetchConfigInfo> getFetchItemConfigMap() {
        return fetchItemConfigMap;
    }

    public void setFetchItemConfigMap(Map<String, CalFetchConfigInfo> fetchItemConfigMap) {
        this.fetchItemConfigMap = fetchItemConfigMap;
    }

    public List<CalFetchConfigInfo> getCalFetchConfigList() {
        return calFetchConfigList;
    }

    public void setCalFetchConfigList(List<CalFetchConfigInfo> calFetchConfigList) {
        this.calFetchConfigList = calFetchConfigList;
    }

    public String getCalConfigPath() {
        return calConfigPath;
    }

    public void setCalConfigPath(String calConfigPath) {
        this.calConfigPath = calConfigPath;
    }

    public Map<String, Object> getBsMap() {
        return bsMap;
    }

    public void setBsMap(Map<String, Object> bsMap) {
        this.bsMap = bsMap;
    }

    public boolean isRecordBizData() {
        return recordBizData;
    }

    public void setRecordBizData(boolean recordBizData) {
        this.recordBizData = recordBizData;
    }

    public boolean isRecordAttBizData() {
        return recordAttBizData;
    }

    public void setRecordAttBizData(boolean recordAttBizData) {
        this.recordAttBizData = recordAttBizData;
    }

    public boolean isNoCountBizData() {
        return noCountBizData;
    }

    public void setNoCountBizData(boolean noCountBizData) {
        this.noCountBizData = noCountBizData;
    }

    public boolean isNoCountAtt() {
        return noCountAtt;
    }

    public void setNoCountAtt(boolean noCountAtt) {
        this.noCountAtt = noCountAtt;
    }

    public Map<String, InsuranceItemMapping> getInsuranceItemMap() {
        return insuranceItemMap;
    }

    public void setInsuranceItemMap(Map<String, InsuranceItemMapping> insuranceItemMap) {
        this.insuranceItemMap = insuranceItemMap;
    }

    public List<AccInfo> getAccInfoList() {
        return accInfoList;
    }

    public void setAccInfoList(List<AccInfo> accInfoList) {
        this.accInfoList = accInfoList;
    }

    public Map<String, AccInfo> getPreTaxAccMap() {
        return preTaxAccMap;
    }

    public void setPreTaxAccMap(Map<String, AccInfo> preTaxAccMap) {
        this.preTaxAccMap = preTaxAccMap;
    }

    public Map<String, List<AccMemberInfo>> getAccMemberMap() {
        return accMemberMap;
    }

    public void setAccMemberMap(Map<String, List<AccMemberInfo>> accMemberMap) {
        this.accMemberMap = accMemberMap;
    }
}
