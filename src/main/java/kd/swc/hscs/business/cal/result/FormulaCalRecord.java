/*
 * Saves one batch of payroll calculation results that an earlier step serialized into an
 * application cache. saveCalResultData reads and deserializes the batch, indexes its records,
 * results, accumulator details and messages by calculation person in instance maps, then saves the
 * persons chunk by chunk through batchDealCalResult. Each chunk is written inside its own new
 * transaction. A failed save is compensated after that transaction closes, by marking the chunk
 * failed and rolling back business-data usage counts. Chunk counts feed running totals that drive
 * the save-progress cache, the operation record, the tax resource release and an automatic push of
 * successful persons to tax. Salary results and result checks run asynchronously after each chunk,
 * and an extension point is notified at the end.
 */
package kd.swc.hscs.business.cal.result;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hscs.business.extpoint.ISalaryCalExtService;
import kd.sdk.swc.hscs.common.events.AfterSalaryCalEvent;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.fetchdata.helper.DataReaderCalHelper;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.result.calitemhandle.SaveCalItemHelper;
import kd.swc.hscs.business.cal.result.calitemhandle.SaveCalItemService;
import kd.swc.hscs.business.cal.tax.service.TaxDataPushService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.thread.CalResultCheckTask;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;
import kd.swc.hscs.common.vo.CalMessage;
import kd.swc.hscs.common.vo.CalOperationVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.CalResultItemRel;
import kd.swc.hscs.common.vo.CalResultVO;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;
import kd.swc.hscs.common.vo.acc.AccInfo;

import org.jetbrains.annotations.NotNull;

/**
 * The instance works in one of two modes, chosen by the constructor. In the asynchronous mode the
 * tax push runs on a pool thread and no per-person response is built. In the synchronous mode the
 * push runs on the calling thread and each chunk writes per-person responses into the caller's
 * map. The running totals and the push list are only added to, never reset, so a second
 * saveCalResultData call on the same instance would carry the first call's figures.
 */
public class FormulaCalRecord {
    private final static Log logger = LogFactory.getLog(FormulaCalRecord.class);
    /**
     * These ids scope most queries, deletes and new rows below. The calculation-detail lookup
     * needs all three ids. The progress and push cache keys are built from recordId.
     */
    private Long taskId;
    private Long recordId;
    private Long batchId;
    /**
     * Written as the start time of the save operation record. The asynchronous constructor
     * receives it from the caller; the synchronous one takes the construction time.
     */
    private Date startDate;
    /**
     * Counts for the current chunk only. batchDealCalResult resets both to zero. setCalState can
     * move a person from success to failure, and the save catch block sets the whole chunk to
     * failure.
     */
    private int successCount;
    private int failCount;
    /**
     * Totals over all chunks, added to at the end of each batchDealCalResult.
     * handleNotFoundCalResult overwrites them instead. They feed the operation record and, for
     * preTaxCal, the count reported before the tax resource release.
     */
    private int sumSuccessCount;
    private int sumFailCount;
    /**
     * Used only in log lines and in the AfterSalaryCalEvent. The operation record reads the trace
     * id from RequestContext instead.
     */
    private String traceId;
    /**
     * Successful person ids from every chunk, gathered for the automatic tax push. The
     * asynchronous push reads this same list from a pool thread.
     */
    private List<Long> pushTaxCalPersonIdList;
    /**
     * Exchange rates found by translateExchangeRate, keyed as targetCurrencyId@sourceCurrencyId. A
     * pair with a rate is looked up once per instance. A pair with no rate is not cached, so it is
     * looked up again on each conversion.
     */
    private Map<String,ExchangeRateInfo> exrateCacheMap;
    //存放计算记录
    private Map<Long,CalRecordVO> calRecordMap;
    //存放计算结果
    private Map<Long,List<CalResultVO>> calResultMap;
    //存放计算结果公式项目数据
    private Map<Long,List<CalResultItem>> calResultItemMap;
    //存放acc明细数据
    private Map<Long,List<AccDetailsVO>> accDetailsMap;
    //acc内容信息
    private Map<Long,AccInfo> accInfoMap;
    //计算提示信息
    private Map<Long,List<CalMessage>> calMessageMap;
    //多人项目信息
    private Map<Long, List<CalResultItemRel>> calResultItemRelMap;
    /**
     * When true, each chunk builds per-person response maps and the tax push runs on the calling
     * thread. When false, responses are skipped and the push goes to a thread pool.
     */
    private boolean isSyncCal = false;
    /**
     * Filled through CalOperationHelper.putTempDataToResponse, and handed to TaxDataPushService in
     * synchronous mode. The asynchronous constructor gives it a private empty map that nothing
     * writes to, because isSyncCal stays false.
     */
    private Map<Long, Map<String, Object>> responseMap;

    /**
     * Constructor for the asynchronous mode: start time and trace id come from the caller. The
     * per-person result maps stay null until translateResultToMap runs, so batchDealCalResult must
     * not be reached before that.
     */
    public FormulaCalRecord(Long taskId, Long recordId, Long batchId, Date startDate, String traceId) {
        this.taskId = taskId;
        this.recordId = recordId;
        this.batchId = batchId;
        this.startDate = startDate;
        this.successCount = 0;
        this.failCount = 0;
        this.sumFailCount = 0;
        this.sumSuccessCount = 0;
        this.traceId = traceId;
        this.pushTaxCalPersonIdList = new ArrayList<>();
        this.exrateCacheMap = new HashMap<>();
        this.isSyncCal = false;
        this.responseMap = new HashMap<>();
    }

    /**
     * Constructor for the synchronous mode. The start time is the construction time and the trace
     * id comes from the current RequestContext. Responses are written into the caller's map, keyed
     * by calculation person id.
     */
    public FormulaCalRecord(Long taskId, Long recordId, Long batchId, boolean isSyncCal, Map<Long, Map<String, Object>> responseMap) {
        this.taskId = taskId;
        this.recordId = recordId;
        this.batchId = batchId;
        this.startDate = new Date();
        this.successCount = 0;
        this.failCount = 0;
        this.sumFailCount = 0;
        this.sumSuccessCount = 0;
        this.traceId = RequestContext.get().getTraceId();
        this.pushTaxCalPersonIdList = new ArrayList<>();
        this.exrateCacheMap = new HashMap<>();
        this.isSyncCal = isSyncCal;
        this.responseMap = responseMap;
    }

