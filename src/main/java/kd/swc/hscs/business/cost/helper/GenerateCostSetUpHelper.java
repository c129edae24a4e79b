/*
 * Assembles the shared settings that one cost-setup generation run needs for a pay calculation
 * task and a cost adapter. The entry point is getSetUpCommonInfo. It reads the task's end and pay
 * dates and the adapter's cost structure and creating org. It then gathers the task's
 * cost-allocated salary items and maps them to cost items, first by org and then by payroll group.
 * It also loads the item cost configs with their quality dimensions and the basic source-type
 * configs, and packs all of this into a SetUpCommonInfo. Most lookups go through
 * SWCDataServiceHelper filters, while the cost config tables are read with raw SQL on the "swc"
 * route. Other helpers update allocation status, delete a task's results and pick the config for
 * one salary file.
 */
package kd.swc.hscs.business.cost.helper;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cost.util.CostUtils;
import kd.swc.hscs.business.cost.vo.CostCfg;
import kd.swc.hscs.business.cost.vo.CostCfgEntry;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;
import kd.swc.hscs.common.constants.CostCfgConstants;

/**
 * Holds only static methods and a logger. Each method opens its own SWCDataServiceHelper or
 * DataSet, so calls share no state except the maps and objects the caller passes in.
 */
public class GenerateCostSetUpHelper {

    private static final Log LOGGER = LogFactory.getLog(GenerateCostSetUpHelper.class);

    /**
     * getSalaryItemIdListByCalTaskId keeps only those salary items whose "datatype.id" equals this
     * value.
     */
    public static final long DATATYPE_ID = 1020L;

