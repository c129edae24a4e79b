/*
 * Runs one salary calculation batch for a list of calculation persons. It checks for termination,
 * handles proration sections, fetches item data and evaluates salary items per person using
 * per-thread clones of the formula parsers. All results and failure records are gathered into a
 * BatchCalResultParamVO, serialized to JSON and cached under a random key. That key is then saved
 * synchronously through FormulaCalRecord into responseMap, or sent by message for asynchronous
 * saving. Proration or fetch failures go through handleException, which marks every person as a
 * fetch failure and saves the result the same way.
 */
package kd.swc.hscs.business.cal.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.business.cal.fetchdata.FormulaFecthData;
import kd.swc.hscs.business.cal.helper.CalValidSalaryItemHelper;
import kd.swc.hscs.business.cal.helper.HandleCalProrationHelper;
import kd.swc.hscs.business.cal.helper.SalaryCalServiceHelper;
import kd.swc.hscs.business.cal.result.FormulaCalRecord;
import kd.swc.hscs.business.cal.utils.CalReportUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.thread.CalculateThreadTask;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;
import kd.swc.hscs.common.vo.CalOperationVO;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.acc.AccInfo;

/**
 * 计算
 **/
public class CalculationService {

    /**
     * The logger is registered under CalculateThreadTask's class, so these entries appear under
     * that name.
     */
    private static final Log LOGGER = LogFactory.getLog(CalculateThreadTask.class);

    private List<Long> calPersonIdList;

    private FormulaParse formulaParse;

    private FormulaParse convertFormulaCal;

    /**
     * Holds the parser clones under keys "salaryItemCal_<thread>_<batch>" and
     * "convertCal_<thread>_<batch>"; with the first constructor, this map comes from the caller
     * and can be shared.
     */
    private volatile Map<String, FormulaParse> threadClassMap;

    private CalParamVO calParamVO;

    private boolean isSyncCal = false;

    private Map<Long, Map<String, Object>> responseMap;

    /**
     * Builds an asynchronous instance: results are sent by message for saving, and the caller's
     * threadClassMap lets parser clones be reused across instances.
     */
    public CalculationService(List<Long> calPersonIdList, FormulaParse formulaParse, Map<String, FormulaParse> threadClassMap, CalParamVO calParamVO, FormulaParse convertFormulaCal) {
        this.calPersonIdList = calPersonIdList;
        this.formulaParse = formulaParse;
        this.threadClassMap = threadClassMap;
        this.calParamVO = calParamVO;
        this.convertFormulaCal = convertFormulaCal;
        this.isSyncCal = false;
        this.responseMap = new HashMap<>();
    }

    /**
     * 参数isSyncCal，false时发送消息异步保存计算结果，true时同步保存计算结果并写入responseMap。
     */
    public CalculationService(List<Long> calPersonIdList, FormulaParse formulaParse, CalParamVO calParamVO, FormulaParse convertFormulaCal, boolean isSyncCal, Map<Long, Map<String, Object>> responseMap) {
        this.calPersonIdList = calPersonIdList;
        this.formulaParse = formulaParse;
        // The synchronous-capable constructor starts with its own empty clone map, so every
        // instance clones the parsers afresh.
        this.threadClassMap = new HashMap<>();
        this.calParamVO = calParamVO;
        this.convertFormulaCal = convertFormulaCal;

        this.isSyncCal = isSyncCal;
        this.responseMap = responseMap;
    }

    /**
     * 获取traceId
     */
    private String getTraceId() {
        return RequestContext.get().getTraceId();
    }

