/*
 * Measures how long each phase of a salary calculation takes for a chosen list of people in one
 * calculation task, and can also return the compiled calculation class for a task as bytes. The
 * report method runs the phases in this order: parameter preparation, class generation, proration,
 * data fetch, then a calculation for each person. Each later phase reads what the earlier ones
 * built, through the shared cache info, the parameter VO and the proration helper. It returns
 * phase durations in milliseconds together with the fetch and formula timing maps.
 */
package kd.swc.hscs.business.cal.tool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.business.cal.fetchdata.FormulaFecthData;
import kd.swc.hscs.business.cal.generateclass.FormulaAnalysis;
import kd.swc.hscs.business.cal.helper.CalValidSalaryItemHelper;
import kd.swc.hscs.business.cal.helper.HandleCalParamsHelper;
import kd.swc.hscs.business.cal.helper.HandleCalProrationHelper;
import kd.swc.hscs.business.cal.helper.SalaryCalServiceHelper;
import kd.swc.hscs.business.cal.service.CalService;
import kd.swc.hscs.business.cal.service.CalculationService;
import kd.swc.hscs.business.cal.service.HandleParamsBeforeCalService;
import kd.swc.hscs.business.cal.service.PreTaxCalService;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;

/**
 * Holds no instance state besides the static logger, so every call builds its own cache, helpers
 * and result map.
 */
public class CalPerformanceService {
    private static final Log log = LogFactory.getLog(CalPerformanceService.class);

    public byte[] getCalClass(Long calTaskId) throws Exception {
        log.info("getCalClass start,calTaskId = {}", calTaskId);
        CalParamCacheInfo calParamCacheInfo = new CalParamCacheInfo();
        DynamicObject calTask = HandleParamsBeforeCalService.getCalTaskInfo(calTaskId);
        // Must run before the class is generated, because it fills the fresh cache object with the
        // formula list and fc map that the next line reads.
        HandleCalParamsHelper.dealCalRuleDataAndCacheCalParam(calParamCacheInfo, calTask.getLong("calrulev.id"), calTask.getString("calversionno"), calTask.getLong("country.id"), calTask.getLong("org.id"));

        byte[] calClassArr = FormulaAnalysis.getCalClassByteArray(calParamCacheInfo.getFormulaList(), calParamCacheInfo.getFcMap());
        log.info("getCalClass end,calTaskId = {}", calTaskId);
        return calClassArr;
    }

    public Map<String, Object> calPerformanceReportData(Long calTaskId, List<Long> calPersonIdList) throws Exception {
        log.info("calPerformanceReportData start,calTaskId = {},calPersonIdList size = {}", calTaskId, calPersonIdList);
        String calType = "cal";
        // A new id is drawn for each report call, so repeated calls for the same task never share
        // a record id.
        Long calRecordId = DB.genLongId("t_hsas_calrecord");
        log.info("calRecordId = {}", calRecordId);

        //2.准备计算参数
        long start = System.currentTimeMillis();

        HandleParamsBeforeCalService handleParamsBeforeCalService = new HandleParamsBeforeCalService();

        CalParamCacheInfo calParamCacheInfo = handleParamsBeforeCalService.handleParamsBeforCal(calTaskId, calRecordId, calType);
        // The VO is derived from the cache just prepared, so it reflects the same rule data the
        // generated classes are built from.
        CalParamVO calParamVO = PreTaxCalService.getCalParamVO(calTaskId, calParamCacheInfo, calType);

        long paramsEndTime = System.currentTimeMillis();

        //3.生成计算类
        FormulaParse formulaCalImpl = CalService.createAndGetCalClass(calParamCacheInfo);
        // Built from the same cache as the main formula class, and passed next to it into every
        // person's calculation.
        FormulaParse convertFormulaCalImpl = CalService.createConvertCalClass(calParamCacheInfo);

        long classEndTime = System.currentTimeMillis();

        //4.处理定调薪
        HandleCalProrationHelper calProrationHelper = new HandleCalProrationHelper(calParamVO, calPersonIdList);
        // Has to run before the fetch step, which reads the two prorate range query maps this call
        // produces.
        calProrationHelper.dealProration();

        long prorationEndTime = System.currentTimeMillis();
        //5.fectch数据
        FormulaFecthData fecthData = new FormulaFecthData(calPersonIdList, calParamVO, calProrationHelper.getFtItemProrateRangeQueryMap(), calProrationHelper.getBsItemProrateRangeQueryMap(), true);

        // The fetched item data is handed to the calculation helper, so all person calculations
        // run on this single fetch.
        Map<String, Object> calItemQueryDataMap = fecthData.getCalItemData();
        long fetchEndTime = System.currentTimeMillis();

        //6.计算
        String traceId = RequestContext.get().getTraceId();
        SalaryCalServiceHelper calServiceHelper = new SalaryCalServiceHelper(calParamVO, traceId);

        //此处往calServiceHelper中塞一些参数
       CalculationService.setCalServiceHelperProp(calServiceHelper, calItemQueryDataMap, calProrationHelper);

        // 加载全局薪酬要素策略
        CalValidSalaryItemHelper calValidSalaryItemHelper = new CalValidSalaryItemHelper(calPersonIdList, calParamVO.getCalTaskId(), calType, traceId);
        // One result VO instance is shared by every person's calculation call in the loop below.
        BatchCalResultParamVO batchResultVO = new BatchCalResultParamVO();
        HashMap<Long, HashSet<String>> calPersonSLItemRelMap = calValidSalaryItemHelper.getCalPersonAndRelationSIUniqueCodeMap();

        // People are calculated one after another in list order, so a duplicated id is calculated
        // twice and an empty list leaves only setup and fetch time.
        for (Long calPersonId : calPersonIdList) {
            //开始计算
            calServiceHelper.salaryItemCal(formulaCalImpl, calPersonId, calPersonSLItemRelMap, calType, convertFormulaCalImpl, batchResultVO);
        }
        long calEndTime = System.currentTimeMillis();
        //----------------结束---------------------//

        Map<String, Object> fetchConsumTimeMap = fecthData.getFetchConsumeTimeMap();

        Map<Long, Map<String, Long>> formulaConsumTimeMap = calServiceHelper.getFormulaConsumeTimeMap();

        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("fetchConsumeTimeMap", fetchConsumTimeMap);
        resultMap.put("formulaConsumeTimeMap", formulaConsumTimeMap);
        // The phases below do not add up to this total, because the proration step (classEndTime to
        // prorationEndTime) has no entry of its own and is only counted here.
        resultMap.put("totalConsumeTime", (calEndTime - start));
        // For example, with stamps at 0, 100, 250, 300, 500 and 900 ms, the phases give 100, 150,
        // 200 and 400, summing to 850 against a total of 900.
        resultMap.put("handleParamsBeforCal", (paramsEndTime - start));
        resultMap.put("createCalClass", (classEndTime - paramsEndTime));
        // Starts at prorationEndTime rather than classEndTime, so fetch time excludes proration.
        resultMap.put("fecthData", (fetchEndTime - prorationEndTime));
        resultMap.put("cal", (calEndTime - fetchEndTime));
        log.info("calPerformanceReportData end,calTaskId = {},calPersonIdList size = {}", calTaskId, calPersonIdList);
        return resultMap;
    }
}