    /**
     * 获取算薪档案适配的成本配置信息
     * 
     * @Param [costAdapterId, calTaskEndDate, salaryfileIdList]
     * @Return Map
     **/
    public static Map<Long, Map<String, CostCfg>> querySalaryfileCostCfgMap(Long costAdapterId,
        Date calTaskEndDate, List<Long> salaryfileIdList) {
        // Returns a map of source type to (source key to CostCfg) for the salary-file configs of
        // one adapter that are valid on calTaskEndDate. Disabled keys for both salary-file source
        // types are loaded first, so configs whose current version is switched off are dropped
        // before grouping. Every result row is one entry line, so a config with three entry lines
        // becomes one CostCfg holding three CostCfgEntry objects.
        List<Long> sourceTypeList =
            Arrays.asList(SWCCostConstants.COST_TYPE_SALARYFILE,
                SWCCostConstants.COST_TYPE_SALARYFILEITEM);
        Map<Long, Set<String>> disableMap = getDisableCostCfg(costAdapterId, sourceTypeList);
        String sql = getSalaryfileSql(salaryfileIdList);
        // The two bound values fill the adapter-id placeholder of each UNION branch, in order. The
        // salary file ids are written into the SQL text by getSalaryfileSql rather than bound.
        DataSet dataSet = DB.queryDataSet(
            "kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper.querySalaryfileCostCfgMap",
            DBRoute.of("swc"), sql, new Object[] {costAdapterId, costAdapterId});
        // Seeding an empty inner map for each type from getAvailableSourceType lets callers call
        // get() on any of those types without a null check. A query with no rows still returns
        // every seeded type, each mapped to an empty map.
        Map<Long, Map<String, CostCfg>> sourceTypeIdRegCostCfgObjMap = new HashMap<>(16);
        Long[] availableSourceType = CostCfgConstants.getAvailableSourceType();
        for (Long sourceType : availableSourceType) {
            sourceTypeIdRegCostCfgObjMap.put(sourceType, new HashMap<>(16));
        }
        try {
            //BSED <= 计薪任务的结束日期 且 BSLED >= 计薪任务的结束日期
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                Date bsedDate = row.getDate("BSED");
                Date bsledDate = row.getDate("BSLED");
                // The validity window is checked in Java, not in SQL. A row is kept only when BSED
                // <= end date <= BSLED, and both ends are inclusive because before() and after()
                // are strict. An end date equal to BSLED passes, and one a day later is skipped.
                if (calTaskEndDate.before(bsedDate) || calTaskEndDate.after(bsledDate)) {
                    continue;
                }
                Long sourceType = row.getLong("SOURCETYPE");
                Long sourceId = row.getLong("SOURCE");
                Long cfgId = row.getLong("ID");
                Long entryId = row.getLong("ENTRYID");
                Long creatorObjId = row.getLong("CREATOROBJ");
                BigDecimal costPropotion = row.getBigDecimal("CFGPROPORTION");
                String costStruCfgValue = row.getString("STRUCFGVAL");
                Long costSegstoreId = row.getLong("SEGSTORE");
                // Salary-file-item configs are keyed by source and creator together, so source 11
                // with creator 22 gives "11_22". Every other type uses the bare source id, such as
                // "11".
                String sourceIdKey =
                    SWCCostConstants.COST_TYPE_SALARYFILEITEM.equals(sourceType)
                            ? String.join("_", sourceId.toString(), creatorObjId.toString())
                            : sourceId.toString();

                // The disabled set is keyed by the same formula in getDisableCostCfg, so a row
                // keyed "11_22" is skipped exactly when that key was collected there. A missing or
                // empty set for a type skips nothing.
                Set<String> disableSet = disableMap.get(sourceType);
                if (!CollectionUtils.isEmpty(disableSet) && disableSet.contains(sourceIdKey)) {
                    continue;
                }
                Map<String, CostCfg> sourceIdRefCfgObjInfoMap =
                    sourceTypeIdRegCostCfgObjMap.get(sourceType);
                // This branch runs only for a source type that was not seeded above. It creates
                // the inner map together with the first CostCfg and its first entry.
                if (sourceIdRefCfgObjInfoMap == null) {
                    sourceIdRefCfgObjInfoMap = new HashMap<>(16);
                    CostCfg costCfg = new CostCfg(cfgId, creatorObjId);
                    List<CostCfgEntry> costCfgEntryList = new ArrayList<>(10);
                    costCfgEntryList.add(new CostCfgEntry(entryId, costPropotion, costSegstoreId,
                        costStruCfgValue));
                    costCfg.setCostCfgEntryList(costCfgEntryList);
                    sourceIdRefCfgObjInfoMap.put(sourceIdKey, costCfg);
                    sourceTypeIdRegCostCfgObjMap.put(sourceType, sourceIdRefCfgObjInfoMap);
                } else {
                    // The first row for a key fixes the CostCfg's id and creator object. Later
                    // rows with the same key only append entries, so their ID and CREATOROBJ
                    // values are not kept.
                    CostCfg costCfg = sourceIdRefCfgObjInfoMap.get(sourceIdKey);
                    if (costCfg == null) {
                        costCfg = new CostCfg(cfgId, creatorObjId);
                        List<CostCfgEntry> costCfgEntryList = costCfg.getCostCfgEntryList();
                        if (costCfgEntryList == null) {
                            costCfgEntryList = new ArrayList<>(10);
                            costCfg.setCostCfgEntryList(costCfgEntryList);
                        }
                        costCfgEntryList
                            .add(new CostCfgEntry(entryId, costPropotion, costSegstoreId,
                                costStruCfgValue));
                        sourceIdRefCfgObjInfoMap.put(sourceIdKey, costCfg);
                        sourceTypeIdRegCostCfgObjMap.put(sourceType, sourceIdRefCfgObjInfoMap);
                    } else {
                        costCfg.getCostCfgEntryList()
                            .add(new CostCfgEntry(entryId, costPropotion, costSegstoreId,
                                costStruCfgValue));
                    }
                }
            }
            return sourceTypeIdRegCostCfgObjMap;
        } catch (Exception e) {
            // Any exception raised while iterating or mapping rows is rethrown as a KDException
            // with the SQL error code. The finally block closes the DataSet on both the success
            // path and the failure path.
            throw new KDException(e, BosErrorCode.sQL,
                String.format(Locale.ROOT, "querySalaryfileCostCfgMap Error:%s", e.getMessage()));
        } finally {
            dataSet.close();
        }
    }

    /**
     * Builds two SELECTs with identical columns, joined by UNION ALL. The first takes source type
     * 1080 rows whose creator object is in the id list, and the second takes source type 1070 rows
     * whose source is in the list. Both keep data status '0', '1' or '2', a current-version flag
     * of '0' and an enable flag of '1'. Joining config to entry yields one row per entry line.
     * Only the adapter id is left as a "?" placeholder.
     */
    private static String getSalaryfileSql(List<Long> salaryfileIdList) {
        StringBuilder sb = new StringBuilder();
        sb.append(
            " SELECT CFG.FID ID,ENT.FENTRYID ENTRYID,CFG.FSOURCEID SOURCE,CFG.FCOSTADAPTERID ADAPTER,CFG.FCREATOROBJID CREATOROBJ,");
        sb.append(
            " CFG.FSOURCETYPEID SOURCETYPE,ENT.FCOSTSTRUCFGVALUE STRUCFGVAL,ENT.FCOSTCFGPROPORTION CFGPROPORTION,ENT.FCOSTSEGSTOREID SEGSTORE,");
        sb.append(
            " CFG.FBSED BSED,CFG.FBSLED BSLED FROM T_PCS_COSTCFG CFG JOIN T_PCS_COSTCFGENT ENT ON CFG.FID = ENT.FID");
        sb.append(
            " WHERE CFG.FSOURCETYPEID=1080 AND CFG.FCOSTADAPTERID=? AND CFG.FDATASTATUS IN('0','1','2') AND CFG.FISCURRENTVERSION='0' AND CFG.FENABLE='1' AND FCREATOROBJID IN(");
        sb.append(list2String(salaryfileIdList)).append(')');
        sb.append(" UNION All");
        sb.append(
            " SELECT CFG.FID ID,ENT.FENTRYID ENTRYID,CFG.FSOURCEID SOURCE,CFG.FCOSTADAPTERID ADAPTER,CFG.FCREATOROBJID CREATOROBJ,");
        sb.append(
            " CFG.FSOURCETYPEID SOURCETYPE,ENT.FCOSTSTRUCFGVALUE STRUCFGVAL,ENT.FCOSTCFGPROPORTION CFGPROPORTION,ENT.FCOSTSEGSTOREID SEGSTORE,");
        sb.append(
            " CFG.FBSED BSED,CFG.FBSLED BSLED FROM T_PCS_COSTCFG CFG JOIN T_PCS_COSTCFGENT ENT ON CFG.FID = ENT.FID");
        sb.append(
            " WHERE CFG.FSOURCETYPEID=1070 AND CFG.FCOSTADAPTERID=? AND CFG.FDATASTATUS IN('0','1','2') AND CFG.FISCURRENTVERSION='0' AND CFG.FENABLE='1' AND FSOURCEID IN(");

        sb.append(list2String(salaryfileIdList)).append(')');
        return sb.toString();
    }

    /**
     * Joins the ids with commas, so [5, 7, 9] becomes "5,7,9". A null or empty list returns null.
     */
    private static String list2String(List<Long> salaryfileIdList) {
        if (salaryfileIdList == null || salaryfileIdList.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        salaryfileIdList.forEach(salaryfileId -> sb.append(salaryfileId).append(','));
        // Cutting off the last character removes the comma that the loop leaves after the final
        // id.
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * 获取人员基础成本配置信息
     * 
     * @Param [costAdapterId, calTaskEndDate]
     * @Return Map
     **/
    public static Map<Long, Map<String, CostCfg>> queryBasicCostCfgMap(Long costAdapterId,
        Date calTaskEndDate) {
        // Loads the adapter's configs for the source types named by the COST_TYPE_DEPT,
        // COST_TYPE_POST and COST_TYPE_EMP constants, after first collecting their disabled keys.
        // The result has the same source type to (key to CostCfg) shape as
        // querySalaryfileCostCfgMap.
        List<Long> sourceTypeList = Arrays.asList(SWCCostConstants.COST_TYPE_DEPT,
            SWCCostConstants.COST_TYPE_POST, SWCCostConstants.COST_TYPE_EMP);
        Map<Long, Set<String>> disableMap = getDisableCostCfg(costAdapterId, sourceTypeList);

        StringBuilder sb = new StringBuilder();
        sb.append(
            " SELECT CFG.FID ID,ENT.FENTRYID ENTRYID,CFG.FSOURCEID SOURCE,CFG.FCOSTADAPTERID ADAPTER,CFG.FCREATOROBJID CREATOROBJ,");
        sb.append(
            " CFG.FSOURCETYPEID SOURCETYPE,ENT.FCOSTSTRUCFGVALUE STRUCFGVAL,ENT.FCOSTCFGPROPORTION CFGPROPORTION,ENT.FCOSTSEGSTOREID SEGSTORE,");
        sb.append(
            " CFG.FBSED BSED,CFG.FBSLED BSLED FROM T_PCS_COSTCFG CFG JOIN T_PCS_COSTCFGENT ENT ON CFG.FID = ENT.FID");
        // No id list narrows this query, so every matching config of the adapter with source type
        // 1050, 1030 or 1060 is loaded. The adapter id is the only bound value.
        sb.append(" WHERE CFG.FSOURCETYPEID  IN(1050, 1030, 1060)");
        sb.append(
            " AND CFG.FCOSTADAPTERID=? AND CFG.FDATASTATUS IN('0','1','2') AND CFG.FISCURRENTVERSION='0' AND CFG.FENABLE='1'");
        DataSet dataSet = DB.queryDataSet(
            "kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper.queryBasicCostCfgMap",
            DBRoute.of("swc"), sb.toString(), new Object[] {costAdapterId});
        Map<Long, Map<String, CostCfg>> sourceTypeIdRegCostCfgObjMap = new HashMap<>(16);
        Long[] availableSourceType = CostCfgConstants.getAvailableSourceType();
        for (Long sourceType : availableSourceType) {
            sourceTypeIdRegCostCfgObjMap.put(sourceType, new HashMap<>(16));
        }
        try {
            //BSED <= 计薪任务的结束日期 且 BSLED >= 计薪任务的结束日期
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                Date bsedDate = row.getDate("BSED");
                Date bsledDate = row.getDate("BSLED");
                // Applies the same inclusive BSED/BSLED window as querySalaryfileCostCfgMap, again
                // in Java.
                if (calTaskEndDate.before(bsedDate) || calTaskEndDate.after(bsledDate)) {
                    continue;
                }
                Long sourceType = row.getLong("SOURCETYPE");
                Long sourceId = row.getLong("SOURCE");
                Long cfgId = row.getLong("ID");
                Long entryId = row.getLong("ENTRYID");
                Long creatorObjId = row.getLong("CREATOROBJ");
                BigDecimal costPropotion = row.getBigDecimal("CFGPROPORTION");
                String costStruCfgValue = row.getString("STRUCFGVAL");
                Long costSegstoreId = row.getLong("SEGSTORE");
                String sourceIdKey =
                    sourceType.equals(SWCCostConstants.COST_TYPE_SALARYFILEITEM)
                            ? String.join("_", sourceId.toString(), creatorObjId.toString())
                            : sourceId.toString();

                Set<String> disableSet = disableMap.get(sourceType);
                if (!CollectionUtils.isEmpty(disableSet) && disableSet.contains(sourceIdKey)) {
                    continue;
                }
                Map<String, CostCfg> sourceIdRefCfgObjInfoMap =
                    sourceTypeIdRegCostCfgObjMap.get(sourceType);
                if (sourceIdRefCfgObjInfoMap == null) {
                    sourceIdRefCfgObjInfoMap = new HashMap<>(16);
                    CostCfg costCfg = new CostCfg(cfgId, creatorObjId);
                    List<CostCfgEntry> costCfgEntryList = new ArrayList<>(10);
                    costCfgEntryList.add(new CostCfgEntry(entryId, costPropotion, costSegstoreId,
                        costStruCfgValue));
                    costCfg.setCostCfgEntryList(costCfgEntryList);
                    sourceIdRefCfgObjInfoMap.put(sourceIdKey, costCfg);
                    sourceTypeIdRegCostCfgObjMap.put(sourceType, sourceIdRefCfgObjInfoMap);
                } else {
                    CostCfg costCfg = sourceIdRefCfgObjInfoMap.get(sourceIdKey);
                    // Unlike the salary-file variant, this path records the source id on the
                    // CostCfg. It sets the id when the CostCfg is created and again on each
                    // appended row, where the value is the same for the same key.
                    if (costCfg == null) {
                        costCfg = new CostCfg(cfgId, creatorObjId);
                        costCfg.setSourceId(sourceId);
                        List<CostCfgEntry> costCfgEntryList = costCfg.getCostCfgEntryList();
                        if (costCfgEntryList == null) {
                            costCfgEntryList = new ArrayList<>(10);
                            costCfg.setCostCfgEntryList(costCfgEntryList);
                        }
                        costCfgEntryList
                            .add(new CostCfgEntry(entryId, costPropotion, costSegstoreId,
                                costStruCfgValue));
                        sourceIdRefCfgObjInfoMap.put(sourceIdKey, costCfg);
                        sourceTypeIdRegCostCfgObjMap.put(sourceType, sourceIdRefCfgObjInfoMap);
                    } else {
                        costCfg.getCostCfgEntryList()
                            .add(new CostCfgEntry(entryId, costPropotion, costSegstoreId,
                                costStruCfgValue));
                        costCfg.setSourceId(sourceId);
                    }
                }
            }
            return sourceTypeIdRegCostCfgObjMap;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL,
                String.format(Locale.ROOT, "queryBasicCostCfgMap Error:%s", e.getMessage()));
        } finally {
            dataSet.close();
        }
    }

    /**
     * 获取被禁用的成本配置信息
     * 
     * @Param [costAdapterId, sourceTypeList]
     * @Return java.util.Map
     **/
    public static Map<Long, Set<String>> getDisableCostCfg(Long costAdapterId,
        List<Long> sourceTypeList) {
        // Returns source type to the set of source keys for configs whose current-version flag is
        // '1' and whose enable flag is '0'. Both main queries use this set to drop older versions
        // of those configs.
        Map<Long, Set<String>> disableCostCfgMap = new HashMap<>(16);
        // The parameter order is the adapter id first and then the source types. This matches
        // getQuerySql, where "FCOSTADAPTERID=?" comes before "IN(?,...)". Types [a, b] give the
        // parameters [adapter, a, b].
        List<Long> paramList = new ArrayList<>(sourceTypeList.size() + 1);
        paramList.add(costAdapterId);
        paramList.addAll(sourceTypeList);
        String sql = getQuerySql(sourceTypeList.size());
        DataSet dataSet = DB.queryDataSet(
            "kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper.getDisableCostCfg",
            DBRoute.of("swc"), sql, paramList.toArray());
        try {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                Long sourceType = row.getLong("SOURCETYPE");
                Long sourceId = row.getLong("SOURCE");
                Long creatorObjId = row.getLong("CREATOROBJ");
                // Uses the same key formula as the main queries, so "source_creator" keys line up
                // for salary-file items and bare ids line up for the rest.
                String sourceIdKey =
                    sourceType.equals(SWCCostConstants.COST_TYPE_SALARYFILEITEM)
                            ? String.join("_", sourceId.toString(), creatorObjId.toString())
                            : sourceId.toString();
                Set<String> sourceIdSet = disableCostCfgMap.get(sourceType);
                // A new set is created the first time a type appears. Repeated keys collapse
                // because the container is a HashSet.
                if (CollectionUtils.isEmpty(sourceIdSet)) {
                    sourceIdSet = new HashSet<>();
                }
                sourceIdSet.add(sourceIdKey);
                disableCostCfgMap.put(sourceType, sourceIdSet);
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL,
                String.format(Locale.ROOT, "getDisableCostCfg Error:%s", e.getMessage()));
        } finally {
            dataSet.close();
        }
        // When nothing is disabled, the map is empty and callers get null sets, which they treat
        // as nothing to skip.
        return disableCostCfgMap;
    }

    /**
     * Emits one "?" per source type, separated by commas. For example, a size of 3 gives
     * "IN(?,?,?)".
     */
    private static String getQuerySql(int size) {
        StringBuilder sb = new StringBuilder();
        sb.append(
            " SELECT CFG.FID ID,CFG.FSOURCEID SOURCE,CFG.FCREATOROBJID CREATOROBJ,CFG.FSOURCETYPEID SOURCETYPE");
        sb.append(" FROM T_PCS_COSTCFG CFG");
        sb.append(
            " WHERE CFG.FISCURRENTVERSION='1' AND CFG.FENABLE='0' AND CFG.FCOSTADAPTERID=? AND CFG.FSOURCETYPEID  IN(");
        for (int i = 0; i < size; i++) {
            sb.append('?');
            if (i + 1 < size) {
                sb.append(',');
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * 查询算薪档案数据
     * 
     * @Param [salaryfileIdList, salaryfileField]
     * @Return DynamicObject[]
     **/
    public static DynamicObject[] querySalaryfileArr(List<Long> salaryfileIdList,
        String salaryfileField) {
        // Loads salary files by id with a fixed field list. salaryfileField is appended unchanged
        // after "employee,", so it has to be a comma-separated field list such as the one
        // getSalaryfileField builds.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter numberFilter = new QFilter("id", QCP.in, salaryfileIdList);
        String selectProperties =
            "number,name,paystatus,bred,blred,adminorg.name,empgroup,empposinfo.company,empposinfo.adminorg,empposinfo.position.name,"
                    + "person,employee," + salaryfileField;
        DynamicObject[] salaryfileArr =
            serviceHelper.query(selectProperties, new QFilter[] {numberFilter});
        return salaryfileArr;
    }

    /**
     * Returns the storage set number of each dimension entry of the cost structure, in entry
     * order. For example, entries with numbers 2 and 5 give [2, 5].
     */
    public static int[] queryDimensionStoragesetArr(Long costStruId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_coststru");
        DynamicObject costStruObj =
            serviceHelper.queryOne("dimensionentry.storageset", costStruId);
        DynamicObjectCollection dynamicObjectCollection =
            costStruObj.getDynamicObjectCollection("dimensionentry");
        int[] storageArr = new int[dynamicObjectCollection.size()];
        int index = 0;
        for (DynamicObject costStruEntry : dynamicObjectCollection) {
            storageArr[index++] = costStruEntry.getInt("storageset.number");
        }
        return storageArr;
    }

    /**
     * Lists the segment field names of the required dimensions. A required entry with storage set
     * number 3 gives "segment3", which matches the segmentN columns that queryCostSegstoreArrByIds
     * loads.
     */
    public static List<String> queryisRequiredFieldList(Long costStruId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_coststru");
        DynamicObject costStruObj = serviceHelper.queryOne("costdimension,isrequired,storageset", costStruId);
        DynamicObjectCollection entryEntity = costStruObj.getDynamicObjectCollection("dimensionentry");
        List<String> requiredFieldList = new ArrayList<>(entryEntity.size());
        entryEntity.forEach(entry -> {
            boolean isRequired = entry.getBoolean("isrequired");
            if (isRequired) {
                requiredFieldList.add("segment" + entry.getString("storageset.number"));
            }
        });
        return requiredFieldList;
    }

    /**
     * Loads the id and segment1 through segment30 of each segment store. The argument goes
     * straight into a QCP.in filter, so a List such as the one from getCostSegstoreIds works.
     */
    public static DynamicObject[] queryCostSegstoreArrByIds(Object costSegstoreIdList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsegstore");
        QFilter idFilter = new QFilter("id", QCP.in, costSegstoreIdList);
        return serviceHelper.queryOriginalArray(
            "id,segment1,segment2,segment3,segment4,segment5,segment6,segment7,segment8,segment9,segment10,"
                + "segment11,segment12,segment13,segment14,segment15,segment16,segment17,segment18,segment19,"
                + "segment20,segment21,segment22,segment23,segment24,segment25,segment26,segment27,segment28,"
                + "segment29,segment30",
            new QFilter[] {idFilter});
    }

    /**
     * 查询核算要素常量启用信息
     *
     * @param costStruId
     * @return java.util.Map<java.lang.String, java.lang.Long>
     **/
    public static Map<String, Long> queryCostSetupConstMap(Long costStruId) {
        // Maps each segment value of the structure's setup constants to that constant's id. If the
        // same segment value appears twice, the row read later replaces the earlier one.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetupconst");
        QFilter costStruFilter = new QFilter("coststru", QCP.equals, costStruId);
        DynamicObject[] costSetUpConstArr = serviceHelper.queryOriginalArray("id,coststru,segmentval", new QFilter[] {costStruFilter});
        Map<String, Long> setUpConstInfoMap = new HashMap<>(costSetUpConstArr.length);
        for (DynamicObject setUpConstObj : costSetUpConstArr) {
            String segmentVal = setUpConstObj.getString("segmentval");
            setUpConstInfoMap.put(segmentVal, setUpConstObj.getLong("id"));
        }
        return setUpConstInfoMap;
    }

    /**
     * Finds the task's setup results marked isdefined "1" for the given salary files. It keys each
     * result id as "salaryfileId_salaryItemId", so file 101 with item 202 gives "101_202".
     * Duplicate pairs keep the last row.
     */
    public static Map<String, Long> queryDefinedCostSetUp(Long calTaskId,
        List<Long> salaryfileIdList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        QFilter calTaskFilter = new QFilter("caltask.id", QCP.equals, calTaskId);
        calTaskFilter.and(new QFilter("isdefined", QCP.equals, "1"));
        calTaskFilter.and(new QFilter("salaryfile.id", QCP.in, salaryfileIdList));

        DynamicObject[] costSetUpObjjArr = serviceHelper.query("id,salaryfile,salaryitem,isdefined",
            new QFilter[] {calTaskFilter});
        Map<String, Long> isDefinedCostSetUpMap = new HashMap<>(costSetUpObjjArr.length);
        for (DynamicObject costSetUp : costSetUpObjjArr) {
            String salaryfileId = costSetUp.getString("salaryfile.id");
            String salaryItemId = costSetUp.getString("salaryitem.id");
            long costSetUpId = costSetUp.getLong("id");
            String key = String.join("_", salaryfileId, salaryItemId);
            isDefinedCostSetUpMap.put(key, costSetUpId);
        }
        return isDefinedCostSetUpMap;
    }

    /**
     * Returns only coststru.id and createorg.id for the adapter. getSetUpCommonInfo reads both
     * values.
     */
    public static DynamicObject queryCostStruIdByCostAdapterDy(Long costAdapterId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costadaption");
        return serviceHelper.queryOriginalOne("coststru.id,createorg.id", costAdapterId);
    }

    /**
     * 查询薪酬福利成本配置
     *
     * @param salaryItemIds
     * @param costAdapterId 成本适配方案的ID
     * @param calTaskEndDate 计薪任务的结束日期
     * @param costSalaryItemEnableIdList 启用状态的核算项目配置Id
     * @return kd.bos.dataentity.entity.DynamicObject[]
     **/
    public static DynamicObject[] queryCostItemCfg(Set<Long> salaryItemIds, Long costAdapterId,
        Date calTaskEndDate, List<Long> costSalaryItemEnableIdList) {
        // Loads the item-type cost configs of the adapter for the given salary items that are
        // valid on calTaskEndDate. It loads both entry sets, COST and the type-proportion one,
        // along with the quality fields.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costitemcfg");
        QFilter costAdapterFilter = new QFilter("costadapter", QCP.equals, costAdapterId);
        costAdapterFilter.and(new QFilter("sourcetype", QCP.equals, SWCCostConstants.COST_TYPE_ITEM));
        costAdapterFilter.and(new QFilter("source", QCP.in, salaryItemIds));
        addCostCfgCommonFilter(calTaskEndDate, costAdapterFilter);
        // Keeps only rows whose boid is in the id list of enabled current-version configs. That
        // list is built by getEnableCostItemCfgByAdapterId earlier in getSetUpCommonInfo.
        costAdapterFilter.and(new QFilter("boid", QCP.in, costSalaryItemEnableIdList));
        String properties = "source,calcostproportion,coststrucfgvalue,costsegstore,costcfgtypeproportion,costtypesegstore,"
                + "coststrutypecfgvalue,qualitydim,qualitynumber,groupvalue";

        DynamicObject[] costCfgArr =
            serviceHelper.query(properties, new QFilter[] {costAdapterFilter});
        return costCfgArr;
    }

    /**
     * 成本配置单据的公共过滤条件
     * 
     * @Param [calTaskEndDate, costAdapterFilter]
     * @Return void
     **/
    private static void addCostCfgCommonFilter(Date calTaskEndDate, QFilter costAdapterFilter) {
        // Applies the same rules as the raw SQL. These are data status '0', '1' or '2', an
        // inclusive bsed/bsled window around calTaskEndDate, a current-version flag of "0" and an
        // enable flag of "1".
        costAdapterFilter.and(new QFilter("datastatus", QCP.in, new String[] {"2", "1", "0"}));
        costAdapterFilter.and(new QFilter("bsed", QCP.less_than_or_equals, calTaskEndDate));
        costAdapterFilter.and(new QFilter("bsled", QCP.large_than_or_equals, calTaskEndDate));
        costAdapterFilter.and(new QFilter("iscurrentversion", QCP.equals, "0"));
        costAdapterFilter.and(new QFilter("enable", QCP.equals, "1"));
    }

    /**
     * Formats the date as "yyyy-MM-dd" text and parses it back through SWCDateTimeUtils. Callers
     * do this before the date is compared with bsed and bsled.
     */
    public static Date convertDate(Date calTaskEndDate) {
        String format = SWCDateTimeUtils.format(calTaskEndDate, "yyyy-MM-dd");
        Date date = null;
        try {
            date = SWCDateTimeUtils.parseDate(format);
        } catch (ParseException e) {
            // On ParseException, the method logs and returns null instead of throwing.
            LOGGER.error("GenerateCostSetUpHelper convertDate error:", e.getMessage());
        }
        return date;
    }

    /**
     * 基础核算要素配置-部门默认核算要素配置
     * 
     * @Param [deptIds, costAdapterId, calTaskEndDate]
     * @Return kd.bos.dataentity.entity.DynamicObject[]
     **/
    public static DynamicObject[] queryDeptDefalutCostCfg(Collection<Long> deptIds,
        Long costAdapterId, Date calTaskEndDate) {
        // Loads the department-type configs for the given departments that are valid on
        // calTaskEndDate. Only the type-proportion entry fields are selected, not the COST entry
        // fields.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costdeptcfg");
        QFilter costAdapterFilter = new QFilter("costadapter", QCP.equals, costAdapterId);
        costAdapterFilter.and(new QFilter("sourcetype", QCP.equals, SWCCostConstants.COST_TYPE_DEPT));
        costAdapterFilter.and(new QFilter("source", QCP.in, deptIds));
        addCostCfgCommonFilter(calTaskEndDate, costAdapterFilter);
        String properties =
            "source,costcfgtypeproportion,costtypesegstore,coststrutypecfgvalue";
        DynamicObject[] costCfgArr =
            serviceHelper.query(properties, new QFilter[] {costAdapterFilter});
        return costCfgArr;
    }

    /**
     * 根据计薪任务ID查询 算薪规则
     * 
     * @Param [calTaskId]
     * @Return kd.bos.dataentity.entity.DynamicObject
     **/
    public static DynamicObject queryCalPalRollTaskObj(Long calTaskId) {
        // Loads only the calculation-rule version id that getSalaryItemIdListByCalTaskId follows.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return serviceHelper.queryOne("calrulev.id", calTaskId);
    }

    /**
     * 根据计薪任务ID查询 计薪人员分组、薪资核算组织
     *
     * @param calTaskId
     * @return kd.bos.dataentity.entity.DynamicObject
     **/
    public static DynamicObject queryCalPalRollTask(Long calTaskId) {
        // Loads the fields that getSetUpCommonInfo and the mapping helpers read: org, payroll
        // group, ENDDATE and payroll date.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return serviceHelper.queryOne("org,payrollgroup,ENDDATE,payrolldate", calTaskId);
    }

    /***
     * 获取薪酬福利-项目id列表、算薪项目id、算薪项目名称Map
     *
     * @param calTaskId
     * @return java.util.Map<java.lang.Long,kd.bos.dataentity.entity.DynamicObject>
     **/
    public static Map<Long, DynamicObject> getSalaryItemIdListByCalTaskId(Long calTaskId) {
        // 获取算薪规则Id
        DynamicObject calTaskObj = queryCalPalRollTaskObj(calTaskId);
        // The task points to a rule version id, and that id is the key used for the hsas_calrule
        // lookup below.
        Long calRuleHisId = calTaskObj.getLong("calrulev.id");
        //获取算薪规则的薪酬项目id
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calrule");
        // The rule's entries are read from "calruleitementry"; each entry carries its salary item
        // and its iscostallot flag.
        DynamicObject calRuleHisObj =
            serviceHelper.queryOne("salaryitem,iscostallot",
                calRuleHisId);
        DynamicObjectCollection calRuleItemEntryColl =
            calRuleHisObj.getDynamicObjectCollection("calruleitementry");
        Map<Long, DynamicObject> salaryItemIdRefSalaryItemMap =
            Maps.newHashMapWithExpectedSize(calRuleItemEntryColl.size());
        List<Long> salaryFileItemIdList = new ArrayList<>(calRuleItemEntryColl.size());
        calRuleItemEntryColl.forEach(calRuleItemEntry -> {
            String isCostAllot = calRuleItemEntry.getString("iscostallot");
            // Only entries whose flag is the string "1" contribute salary item ids.
            if ("1".equals(isCostAllot)) {
                salaryFileItemIdList.add(calRuleItemEntry.getLong("salaryitem.id"));
            }
        });
        // 只保留数据类型为 DATATYPE_ID 的薪酬项目
        serviceHelper.setEntityName("hsbs_salaryitem");
        // The same helper is switched to hsbs_salaryitem just above, so the order matters: this
        // query has to come after setEntityName. The result maps each item id to the loaded object
        // with id, datatype, name, iscostallot and isfixedcost.
        DynamicObject[] salaryFileItemArr = serviceHelper.query(
            "id,datatype,name,iscostallot,isfixedcost", new QFilter[] {
                new QFilter("id", QCP.in, salaryFileItemIdList)});
        for (DynamicObject salaryFileItem : salaryFileItemArr) {
            long dataTypeId = salaryFileItem.getLong("datatype.id");
            if (dataTypeId == DATATYPE_ID) {
                salaryItemIdRefSalaryItemMap.put(salaryFileItem.getLong("id"), salaryFileItem);
            }
        }
        return salaryItemIdRefSalaryItemMap;
    }

    /***
     * 获取计薪项目id、成本项目id的关联关系
     * 
     * @Param [salaryItemColl, calPalRollTask, createOrgId]
     * @Return java.util.Map<java.lang.Long,java.lang.Long>
     **/
    public static Map<Long, Long> getSalaryItemRefCostItemMap(
        Collection<DynamicObject> salaryItemColl, DynamicObject calPalRollTask, Long createOrgId) {
        // Builds a map of salary item id to cost item id. The org mappings are written first and
        // the payroll-group mappings second. A group mapping therefore replaces the org mapping
        // for the same item: if item 5 maps to cost item 8 by org and to 9 by group, the result is
        // 5 -> 9.
        int salaryItemSize = salaryItemColl.size();
        Map<Long, Long> salaryItemRefCostItemMap = new HashMap<>(salaryItemSize);
        //查询表是：薪酬福利-成本归集项目配置 pcs_costpayrollgroupmap
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costpayrollgroupmap");
        List<Long> salaryItemIdList = new ArrayList<>(salaryItemSize);
        for (DynamicObject salaryItem : salaryItemColl) {
            salaryItemIdList.add(salaryItem.getLong("id"));
        }
        // 按薪资核算组织获取 薪酬项目与成本项目的映射关系
        getSalaryItemRefCostItemFromOrg(serviceHelper, calPalRollTask, salaryItemIdList, salaryItemRefCostItemMap,
                createOrgId);
        // 按计薪人员分组获取 薪酬项目与成本项目的映射关系
        getSalaryItemRefCostItemFromCalPayrollGrp(serviceHelper, calPalRollTask, salaryItemIdList,
            salaryItemRefCostItemMap, createOrgId);
        return salaryItemRefCostItemMap;
    }

    /**
     * 根据算薪组织 计算薪酬项目-成本项目映射关系
     * 
     * @Param [serviceHelper, calPalRollTask, salaryItemIdList, salaryItemRefCostItemMap, createOrgId]
     * @Return void
     **/
    private static void getSalaryItemRefCostItemFromOrg(SWCDataServiceHelper serviceHelper,
        DynamicObject calPalRollTask, List<Long> salaryItemIdList,
        Map<Long, Long> salaryItemRefCostItemMap, Long createOrgId) {
        // The enabled-id query and the mapping query below both run against pcs_costpayrollcalmap,
        // because they share this helper.
        serviceHelper.setEntityName("pcs_costpayrollcalmap");
        Date calTaskEndDate = calPalRollTask.getDate("ENDDATE");
        // The end date is passed through convertDate before it is used in the bsed/bsled window
        // filters.
        calTaskEndDate = convertDate(calTaskEndDate);
        long orgId = calPalRollTask.getLong("org.id");

        //获取薪酬项目-启用核算项目信息，配置页面：薪酬福利-成本计算方案：成本归集项目配置-薪酬项目
        List<Long> enableIdList = getSalaryEnableIdsFromCostCal(createOrgId, orgId, serviceHelper, salaryItemIdList);
        // If the task's org has no enabled current-version salary-item mapping, nothing is added
        // to the map.
        if (CollectionUtils.isEmpty(enableIdList)) {
            return;
        }
        // Keeps the salary-item mapping rows for this org and creating org that are valid on the
        // end date, with data status '2', '1' or '0' and an enable flag of "1".
        QFilter qFilter = new QFilter("mapobj.id", QCP.equals, SWCCostConstants.MAPOBJ_SALARYITEM);
        qFilter.and(new QFilter("payrollcal", QCP.equals, orgId));
        // 可见范围-核算组织
        qFilter.and(new QFilter("hrorg", QCP.equals, createOrgId));
        qFilter.and(new QFilter("bsed", QCP.less_than_or_equals, calTaskEndDate));
        qFilter.and(new QFilter("bsled", QCP.large_than_or_equals, calTaskEndDate));
        qFilter.and(new QFilter("datastatus", QCP.in, new String[] {"2", "1", "0"}));

        qFilter.and(new QFilter("enable", QCP.equals, "1"));
        // 增加二级业务状态过滤条件
        BaseDataHisHelper.addHisVerFilter(qFilter);
        // The rows are sorted by bsed, so a later-starting row overwrites an earlier one for the
        // same item in the loop below. For example, rows 5 -> 8 and then 5 -> 9 leave 5 -> 9.
        DynamicObject[] costPayrollCal = serviceHelper.query("costitem,salaryitem",
            new QFilter[] {qFilter}, "bsed");
        if (costPayrollCal == null || costPayrollCal.length == 0) {
            return;
        }
        //按bsed排序，同一薪酬项目的多条映射以后者为准
        for (DynamicObject costPayrollCalObj : costPayrollCal) {
            Long costItemId = costPayrollCalObj.getLong("costitem.id");
            Long salaryItemId = costPayrollCalObj.getLong("salaryitem.id");
            // Items that have a dated mapping but no enabled current-version row are skipped.
            // contains() scans the list linearly.
            if (enableIdList.contains(salaryItemId)) {
                salaryItemRefCostItemMap.put(salaryItemId, costItemId);
            }
        }
    }

    /**
     * Returns the salary item ids that have an enabled current-version salary-item mapping for
     * this org.
     */
    private static List<Long> getSalaryEnableIdsFromCostCal(Long createOrgId, long orgId,
        SWCDataServiceHelper serviceHelper, List<Long> salaryItemIdList) {
        QFilter currentFilter = new QFilter("mapobj.id", QCP.equals, SWCCostConstants.MAPOBJ_SALARYITEM);
        addCurrentEnableCommonFilter(createOrgId, orgId, currentFilter, salaryItemIdList);
        return getEnableIdList(currentFilter, serviceHelper);
    }

    /**
     * Works the same way as getSalaryEnableIdsFromCostCal, but for payroll-group mappings whose
     * source is this payroll group.
     */
    private static List<Long> getSalaryEnableIdsFromCostGroup(Long createOrgId,
        long calPayrollGrpId, long orgId, SWCDataServiceHelper serviceHelper,
        List<Long> salaryItemIdList) {
        QFilter currentFilter =
            new QFilter("mapobj.id", QCP.equals, SWCCostConstants.MAPOBJ_PAYROLLGROUP);
        currentFilter.and(new QFilter("source", QCP.equals, calPayrollGrpId));
        addCurrentEnableCommonFilter(createOrgId, orgId, currentFilter, salaryItemIdList);
        return getEnableIdList(currentFilter, serviceHelper);
    }

    /**
     * Restricts rows to the creating org and the payroll org, an enable flag of "1", a
     * current-version flag of TRUE, and the given salary items.
     */
    private static void addCurrentEnableCommonFilter(Long createOrgId, long orgId,
        QFilter currentFilter, List<Long> salaryItemIdList) {

        currentFilter.and(new QFilter("hrorg", QCP.equals, createOrgId));
        currentFilter.and(new QFilter("payrollcal", QCP.equals, orgId));
        // 核算项目启用状态
        currentFilter.and(new QFilter("enable", QCP.equals, "1"));
        currentFilter.and(new QFilter("iscurrentversion", QCP.equals, Boolean.TRUE));
        // 计薪项目
        currentFilter.and(new QFilter("salaryitem", QCP.in, salaryItemIdList));

    }

    /**
     * Returns one salary item id per matching row, so duplicates can appear.
     */
    private static List<Long> getEnableIdList(QFilter currentFilter,
        SWCDataServiceHelper serviceHelper) {
        List<Long> enableSalaryItemList = new ArrayList<>(10);
        DynamicObject[] enableCostItemArray =
            serviceHelper.query("salaryitem", new QFilter[] {currentFilter});
        for (DynamicObject enableCostItemDy : enableCostItemArray) {
            long salaryItemId = enableCostItemDy.getLong("salaryitem.id");
            enableSalaryItemList.add(salaryItemId);
        }
        return enableSalaryItemList;
    }

    /**
     * 根据计薪人员分组计算薪酬项目-成本项目映射关系
     * 
     * @Param [serviceHelper, calPalRollTask, salaryItemIdList, salaryItemRefCostItemMap, createOrgId]
     * @Return void
     **/
    private static void getSalaryItemRefCostItemFromCalPayrollGrp(
        SWCDataServiceHelper serviceHelper, DynamicObject calPalRollTask, List<Long> salaryItemIdList,
        Map<Long, Long> salaryItemRefCostItemMap, Long createOrgId) {
        // Switches the shared helper to pcs_costpayrollgroupmap, so the enabled-id query and the
        // mapping query both hit that entity.
        serviceHelper.setEntityName("pcs_costpayrollgroupmap");
        long calPayrollGrpId = calPalRollTask.getLong("payrollgroup.id");
        long orgId = calPalRollTask.getLong("org.id");
        Date calTaskEndDate = calPalRollTask.getDate("ENDDATE");
        calTaskEndDate = convertDate(calTaskEndDate);

        //获取薪酬项目-启用核算项目信息，配置页面：薪酬福利-成本计算方案：成本归集项目配置-薪酬项目
        List<Long> enableIdList = getSalaryEnableIdsFromCostGroup(createOrgId, calPayrollGrpId, orgId, serviceHelper, salaryItemIdList);
        if (CollectionUtils.isEmpty(enableIdList)) {
            return;
        }
        QFilter qFilter = new QFilter("mapobj.id", QCP.equals, SWCCostConstants.MAPOBJ_PAYROLLGROUP);
        qFilter.and(new QFilter("source", QCP.equals, calPayrollGrpId));
        qFilter.and(new QFilter("payrollcal", QCP.equals, orgId));
        // 可见范围-核算组织
        qFilter.and(new QFilter("hrorg", QCP.equals, createOrgId));
        qFilter.and(new QFilter("bsed", QCP.less_than_or_equals, calTaskEndDate));

        qFilter.and(new QFilter("bsled", QCP.large_than_or_equals, calTaskEndDate));
        qFilter.and(new QFilter("datastatus", QCP.in, new String[] {"2", "1", "0"}));

        qFilter.and(new QFilter("enable", QCP.equals, "1"));
        // 增加二级业务状态过滤条件
        BaseDataHisHelper.addHisVerFilter(qFilter);
        // No sort order is requested here, so when an item has several rows, the row returned last
        // wins.
        DynamicObject[] costCalPayrollGrpArray =
            serviceHelper.query("costitem,salaryitem", new QFilter[] {qFilter});
        if (costCalPayrollGrpArray.length == 0) {
            return;
        }
        for (DynamicObject costCalPayrollGrp : costCalPayrollGrpArray) {
            long costItemId = costCalPayrollGrp.getLong("costitem.id");
            long salaryItemId = costCalPayrollGrp.getLong("salaryitem.id");
            if (enableIdList.contains(salaryItemId)) {
                salaryItemRefCostItemMap.put(salaryItemId, costItemId);
            }
        }
    }

    /**
     * Stamps the allocation with the current time, the current user and the new status, then saves
     * it. If no allocation has that id, it returns without any change.
     */
    public static void updateCostAllocationStatus(Long costAllocationId, String costTaskStatus) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costallocation");
        DynamicObject costAllocationObj =
            serviceHelper.queryOne("modifytime,costtaskstatus,modifier", costAllocationId);
        if (costAllocationObj == null) {
            return;
        }
        costAllocationObj.set("modifytime", new Date());
        long userId = RequestContext.get().getCurrUserId();
        costAllocationObj.set("modifier", userId);
        costAllocationObj.set("costtaskstatus", costTaskStatus);
        serviceHelper.saveOne(costAllocationObj);
    }

    /**
     * 更新成本归集记录信息
     * 
     * @Param [costAllocationRecordId, costTaskStatus, failCount]
     * @Return void
     **/
    public static void updateCostAllocationRecordInfo(Long costAllocationRecordId,
        String costTaskStatus, int failCount) {
        // Sets the status, a finish time of now, the current user and the fail count on the
        // record, then saves it. A missing record is ignored.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costrecord");
        DynamicObject costRecordObj = (DynamicObject) serviceHelper
            .queryOne("costtaskstatus,downloadurl,createtime,finishtime,usetime,failcount,modifier", costAllocationRecordId);
        if (costRecordObj == null) {
            return;
        }
        Date currentTime = new Date();
        costRecordObj.set("costtaskstatus", costTaskStatus);

        costRecordObj.set("finishtime", currentTime);

        long userId = RequestContext.get().getCurrUserId();
        costRecordObj.set("modifier", userId);
        costRecordObj.set("failcount", failCount);
        serviceHelper.saveOne(costRecordObj);
    }

    /**
     * 获取 薪酬项目-成本核算项目配置 Map
     * 薪酬项目  ：薪酬项目-核算项目
     * 成本项目  ：成本来源、项目、核算项目-成本项目
     * 优先项目  ：成本来源、项目、核算项目-优先项目
     *
     * @param costItemCfgArr
     * @param costCfgQualityMap
     * @return java.util.Map{
     *            key:薪酬项目id(含质量维度时为拓展后的key)
     *            value:{
     *               key : 类型
     *               value:段值和金额比例的组成的 Map集合
     *             }
     *         }
     **/
    public static Map<String, Map<String, List<Map<String, Object>>>> getCostSalaryItemAndQualityCfgMap(
        DynamicObject[] costItemCfgArr, Map<Long, List<DynamicObject>> costCfgQualityMap) {
        //获取成本来源、项目、核算项目配置单的段值Id
        List<Long> costSegstoreIds = getCostSegstoreIds(costItemCfgArr);
        // Maps the segment store ids of both entry sets to their loaded objects, so
        // packageEntityInfo can attach segment values without querying per entry.
        Map<Long, DynamicObject> costSegstroeIdRefObjeMap = queryCostSegstoreIdRefObjeMap(costSegstoreIds);
        Map<String, Map<String, List<Map<String, Object>>>> costItemCfgInfoMap =
            new HashMap<>(costItemCfgArr.length);
        //配置了质量维度时，使用 薪酬项目Id||算薪档案字段||核算分组值 作为唯一key
        for (DynamicObject costItemCfg : costItemCfgArr) {
            // By default the key is the bare salary item id, such as "7".
            String salaryItemId = costItemCfg.getString("source.id");
            List<DynamicObject> costCfgQualityList = costCfgQualityMap.get(costItemCfg.getLong("id"));
            String qualityNumber = costItemCfg.getString("qualitynumber");
            // With a quality number and gathered rows, the key becomes "item||field||groups". For
            // example, item 7, field "label" and group values 3 and 4 give "7||label||3;4". The
            // field is taken from the first row only.
            if (SWCStringUtils.isNotEmpty(qualityNumber) && !SWCListUtils.isEmpty(costCfgQualityList)) {
                //取第一条的算薪档案字段
                //最终的拼接形式如下 :     薪酬项目Id||算薪档案字段||分组值1;分组值2
                salaryItemId = String.join("||", salaryItemId, costCfgQualityList.get(0).
                        getString("qualitydim.salaryfilefield"));
                StringBuilder stringBuilder = new StringBuilder();
                costCfgQualityList.forEach(costCfgQuality ->
                        stringBuilder.append(costCfgQuality.getString("groupvalue")).append(';'));
                // Cutting off the last character drops the trailing ";" that the loop appends.
                salaryItemId = String.join("||", salaryItemId, stringBuilder.substring(0, stringBuilder.length() - 1));
            }
            // Each config gets its own map, so the COST list and the PRIORITY list both start
            // empty.
            Map<String, List<Map<String, Object>>> costSourceTypeRefObjMap = new HashMap<>(16);
            packageEntityInfo(costSourceTypeRefObjMap, costSegstroeIdRefObjeMap, costItemCfg, "COST");
            packageEntityInfo(costSourceTypeRefObjMap, costSegstroeIdRefObjeMap, costItemCfg, "PRIORITY");
            // Two configs that produce the same key overwrite each other, and the one read later
            // is kept.
            costItemCfgInfoMap.put(salaryItemId, costSourceTypeRefObjMap);
        }
        return costItemCfgInfoMap;
    }

    /**
     * 获取质量维度配置单
     *
     * @param costItemCfgArr
     * @param costCfgQualityFieldMap
     * @return java.util.Map<java.lang.Long, java.util.List < kd.bos.dataentity.entity.DynamicObject>>
     **/
    public static Map<Long, List<DynamicObject>> queryCostCfgQualityMap(DynamicObject[] costItemCfgArr, Map<Long, String> costCfgQualityFieldMap) {
        // Looks only at configs with a non-empty quality number. It fills the caller's
        // costCfgQualityFieldMap with salary item to salary-file field, where the last config read
        // for an item wins, and groups each config object under its own id.
        Map<Long, List<DynamicObject>> costCfgQualityMap = new HashMap<>(16);
        for (DynamicObject costCfgQualityObj : costItemCfgArr) {
            String qualityNumber = costCfgQualityObj.getString("qualitynumber");
            if (!SWCStringUtils.isEmpty(qualityNumber)) {
                Long salaryItemId = costCfgQualityObj.getLong("source.id");
                Long costCfgHisId = costCfgQualityObj.getLong("id");
                //同一薪酬项目的字段会被后续记录覆盖
                costCfgQualityFieldMap.put(salaryItemId, costCfgQualityObj.getString("qualitydim.salaryfilefield"));
                List<DynamicObject> costCfgQualityList = costCfgQualityMap.get(costCfgHisId);
                if (costCfgQualityList == null) {
                    costCfgQualityList = new ArrayList<>(10);
                    costCfgQualityMap.put(costCfgHisId, costCfgQualityList);
                }
                costCfgQualityList.add(costCfgQualityObj);
            }
        }
        return costCfgQualityMap;
    }

    /***
     * 获取算薪档案字段
     *
     * @param costCfgQualityMap 质量维度配置单
     * @return java.lang.String
     **/
    public static String getSalaryfileField(Map<Long, List<DynamicObject>> costCfgQualityMap) {
        // Joins the salary-file field of every gathered row, each followed by a comma, without
        // removing duplicates. Two rows with "label" give "label,label,", and an empty map gives
        // "".
        StringBuilder stringBuilder = new StringBuilder();
        for (List<DynamicObject> costCfgQualityList : costCfgQualityMap.values()) {
            costCfgQualityList.forEach(costCfgQualityObj -> {
                String qualityDim = costCfgQualityObj.getString("qualitydim.salaryfilefield");
                stringBuilder.append(qualityDim).append(',');
            });
        }
        return stringBuilder.toString();
    }

    /**
     * 封装 成本项目配置-段值和占比 信息
     * 
     * @Param [costSourceTypeRefObjMap, costSegstroeIdRefObjeMap, costItemCfg, costType]
     * @Return java.util.Map
     **/
    private static Map<String, List<Map<String, Object>>> packageEntityInfo(
        Map<String, List<Map<String, Object>>> costSourceTypeRefObjMap,
        Map<Long, DynamicObject> costSegstroeIdRefObjeMap, DynamicObject costItemCfg,
        String costType) {
        // The "COST" type reads costcfgentryentity and its COST field names. Any other type, such
        // as "PRIORITY", reads the type entry set.
        String entityName = "COST".equals(costType) ? "costcfgentryentity" : "costcfgtypeentryentity";
        DynamicObjectCollection costCfgEntryColl = costItemCfg.getDynamicObjectCollection(entityName);
        BigDecimal totalCostPercent = BigDecimal.ZERO;
        // costSegstoreList 代表 同一个项目 对应该类型配置的所有项
        List<Map<String, Object>> costSegstoreList = costSourceTypeRefObjMap.get(costType);
        if (costSegstoreList == null) {
            costSegstoreList = new ArrayList<>(10);
            costSourceTypeRefObjMap.put(costType, costSegstoreList);
        }
        for (DynamicObject costCfgEntry : costCfgEntryColl) {
            String costSegstoreKey = "COST".equals(costType) ? "costsegstore.id" : "costtypesegstore.id";
            String calCostProportionKey = "COST".equals(costType) ? "calcostproportion" : "costcfgtypeproportion";
            String costStrucfgValueKey = "COST".equals(costType) ? "coststrucfgvalue" : "coststrutypecfgvalue";
            Long costSegstoreId = costCfgEntry.getLong(costSegstoreKey);
            BigDecimal costProportion = costCfgEntry.getBigDecimal(calCostProportionKey);
            // Adds up the proportions across entries to decide whether a filler entry is needed.
            totalCostPercent = totalCostPercent.add(costProportion);
            // The entry's segment store object is looked up from the preloaded map and handed to
            // CostUtils.setSegmentVal as found.
            DynamicObject costSegstoreObj = costSegstroeIdRefObjeMap.get(costSegstoreId);
            Map<String, Object> salaryItemcfgMap = new HashMap<>(16);
            salaryItemcfgMap.put("costProportion", costProportion);
            salaryItemcfgMap.put("costStruCfgValue", costCfgEntry.getString(costStrucfgValueKey));
            //将成本要素段值写入配置Map
            CostUtils.setSegmentVal(costSegstoreObj, salaryItemcfgMap);
            costSegstoreList.add(salaryItemcfgMap);
        }
        //若 不同的比例总和不满100%，则将剩下的 百分比作为一条空配置补充
        if (!costSegstoreList.isEmpty() && totalCostPercent.compareTo(CostCfgConstants.HUNDRED) < 0) {
            Map<String, Object> costCfgValMap = new HashMap<>(2);
            costCfgValMap.put("costProportion",
                CostCfgConstants.HUNDRED.subtract(totalCostPercent));
            costCfgValMap.put("costStruCfgValue", "");
            costSegstoreList.add(costCfgValMap);
        }
        return costSourceTypeRefObjMap;
    }

    /**
     * 获取成本要素段值Id
     * 
     * @Param [costCfgArr]
     * @Return java.util.List
     **/
    public static List<Long> getCostSegstoreIds(DynamicObject[] costCfgArr) {
        // Collects the segment store ids from both entry sets of each config, in order, keeping
        // duplicates.
        List<Long> costSegstoreIdList = new ArrayList<>(10);
        for (DynamicObject costCfg : costCfgArr) {
            //成本设置
            if (costCfg.getDataEntityType().getProperties().containsKey("costcfgentryentity")) {
                DynamicObjectCollection costCfgEntryColl =
                    costCfg.getDynamicObjectCollection("costcfgentryentity");
                for (DynamicObject costCfgEntry : costCfgEntryColl) {
                    Long costSegstoreId = costCfgEntry.getLong("costsegstore.id");
                    costSegstoreIdList.add(costSegstoreId);
                }
            }
            //优先设置
            if (costCfg.getDataEntityType().getProperties().containsKey("costcfgtypeentryentity")) {
                DynamicObjectCollection costCfgProrityEntryColl =
                    costCfg.getDynamicObjectCollection("costcfgtypeentryentity");
                for (DynamicObject costCfgEntry : costCfgProrityEntryColl) {
                    Long costSegstoreId = costCfgEntry.getLong("costtypesegstore.id");
                    costSegstoreIdList.add(costSegstoreId);
                }
            }
        }
        return costSegstoreIdList;
    }

    /**
     * 获取核算要素Map 信息
     * 
     * @Param [costSegStoreIds]
     * @Return java.util.Map<java.lang.Long, kd.bos.dataentity.entity.DynamicObject>
     **/
    public static Map<Long, DynamicObject> queryCostSegstoreIdRefObjeMap(Object costSegStoreIds) {
        // Loads the segment stores once and indexes them by id. Ids that were not found are simply
        // absent from the map.
        DynamicObject[] costSegstoreArr = queryCostSegstoreArrByIds(costSegStoreIds);
        Map<Long, DynamicObject> costSegstoreIdRefObjeMap = new HashMap<>(costSegstoreArr.length);
        for (DynamicObject costSegstore : costSegstoreArr) {
            Long costSetstoreId = costSegstore.getLong("id");
            costSegstoreIdRefObjeMap.put(costSetstoreId, costSegstore);
        }
        return costSegstoreIdRefObjeMap;
    }

    public static void dealTermination(Long calTaskId) {
        // Deletes every cost allocation and every cost setup result tied to the task id, in that
        // order.
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_costallocation");
        costAllocationHelper.deleteByFilter(new QFilter[]{new QFilter("caltask.id", QCP.equals, calTaskId)});
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        serviceHelper.deleteByFilter(new QFilter[] {new QFilter("caltask.id", QCP.equals, calTaskId)});
    }

    /**
     * 获取成本配置
     *
     * @param costSalaryItemAndQualityCfgMap 薪酬项目-成本配置 Map
     * @param costCfgQualityFieldMap
     * @param salaryFile                     算薪档案
     * @param salaryItemId                   薪酬项目Id
     * @return java.util.Map<java.lang.String, java.util.List < java.util.Map < java.lang.String, java.lang.Object>>>
     **/
    public static Map<String, List<Map<String, Object>>> getCostSalaryItemAndQualityCfgMap(Map<String,
                                                                                                   Map<String, List<Map<String, Object>>>>
                                                                                                   costSalaryItemAndQualityCfgMap, Map<Long,
                                                                                                  String> costCfgQualityFieldMap, DynamicObject salaryFile, Long
                                                                                                  salaryItemId) {
        //核算分组字段 如 : label
        String costCfgQualityField = costCfgQualityFieldMap.get(salaryItemId);
        // When the item has no quality field, the plain config stored under the bare item id is
        // returned.
        if (SWCStringUtils.isEmpty(costCfgQualityField)) {
            return costSalaryItemAndQualityCfgMap.get(salaryItemId.toString());
        }
        //具体字段值，仅处理 Boolean 或 Long
        Object costCfgQualityValue = salaryFile.get(costCfgQualityField);
        // When the salary file has an empty value in that field, the method falls back to the
        // plain config as well.
        if (SWCObjectUtils.isEmpty(costCfgQualityValue)) {
            return costSalaryItemAndQualityCfgMap.get(salaryItemId.toString());
        }
        // The prefix shared by every quality key of this item and field, such as "7||label".
        String qualityKey = String.join("||", salaryItemId.toString(),
                costCfgQualityField);
        Set<String> costSalaryItemAndQualityCfgKeySet = costSalaryItemAndQualityCfgMap.keySet();
        String costQualityKey = null;
        for (String costSalaryItemAndQualityCfgKey : costSalaryItemAndQualityCfgKeySet) {
            // A Boolean needs an exact key ending in "1" or "0", so true gives "7||label||1".
            if (costCfgQualityValue instanceof Boolean) {
                Boolean booleanVal = (Boolean) costCfgQualityValue;
                String result = booleanVal ? "1" : "0";
                result = qualityKey + "||" + result;
                if (!costSalaryItemAndQualityCfgKey.startsWith(qualityKey)
                        || !costSalaryItemAndQualityCfgKey.equals(result)) {
                    continue;
                }
            } else if (costCfgQualityValue instanceof Long) {
                Long longVal = (Long) costCfgQualityValue;
                // A Long must be one of the group values after the prefix. For key "7||label||3;4"
                // and value 4, the text after "7||label||" is "3;4", which contains "4", so the
                // key matches.
                if (!costSalaryItemAndQualityCfgKey.startsWith(qualityKey + "||")
                        || !Arrays.asList(costSalaryItemAndQualityCfgKey.substring(qualityKey.length() + 2)
                            .split(";")).contains(longVal.toString())) {
                    continue;
                }
            } else {
                // Values that are neither Boolean nor Long never match a quality key.
                continue;
            }
            // The first matching key in the key set's iteration order is used.
            costQualityKey = costSalaryItemAndQualityCfgKey;
            break;
        }
        Map<String, List<Map<String, Object>>> costSalaryItemAndQualityMap;
        // If no quality key matched, the lookup falls back to the bare item id, which can yield
        // null when no plain config exists.
        if (SWCStringUtils.isNotEmpty(costQualityKey)) {
            costSalaryItemAndQualityMap = costSalaryItemAndQualityCfgMap.get(costQualityKey);
        } else {
            costSalaryItemAndQualityMap = costSalaryItemAndQualityCfgMap.get(salaryItemId.toString());
        }
        return costSalaryItemAndQualityMap;
    }

    /**
     * 计算公共信息 封装模板
     * @param costAllocationId 成本归集Id
     * @param costAllocationRecordId 成本归集记录Id
     * @param costAdapterId 成本适配方案
     * @param calTaskId          计薪任务Id
     * @param generateStrategy 生成成本归集策略
     * @return kd.swc.hscs.business.cost.vo.SetUpCommonInfo
     **/
    public static SetUpCommonInfo getSetUpCommonInfo(Long costAllocationId, Long costAllocationRecordId,
                                                     Long costAdapterId, Long calTaskId, String generateStrategy) {
        // Runs every lookup in a fixed order, then builds a SetUpCommonInfo. Several steps depend
        // on earlier results: the end date, the structure id, the item map, the enabled config ids
        // and the quality maps.
        LOGGER.info("GenerateCostSetUpHelper getSetUpCommonInfo begin");
        DynamicObject calPalRollTask = queryCalPalRollTask(calTaskId);
        Date calTaskEndDate = calPalRollTask.getDate("ENDDATE");
        // Time of day is removed through convertDate before the date is stored and used in the
        // config window filters.
        calTaskEndDate = convertDate(calTaskEndDate);
        Date payRollDate = calPalRollTask.getDate("payrolldate");
        //根据成本适配方案Id 获取成本核算方案Id
        DynamicObject costAdaptDy = queryCostStruIdByCostAdapterDy(costAdapterId);
        Long costStruId = costAdaptDy.getLong("coststru.id");
        LOGGER.info("GenerateCostSetUpHelper getSetUpCommonInfo createOrgId:{}",costStruId);
        Long createOrgId = costAdaptDy.getLong("createorg.id");
        LOGGER.info("GenerateCostSetUpHelper getSetUpCommonInfo createOrgId:{}",createOrgId);
        //根据成本核算方案Id 获取 核算要素段值
        Map<String, Long> existedCostSetupConstInfoMap = queryCostSetupConstMap(costStruId);
        //根据成本核算方案Id 获取 维度存储位置
        int[] storageArr = queryDimensionStoragesetArr(costStruId);
        // 获取薪酬项目-项目信息集合            计薪任务 --->算薪规则 ---> 薪酬项目 -->项目否有 核算项目
        Map<Long, DynamicObject> salaryItemInfoMap = getSalaryItemIdListByCalTaskId(calTaskId);
        List<Long> salaryItemList = new ArrayList<>(salaryItemInfoMap.keySet());
        // The enabled config ids computed here feed the boid filter of queryCostItemCfg, so they
        // have to be computed before that call.
        DynamicObject[] costSalaryItemEnableArray = getEnableCostItemCfgByAdapterId(costAdapterId, salaryItemList);
        List<Long> costSalaryItemEnableIdList = getCostSalaryItemEnableIdList(costSalaryItemEnableArray);
        //获取 薪酬项目-成本项目关系
        Map<Long, Long> salaryItemRefCostItemMap = getSalaryItemRefCostItemMap(salaryItemInfoMap.values(), calPalRollTask, createOrgId);
        //获取 薪酬项目-成本核算项目信息
        DynamicObject[] costItemCfgArr = queryCostItemCfg(salaryItemInfoMap.keySet(), costAdapterId, calTaskEndDate, costSalaryItemEnableIdList);
        //获取 质量维度配置单
        Map<Long, String> costCfgQualityFieldMap = new HashMap<>(16);
        // costCfgQualityFieldMap is filled in place by this call, and the builder then receives
        // that same map.
        Map<Long, List<DynamicObject>> costCfgQualityMap = queryCostCfgQualityMap(costItemCfgArr, costCfgQualityFieldMap);
        // 获取 薪酬项目-项目成本项目质量维度配置映射关系 的key-value分别为 薪酬项目Id(拓展薪酬项目Id) -- 成本项目
        Map<String, Map<String, List<Map<String, Object>>>> costSalaryItemAndQualityCfgMap =
                getCostSalaryItemAndQualityCfgMap(costItemCfgArr, costCfgQualityMap);
        //获取质量维度配置单的核算分组字段，用于查询算薪档案
        String salaryFileField = getSalaryfileField(costCfgQualityMap);
        //获取成本核算要素必填字段
        List<String> isRequiredFieldList = queryisRequiredFieldList(costStruId);
        //获取 无薪酬项目 下的成本配置
        Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap = queryBasicCostCfgMap(costAdapterId, calTaskEndDate);
        // Built from the basic config map above, so the department configs can be looked up by
        // structure number.
        Map<String, CostCfg> adminOrgStructNumberMap = getAdminOrgStructNumberMap(costBasicCfgInfoMap);
        //封装计算时所需的公共信息
        SetUpCommonInfo setUpCommonInfo = new SetUpCommonInfo.Builder(costAllocationId,costAllocationRecordId)
                .costAdaterId(costAdapterId).calTaskId(calTaskId).createOrgId(createOrgId)
                .generateStrategy(generateStrategy).calTaskEndDate(calTaskEndDate)
                .payRollDate(payRollDate).costStruId(costStruId)
                .costCfgQualityFieldMap(costCfgQualityFieldMap)
                .salaryFileField(salaryFileField)
                .salaryItemInfoMap(salaryItemInfoMap)
                .costSalaryItemAndQualityCfgMap(costSalaryItemAndQualityCfgMap)
                .storageArr(storageArr).isRequiredFieldList(isRequiredFieldList)
                .costBasicCfgInfoMap(costBasicCfgInfoMap).salaryItemRefCostItemMap(salaryItemRefCostItemMap)
                .existedCostSetupConstInfoMap(existedCostSetupConstInfoMap).adminOrgStructNumberMap(adminOrgStructNumberMap)
                .builder();
        LOGGER.info("GenerateCostSetUpHelper getSetUpCommonInfo end");
        return setUpCommonInfo;
    }

    /**
     * 获取薪酬项目对应的核算项目配置id列表
     * 
     * @Param [costSalaryItemEnableArray]
     * @Return java.util.List
     **/
    private static List<Long> getCostSalaryItemEnableIdList(
        DynamicObject[] costSalaryItemEnableArray) {
        // Collects the "id" of each enabled config in array order.
        List<Long> costSalaryItemEnableIdList = new ArrayList<>(10);
        for (DynamicObject costSalaryItemEnableDy : costSalaryItemEnableArray) {
            long costCfgId = costSalaryItemEnableDy.getLong("id");
            costSalaryItemEnableIdList.add(costCfgId);
        }
        return costSalaryItemEnableIdList;
    }

    /**
     * 获取启用状态的核算项目配置
     * 
     * @Param [costAdapterId, salaryItemList]
     * @Return kd.bos.dataentity.entity.DynamicObject[]
     **/
    public static DynamicObject[] getEnableCostItemCfgByAdapterId(Long costAdapterId,
                                                                  List<Long> salaryItemList) {
        // Loads the enabled current-version item configs of the adapter for the given salary
        // items, with a current-version flag of "1" and an enable flag of "1".
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costitemcfg");
        QFilter filter = new QFilter("costadapter", QCP.equals, costAdapterId);
        filter.and(new QFilter("sourcetype", QCP.equals, SWCCostConstants.COST_TYPE_ITEM));
        filter.and(new QFilter("iscurrentversion", QCP.equals, "1"));
        filter.and(new QFilter("enable", QCP.equals, "1"));
        filter.and(new QFilter("source", QCP.in, salaryItemList));
        return serviceHelper.query("id,source.id", new QFilter[] {filter});
    }

    /**
     * 获取 行政组织长编码-部门成本配置 Map
     *
     * @param costBasicCfgInfoMap 来源类型-基础资料成本配置 Map
     * @return java.util.Map{
     *            key:行政组织长编码
     *            value:基础资料成本配置信息
     *         }
     **/
    public static Map<String, CostCfg> getAdminOrgStructNumberMap(Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap) {
        // Re-keys the department configs by the structure number that the org service returns. An
        // empty or missing department map gives an empty result without calling the service.
        Map<String, CostCfg> adminOrgStructNumberMap = new HashMap<>(16);
        Map<String, CostCfg> deptCostCfgMap = costBasicCfgInfoMap.get(SWCCostConstants.COST_TYPE_DEPT);
        if (deptCostCfgMap == null || deptCostCfgMap.isEmpty()) {
            return adminOrgStructNumberMap;
        }
        Set<String> adminOrgSet = deptCostCfgMap.keySet();
        List<Long> adminOrgIdList = new ArrayList<>(adminOrgSet.size());
        for (String adminOrgStr : adminOrgSet) {
            // The keys of the department map are source ids written as text by
            // queryBasicCostCfgMap, and they are parsed back into numbers for the service call.
            adminOrgIdList.add(Long.valueOf(adminOrgStr));
        }
        Map<String, Map<String, Object>> costCfgAdminOrgMap = getAdminOrgInfo(adminOrgIdList);
        
        Iterator<Map.Entry<String, Map<String, Object>>> iterator = costCfgAdminOrgMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Map<String, Object>> next = iterator.next();
            String key = next.getKey();
            Map<String, Object> value = next.getValue();
            // Each org id key from the service is matched against the department config map. Orgs
            // without a config are skipped, and two orgs sharing a structure number keep the
            // config handled last.
            Object structNumber = value.get("structnumber");
            CostCfg costCfg = deptCostCfgMap.get(key);
            if (costCfg != null) {
                adminOrgStructNumberMap.put(String.valueOf(structNumber), costCfg);
            }
        }
        return adminOrgStructNumberMap;
    }

    /**
     * Calls the "haos" microservice IHAOSBatchAdminOrgStructQueryService.adminOrgStructQuery with
     * the ids, the current time and Boolean.TRUE. The untyped result is cast to a map of org id
     * text to an attribute map.
     */
    public static Map<String, Map<String, Object>> getAdminOrgInfo(List<Long> orgIdList) {
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> orgInfo =
            (Map<String, Map<String, Object>>) SWCMServiceUtils.invokeHRMPService("haos",
                "IHAOSBatchAdminOrgStructQueryService", "adminOrgStructQuery",
                    new Object[]{orgIdList, new Date(), Boolean.TRUE});
        return orgInfo;
    }
    
}