    /**
     * Termination is checked twice, before proration and again after the data fetch; either early
     * return skips caching, saving and the operation log.
     */
    public void calculate() {
        LOGGER.info("calculate—begin,calRecordId = {},calBatchId = {},calType = {}", calParamVO.getRecordId(), calParamVO.getCalBatchId(), calParamVO.getCalType());
        Date startDate = new Date();
        if (CalUtils.isTerminationCal(Long.valueOf(calParamVO.getRecordId()))) {
            return;
        }
        // The current thread's name forms part of the clone keys, so a thread reuses its own
        // parser copies for the same batch.
        String threadName = Thread.currentThread().getName();
        String traceId = getTraceId();
        BatchCalResultParamVO batchResultVO = new BatchCalResultParamVO();
        // 处理分段
        HandleCalProrationHelper calProrationHelper = new HandleCalProrationHelper(calParamVO, calPersonIdList);
        try {
            calProrationHelper.dealProration();
        } catch (Exception ex) {
            LOGGER.error(ex);
            LOGGER.error("dealProration error,calBatchId = {},traceId = {},errorMsg = {}", calParamVO.getCalBatchId(), traceId, ex.getMessage());
            String msg = ex.getMessage();
            if (msg == null) {
                msg = ResManager.loadKDString("分段处理失败：未知异常。", "CalculationService_1", "swc-hscs-business", new Object[0]);
            }

            // The operation log counts zero successes and every person as failed; for example, 50
            // persons gives success 0 and fail 50. handleException then saves fetch-failure
            // records for all of them.
            addCalOperation(calParamVO.getCalType(), startDate, 0, calPersonIdList.size());
            handleException(batchResultVO, msg);
            return;
        }
        // A null result means getCalItemDataMap has already saved the failure records through
        // handleException, so only the operation log remains to be written here.
        Map<String, Object> calItemQueryDataMap = getCalItemDataMap(calProrationHelper, batchResultVO, traceId);
        if (calItemQueryDataMap == null) {
            LOGGER.info("calItemQueryDataMap is null,traceId={}", traceId);
            addCalOperation(calParamVO.getCalType(), startDate, 0, calPersonIdList.size());
            return;
        }
        // This second check lets a termination requested during the fetch skip calculation and
        // saving.
        if (CalUtils.isTerminationCal(Long.valueOf(calParamVO.getRecordId()))) {
            return;
        }
        CalParamCacheInfo calParamCacheInfo = calParamVO.getCalParamMap();
        batchResultVO.setItemCount(calParamCacheInfo.getItemCount());
        // The values are taken from the fetch result map by fixed keys with raw casts, so a value
        // of the wrong type only fails where it is later used.
        batchResultVO.setRecurBizDataIdSet((Set) calItemQueryDataMap.get("recurBizDataIdSet"));//所有循环算项取值的业务数据id
        batchResultVO.setNonRecurBizDataIdSet((Set) calItemQueryDataMap.get("nonRecurBizDataIdSet"));//所有非循环算项取值的业务数据id
        batchResultVO.setAttBizDataSummaryIdSet((Set) calItemQueryDataMap.get("attBizDataSummaryIdSet"));//所有考勤算项取值的考勤汇总信息id
        batchResultVO.setAttBizDataDetailIdSet((Set) calItemQueryDataMap.get("attBizDataDetailIdSet"));//所有考勤算项取值的考勤明细信息id
        batchResultVO.setInsuranceCalpersonMap((Map) calItemQueryDataMap.get("insurancedataCalpersonMap"));
        // Fetch failure records seed the record list; if calculation later throws, they are kept
        // and appended after the calculation failure records.
        batchResultVO.setCalRecordList((List) calItemQueryDataMap.get("fetchAttBizDataFailList")); //取数失败记录
        // The accumulator info is the general list plus the values of the pre-tax accumulator map;
        // either source may be null or empty and is then skipped.
        List<AccInfo> accInfoList = new ArrayList<AccInfo>(10);
        if (!SWCListUtils.isEmpty(calParamCacheInfo.getAccInfoList())) {
            accInfoList.addAll(calParamCacheInfo.getAccInfoList());
        }
        if (calParamCacheInfo.getPreTaxAccMap() != null && calParamCacheInfo.getPreTaxAccMap().size() > 0) {
            accInfoList.addAll(calParamCacheInfo.getPreTaxAccMap().values());
        }
        // Only persons whose data fetch succeeded are calculated below; the other persons appear
        // only through the fetch failure records.
        List<Long> successCalPersonList = (List) calItemQueryDataMap.get("successCalPersonList");
        batchResultVO.setAccInfoList(accInfoList);
        try {
            FormulaParse formulaCalImpl = getSalaryCalClass(threadName);//每个线程使用独立的formulaParse副本，避免竞争
            // This is null when no convert parser was supplied, and null is then passed on to
            // salaryItemCal.
            FormulaParse convertFormulaCalImpl = getConvertFormulaCalClass(threadName);
            SalaryCalServiceHelper calServiceHelper = new SalaryCalServiceHelper(this.calParamVO, traceId);
            // The helper's data and proration maps must be set before salaryItemCal runs, since
            // each person's calculation reads from them.
            setCalServiceHelperProp(calServiceHelper, calItemQueryDataMap, calProrationHelper);
            String calType = calParamVO.getCalType();
            CalValidSalaryItemHelper calValidSalaryItemHelper = new CalValidSalaryItemHelper(successCalPersonList, calParamVO.getCalTaskId(), calType, traceId);
            HashMap<Long, HashSet<String>> calPersonSLItemRelMap = calValidSalaryItemHelper.getCalPersonAndRelationSIUniqueCodeMap();//计算项相应的有效薪资项集合
            // Each call adds its person's results to batchResultVO; an exception stops the loop
            // and falls into the catch below.
            for (Long calPersonId : successCalPersonList) {
                calServiceHelper.salaryItemCal(formulaCalImpl, calPersonId, calPersonSLItemRelMap, calType, convertFormulaCalImpl, batchResultVO);
            }
        } catch (Exception ex) {
            // Any calculation error marks every person whose data fetch succeeded as CAL_FAIL, not
            // only those already processed. Failure records from the fetch are kept.
            LOGGER.error("call error,traceId = {}", traceId);
            LOGGER.error("call error", ex);
            String msg = ex.getMessage();
            if (msg == null) {
                msg = ResManager.loadKDString("计算失败：未知异常。", "CalculationService_4", "swc-hscs-business", new Object[0]);
            }
            String errorElement = CalReportUtils.getErrorElement(FailureTypeEnum.CAL_FAIL.getCode(), null);
            List<CalRecordVO> calRecordList = CalUtils.getCalRecordList(successCalPersonList, msg, FailureTypeEnum.CAL_FAIL.getCode(), errorElement);
            List<CalRecordVO> calRecords = batchResultVO.getCalRecordList();
            if (!SWCListUtils.isEmpty(calRecords)) {
                calRecordList.addAll(calRecords);
            }
            batchResultVO.setCalRecordList(calRecordList);
        }
        // A fresh random key per call keeps different batches from overwriting each other's cached
        // result; the same key is passed to the save step.
        String resultKey = String.format(Locale.ROOT, "calbatch_result_%s", UUID.randomUUID().toString());
        ISWCAppCache resultCache = SWCAppCache.get(resultKey);
        try {
            String resultJsonString = SerializationUtils.toJsonString(batchResultVO);
            LOGGER.info("cache result start,calBatchId = {},startTime={}", calParamVO.getCalBatchId(), System.currentTimeMillis());
            resultCache.put("result_cache_key", resultJsonString);
            LOGGER.info("cache result end,calBatchId = {},endTime = {}", calParamVO.getCalBatchId(), System.currentTimeMillis());
        } catch (Exception ex) {
            LOGGER.error("cal cache result error", ex);
        }

        // 同步计算时，直接更新responseMap
        if (isSyncCal) {
            FormulaCalRecord formulaCalRecord = new FormulaCalRecord(Long.valueOf(calParamVO.getCalTaskId()), Long.valueOf(calParamVO.getRecordId()), Long.valueOf(calParamVO.getCalBatchId()), this.isSyncCal, this.responseMap);
            formulaCalRecord.saveCalResultData(resultKey, calParamVO.getCalType(), false, calPersonIdList);
        } else {
            // 发送MQ，异步保存计算结果
            CalUtils.sendSaveMessage(calParamVO.getCalBatchId(), calParamVO.getCalTaskId(), calParamVO.getRecordId(), resultKey, calParamVO.getCalType(), calParamVO.getResultCheck(), calPersonIdList);
        }

        // On this path the operation log records zero successes and zero failures, because
        // per-person outcomes travel inside batchResultVO.
        addCalOperation(calParamVO.getCalType(), startDate, 0, 0);

        LOGGER.info("calculate—end,calRecordId = {},calBatchId = {},calType = {}", calParamVO.getRecordId(), calParamVO.getCalBatchId(), calParamVO.getCalType());
    }