    /**
     * cacheKey names the application cache holding the serialized batch under result_cache_key.
     * calType selects the state transitions and which steps run. resultCheck enables the
     * asynchronous result check. calPersonIdList is the batch's person ids, used both for loading
     * persons and in the closing event.
     */
    public void saveCalResultData(String cacheKey, String calType, boolean resultCheck, List<Long> calPersonIdList) {
        logger.info("saveCalResultData begin,calBatchId={},traceId={},time={},calPersonIdList size={},calType = {}",batchId,traceId,System.currentTimeMillis(),calPersonIdList.size(),calType);
        //从缓存获取数据
        ISWCAppCache resultCache = SWCAppCache.get(cacheKey);
        // A record already marked as terminated saves nothing. Only the cached batch entry is
        // removed; no person, detail or progress data is touched.
        if (CalUtils.isTerminationCal(recordId)) {
            //清空缓存数据
            resultCache.remove("result_cache_key");
            return;
        }
        // Only persons of this task that also pass CalUtils.getFilterByCalType are loaded. Ids
        // that fail the filter are never saved and are logged as the difference; for example, 500
        // ids with 480 loaded logs 20.
        DynamicObject[] calPersonArray = getCalPersonList(calPersonIdList, calType);
        logger.info("calBatchId={},total size is {},can deal data size is {},repeat data size is {}",batchId,calPersonIdList.size(),calPersonArray.length,(calPersonIdList.size()-calPersonArray.length));
        if (calPersonArray.length == 0) {
            //清空缓存数据
            resultCache.remove("result_cache_key");
            return;
        }
        // An empty value means the calculation output was not found in the cache.
        // handleNotFoundCalResult then marks every loaded person failed instead of saving
        // anything.
        String batchResultJson = resultCache.get("result_cache_key", String.class);
        logger.info("batchResultJson is {}",batchResultJson);
        if(SWCStringUtils.isEmpty(batchResultJson)){
            logger.info("Get calResult is null from redis,traceId={},batchId={}",traceId,batchId);
            handleNotFoundCalResult(calPersonArray,calType);
            return;
        }
        BatchCalResultParamVO batchResult = SerializationUtils.fromJsonString(batchResultJson, BatchCalResultParamVO.class);
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");

        // Task fields needed later: exchange-rate table and date for currency conversion, currency
        // amount precision for rounding, payroll scene and group for the check scheme, task type
        // to skip checks, country for the resource release, and payroll date for non-recurring
        // business data.
        String fields = "periodcategory,taxitemschemev.id,number,exratedate,payrollgroupv.exratetable.id,payrollgroup.id,"
                + "calrule.id,periodtype.id,periodtype.calfrequency,period.id,startdate,enddate,calrulev.id,"
                + "payrollgroupv.currency.amtprecision,payrollgroupv.currency.id,country.id,payrollscene.id,tasktype,calrulev.opentaxcal,payrolldate";
        DynamicObject task = taskHelper.queryOne(fields, taskId);
        //将批次计算数据转成对象存放到map
        translateResultToMap(batchResult);
        //税款计算是否是开启状态
        boolean openTaxCal=TaxCalServiceHelper.getTaxCalEnableStatusByTask(task);
        boolean isFinish = false;
        // 按项目数拆分计算人员，分批保存
        List<List<DynamicObject>> splitCalPersonList = splitCalPersonDataByItemCount(calPersonArray,batchResult);
        // Chunks run one after another, each in its own transaction. isFinish keeps only the last
        // chunk's value, and that value is what the closing event reports.
        for(List<DynamicObject> tempCalPersonList : splitCalPersonList){ // 计算结果分批保存
            isFinish = batchDealCalResult(batchResult, tempCalPersonList, task, calType, resultCheck, openTaxCal);
        }
        //添加保存操作记录
        try{
            // A failure while writing the operation record or the batch status is logged and does
            // not stop the cleanup, push or event steps that follow.
            CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), calType,  sumSuccessCount, sumFailCount);
            CalUtils.addCalOperation(recordId, batchId, OperationTypeEnum.SAVE.getCode(), startDate,operationVO);
            //更新批次状态
            updateCalBatch("2");
        }catch(Exception ex){
            logger.error(ex);
        }
        // A termination noticed during the chunk loop skips map clearing, the tax push, the
        // resource release and the extension event; only the cached batch is dropped.
        if (CalUtils.isTerminationCal(recordId)){
            resultCache.remove("result_cache_key");
            return;
        }
        //清空缓存数据
        resultCache.remove("result_cache_key");
        //清空map
        clearResultDataMap();
        //自动推送
        if (SWCStringUtils.equals(calType, "preTaxCal") && pushTaxCalPersonIdList.size()>0 && openTaxCal){
            autoPushDataToTax(resultCheck);
        }
        // Both pre-tax types report to the progress cache keyed by the record id. That cache
        // decides when the tax operation resource may be released.
        if(SWCStringUtils.equals(calType, "preTaxCal") || SWCStringUtils.equals(calType, "onlyPreTaxCal")){
            // 税前计算结束后通知释放计算操作资源
            ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT,"CACHE_SWC_CAL_PROGRESS_KEY_%s",recordId));
            invokeTaxReleaseOpResource(calType, String.valueOf(recordId), calPersonArray.length, calProgressAppCache, String.valueOf(task.getLong("country.id")));
        }
        // The event carries the original id list, including ids that were not loaded, and the last
        // chunk's isFinish.
        AfterSalaryCalEvent event = new AfterSalaryCalEvent(taskId,recordId,batchId,calType,calPersonIdList,isFinish,traceId);
        invokeAfterSalaryCal(event);
        logger.info("saveCalResultData end,calBatchId={},traceId={},time={},calType = {}",batchId,traceId,System.currentTimeMillis(),calType);
    }

    // 项目数超过100时每批250人，否则不分批
    @NotNull
    private List<List<DynamicObject>> splitCalPersonDataByItemCount(DynamicObject[] calPersonArray, BatchCalResultParamVO batchResult) {
        // Persons are split only when the batch holds more than 100 items. With 120 items and 600
        // persons the split size is 250. With 100 items it stays 600, the whole array.
        int splitCount = calPersonArray.length;
        if(batchResult.getItemCount() > 100){
            splitCount = 250;
        }
        return SWCListUtils.split(Arrays.asList(calPersonArray),splitCount);
    }

    /**
     * Records are keyed one per person, and Collectors.toMap throws IllegalStateException if a
     * person id repeats. Results, formula items, accumulator details and messages become lists per
     * person. Accumulator infos are keyed by id, keeping the first of duplicates. CalResultVO is
     * grouped through the CalResultItem accessor, so result VOs are items too; the later merge
     * into one item list depends on this.
     */
    private void translateResultToMap(BatchCalResultParamVO batchResult){
        //将批次计算数据转成对象存放到map
        calRecordMap = batchResult.getCalRecordList().stream().collect(Collectors.toMap(obj -> obj.getCalPersonId(), obj -> obj));
        calResultMap = batchResult.getCalResultList().stream().collect(Collectors.groupingBy(CalResultItem::getCalPersonId));
        calResultItemMap = batchResult.getCalResultItemList().stream().collect(Collectors.groupingBy(CalResultItem::getCalPersonId));
        accDetailsMap = batchResult.getAccDetailsList().stream().collect(Collectors.groupingBy(AccDetailsVO::getCalPersonId));
        accInfoMap = batchResult.getAccInfoList().stream().collect(Collectors.toMap(AccInfo::getId,obj -> obj,(key1,key2)->key1));
        calMessageMap =  batchResult.getCalMessageList().stream().collect(Collectors.groupingBy(CalMessage::getCalPersonId));
        // Only the relation list is checked before grouping. When SWCListUtils reports it empty,
        // an empty map is used so per-person lookups still work.
        if(SWCListUtils.isEmpty(batchResult.getCalResultItemRelList())){
            calResultItemRelMap = new HashMap<>(0);
        }else{
            calResultItemRelMap = batchResult.getCalResultItemRelList().stream().collect(Collectors.groupingBy(CalResultItemRel::getCalPersonId));
        }
    }

    /**
     * 清空map
     */

    private void clearResultDataMap(){
        //清空map
        calRecordMap.clear();
        calResultMap.clear();
        calResultItemMap.clear();
        accDetailsMap.clear();
        accInfoMap.clear();
        calMessageMap.clear();
    }

    /**
     * 推送给扩展计算扩展点
     * @param event
     */
    private void invokeAfterSalaryCal(AfterSalaryCalEvent event){
        // SalaryCalExtService is the default implementation. HRPlugInProxyFactory wraps it under
        // the extension point's name, and callReplaceIfPresent invokes afterSalaryCal through that
        // proxy. The lambda returns null because no result is used.
        ISalaryCalExtService iSalaryCalExtService = new SalaryCalExtService();
        HRPluginProxy<ISalaryCalExtService> hrPluginProxy =
                HRPlugInProxyFactory.create(iSalaryCalExtService,ISalaryCalExtService.class,
                        "kd.sdk.swc.hscs.business.extpoint.ISalaryCalExtService#afterSalaryCal",null);
        hrPluginProxy.callReplaceIfPresent( proxy -> {
            proxy.afterSalaryCal(event);
            return null;
        });
    }

    /**
     * 通知释放计算操作资源
     * @param calType
     * @param preValidateKey
     * @param count
     * @param calProgressAppCache
     * @param countryId
     */
    private void invokeTaxReleaseOpResource(String calType,String preValidateKey, int count, ISWCAppCache calProgressAppCache, String countryId){

        // The count reported depends on calType. preTaxCal reports the failure total, while
        // onlyPreTaxCal reports every loaded person, e.g. 300. The caller only passes these two
        // types, so the zero default is not reached from it.
        // FormulaCacheUtils.updatePushDataToTaxCount receives 0 and that count, and the country's
        // operation resource is released only when it reports completion.
        int pushedCount = 0;
        if (SWCStringUtils.equals(calType,"preTaxCal")){
            pushedCount = sumFailCount;
        } else if (SWCStringUtils.equals(calType,"onlyPreTaxCal")){
            pushedCount = count;
        }
        // 更新进度，全部完成才发送通知
        boolean isFinish = FormulaCacheUtils.updatePushDataToTaxCount(calProgressAppCache,0,pushedCount,recordId);
        if(isFinish){
            CalOperationHelper.invokeTaxReleaseOpResource(preValidateKey,countryId);
        }

    }

    // 自动推送到税款
    private void autoPushDataToTax(boolean resultCheck) {
        logger.info("autoPushDataToTax start,calBatchId={},traceId={}",batchId,traceId);
        // In synchronous mode the push runs on this thread and can write into responseMap.
        // Otherwise it is handed to the AUTOPUSHDATA_POOL_ASYNC pool, and this method returns
        // before the push ends.
        if (isSyncCal) {
            TaxDataPushService pushService = new TaxDataPushService(this.taskId, this.recordId, this.batchId, isSyncCal, responseMap);
            pushService.pushTax(pushTaxCalPersonIdList, resultCheck);
        } else {
            // The context is read on the calling thread and copied onto the pool thread, so the
            // push runs with the caller's user and trace.
            RequestContext ctx = RequestContext.get();
            ThreadPools.executeOnce("AUTOPUSHDATA_POOL_ASYNC", () -> {
                RequestContext.copyAndSet(ctx);
                logger.info("pushService.pushTax,traceId={}", traceId);
                TaxDataPushService pushService = new TaxDataPushService(this.taskId, this.recordId, this.batchId);
                pushService.pushTax(pushTaxCalPersonIdList, resultCheck);
            });
        }
        logger.info("autoPushDataToTax end,calBatchId={},traceId={}",batchId,traceId);
    }

    /**
     * 用于保存批次计算结果
     * @param batchResult 批次计算结果
     * @param calPersonDataList 计算人员列表
     * @param task 计算任务
     * @param calType 计算类型
     * @param resultCheck 结果检查
     * @param openTaxCal 是否开启税款计算
     */
    private boolean batchDealCalResult(BatchCalResultParamVO batchResult, List<DynamicObject> calPersonDataList, DynamicObject task, String calType, boolean resultCheck, boolean openTaxCal ){
        logger.info("batchDealCalResult begin,calBatchId={},traceId={},time={}",batchId,traceId,System.currentTimeMillis());
        // Chunk counts start at zero here. The totals are added only at the end of this method, in
        // the finally block.
        this.successCount = 0;
        this.failCount = 0;
        boolean isFinish = false;
        List<Long> calPersonIdList = new ArrayList<>(calPersonDataList.size());
        Map<Long,DynamicObject> calPersonMap = new HashMap<>(calPersonDataList.size());
        for(DynamicObject calPerson : calPersonDataList){
            calPersonMap.put(calPerson.getLong("id"),calPerson);
            calPersonIdList.add(calPerson.getLong("id"));
        }
        //用于保存计算人员结果详情
        List<CalRecordVO> calDetailList = new ArrayList<>(calPersonIdList.size());
        List<CalResultVO> calResultList = new ArrayList<>(10);
        List<CalResultItem> calResultItemList = new ArrayList<>(10);
        List<CalResultItemRel> calResultItemRelList= new ArrayList<>(10);
        //用于更新计算人员状态
        Map<String,String> updateCalPersonStateMap = new HashMap<>(16);
        // Holds the same person objects as the chunk. setCalState changes them in place before
        // they are written to hsas_calperson, and the failure path rewrites them again.
        DynamicObject[] updateCalPersonData = new DynamicObject[calPersonDataList.size()] ;
        calPersonDataList.toArray(updateCalPersonData);
        List<CalResultVO> tempResultList = null;
        List<CalResultItem> tempCalResultItemList = null;
        List<CalResultItemRel> tempCalResultItemRelList = null;

        //保存计算成功的人员
        Map<Long,DynamicObject> successCalMap = new HashMap<>(calPersonIdList.size());
        //保存计算失败的人员
        Map<Long,DynamicObject> failureCaMap = new HashMap<>(calPersonIdList.size());

        List<AccDetailsVO> tempAccDetailsList = null;
        //同步计算  用于生成返回结果
        Map<Long, Map<String, Object>> tempResponseMap = new HashMap<>(calPersonIdList.size());
        //当前批次计算成功的人员id
        List<Long> sucessCalIdList = new ArrayList<>(10);
        //当前批次计算失败的人员id
        List<Long> failureCalIdList = new ArrayList<>(10);
        List<AccDetailsVO> accDetailsList = new ArrayList<>(10);
        // Persons with no record in the cached batch are skipped. They are not counted, and none
        // of their results, items, accumulator details or responses are gathered.
        for(Long calPersonId : calPersonIdList){
            DynamicObject calPerson = calPersonMap.get(calPersonId);
            if(calPerson == null){
                continue;
            }
            CalRecordVO tempCalRecord = calRecordMap.get(calPersonId);
            if(null==tempCalRecord){
                //获取不到计算结果数据过滤
                continue;
            }
            // Only the SUCCESS code counts as success. Any other status is a failure and gets the
            // failure state for this calType.
            if(SWCStringUtils.equals(tempCalRecord.getCalStatus(), CalStatusEnum.SUCCESS.getCode())){
                successCount ++;
                sucessCalIdList.add(calPersonId);
                successCalMap.put(calPersonId,calPerson);
                updateCalPersonStateMap.put(calPersonId.toString(), CalOperationHelper.getSuccessCalStateByCalType(calType, openTaxCal));
            }else{
                failCount ++;
                failureCalIdList.add(calPersonId);
                failureCaMap.put(calPersonId, calPerson);
                updateCalPersonStateMap.put(calPersonId.toString(), CalOperationHelper.getFailCalStateByCalType(calType));
            }
            // Every person with a record gets a calculation detail, a share of the results,
            // accumulator details, items and relations, whether the record succeeded or failed.
            calDetailList.add(tempCalRecord);
            tempResultList = calResultMap.get(calPersonId);
            if(!SWCListUtils.isEmpty(tempResultList)){
                calResultList.addAll(tempResultList);
            }
            tempAccDetailsList = accDetailsMap.get(calPersonId);
            if(!SWCListUtils.isEmpty(tempAccDetailsList)){
                accDetailsList.addAll(tempAccDetailsList);
            }
            tempCalResultItemList = calResultItemMap.get(calPersonId);
            if(!SWCListUtils.isEmpty(tempCalResultItemList)){
                calResultItemList.addAll(tempCalResultItemList);
            }
            tempCalResultItemRelList = calResultItemRelMap.get(calPersonId);
            if(!SWCListUtils.isEmpty(tempCalResultItemRelList)){
                calResultItemRelList.addAll(tempCalResultItemRelList);
            }

            // Runs for every person with a record, but does nothing unless isSyncCal is true.
            addCalResultToTempResponse(tempResponseMap, tempCalRecord, tempResultList);
        }

        logger.info("handleAccData begin,calBatchId = {}",batchId);
        //acc数据处理
        DynamicObjectCollection accResultList = new DynamicObjectCollection();
        DynamicObjectCollection accDetailObjList =
                handleAccData(accDetailsList, accResultList, sucessCalIdList, task, calType, accInfoMap);
        logger.info("handleAccData end,calBatchId = {}",batchId);
        // Result VOs are tagged SALARYITEM and appended to the formula items, so a single
        // formula-item save writes both.
        calResultList.forEach(obj -> obj.setItemEnum(CalResultItemEnum.SALARYITEM));
        calResultItemList.addAll(calResultList);
        DataReaderCalHelper dataReaderCalHelper = new DataReaderCalHelper();
        // Insurance data is updated only when the task counts social insurance data. Otherwise the
        // empty array skips the insurance save.
        boolean isNoCountSinsurData = dataReaderCalHelper.getIsNoCountSinsurData(task.getLong("id"));
        SWCDataServiceHelper insuranceDataHelper = new SWCDataServiceHelper("hsas_insurancedata");
        DynamicObject[] insuranceDatas = new DynamicObject[0];
        if(!isNoCountSinsurData){
            //需计入社保数据时才处理保险数据
            insuranceDatas = getUpdateInsuranceDataArr(calPersonMap, insuranceDataHelper, batchResult);
        }
        //组装提示信息数据
        DynamicObjectCollection calMessageList = handleCalMessage(successCalMap, calMessageMap);
        // A termination noticed here returns before any write. The chunk's counts are not added to
        // the totals and progress is not updated.
        if (CalUtils.isTerminationCal(recordId)){
            return isFinish;
        }
        // Computed before the transaction, while the success list is still intact. The catch block
        // may clear that list later.
        List<Long> personIndexIdList = getPersonIndexIdList(calType, sucessCalIdList, calPersonMap);
        ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT,"CACHE_SWC_CAL_PROGRESS_KEY_%s",recordId));
        boolean isSaveSuccess = true;
        Map<Long,Long> calPersonMapCalTable = null;
        logger.info("salaryCalResult save begin,calBatchId={},traceId={},time={}",batchId,traceId,System.currentTimeMillis());
        // All chunk writes share this new transaction. Any exception below rolls them back
        // together.
        TXHandle txHandle = TX.requiresNew();
        try{
            //保存公式计算数据
            calPersonMapCalTable = saveFormulaItemValueData(calResultItemList, successCalMap, failureCaMap, calType,task,calResultItemRelList);
            //更新计算状态
            setCalState(updateCalPersonData,updateCalPersonStateMap, calPersonMapCalTable, calType);
            SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
            calPersonHelper.update(updateCalPersonData);
            //更新计算的业务数据关联数据
            if(failureCalIdList.size()>0){
                Date payRollDate = task.getDate("payrolldate");
                updateBizDataRelAndUsageCount(failureCalIdList, calType, batchResult,payRollDate);
                //更新考勤业务数据关联表
                updateAttBizDataRelAndUsageCount(failureCalIdList, calType, batchResult);
            }
            logger.info("begin save acc result");
            SWCDataServiceHelper accDetailsHelper = new SWCDataServiceHelper("hsas_accdetails");
            //保存ACC明细数据
            if(sucessCalIdList.size()>0){
                QFilter accDeleteFilter = new QFilter("calpersonid","in",sucessCalIdList);
                accDeleteFilter.and("caltask", "=", taskId);
                accDetailsHelper.deleteByFilter(new QFilter[]{accDeleteFilter});
            }
            if(accDetailObjList.size()>0){
                accDetailsHelper.save(accDetailObjList);
            }
            if(accResultList.size()>0){
                SWCDataServiceHelper accResultHelper = new SWCDataServiceHelper("hsas_accresult");
                accResultHelper.save(accResultList);
            }
            logger.info("end save acc result");
            //更新保险数据
            if(insuranceDatas != null && insuranceDatas.length > 0){
                insuranceDataHelper.save(insuranceDatas);

            }
            if (calMessageList.size()>0){
                SWCDataServiceHelper messageHelper = new SWCDataServiceHelper("hsas_calmessage");
                messageHelper.save(calMessageList);
            }
            logger.info("begin delCheckNotPromptData");
            //删除不提示的结果校验数据
            delCheckNotPromptData(taskId);
            logger.info("end delCheckNotPromptData");
            //保存计算详情
            saveCalDetail(calDetailList,null, null, null, calType, calPersonIdList);
            //解锁中间任务数据
            CalUtils.deleteSalaryCalMutexData(personIndexIdList, taskId);

            // The rollback is marked, but the finally block still runs and updates progress and
            // totals. The method returns false, because the return value is fixed before the
            // finally block reassigns isFinish.
            if (CalUtils.isTerminationCal(recordId)){
                txHandle.markRollback();
                return isFinish;
            }

        }catch (Exception ex){
            // The whole chunk is counted as failed. The success list is cleared so that no one is
            // pushed to tax and the mutex release below covers every person.
            logger.error("salaryCalResult save error",ex);
            isSaveSuccess = false;
            this.successCount = 0;
            this.failCount = calPersonIdList.size();
            txHandle.markRollback();
            //保存错误回滚
            sucessCalIdList.clear();
        }finally {
            // Compensation runs after the handle is closed, outside the rolled-back transaction.
            txHandle.close();
            String failMsg = ResManager.loadKDString("保存失败，请联系管理员处理。","FormulaCalRecord_0","swc-hscs-business",new Object[0]);
            //事务回滚处理
            if(!isSaveSuccess){
                //更新计算状态
                updateCalPersonCalStatus(updateCalPersonData,calType);
                //清空计算表数据
                cleanCalTableData(calPersonIdList,calType);
                //保存计算详细
                saveCalDetail(calDetailList,"2", FailureTypeEnum.SAVE_FAIL.getCode(), failMsg, calType, calPersonIdList);
                //清空业务数据关联数据
                Date payRollDate = task.getDate("payrolldate");
                updateBizDataRelAndUsageCount(calPersonIdList, calType, batchResult,payRollDate);
                updateAttBizDataRelAndUsageCount(calPersonIdList, calType, batchResult);
                List<Long> successPersonIndexIdList = getPersonIndexIdList(calType, sucessCalIdList, calPersonMap);
                CalUtils.deleteSalaryCalMutexData(successPersonIndexIdList, taskId);
            }
            // 更新保存进度
            isFinish = CalUtils.updateSaveProcess(successCount,failCount,calProgressAppCache,calType, taskId, recordId);
            //计算结束，直接删除进度数据
            if (isFinish){
                CalUtils.releaseCalCacheData(recordId);
            }
            // 累计成功和失败数量
            this.sumSuccessCount += successCount;
            this.sumFailCount += failCount;
            // 给自动推送税款使用
            this.pushTaxCalPersonIdList.addAll(sucessCalIdList);
            // 同步计算时写入返回结果
            if (isSyncCal) {
                // On failure, putTempDataToResponse receives the failure message and the chunk's
                // ids along with the per-person map.
                CalOperationHelper.putTempDataToResponse(tempResponseMap, responseMap, isSaveSuccess, failMsg, calPersonIdList);
            }
        }
        logger.info("salaryCalResult save end,calBatchId={},traceId={},time={}",batchId,traceId,System.currentTimeMillis());
        // A termination noticed during the save skips the asynchronous salary results and the
        // result check.
        if (CalUtils.isTerminationCal(recordId)){
            return isFinish;
        }
        // 在事务外异步保存工资结果
        asynSaveSalaryResult(calPersonIdList, calResultList, task, calType);
        // Errors from deleting old check data or starting the check are logged and do not affect
        // the returned flag.
        if(resultCheck){
            logger.info("beginResultCheck,calType:{},batchId={}",calType,batchId);
            try{
                //删除之前生成的检查数据
                asynDeleteResultCheckData(calPersonIdList, calType, task);
                //结果校验
                doResultCheck(task, calPersonMap, calPersonIdList);
            }catch (Exception exception){
                logger.error("doResultCheck_error", exception);
            }
            logger.info("endResultCheck,calType:{},batchId={}",calType,batchId);
        }

        logger.info("batchDealCalResult end,calBatchId={},traceId={},time={}",batchId,traceId,System.currentTimeMillis());
        return isFinish;
    }

    /**
     * Undoes the attendance business-data links of the given persons for this task. Summary data
     * and detail data are each handled through their counted link table and their no-count link
     * table. Persons are processed with a split size of 1000.
     */
    private void updateAttBizDataRelAndUsageCount(List<Long> calPersonIdList, String calType, BatchCalResultParamVO batchResult) {
        //本批次计算任务下生成的业务数据关联
        Set<Long> attBizDataSummaryIdSet = batchResult.getAttBizDataSummaryIdSet();
        Set<Long> attBizDataDetailIdSet = batchResult.getAttBizDataDetailIdSet();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calPayRollTask = helper.queryOne("id,attstartdate, attenddate",new QFilter[]{new QFilter("id", "=", taskId)});
        //按1000人分批处理
        List<List<Long>> splitLists = SWCListUtils.split(calPersonIdList, 1000);
        for (List<Long> splitList : splitLists) {
            // Each set is handled only when the batch produced ids of that kind. An empty or null
            // set skips both of its link tables.
            if (attBizDataSummaryIdSet!=null && attBizDataSummaryIdSet.size()>0) {
                SWCDataServiceHelper attBizDataHelper = new SWCDataServiceHelper("hsas_attbizdatasummary");
                SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_calattbizdatarel");

                updateAttBizDataRelAndUsageCount(splitList,calType, attBizDataSummaryIdSet,relHelper,attBizDataHelper,calPayRollTask,"usagecount");
                SWCDataServiceHelper noCntRelHelper = new SWCDataServiceHelper("hsas_calattnocntrel");
                updateAttBizDataRelAndUsageCount(splitList,calType, attBizDataSummaryIdSet,noCntRelHelper,attBizDataHelper,calPayRollTask,"nocounttimes");

            }

            if (attBizDataDetailIdSet!=null && attBizDataDetailIdSet.size()>0) {
                SWCDataServiceHelper attBizDetailDataHelper = new SWCDataServiceHelper("hsas_attbizdatadetail");
                SWCDataServiceHelper detailRelHelper = new SWCDataServiceHelper("hsas_calattbsdetailrel");
                updateAttBizDataRelAndUsageCount(splitList,calType, attBizDataDetailIdSet,detailRelHelper,attBizDetailDataHelper,calPayRollTask,"usagecount");
                SWCDataServiceHelper noCntDetailRelHelper = new SWCDataServiceHelper("hsas_calattdetnocntrel");
                updateAttBizDataRelAndUsageCount(splitList,calType, attBizDataDetailIdSet,noCntDetailRelHelper,attBizDetailDataHelper,calPayRollTask,"nocounttimes");

            }
        }

    }

    /**
     * One link table and one counter field per call. The links are read first so their
     * attbizdataid values are known, then deleted. The matching data rows have updateField lowered
     * by one.
     */
    private void updateAttBizDataRelAndUsageCount(List<Long> calPersonIdList, String calType, Set<Long> attBizDataIdSet, SWCDataServiceHelper relHelper,
                                                  SWCDataServiceHelper attBizDataHelper, DynamicObject calPayRollTask, String updateField) {
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        filter.and("calpersonid", "in", calPersonIdList);
        // Without a task row, no attendance-date window is applied. Otherwise both the start and
        // end dates of a link must lie within the task's attendance range.
        if(!SWCObjectUtils.isEmpty(calPayRollTask)){
            Date taskAttStartDate = calPayRollTask.getDate("attstartdate");
            Date taskAttEndDate = calPayRollTask.getDate("attenddate");
            filter.and("attstartdate",">=",taskAttStartDate);
            filter.and("attstartdate","<=",taskAttEndDate);
            filter.and("attenddate",">=",taskAttStartDate);
            filter.and("attenddate","<=",taskAttEndDate);
        }
        // After-tax runs touch only links to data ids produced by this batch. Other types remove
        // every link of these persons in the task and date window.
        if("afterTaxCal".equals(calType)){
            filter.and("attbizdataid","in",attBizDataIdSet);
        }
        DynamicObjectCollection attBizDataRelColl = relHelper.queryOriginalCollection("id, attbizdataid",new QFilter[]{filter});
        //删除关联数据
        relHelper.deleteByFilter(new QFilter[]{filter});
        // The ids are collected in a Set, so a data row referenced by three links is still lowered
        // only once.
        Set<Long> attBizDataSet = attBizDataRelColl.stream().map(attBizData -> attBizData.getLong("attbizdataid")).collect(Collectors.toSet());
        DynamicObject[] attBizDataColl = attBizDataHelper.query("id, usagecount, nocounttimes ,modifytime",new QFilter[]{new QFilter("id", "in", attBizDataSet)});
        if(SWCObjectUtils.isEmpty(attBizDataColl)){
            return;
        }
        Date date = new Date();
        for (DynamicObject obj :attBizDataColl){
            int updateFieldValue = obj.getInt(updateField);
            // A count of 0 is left as is, so the counter never goes below zero; 2 becomes 1 and
            // gets a new modify time.
            if(updateFieldValue>0){
                obj.set(updateField,(updateFieldValue - 1));
                obj.set("modifytime", date);
            }
        }
        attBizDataHelper.update(attBizDataColl);
    }

    /**
     * Builds one response entry per person for synchronous calls. putTempDataToResponse later
     * merges these entries into responseMap.
     */
    private void addCalResultToTempResponse(Map<Long, Map<String, Object>> tempResponseMap, CalRecordVO tempCalRecord, List<CalResultVO> tempResultList) {
        if (!isSyncCal) {
            return;
        }
        Map<String, Object> tempMap = new HashMap<>(5);
        Long calPersonId = tempCalRecord.getCalPersonId();
        // Only the FAIL code produces a status 400 entry carrying the record's message. Any other
        // status is reported as 200 with the person's salary items.
        if (CalStatusEnum.FAIL.getCode().equals(tempCalRecord.getCalStatus())) {
            tempMap.put("success", false);
            tempMap.put("status", 400);
            tempMap.put("message", tempCalRecord.getFailMsg());
            tempMap.put("calPersonId", calPersonId);
            tempResponseMap.put(calPersonId, tempMap);
            return;
        }
        tempMap.put("success", true);
        tempMap.put("status", 200);
        tempMap.put("message", null);
        tempMap.put("calPersonId", calPersonId);
        List<Map<String, Object>> itemList = new ArrayList<>(10);
        // A successful person without salary results gets an empty itemList rather than none.
        if (tempResultList == null) {
            tempResultList = new ArrayList<>(0);
        }
        Map<String, Object> itemMap = null;
        for (CalResultVO obj : tempResultList) {
            itemMap = new HashMap<>(5);
            itemMap.put("salaryItemId", obj.getSalaryItemId());
            itemMap.put("startDate", obj.getStartDate());
            itemMap.put("endDate", obj.getEndDate());
            dealCalResultValue(obj, itemMap);
            itemList.add(itemMap);
        }
        tempMap.put("itemList", itemList);
        tempResponseMap.put(calPersonId, tempMap);
    }

    /**
     * Converts the raw result by the save data type of its show type. dataType is the database id
     * of the matching DataTypeEnum. NUM and AMOUNT both give BigDecimal values but different type
     * ids.
     */
    private void dealCalResultValue(CalResultVO obj, Map<String, Object> itemMap) {
        SaveDataTypeEnum dataType = SaveDataTypeEnum.getDataType(obj.getDataShowType());
        Object value = null;
        Long dataTypeId = 0L;
        switch (dataType) {
            case NUM:
                value = SaveCalItemHelper.getItemBigDecimalResult(obj.getCalResultValue());
                dataTypeId = DataTypeEnum.NUMBERIC.getDbId();
                break;
            case DATE:
                value = SaveCalItemHelper.getItemDateResult(obj.getCalResultValue());
                dataTypeId = DataTypeEnum.DATE.getDbId();
                break;
            case TEXT:
                value = SaveCalItemHelper.getItemStringResult(obj.getCalResultValue());
                dataTypeId = DataTypeEnum.STRING.getDbId();
                break;
            case AMOUNT:
                value = SaveCalItemHelper.getItemBigDecimalResult(obj.getCalResultValue());
                dataTypeId = DataTypeEnum.AMOUNT.getDbId();
                break;
            // Any other type leaves dataType at 0 and itemValue null.
            default:
                break;
        }
        itemMap.put("dataType", dataTypeId);
        itemMap.put("itemValue", value);
    }

    /**
     * 处理提示数据
     * @param successCalMap  本次计算完成人员
     * @param calMessageMap 提示信息数据
     * @return
     */
    private DynamicObjectCollection handleCalMessage(Map<Long,DynamicObject> successCalMap, Map<Long,List<CalMessage>> calMessageMap){
        // Returns an empty collection when there are no messages or no successful persons, so the
        // save step is skipped.
        if(calMessageMap == null || calMessageMap.size() == 0 || successCalMap.size() == 0){
            return new DynamicObjectCollection();
        }
        DynamicObjectCollection calMessageList = new DynamicObjectCollection();
        DynamicObject calPerson = null;
        List<CalMessage> tempList = null;
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_calmessage");
        DynamicObject calMessageObj = null;
        for(Map.Entry<Long,DynamicObject> entry : successCalMap.entrySet()){
            calPerson = entry.getValue();
            tempList = calMessageMap.get(entry.getKey());
            if(SWCListUtils.isEmpty(tempList)){
                continue;
            }
            // The index restarts at 1 for each person and counts that person's messages in their
            // cached order.
            int index = 1;
            for(CalMessage message : tempList){
                calMessageObj = (DynamicObject)type.createInstance();
                calMessageObj.set("caltask", taskId);
                calMessageObj.set("record", recordId);
                calMessageObj.set("calpersonid", entry.getKey());
                calMessageObj.set("formula", message.getFormulaId());
                calMessageObj.set("message", message.getMessage());
                // The salary file comes from the loaded person, because the message VO does not
                // carry it.
                calMessageObj.set("salaryfile",calPerson.getLong("salaryfile.id"));
                calMessageObj.set("level","1");
                calMessageObj.set("index",index);

                calMessageObj.set("creator",RequestContext.get().getCurrUserId());
                calMessageObj.set("createtime",new Date());
                calMessageObj.set("modifier",RequestContext.get().getCurrUserId());
                calMessageObj.set("modifytime",new Date());

                calMessageList.add(calMessageObj);
                index ++ ;
            }
        }
        return calMessageList;
    }

    /**
     * 获取实务中台加锁的人员数据id
     * @param calType
     * @param sucessCalIdList
     * @param calPersonMap
     * @return
     */
    private List<Long> getPersonIndexIdList(String calType, List<Long> sucessCalIdList, Map<Long,DynamicObject> calPersonMap){
        // For types other than preTaxCal the success list is replaced by an empty one, so every
        // person's index id is returned. With preTaxCal and persons A, B and C, of whom B
        // succeeded, only A's and C's index ids are returned.
        if(!"preTaxCal".equals(calType)){
            //当前计算没有锁中间人员数据
            sucessCalIdList = new ArrayList<>(0);
        }

        List<Long> personIndexIdList = new ArrayList<>(calPersonMap.size());
        for(Map.Entry<Long,DynamicObject> entry : calPersonMap.entrySet()){
            if(sucessCalIdList.contains(entry.getKey())){
                //计算成功的人员不删除中间人员数据
                continue;
            }
            personIndexIdList.add(entry.getValue().getLong("personhrv.personindexid"));
        }
        return personIndexIdList;
    }

    /**
     * Collects the checked salary-item and business-item values saved for these persons. The check
     * itself is handed to CalResultCheckTask on the after-calculation pool, so this method returns
     * before checking ends.
     */
    private void doResultCheck(DynamicObject task, Map<Long, DynamicObject> calPersonMap, List<Long> calPersonIdList) {
        String taskType = task.getString("tasktype");
        // Task type 1 is excluded from result checks.
        if(SWCStringUtils.equals("1", taskType)){
            //补发，不进行结果校验
            logger.info("task_type_add no need result check");
            return;
        }
        long payRollScene = task.getLong("payrollscene.id");
        long payRollGroupId = task.getLong("payrollgroup.id");
        //结果校验方案
        DynamicObject checkSchemeObj = assembleCheckScheme(payRollScene, payRollGroupId);
        if(checkSchemeObj == null){
            logger.info("checkSchemeObj is null");
            //没有设置校验的方案，不进行结果校验
            return;
        }
        //校验方案项目中业务项目的校验项目id
        List<Long> bizItemList = new ArrayList<>(10);
        //计算公式单据块及其所设置的工资项目id集合
        Map<String, List<Long>> calItemMap = assembleCalItemIdList(checkSchemeObj, bizItemList);
        // An empty item map is only logged. Business items can still produce check data, so the
        // method continues.
        if(calItemMap.size() == 0){
            logger.info("calItemMap is empty");
        }
        logger.info("calItemMap:{}",calItemMap.toString());
        List<Map<String, Object>> bizResultList = new ArrayList<>(10);
        //保存项目的数据
        List<CalResultVO> calResultDataList = new ArrayList<>(10);
        //组装计算结果数据
        assembleCalResultDataList(calItemMap, calPersonIdList, bizItemList, bizResultList, calResultDataList);
        if(SWCListUtils.isEmpty(calResultDataList) && SWCListUtils.isEmpty(bizResultList)){
            logger.info("calResultDataList and tempResultList is empty");
            return;
        }
        // The current RequestContext is passed into the task so the pool thread can run under it.
        CalResultCheckTask resultCheckTask = new CalResultCheckTask(calResultDataList, task,
                calPersonMap, bizResultList, RequestContext.get(), checkSchemeObj);
        SWCThreadPoolFactory.getAftercalAsyncThreadpool().submit(resultCheckTask);
        logger.info("asynSaveResultCheckData end,traceId={},time={}",traceId,System.currentTimeMillis());
    }

    /**
     * 组装计算结果数据
     * @param calItemMap
     * @param calPersonIdList
     * @param bizItemList
     * @param bizResultList
     * @param resultDataList
     */
    private void assembleCalResultDataList(Map<String, List<Long>> calItemMap, List<Long> calPersonIdList, List<Long> bizItemList, List<Map<String, Object>> bizResultList, List<CalResultVO> resultDataList) {
        // Only salary items of calculation blocks "0" and "1" are checked. Persons without a
        // positive calresultid are left out, and when none remain nothing is read.
        Map<Long, Long> calResultPersonMap = assembleCalResultPersonMap(calPersonIdList);
        if(calResultPersonMap.size() == 0){
            return;
        }
        //取单据块为0和1的工资项目
        List<Long> itemIdList = new ArrayList<>(10);
        if(!SWCListUtils.isEmpty(calItemMap.get("0"))){
            itemIdList.addAll(calItemMap.get("0"));
        }
        if(!SWCListUtils.isEmpty(calItemMap.get("1"))){
            itemIdList.addAll(calItemMap.get("1"));
        }
        assembleCalResultData(resultDataList, itemIdList, calResultPersonMap, bizItemList, bizResultList);
    }

    /**
     * Reads the calculation tables behind the result ids. Salary entries become CalResultVO
     * amounts, and business-item entries become maps keyed as the check task reads them.
     */
    private void assembleCalResultData(List<CalResultVO> resultDataList, List<Long> itemIdList, Map<Long, Long> calResultPersonMap, List<Long> bizItemList, List<Map<String, Object>> bizResultList) {
        List<Long> resultIdList = new ArrayList<>(calResultPersonMap.keySet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", resultIdList);
        DynamicObject[] caltableObjs = helper.query("id,calpersonid,hsas_caltableentry,hsas_caltableentry.salaryitem,hsas_caltableentry.slprorationindex,hsas_caltableentry.calamountvalue,hsas_calbsentry,hsas_calbsentry.bizitem,hsas_calbsentry.bscalamountvalue", new QFilter[]{filter});
        if(caltableObjs == null || caltableObjs.length == 0){
            return;
        }
        for(DynamicObject caltable : caltableObjs){
            long calPersonId = caltable.getLong("calpersonid");
            DynamicObjectCollection caltableentry = caltable.getDynamicObjectCollection("hsas_caltableentry");
            DynamicObjectCollection calbsentry = caltable.getDynamicObjectCollection("hsas_calbsentry");
            if(!SWCListUtils.isEmpty(caltableentry) && !SWCListUtils.isEmpty(itemIdList)){
                for(DynamicObject tableEntry : caltableentry){
                    long salaryItemId = tableEntry.getLong("salaryitem.id");
                    int slprorationindex = tableEntry.getInt("slprorationindex");

                    // An entry is taken only when its item is checked and its slprorationindex is
                    // 0; entries with other indexes are skipped.
                    if(itemIdList.contains(salaryItemId) && slprorationindex == 0){
                        CalResultVO resultVO = new CalResultVO();
                        resultVO.setCalPersonId(calPersonId);
                        resultVO.setCalAmountValue(tableEntry.getBigDecimal("calamountvalue"));
                        resultVO.setSalaryItemId(salaryItemId);
                        resultVO.setDataShowType(SWCShowType.AMOUNT.getCode());
                        resultDataList.add(resultVO);
                    }
                }
            }

            if(!SWCListUtils.isEmpty(calbsentry) && !SWCListUtils.isEmpty(bizItemList)){
                for(DynamicObject bsEntry : calbsentry){
                    long bizItemId = bsEntry.getLong("bizitem.id");
                    if(bizItemList.contains(bizItemId)){
                        Map<String,Object> resultMap = new HashMap<>(16);
                        resultMap.put("calPersonId",calPersonId);
                        resultMap.put("itemEnum","BIZITEM");
                        resultMap.put("dataShowType",SWCShowType.AMOUNT.getCode());
                        resultMap.put("itemId",bizItemId);
                        resultMap.put("itemResult",bsEntry.getBigDecimal("bscalamountvalue"));

                        bizResultList.add(resultMap);
                    }
                }
            }
        }
    }


    /**
     * Maps each result id to its person id. calresultid is set to 0 on failures outside after-tax
     * runs, so the positive check drops those persons.
     */
    private Map<Long, Long> assembleCalResultPersonMap(List<Long> calPersonIdList) {
        Map<Long, Long> calResultPersonMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        DynamicObjectCollection objs = helper.queryOriginalCollection("id,calresultid", new QFilter[]{filter});
        if(SWCListUtils.isEmpty(objs)){
            return calResultPersonMap;
        }
        for(DynamicObject obj : objs){
            long resultId = obj.getLong("calresultid");
            if(resultId > 0){
                calResultPersonMap.put(resultId, obj.getLong("id"));
            }
        }
        return calResultPersonMap;
    }

    /**
     * 组装计算公式单据块及其所设置的工资项目id集合
     * @param checkSchemeObj
     * @param bizItemList
     * @return
     */
    private Map<String, List<Long>> assembleCalItemIdList(DynamicObject checkSchemeObj, List<Long> bizItemList) {
        // Entries of type SL are checked salary items, grouped below by the calblock of each item.
        // Entries of type BS are business items, passed back through bizItemList. Entries of any
        // other type are ignored.
        Map<String, List<Long>> calItemMap = new HashMap<>(16);
        List<Long> itemIdList = new ArrayList<>(10);
        DynamicObjectCollection itemEntryObjs = checkSchemeObj.getDynamicObjectCollection("valueentry");
        if(SWCListUtils.isEmpty(itemEntryObjs)){
            return calItemMap;
        }
        for(DynamicObject obj : itemEntryObjs){
            if(SWCStringUtils.equals("SL", obj.getString("itemtype"))){
                itemIdList.add(obj.getLong("itemid"));
            }
            if(SWCStringUtils.equals("BS", obj.getString("itemtype"))){
                bizItemList.add(obj.getLong("itemid"));
            }
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        QFilter filter = new QFilter("id", "in", itemIdList);
        DynamicObjectCollection objs = helper.queryOriginalCollection("id,calblock", new QFilter[]{filter});
        for(DynamicObject obj : objs){
            String calBlock = obj.getString("calblock");
            List<Long> itemIds = calItemMap.computeIfAbsent(calBlock,value -> new ArrayList<>(10));
            itemIds.add(obj.getLong("id"));
        }
        return calItemMap;
    }

    /**
     * Takes over the insurance rows the batch produced. Each row is marked with usestatus 1 and
     * linked to this task and its calculation person. The salary file is copied only when that
     * person is in the current chunk.
     */
    private DynamicObject[]  getUpdateInsuranceDataArr(Map<Long, DynamicObject> calPersonMap, SWCDataServiceHelper insuranceDataHelper, BatchCalResultParamVO batchResult) {
        //本批次计算任务下生成的保险数据
        Map<Long,Long> insuranceCalpersonMap = batchResult.getInsuranceCalpersonMap();
        // Null is returned when the batch carries no insurance map; the caller checks for it
        // before saving.
        if(insuranceCalpersonMap == null){
            return null;
        }
        List<Long> insuranceDataIds = new ArrayList<>(insuranceCalpersonMap.keySet());
        QFilter idFilter = new QFilter("id", "in", insuranceDataIds);
        DynamicObject[] insuranceDatas = insuranceDataHelper.query("id,calperson,salaryfile,caltask,usestatus,withholddate",idFilter.toArray());
        Long calpersonId;
        // 保险更新计算任务和计算人员的关系
        for(DynamicObject insuranceData : insuranceDatas){
            insuranceData.set("usestatus", "1");
            insuranceData.set("caltask", this.taskId);
            calpersonId = insuranceCalpersonMap.get(insuranceData.getLong("id"));
            insuranceData.set("calperson",calpersonId);
            DynamicObject calperson = calPersonMap.get(calpersonId);
            if(calperson != null){
                insuranceData.set("salaryfile", calperson.getLong("salaryfile.id"));
            }
        }
        return insuranceDatas;
    }

    /**
     * 删除同一计算任务下的不提示结果校验数据
     * @param taskId 任务id
     */
    private void delCheckNotPromptData(Long taskId) {
        // Delegates to ResultCheckService for all persons of the task, not just this chunk.
        ResultCheckService resultCheckService = new ResultCheckService();
        resultCheckService.delCheckNotPromptData(taskId);
    }

    /**
     * Only enabled schemes for the task's payroll scene and group match. When several match, the
     * first returned is used.
     */
    private DynamicObject assembleCheckScheme(long payRollScene, long payRollGroupId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_resultcheckscheme");
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("payrollscene", "=", payRollScene);
        filter.and("payrollgroup", "=", payRollGroupId);
        String fields = "id,org,payrollgroup,payrollscene,chainincrease,chaingrowth,yearincrease,yeargrowth,valueentry,"
                + "valueentry.itemid,valueentry.itemtype,valueentry.itemnumber,valueentry.itemname,valueentry.workbenchshow,"
                + "valueentry.valueequals,valueentry.valueless,valueentry.valuebigger,valueentry.chainincreaseless,valueentry.chainincreasebigger,"
                + "valueentry.chaingrowthless,valueentry.chaingrowthbigger,valueentry.yearincreaseless,valueentry.yearincreasebigger,"
                + "valueentry.yeargrowthless,valueentry.yeargrowthbigger";
        DynamicObject[] checkScheme = helper.query(fields, new QFilter[]{filter});
        return checkScheme.length == 0 ? null : checkScheme[0];
    }
    /**
     * Delegates to ResultCheckService with the task id, so earlier check data for these persons is
     * removed before the new check is submitted.
     */
    private void asynDeleteResultCheckData(List<Long> calPersonIdList, String calType, DynamicObject task){
        logger.info("deleteResultCheckData");
        ResultCheckService resultCheckService = new ResultCheckService();
        resultCheckService.deleteCheckDataAndReCount(calPersonIdList, calType, task.getLong("id"));
    }


    /**
     * Both kinds are undone for the same persons. Only the non-recurring kind also filters by
     * payroll date.
     */
    private void updateBizDataRelAndUsageCount(List<Long> calPersonIdList, String calType, BatchCalResultParamVO batchResult,Date payRollDate) {
        //定期业务数据
        updateRecurBizDataRelAndUsageCount(calPersonIdList,calType, batchResult);
        //非定期业务数据
        updateNonRecurBizDataRelAndUsageCount(calPersonIdList,calType,batchResult,payRollDate);

    }

    /**
     * Removes the recurring business-data links of the given persons for this task from the
     * counted and no-count link tables, both queried with the same filter. Each linked data row
     * then loses one use per table in which it was linked.
     */
    private void updateRecurBizDataRelAndUsageCount(List<Long> calPersonIdList, String calType,BatchCalResultParamVO batchResult){
        logger.info("updateRecurBizDataRelAndUsageCount begin");
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_calbizdatarel");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        filter.and("caltask.id", "=", taskId);
        //本批次计算任务下生成的业务数据关系
        Set<Long> recurBizDataIdSet = batchResult.getRecurBizDataIdSet();
        // After-tax runs touch only links to data produced by this batch. A null set becomes an
        // empty set here.
        if("afterTaxCal".equals(calType)){
            Set<Long> allBizDataIdSet = new HashSet<>(16);
            if(recurBizDataIdSet!=null){
                allBizDataIdSet.addAll(recurBizDataIdSet);
            }
            filter.and("bizdataid","in",allBizDataIdSet);

        }
        DynamicObjectCollection calBizDataRelObjs = relHelper.queryOriginalCollection("id,bizdataid", new QFilter[]{filter});
        SWCDataServiceHelper noCntRelHelper = new SWCDataServiceHelper("hsas_calbsnocntrel");
        DynamicObjectCollection calBizDatanNoCntRelObjs = noCntRelHelper.queryOriginalCollection("id,bizdataid", new QFilter[]{filter});
        // With no links in either table, nothing is deleted or recounted.
        if(calBizDataRelObjs.size() == 0 && calBizDatanNoCntRelObjs.size() == 0){
            return;
        }
        Set<Long> delBizDataRelSet = new HashSet<>(calBizDataRelObjs.size());
        Set<Long> recurBizDataSet = new HashSet<>(16);
        for(DynamicObject calBizDataRelObj : calBizDataRelObjs){
            delBizDataRelSet.add(calBizDataRelObj.getLong("id"));
            recurBizDataSet.add(calBizDataRelObj.getLong("bizdataid"));
        }
        Set<Long> delBizDataNoCntRelSet = new HashSet<>(calBizDataRelObjs.size());
        Set<Long> recurBizDataNoCntSet = new HashSet<>(16);
        for(DynamicObject calBizDataRelObj : calBizDatanNoCntRelObjs){
            delBizDataNoCntRelSet.add(calBizDataRelObj.getLong("id"));
            recurBizDataNoCntSet.add(calBizDataRelObj.getLong("bizdataid"));
        }
        if(delBizDataRelSet.size()>0){
            relHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", delBizDataRelSet)});
        }
        if(delBizDataNoCntRelSet.size()>0){
            noCntRelHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", delBizDataNoCntRelSet)});
        }
        Set<Long> allBizDataIdSet = new HashSet<>(16);
        allBizDataIdSet.addAll(recurBizDataSet);
        allBizDataIdSet.addAll(recurBizDataNoCntSet);
        // The helper is switched to the data entity to load the linked rows. It then decrements
        // and updates them.
        if(allBizDataIdSet.size()>0){
            //设置业务数据使用次数
            relHelper.setEntityName("hsas_recurbizdata");
            DynamicObject[] recurBizDataObjs = relHelper.query("id, usagecount,nocounttimes", new QFilter[]{new QFilter("id", "in", allBizDataIdSet)});
            for(DynamicObject recurBizDataObj : recurBizDataObjs){
                // usagecount is lowered only for rows linked through the counted table, and
                // nocounttimes only for rows linked through the no-count table. Both stop at zero,
                // so a row linked in both tables with counts 1 and 1 ends at 0 and 0.
                if(recurBizDataObj.getInt("usagecount") > 0 && recurBizDataSet.contains(recurBizDataObj.getLong("id"))){
                    //更新使用次数减一
                    recurBizDataObj.set("usagecount",(recurBizDataObj.getInt("usagecount") - 1));
                }
                if(recurBizDataObj.getInt("nocounttimes") > 0 && recurBizDataNoCntSet.contains(recurBizDataObj.getLong("id"))){
                    //更新不计数次数减一
                    recurBizDataObj.set("nocounttimes",(recurBizDataObj.getInt("nocounttimes") - 1));
                }
            }
            relHelper.update(recurBizDataObjs);
        }
        logger.info("updateRecurBizDataRelAndUsageCount end");
    }

    /**
     * Same undo as the recurring case, restricted to links carrying the task's payroll date. The
     * decrements are also summed per business-data record, and each record's own counters are
     * lowered by those sums.
     */
    private void updateNonRecurBizDataRelAndUsageCount(List<Long> calPersonIdList, String calType,BatchCalResultParamVO batchResult,Date payRollDate){
        logger.info("updateNonRecurBizDataRelAndUsageCount begin");
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_calnonbizdatarel");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        filter.and("caltask.id", "=", taskId);
        filter.and("payrolldate","=",payRollDate);
        //本批次计算任务下生成的业务数据关系
        Set<Long> nonRecurBizDataIdSet = batchResult.getNonRecurBizDataIdSet();
        if("afterTaxCal".equals(calType)){
            Set<Long> allBizDataIdSet = new HashSet<>(16);
            if(nonRecurBizDataIdSet!=null){
                allBizDataIdSet.addAll(nonRecurBizDataIdSet);
            }
            filter.and("bizdataid","in",allBizDataIdSet);
        }
        DynamicObjectCollection calBizDataRelObjs = relHelper.queryOriginalCollection("id, bizdataid", new QFilter[]{filter});
        SWCDataServiceHelper noCntRelHelper = new SWCDataServiceHelper("hsas_noncalbsnocntrel");
        DynamicObjectCollection calBizDataNoCntRelObjs = noCntRelHelper.queryOriginalCollection("id, bizdataid", new QFilter[]{filter});
        if(calBizDataRelObjs.size() == 0 && calBizDataNoCntRelObjs.size() == 0){
            return;
        }
        Set<Long> delBizDataRelSet = new HashSet<>(calBizDataRelObjs.size());
        Set<Long> nonRecurBizDataSet = new HashSet<>(16);
        for(DynamicObject calBizDataRelObj : calBizDataRelObjs){
            delBizDataRelSet.add(calBizDataRelObj.getLong("id"));
            nonRecurBizDataSet.add(calBizDataRelObj.getLong("bizdataid"));
        }
        Set<Long> delBizDataNoCntRelSet = new HashSet<>(calBizDataRelObjs.size());
        Set<Long> nonRecurBizDataNoCntSet = new HashSet<>(16);
        for(DynamicObject calBizDataRelObj : calBizDataNoCntRelObjs){
            delBizDataNoCntRelSet.add(calBizDataRelObj.getLong("id"));
            nonRecurBizDataNoCntSet.add(calBizDataRelObj.getLong("bizdataid"));
        }
        if(delBizDataRelSet.size()>0){
            relHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", delBizDataRelSet)});
        }
        if(delBizDataNoCntRelSet.size()>0){
            noCntRelHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", delBizDataNoCntRelSet)});
        }
        Set<Long> allNonBizDataIdSet = new HashSet<>(16);
        allNonBizDataIdSet.addAll(nonRecurBizDataSet);
        allNonBizDataIdSet.addAll(nonRecurBizDataNoCntSet);
        if(allNonBizDataIdSet.size()>0){
            // Sums, per business-data record, how many of its data rows were decremented in each
            // counter.
            Map<Long,Map<String,Integer>> bizDataRecordUseCountMap = new HashMap<>(16);
            Map<String,Integer> recordCountMap = null;
            //设置非定期业务数据使用次数
            relHelper.setEntityName("hsas_nonrecurbizdata");
            DynamicObject[] nonRecurBizDataObjs = relHelper.query("id, usagecount,nocounttimes,bizdatarecord", new QFilter[]{new QFilter("id", "in", allNonBizDataIdSet)});
            for(DynamicObject nonRecurBizDataObj : nonRecurBizDataObjs){
                int useCount = 0;
                int noCount = 0;
                if(nonRecurBizDataObj.getInt("usagecount") > 0 && nonRecurBizDataSet.contains(nonRecurBizDataObj.getLong("id"))){
                    //更新使用次数减一
                    nonRecurBizDataObj.set("usagecount",(nonRecurBizDataObj.getInt("usagecount") - 1));
                    useCount = 1;
                }
                if(nonRecurBizDataObj.getInt("nocounttimes") > 0 && nonRecurBizDataNoCntSet.contains(nonRecurBizDataObj.getLong("id"))){
                    //更新不计数次数减一
                    nonRecurBizDataObj.set("nocounttimes",(nonRecurBizDataObj.getInt("nocounttimes") - 1));
                    noCount = 1;
                }
                // Rows whose counter was already 0 add 0 to their record's sums, so the record is
                // lowered only by real decrements.
                long bizDataRecordId = nonRecurBizDataObj.getLong("bizdatarecord");
                recordCountMap = bizDataRecordUseCountMap.get(bizDataRecordId);
                if(recordCountMap == null){
                    recordCountMap = new HashMap<>(2);
                    bizDataRecordUseCountMap.put(bizDataRecordId, recordCountMap);
                }
                Integer existUseCount = recordCountMap.get("usagecount");
                Integer existNoCount = recordCountMap.get("nocounttimes");
                if(existNoCount == null){
                    existNoCount = 0;
                }
                if(existUseCount == null){
                    existUseCount = 0;
                }
                recordCountMap.put("usagecount", existUseCount + useCount);
                recordCountMap.put("nocounttimes", existNoCount + noCount);
            }
            relHelper.update(nonRecurBizDataObjs);

            //更新业务数据记录的使用次数
            if(bizDataRecordUseCountMap.size()>0){
                SWCDataServiceHelper bizDataRecordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
                QFilter recordFilter = new QFilter("id", "in", bizDataRecordUseCountMap.keySet());
                DynamicObject[] bizDataRecordArray = bizDataRecordHelper.query("id,usagecount,nocounttimes,modifytime", new QFilter[]{recordFilter});
                if(bizDataRecordArray != null && bizDataRecordArray.length>0){
                    Date modifyTime = new Date();
                    for(DynamicObject recordObj : bizDataRecordArray){
                        recordCountMap = bizDataRecordUseCountMap.get(recordObj.getLong("id"));
                        // The record's counter is lowered by the summed decrements and clamped at
                        // zero. With usagecount 5 and two lowered rows it becomes 3; with
                        // usagecount 1 it becomes 0.
                        int tempUseCount = recordObj.getInt("usagecount") - recordCountMap.get("usagecount");
                        if(tempUseCount < 0){
                            tempUseCount = 0;
                        }
                        int tempNoCount = recordObj.getInt("nocounttimes") - recordCountMap.get("nocounttimes");
                        if(tempNoCount < 0){
                            tempNoCount = 0;
                        }
                        recordObj.set("usagecount", tempUseCount);
                        recordObj.set("nocounttimes", tempNoCount);
                        recordObj.set("modifytime", modifyTime);
                    }
                    bizDataRecordHelper.update(bizDataRecordArray);
                }
            }
        }
        logger.info("updateNonRecurBizDataRelAndUsageCount end");
    }
    /**
     * 异步保存工资结果
     */
    private void asynSaveSalaryResult(List<Long> calPersonIdList, List<CalResultVO> calResultList, DynamicObject task, String calType) {
        // The context is captured here and copied inside the task so that the pool thread runs
        // with the caller's context. The chunk's id and result lists are handed over as they are.
        RequestContext ctx = RequestContext.get();
        SWCThreadPoolFactory.getAftercalAsyncThreadpool().execute(() -> {
            logger.info("asynSaveSalaryResult,traceId={}", ctx.getTraceId());
            RequestContext.copyAndSet(ctx);
            logger.info("asynSaveSalaryResult,traceId={}", ctx.getTraceId());
            SalaryResultService salaryResultService = new SalaryResultService();
            salaryResultService.saveSalaryResultList(calPersonIdList, calResultList, task, calType);
        }, RequestContext.get() );
    }
    /**
     * 清空计算表数据
     * @param calPersonIdList
     * @param calType
     */
    private void cleanCalTableData(List<Long> calPersonIdList, String calType) {
        // After-tax runs leave the calculation tables in place.
        if("afterTaxCal".equals(calType)){
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        filter.and("caltask", "=", taskId);
        helper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     *  处理ACCDetails数据数据
     * @param accDetailsList
     * @param accResultList
     * @param sucessCalIdList
     * @param task
     * @param calType
     * @return
     */
    private DynamicObjectCollection handleAccData(List<AccDetailsVO> accDetailsList, DynamicObjectCollection accResultList, List<Long> sucessCalIdList,DynamicObject task, String calType,Map<Long,AccInfo> accInfoMap){
        // Loads the existing accumulator details of successful persons for this task. Their result
        // ids are combined with this run's result ids to load the accumulator results, and the new
        // detail rows are built from both.
        logger.info("getExistAccDetailData begin,batchId = {}",batchId);
        //获取已生成ACCDetails
        DynamicObject[] existAccDetailData = getExistAccDetailData(sucessCalIdList);
        logger.info("getExistAccDetailData end,batchId = {}",batchId);
        List<Long> accResultIdList = new ArrayList<>(10);
        //本次计算ACC结果集合
        accResultIdList.addAll(accDetailsList.stream().map(AccDetailsVO::getAccResultId).collect(Collectors.toList()));
        //历史计算的ACCDetail
        Map<String,DynamicObject> existAccDetailMap = new HashMap<>(16);
        String key = null;
        for(DynamicObject accDetail : existAccDetailData){
            long accResultId = accDetail.getLong("accresult.id");
            if(!accResultIdList.contains(accResultId)){
                //避免重复添加
                accResultIdList.add(accResultId);
            }
            // The key pairs person id and accumulator result id, e.g. 1001@;@2002, matching the
            // key built in handleAccDetailsData.
            key = accDetail.getLong("calpersonid")+ "@;@" + accResultId;
            existAccDetailMap.put(key, accDetail);
        }
        logger.info("getAccResultDataMap begin,batchId = {}",batchId);
        Map<Long,DynamicObject> accResultMap = getAccResultDataMap(accResultIdList, calType);
        logger.info("getAccResultDataMap end,batchId = {}",batchId);
        //处理AccResult accDetail
        return handleAccDetailsData(accDetailsList, accResultMap, task, accResultList, existAccDetailMap, calType, accInfoMap);
    }

    /**
     * 组装AccResult AccDetail
     * @param accDetailsList
     * @param accResultMap
     * @param task
     * @param accResultList
     * @param existAccDetailMap
     * @return
     */
    private DynamicObjectCollection handleAccDetailsData(List<AccDetailsVO> accDetailsList, Map<Long,DynamicObject> accResultMap, DynamicObject task, DynamicObjectCollection accResultList, Map<String, DynamicObject> existAccDetailMap,String calType, Map<Long,AccInfo> accInfoMap){
        //本次计算的
        DynamicObjectCollection accDetailObjList = new DynamicObjectCollection();
        // Builds a new detail row for every cached accumulator detail. When the accumulator result
        // was loaded, its value is updated through sumAccDetailValue and the row is marked 2.
        // Existing details matched by key are removed from existAccDetailMap, so only unmatched
        // ones remain for dealCalPreAccDetailData.
        DynamicObject accResult = null;
        String key;
        SWCDataServiceHelper accDetailHelper = new SWCDataServiceHelper("hsas_accdetails");
        DynamicObject accDetailObj = null;
        AccInfo accInfo = null;
        for(AccDetailsVO accDetail : accDetailsList){
            key = accDetail.getCalPersonId() + "@;@" + accDetail.getAccResultId();
            accInfo = accInfoMap.get(accDetail.getAccId());
            accDetailObj = accDetailHelper.generateEmptyDynamicObject();
            accDetailObj.set("caltask",this.taskId);
            accDetailObj.set("accresult", accDetail.getAccResultId());
            accDetailObj.set("calpersonid",accDetail.getCalPersonId());
            accDetailObj.set("currency",accDetail.getCurrencyId());
            accDetailObj.set("creator",RequestContext.get().getCurrUserId());
            accDetailObj.set("createtime",new Date());
            // The current value is scaled by the accumulator's data type, precision and rounding.
            // Amounts use the payroll group's currency precision.
            accDetailObj.set("currentvalue",dealResultValueScal(accDetail.getCurrentValue(),
                    accInfo.getDataPrecisionId(),
                    accInfo.getDataTypeId(),
                    accInfo.getDataRoundId(),
                    task.getInt("payrollgroupv.currency.amtprecision")));

            accDetailObj.set("memberinfo", SerializationUtils.toJsonString(accDetail.getMemberInfo()));
            accDetailObj.set("initvalue",accDetail.getInitValue());
            accDetailObj.set("index", accDetail.getIndex());
            accDetailObj.set("modifier",RequestContext.get().getCurrUserId());
            accDetailObj.set("modifytime",new Date());
            accDetailObjList.add(accDetailObj);
            accResult = accResultMap.get(accDetail.getAccResultId());
            // Results are loaded only for types other than preTaxCal and onlyPreTaxCal. For those
            // two the map is empty, so every detail gets status 1 and no result changes.
            if(accResult != null){
                //accResult 累计本次计算的accDetail
                sumAccDetailValue(accDetail, accResult, task, existAccDetailMap.get(key), accInfo);
                accResultList.add(accResult);
                accDetailObj.set("updatestatus","2");
            }else{
                //updatestatus = 1 本次新生成的
                //updatestatus = 2 表示已经存在的
                accDetailObj.set("updatestatus","1");
            }
            existAccDetailMap.remove(key);
        }
        //历史存在但本次未计算的ACC明细需要累计到ACC结果数据上
        dealCalPreAccDetailData(existAccDetailMap, accResultMap, accResultList, accDetailObjList, calType, task);
        return accDetailObjList;
    }


    /**
     * 补差计算时，历史存在但本次未计算的ACC明细需要累计到ACC结果数据上
     * @param existAccDetailMap
     * @param accResultMap
     * @param accResultList
     * @param accDetailObjList
     */
    private void dealCalPreAccDetailData(Map<String, DynamicObject> existAccDetailMap,Map<Long,DynamicObject> accResultMap,DynamicObjectCollection accResultList,DynamicObjectCollection accDetailObjList,String calType,DynamicObject task){
        // Only after-tax runs carry over existing details that were not recalculated. Each one is
        // copied as a new status-2 row and its value is added to the accumulator result. The copy
        // is needed because the existing rows of successful persons are deleted before the new set
        // is saved.
        if(!SWCStringUtils.equals(calType, "afterTaxCal") || existAccDetailMap.size() == 0){
            //非补差计算，不需要处理
            return;
        }
        SWCDataServiceHelper accDetailHelper = new SWCDataServiceHelper("hsas_accdetails");
        DynamicObject accDetail = null;
        DynamicObject accResult = null;
        DynamicObject accDetailObj = null;
        BigDecimal resultValue = null;
        for(Map.Entry<String,DynamicObject> entry : existAccDetailMap.entrySet()){
            accDetail = entry.getValue();
            // Details already marked 2 are not added again to the accumulator result.
            if(SWCStringUtils.equals(accDetail.getString("updatestatus"), "2")){
                continue;
            }
            accResult = accResultMap.get(accDetail.getLong("accresult.id"));
            if(accResult == null){
                continue;
            }
            accDetailObj = accDetailHelper.generateEmptyDynamicObject();
            accDetailObj.set("caltask",this.taskId);
            accDetailObj.set("accresult", accDetail.getLong("accresult.id"));
            accDetailObj.set("calpersonid",accDetail.getLong("calpersonid"));
            // Numeric accumulators have no currency, so the copy is stored with currency 0.
            if(accResult.getLong("acc.datatype.id") == DataTypeEnum.NUMBERIC.getDbId()){
                accDetailObj.set("currency", 0L);
            }else{
                accDetailObj.set("currency",accDetail.getLong("currency.id"));
            }
            accDetailObj.set("creator",RequestContext.get().getCurrUserId());
            accDetailObj.set("createtime",new Date());
            accDetailObj.set("currentvalue",accDetail.getBigDecimal("currentvalue"));
            accDetailObj.set("memberinfo", accDetail.getString("memberinfo"));
            accDetailObj.set("initvalue", accDetail.getBigDecimal("initvalue"));
            accDetailObj.set("index", accDetail.getBigDecimal("index"));
            accDetailObj.set("modifier",RequestContext.get().getCurrUserId());
            accDetailObj.set("modifytime",new Date());
            accDetailObj.set("updatestatus","2");
            accDetailObjList.add(accDetailObj);

            //累计
            if(accDetail.getLong("currency.id") != accResult.getLong("currency.id") && accResult.getLong("acc.datatype.id") != DataTypeEnum.NUMBERIC.getDbId()){
                //历史币种和计算币种不一致
                BigDecimal result = translateExchangeRate(accDetail.getLong("currency.id"), accResult, task);
                resultValue = result.add(accDetail.getBigDecimal("currentvalue"));
                accResult.set("resultvalue",dealResultValueScal(resultValue,
                        accResult.getLong("acc.dataprecision.id"),
                        accResult.getLong("acc.datatype.id"),
                        accResult.getLong("acc.dataround.id"),
                        task.getInt("payrollgroupv.currency.amtprecision")));
                accResult.set("currency", accDetail.getLong("currency.id"));
            }else{
                //历史币种和计算币种一致
                resultValue = accResult.getBigDecimal("resultvalue").add(accDetail.getBigDecimal("currentvalue"));
                accResult.set("resultvalue",dealResultValueScal(resultValue,
                        accResult.getLong("acc.dataprecision.id"),
                        accResult.getLong("acc.datatype.id"),
                        accResult.getLong("acc.dataround.id"),
                        task.getInt("payrollgroupv.currency.amtprecision")));
            }
            accResultList.add(accResult);
        }
    }

    /**
     * Amounts take the currency precision. Other types take the scale ItemDataUtils gives for the
     * precision id. The rounding mode comes from the rounding id: with precision 2, 1234.5678 is
     * set to scale 2 under that mode.
     */
    private BigDecimal dealResultValueScal(BigDecimal resultValue, long dataPrecisionId, long dataTypeId, long dataRoundId, int amtPrecision) {
        int newScale;
        if (DataTypeEnum.AMOUNT.getDbId() == dataTypeId){
            // 金额取币种精度
            newScale = amtPrecision;
        }else{
            newScale = ItemDataUtils.getScal(dataPrecisionId);
        }
        return resultValue.setScale(newScale, ItemDataUtils.getRoundingMode(dataRoundId));
    }

    /**
     * 获取历史已生成的ACCDetails
     * @param calPersonIdList
     * @return
     */
    private DynamicObject[] getExistAccDetailData(List<Long> calPersonIdList){
        // Reads all stored details of these persons in this task. updatestatus tells
        // sumAccDetailValue and dealCalPreAccDetailData whether a detail was already counted into
        // its result.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        String fields = "calpersonid,accresult.id,index,currency.id,currentvalue,initvalue,updatestatus,memberinfo";
        QFilter qFilter = new QFilter("calpersonid","in",calPersonIdList);
        qFilter.and("caltask", "=", taskId);
        return helper.query(fields,new QFilter[]{qFilter});
    }

    /**
     * 累计accRes
     * @param accDetail
     * @param accResult
     * @param task
     * @param accDetailObj
     * @param accInfo
     */
    private void sumAccDetailValue(AccDetailsVO accDetail, DynamicObject accResult, DynamicObject task, DynamicObject accDetailObj, AccInfo accInfo){
        // The new result is the current value plus the stored result, minus the value this
        // person's status-2 detail already contributed. With result 1000, an earlier detail of 200
        // and a current value of 250, the result becomes 1050, not 1250.
        BigDecimal existValue = BigDecimal.ZERO;
        if(null != accDetailObj && SWCStringUtils.equals(accDetailObj.getString("updatestatus"), "2")){
            existValue = accDetailObj.getBigDecimal("currentvalue") == null ? BigDecimal.ZERO : accDetailObj.getBigDecimal("currentvalue");
        }
        BigDecimal accValue = null;
        // The stored result is converted only when the currencies differ, it is non-zero and the
        // accumulator is not numeric. A zero result needs no conversion. Both branches leave the
        // result in the detail's currency.
        if(accDetail.getCurrencyId() != accResult.getLong("currency.id") && BigDecimal.ZERO.compareTo(accResult.getBigDecimal("resultvalue")) != 0 && accInfo.getDataTypeId() != DataTypeEnum.NUMBERIC.getDbId()){
            //历史币种和计算币种不一致,需要进行汇率换算
            BigDecimal result = translateExchangeRate(accDetail.getCurrencyId(), accResult, task);
            accValue = accDetail.getCurrentValue().add(result).subtract(existValue) ;
            accResult.set("resultvalue",dealResultValueScal(accValue,
                    accInfo.getDataPrecisionId(),
                    accInfo.getDataTypeId(),
                    accInfo.getDataRoundId(),
                    task.getInt("payrollgroupv.currency.amtprecision")));
            accResult.set("currency", accDetail.getCurrencyId());
        }else{
            //历史币种和计算币种一致
            accValue = accDetail.getCurrentValue().add(accResult.getBigDecimal("resultvalue")).subtract(existValue);
            accResult.set("resultvalue",dealResultValueScal(accValue,
                    accInfo.getDataPrecisionId(),
                    accInfo.getDataTypeId(),
                    accInfo.getDataRoundId(),
                    task.getInt("payrollgroupv.currency.amtprecision")));
            accResult.set("currency", accDetail.getCurrencyId());
        }
    }

    /**
     * 汇率换算
     * @param targetCurrencyId
     * @param accResult
     * @param task
     * @return
     */
    private BigDecimal translateExchangeRate(long targetCurrencyId, DynamicObject accResult, DynamicObject task){
        // The stored result value is converted from its own currency to targetCurrencyId using the
        // task's rate table and rate date. With a quote-type rate of 7 the value is divided, 700
        // giving 100 at scale 18 rounded down; otherwise it is multiplied.
        String key = targetCurrencyId + "@" + accResult.getLong("currency.id");
        ExchangeRateInfo rateInfo = exrateCacheMap.get(key);
        if(rateInfo == null){
            rateInfo = ExchangeRateHelper.getExchangeRateInfo(accResult.getLong("currency.id"), targetCurrencyId, task.getLong("payrollgroupv.exratetable.id"), task.getDate("exratedate"));
        }
        BigDecimal result = null;
        if(null != rateInfo){
            exrateCacheMap.put(key, rateInfo);
            if(rateInfo.getQuoteType()){
                result = accResult.getBigDecimal("resultvalue").divide(rateInfo.getExchangeRate(), 18, BigDecimal.ROUND_DOWN);
            }else{
                result = accResult.getBigDecimal("resultvalue").multiply(rateInfo.getExchangeRate());
            }
        }else{
            // With no rate, the unconverted value is returned, so the sum mixes currencies rather
            // than failing.
            logger.error("getExrate null,accResultId={}", accResult.getLong("id"));
            result = accResult.getBigDecimal("resultvalue");
        }
        return result;
    }

    /**
     * 获取已生成的累计结果
     * @param accResultIdList
     * @return
     */
    private Map<Long,DynamicObject> getAccResultDataMap(List<Long> accResultIdList, String calType) {
        // Pre-tax types start accumulator results fresh. The empty map makes every detail new and
        // leaves hsas_accresult unchanged.
        if(SWCStringUtils.equals(calType, "preTaxCal") || SWCStringUtils.equals(calType, "onlyPreTaxCal")){
            //税前计算不查询已有累计结果
            return new HashMap<Long,DynamicObject>(0);
        }
        DynamicObject[] accResultData = getAccResultData(accResultIdList);
        return Arrays.asList(accResultData).stream().collect(Collectors.toMap(accResult -> accResult.getLong("id"),accResult -> accResult));
    }

    /**
     * 获取acc结果
     * @param accResultIdList
     * @return
     */
    private DynamicObject[] getAccResultData(List<Long> accResultIdList){
        // Loads only the fields used for conversion and scaling. These rows are later saved back
        // as part of accResultList.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
        String fields = "id,currency,resultvalue,acc.datatype.id,acc.dataprecision.id,acc.dataround.id";
        return helper.query(fields, new QFilter[]{new QFilter("id", "in", accResultIdList)});
    }

    /**
     * 保存公式计算数据
     * @param calResultItems
     * @param successCalMap
     * @param failureCalMap
     * @param calType
     * @return
     */
    private Map<Long,Long> saveFormulaItemValueData(List<CalResultItem> calResultItems,Map<Long,DynamicObject> successCalMap,Map<Long,DynamicObject> failureCalMap, String calType, DynamicObject task, List<CalResultItemRel> calResultItemRelList) {
        // Successful persons have their items and relations saved, and the returned map links each
        // person to the result id assigned. Failed persons have their item data removed. The map
        // is null when the chunk has no successes, and setCalState then treats every person as
        // failed.
        logger.info("begin saveFormulaItemValueData");
        Map<Long,Long> calPersonMapCalTable = null;
        if(successCalMap != null && !successCalMap.isEmpty()){
            SaveCalItemService service = new SaveCalItemService(successCalMap, calType, taskId, task);
            service.saveCalItemData(calResultItems, calResultItemRelList);
            calPersonMapCalTable = service.getCalPersonMapCalTable();
        }
        if(failureCalMap != null && !failureCalMap.isEmpty()){
            SaveCalItemService service = new SaveCalItemService(failureCalMap, calType, taskId, task);
            service.deleteCalItemData();
        }
        logger.info("end saveFormulaItemValueData");
        return calPersonMapCalTable;
    }

    /**
     * 保存计算记录
     * @param calDetailList
     * @param calStatus
     * @param failType
     * @param failMsg
     * @param calType
     * @param calPersonIdList
     */
    private void saveCalDetail(List<CalRecordVO> calDetailList, String calStatus, String failType, String failMsg, String calType, List<Long> calPersonIdList) {
        // Updates the calculation-detail rows of the chunk's persons for this task, record and
        // batch. With a null calStatus each row copies its record; with status 2 every row is
        // marked as a save failure with failType and failMsg.
        SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
        DynamicObject[] calDetails = getCalDetailData(calPersonIdList);
        Map<Long,DynamicObject> calDetailMap = new HashMap<>(16);
        for(DynamicObject obj : calDetails){
            calDetailMap.put(obj.getLong("calpersonid"),obj);
        }
        DynamicObject tempCalDetail = null;
        for (CalRecordVO calDetail : calDetailList){
            // During preTaxCal, records with status 1 are left unchanged. Their rows are still
            // part of the update below, but with their loaded values.
            if(SWCStringUtils.equals(calType, "preTaxCal") && SWCStringUtils.isEmpty(calStatus)){
                if(SWCStringUtils.equals(calDetail.getCalStatus(), "1")){
                    //保存成功的不需要变更计算详情
                    continue;
                }
            }
            tempCalDetail = calDetailMap.get(calDetail.getCalPersonId());
            if(tempCalDetail == null){
                continue;
            }
            tempCalDetail.set("modifytime",new Date());
            if (SWCStringUtils.equals(calStatus, "2")){
                tempCalDetail.set("failtype",failType);
                tempCalDetail.set("errorelement","-");
                // Messages longer than 900 characters are cut, so a 1200-character message is
                // stored as its first 900.
                if(failMsg != null && failMsg.length()>900){
                    failMsg = failMsg.substring(0, 900);
                }
                tempCalDetail.set("failmsg",failMsg);
                tempCalDetail.set("calstatus",calStatus);
            }else{
                tempCalDetail.set("calstatus",calDetail.getCalStatus());
                tempCalDetail.set("failtype",calDetail.getFailType());
                tempCalDetail.set("errorelement",calDetail.getErrorElement());
                if(calDetail.getFailMsg() != null && calDetail.getFailMsg().length()>900){
                    tempCalDetail.set("failmsg",calDetail.getFailMsg().substring(0, 900));
                }else{
                    tempCalDetail.set("failmsg",calDetail.getFailMsg());
                }
            }
        }

        // Every loaded detail row is written back, including rows with no matching record in
        // calDetailList.
        calDetailHelper.update(calDetailMap.values().toArray(new DynamicObject[calDetailMap.size()]));
    }


    /**
     * Details are matched by task, record, batch and person, so rows of other batches of the same
     * persons are untouched.
     */
    private DynamicObject[] getCalDetailData(List<Long> calPersonIdList){
        SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
        QFilter qFilter = new QFilter("caltask.id","=",taskId);
        qFilter.and("record.id","=",recordId);
        qFilter.and("batch.id","=",batchId);
        qFilter.and("calpersonid","in",calPersonIdList);
        return calDetailHelper.query("id,failtype,calpersonid,record,failmsg,errorelement,calstatus,modifytime",new QFilter[]{qFilter});
    }

    /**
     * 获取计算人员
     * @param calPersonIdList
     * @param calType
     * @return
     */
    private DynamicObject[] getCalPersonList(List<Long> calPersonIdList,String calType){
        // personhrv.personindexid is loaded for the mutex release and salaryfile.id for messages,
        // insurance and checks.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String selectProperties = "id,calstatus,bizdatagenstatus,taxstatus,salaryfile.id,salaryfile.employee.id,modifier,modifytime,calresultid,caltask,org,belongperiod,calmainid,adminorg,iscalresult,personhrv.personindexid";
        QFilter calTaskFilter = new QFilter("caltask","=",taskId);
        QFilter filter = new QFilter("id","in",calPersonIdList);
        filter.and(CalUtils.getFilterByCalType(calType));
        return calPersonHelper.query(selectProperties,new QFilter[]{calTaskFilter,filter});
    }
    //更新计算人员计算状态
    private void updateCalPersonCalStatus(DynamicObject[] objs, String calType) {
        // Sets the failure state for this calType on every given person after a failed save.
        // Modifier and time are refreshed.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String calState = null;
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for(DynamicObject obj : objs){
            //保存失败时置为计算失败状态
            calState = CalOperationHelper.getFailCalStateByCalType(calType);
            obj.set("calstatus",calState);
            obj.set("modifytime",date);
            obj.set("modifier",userId);
        }
        calPersonHelper.update(objs);
    }


    /**
     * 设置计算状态
     * @param objs
     * @param calStateMap
     */
    private void setCalState(DynamicObject[] objs,Map<String,String> calStateMap,Map<Long,Long> calPersonMapCalTable,String calType) {
        // Sets the final state of every chunk person before the person update. A person without a
        // result id from the formula save is turned into a failure even if their record succeeded.
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        String calState = null;
        for(DynamicObject calPerson: objs){
            Long idLong = calPerson.getLong("id");
            String id = String.valueOf(idLong);
            calState = calStateMap.get(id);
            calPerson.set("modifytime",date);
            calPerson.set("modifier",userId);
            calPerson.set("calstatus",calState);
            calPerson.set("bizdatagenstatus","1");
            calPerson.set("iscalresult","1");
            //计算完成税款状态为未推送
            if (!SWCStringUtils.equals(calType,"afterTaxCal")){
                calPerson.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
            }
            //设置计算结果id
            if(calPersonMapCalTable == null){
                setFailCalResultIdByCalType(calType,calPerson);
            }else{
                Long calResultId = calPersonMapCalTable.get(idLong);
                // A missing entry becomes a failure. The state map is updated too, so it matches
                // what is written.
                if(calResultId == null){
                    //数据异常，判定为计算失败
                    calPerson.set("calstatus", CalOperationHelper.getFailCalStateByCalType(calType));
                    setFailCalResultIdByCalType(calType,calPerson);
                    //计算失败的处理
                    calStateMap.put(id,CalOperationHelper.getFailCalStateByCalType(calType));

                }else {
                    // A result id of 0 turns a counted success into a failure. With 10 successes
                    // and 2 failures in the chunk, one such person makes it 9 and 3.
                    if (calResultId == 0L) {
                        calPerson.set("calstatus", CalOperationHelper.getFailCalStateByCalType(calType));
                        setFailCalResultIdByCalType(calType, calPerson);

                        calStateMap.put(id, CalOperationHelper.getFailCalStateByCalType(calType));
                        this.failCount++;
                        this.successCount--;
                    } else {
                        calPerson.set("calresultid", calResultId);
                    }
                }
            }

        }
    }


    /**
     * After-tax runs keep the existing result id; other types reset it to 0.
     */
    private void setFailCalResultIdByCalType(String calType,DynamicObject calPerson){
        if(!"afterTaxCal".equals(calType)){
            calPerson.set("calresultid", 0L);
        }
    }

    /**
     * 更新计算批次状态
     */
    private void updateCalBatch(String calStatus){
        // The batch row is loaded and written back with the given status.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbatch");
        String selectProperties ="id,calstatus";
        QFilter filter = new QFilter("id","=",batchId);
        DynamicObject obj = helper.queryOne(selectProperties, new QFilter[]{filter});
        obj.set("calstatus",calStatus);
        helper.updateOne(obj);
    }

    /**
     * Builds a save operation row for this record and batch. A description longer than 254
     * characters is cut to its first 254.
     */
    private void insertOperationRecord(String desc){
        SWCDataServiceHelper calOpHelper = new SWCDataServiceHelper("hsas_caloperation");
        Date date = new Date();
        DynamicObject calOp = calOpHelper.generateEmptyDynamicObject();
        calOp.set("record",recordId);
        calOp.set("batch",batchId);
        calOp.set("optype", OperationTypeEnum.SAVE.getCode());
        calOp.set("starttime",startDate);
        calOp.set("endtime",date);
        calOp.set("createtime",date);
        calOp.set("modifytime",date);
        calOp.set("creator",RequestContext.get().getCurrUserId());
        calOp.set("modifier",RequestContext.get().getCurrUserId());
        if(desc != null && desc.length() > 254){
            calOp.set("description",desc.substring(0,254));
        }else{
            calOp.set("description",desc);

        }
        calOpHelper.saveOne(calOp);
    }

    /**
     * 从缓存没有获取到计算结果时的处理
     * @param calPersonArray
     */
    private void handleNotFoundCalResult(DynamicObject[] calPersonArray, String calType){

        // Marks every loaded person as failed when the cached batch is missing. Outside after-tax
        // runs their tax state and result id are reset as well. Their calculation details get a
        // save-failure message.
        List<Long> calPersonIdList = new ArrayList<>(calPersonArray.length);
        List<Long> personIndexIdList = new ArrayList<>(calPersonArray.length);
        for(DynamicObject obj : calPersonArray){
            calPersonIdList.add(obj.getLong("id"));
            obj.set("calstatus",CalOperationHelper.getFailCalStateByCalType(calType));
            obj.set("modifytime",new Date());
            obj.set("modifier",RequestContext.get().getCurrUserId());
            obj.set("iscalresult","1");
            if(!SWCStringUtils.equals(calType, "afterTaxCal")){
                obj.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
                obj.set("calresultid", 0L);
            }
            personIndexIdList.add(obj.getLong("personhrv.personindexid"));
        }
        DynamicObject[] calDetails = getCalDetailData(calPersonIdList);
        String failMsg = ResManager.loadKDString("缓存中间件出现异常，从缓存中没有获取到计算结果。","FormulaCalRecord_3","swc-hscs-business",new Object[0]);
        for(DynamicObject calDetail : calDetails){
            calDetail.set("calstatus",CalStatusEnum.FAIL.getCode());
            calDetail.set("errorelement","-");
            calDetail.set("failtype",FailureTypeEnum.SAVE_FAIL.getCode());
            calDetail.set("failmsg",failMsg);
            calDetail.set("modifytime",new Date());
        }
        // The person, detail and calculation-table writes, the progress update and the mutex
        // release share one new transaction. An error rolls them back and is only logged.
        TXHandle tx = TX.requiresNew();
        try{
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            helper.update(calPersonArray);
            helper.setEntityName("hsas_caldetail");
            helper.update(calDetails);
            // Calculation tables are removed only outside after-tax runs.
            if(!"afterTaxCal".equals(calType)){
                //补差不管理计算表
                helper.setEntityName("hsas_caltable");
                QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
                filter.and("caltask", "=",taskId);
                helper.deleteByFilter(new QFilter[]{filter});
            }

            // The totals are overwritten rather than added to, because no chunk ran on this path.
            this.sumFailCount = calPersonIdList.size();
            this.sumSuccessCount = 0;
            ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT,"CACHE_SWC_CAL_PROGRESS_KEY_%s",recordId));
            boolean isFinish = CalUtils.updateSaveProcess(sumSuccessCount, sumFailCount, calProgressAppCache, calType,taskId,recordId);
            if (isFinish) {
                // On completion only the SWC_PUSH entry for the record is removed. The chunk path
                // calls releaseCalCacheData instead.
                ISWCAppCache pushAppCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId));
                pushAppCache.remove(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId));
            }
            //解锁中间任务数据
            CalUtils.deleteSalaryCalMutexData(personIndexIdList, taskId);
        }catch (Exception e){
            tx.markRollback();
            logger.error("handleNotFoundCalResult",e);
        }finally {
            tx.close();
        }
        //更新计算批次操作
        CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), calType,sumSuccessCount, sumFailCount);
        CalUtils.addCalOperation(recordId, batchId, OperationTypeEnum.SAVE.getCode(), startDate,operationVO);
    }
}