    /**
     * 计算日志记录
     *
     * @param calType        计算类型
     * @param startDate      开始时间
     * @param successCount   成功数量
     * @param failCout 失败数量
     */
    private void addCalOperation(String calType, Date startDate, int successCount, int failCout) {
        // 操作明细
        CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), calType, successCount, failCout);
        // 添加操作日志
        CalUtils.addCalOperation(Long.parseLong(calParamVO.getRecordId()), Long.parseLong(calParamVO.getCalBatchId()), OperationTypeEnum.FECTHDATA.getCode(), startDate, operationVO);
    }

    /**
     * Copies the fetched data maps and the proration section maps onto the helper; the string keys
     * must match those in the map returned by FormulaFecthData.getCalItemData.
     */
    public static void setCalServiceHelperProp(SalaryCalServiceHelper calServiceHelper, Map<String, Object> calItemQueryDataMap, HandleCalProrationHelper calProrationHelper) {
        calServiceHelper.setItemParamMap((Map) calItemQueryDataMap.get("itemResultParamMap"));
        calServiceHelper.setItemSectionParamMap((Map) calItemQueryDataMap.get("itemSectionResultParamMap"));
        calServiceHelper.setSlItemResultMap((Map) calItemQueryDataMap.get("slItemResultMap"));
        calServiceHelper.setSlItemSectionResultMap((Map) calItemQueryDataMap.get("slItemSectionResultMap"));
        calServiceHelper.setAllAccDetailsMap((Map) calItemQueryDataMap.get("allAccDetailsDataMap"));
        calServiceHelper.setAllDataReaderDataMap((Map) calItemQueryDataMap.get("fetchItemDataMap"));
        calServiceHelper.setCalResultDataMap((Map) calItemQueryDataMap.get("calResultDataMap"));
        calServiceHelper.setSpItemCalResultMap((Map) calItemQueryDataMap.get("spItemCalResultMap"));
        calServiceHelper.setItemSectionMap(calProrationHelper.getItemSectionMap());
        calServiceHelper.setCalConvertSectionMap(calProrationHelper.getCalConvertSectionMap());
        calServiceHelper.setSlItemConvertRelMap(calProrationHelper.getSlItemConvertRelMap());
        calServiceHelper.setSlItemProrationIndexMap(calProrationHelper.getSlItemProrationIndexMap());
    }

    /**
     * Clones the base parser lazily and caches the clone; for example, thread "pool-1" on batch
     * "99" uses the key "salaryItemCal_pool-1_99" and reuses that clone on later calls.
     */
    private FormulaParse getSalaryCalClass(String threadName) {
        String key = String.format(Locale.ROOT, "salaryItemCal_%s_%s", threadName, calParamVO.getCalBatchId());
        FormulaParse formulaCalImpl = threadClassMap.get(key);
        if (formulaCalImpl == null) {
            formulaCalImpl = (FormulaParse) formulaParse.clone();
            threadClassMap.put(key, formulaCalImpl);
        }
        return formulaCalImpl;
    }

    private FormulaParse getConvertFormulaCalClass(String threadName) {
        // When no convert parser was supplied, nothing is cloned or cached and null is returned.
        if (convertFormulaCal == null) {
            return null;
        }
        String key = String.format(Locale.ROOT, "convertCal_%s_%s", threadName, calParamVO.getCalBatchId());
        FormulaParse convertFormulaCalImpl = threadClassMap.get(key);
        if (convertFormulaCalImpl == null) {
            convertFormulaCalImpl = (FormulaParse) convertFormulaCal.clone();
            threadClassMap.put(key, convertFormulaCalImpl);
        }
        return convertFormulaCalImpl;
    }

    /**
     * 取数，失败时返回null
     */
    private Map<String, Object> getCalItemDataMap(HandleCalProrationHelper calProrationHelper, BatchCalResultParamVO batchResultVO, String traceId) {
        // Returns the fetched item data; any exception is turned into fetch-failure records for
        // all persons through handleException, and null is returned.
        try {
            FormulaFecthData fecthData = new FormulaFecthData(calPersonIdList, calParamVO, calProrationHelper.getFtItemProrateRangeQueryMap(), calProrationHelper.getBsItemProrateRangeQueryMap(), false);
            return fecthData.getCalItemData();
        } catch (Exception ex) {
            LOGGER.error("getCalItemDataMap error,calBatchId = {},traceId = {},errorMsg = {}", calParamVO.getCalBatchId(), traceId, ex.getMessage());
            LOGGER.error(ex);
            String msg = ex.getMessage();
            if (msg == null) {
                msg = ResManager.loadKDString("取数失败：未知异常。", "CalculationService_5", "swc-hscs-business", new Object[0]);
            }
            handleException(batchResultVO, msg);
            return null;
        }
    }

    /**
     * Marks every person in calPersonIdList as FETCHDATA_FAIL, replacing any record list already
     * on batchResultVO, then caches and saves the result like the main path. Here a cache or
     * serialization error is not caught and propagates to the caller.
     */
    private void handleException(BatchCalResultParamVO batchResultVO, String msg) {
        String errorElement = CalReportUtils.getErrorElement(FailureTypeEnum.FETCHDATA_FAIL.getCode(), null);
        List<CalRecordVO> calRecordList = CalUtils.getCalRecordList(calPersonIdList, msg, FailureTypeEnum.FETCHDATA_FAIL.getCode(), errorElement);
        String resultKey = String.format(Locale.ROOT, "calbatch_result_%s", UUID.randomUUID().toString());
        batchResultVO.setCalRecordList(calRecordList);
        ISWCAppCache resultCache = SWCAppCache.get(resultKey);
        resultCache.put("result_cache_key", SerializationUtils.toJsonString(batchResultVO));
        // The save branch mirrors calculate: FormulaCalRecord fills responseMap when synchronous,
        // otherwise a save message carries the cache key.
        if (isSyncCal) {
            FormulaCalRecord formulaCalRecord = new FormulaCalRecord(Long.valueOf(calParamVO.getCalTaskId()), Long.valueOf(calParamVO.getRecordId()), Long.valueOf(calParamVO.getCalBatchId()), this.isSyncCal, this.responseMap);
            formulaCalRecord.saveCalResultData(resultKey, calParamVO.getCalType(), false, calPersonIdList);
        } else {
            // 发送MQ，异步保存计算结果
            CalUtils.sendSaveMessage(calParamVO.getCalBatchId(), calParamVO.getCalTaskId(), calParamVO.getRecordId(), resultKey, calParamVO.getCalType(), calParamVO.getResultCheck(), calPersonIdList);
        }
    }
}
