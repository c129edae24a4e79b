/*
 * Runs one payroll calculation batch for a list of calculation-person ids. It checks whether the
 * record was terminated and marks the request as in progress. It can then lock each person and run
 * accounting checks. For ordinary calculation types it also checks tax data through a remote tax
 * service, builds or reuses the cached calculation parameters, generates the formula classes, and
 * calculates either on the calling thread or split across a thread pool. The "taxCal" and
 * "pullTax" types skip these steps and hand the list to the tax push or pull service. Persons who
 * fail a check are written back to calperson and caldetail in a new transaction, progress is
 * updated and their mutex rows are released; a failure of a whole step marks every remaining
 * person failed through a cached batch result.
 */
package kd.swc.hscs.business.cal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.business.cal.check.AccCheckService;
import kd.swc.hscs.business.cal.generateclass.FormulaAnalysis;
import kd.swc.hscs.business.cal.result.FormulaCalRecord;
import kd.swc.hscs.business.cal.tax.service.TaxDataPullService;
import kd.swc.hscs.business.cal.tax.service.TaxDataPushService;
import kd.swc.hscs.business.cal.utils.CalReportUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.cal.utils.SalaryCalMutexUtils;
import kd.swc.hscs.business.thread.CalculateThreadTask;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;
import kd.swc.hscs.common.vo.CalConvertVO;
import kd.swc.hscs.common.vo.CalOperationVO;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;

/**
 * 薪酬计算相关Service
 */
public class CalService {
    private static final Log log = LogFactory.getLog(CalService.class);
    /**
     * Fallback chunk size passed to SWCListUtils.split when the "calbatchparam" salary parameter
     * gives no threadDealCount.
     */
    private static final int DEFAULT_SIZE = 500;
    /**
     * The ids are kept as strings and parsed at each use, so a non-numeric value raises
     * NumberFormatException at the first parse, which in cal is the termination check.
     */
    private String calTaskId;
    private String recordId;
    private String calBatchId;
    /**是否同步计算并返回明细数据*/
    private boolean isSyncCal = false;
    /**需要返回的明细数据*/
    private Map<Long,Map<String,Object>> responseMap;

    /**
     * Asynchronous-mode constructor: the response map is a private empty map that nothing outside
     * this instance can read.
     */
    public CalService(String calTaskId,String recordId,String calBatchId){
        this.calTaskId = calTaskId;
        this.recordId = recordId;
        this.calBatchId = calBatchId;
        this.isSyncCal = false;
        this.responseMap = new HashMap<>();
    }

    /**
     * The caller's responseMap is filled in place, keyed by calperson id, when isSyncCal is true;
     * getUpdateCalDetails puts calPersonId, itemList, status, success and message entries into it.
     */
    public CalService(String calTaskId,String recordId,String calBatchId,boolean isSyncCal,Map<Long,Map<String,Object>> responseMap){
        this.calTaskId = calTaskId;
        this.recordId = recordId;
        this.calBatchId = calBatchId;
        this.isSyncCal = isSyncCal;
        this.responseMap = responseMap;
    }

    /**
     * 执行计算
     * 传入的列表做计算
     */
    public void cal(List<Long> calPersonIdList, String calType, boolean resultCheck, boolean isNeedCheckOrder){
        // The termination return and the taxCal/pullTax paths write no operation log here. Every
        // other exit writes exactly one analysis log through addCalOperation, whether it stops on
        // an empty list, on a failure, or just before the calculation starts.
        log.info("begin cal,recordId = {},calBatchId = {},calType = {}",recordId,calBatchId,calType);
        // Runs before the request is set to DOING, so a terminated record is returned from without
        // any status change or log.
        if(CalUtils.isTerminationCal(Long.valueOf(recordId))){
            return;
        }
        Date startDate = new Date();
        CalRequestHelper.updateCalRequest(Long.valueOf(recordId), CalRequestStatusEnum.DOING.getCode());
        // Cache shared by all batches of the same record; it holds the CALPARAM entries and the
        // "oldCalStatusMap" that handleCheckErrorData reads to restore statuses.
        ISWCAppCache appCache =  SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        // With isNeedCheckOrder false the mutex and accounting checks are skipped, and the
        // incoming list goes straight to the tax check or the tax step.
        if(isNeedCheckOrder) {
            // 加锁
            try{
                // Returns only the persons that got or already held a mutex entry; persons
                // rejected inside have already been written back as failures.
                calPersonIdList = this.checkAndAddSalaryCalMutex(calPersonIdList,calType,appCache);
                if(calPersonIdList.isEmpty()){
                    //如果待计算的人员为空，写一条空的日志
                    addCalOperation(calType,startDate);
                    return;
                }
                //校验核算项目，不符合的回写calperson，增加错误信息
                AccCheckService checkService = new AccCheckService(Long.parseLong(calTaskId),Long.parseLong(recordId));
                // Keyed by calperson id, with the error message as value; an empty map means every
                // person passed.
                Map<Long, String> errorMap = checkService.checkAccForCal(calPersonIdList);
                //处理校验不通过的数据
                handleCheckErrorData(errorMap,appCache,calType,null,false);
                //校验不通过的移除，校验通过的才进行下一步计算
                calPersonIdList = calPersonIdList.stream()
                    .filter(id -> !errorMap.containsKey(id))
                    .collect(Collectors.toList());
            }catch (Exception ex){
                log.error("checkAccForCal error,msg=>",ex);
                //异常时全部记为失败
                handleException(calPersonIdList, calType, resultCheck, ex,FailureTypeEnum.CHECK_FAIL.getCode());
                addCalOperation(calType,startDate);
                return;
            }
        }
        if(calPersonIdList.isEmpty()){
            //如果待计算的人员为空，写一条空的日志
            addCalOperation(calType,startDate);
            return;
        }
        // Every calType except these two, "afterTaxCal" included, goes down the formula path;
        // beforeCalCheckForTax returns an "afterTaxCal" list unchanged.
        if(!(SWCStringUtils.equals(calType,"taxCal"))
                && !(SWCStringUtils.equals(calType,"pullTax"))){
            try{
                // 计算前校验个税数据，后税计算不校验
                calPersonIdList = beforeCalCheckForTax(calPersonIdList,calType,appCache);
            }catch (Exception e){
                log.error("beforeCalCheckForTax error,msg=>",e);
                //异常时全部记为失败
                handleException(calPersonIdList, calType, resultCheck, e,FailureTypeEnum.CHECK_FAIL.getCode());
                addCalOperation(calType,startDate);
                return;
            }
            if(calPersonIdList.isEmpty()){
                //如果待计算的人员为空，写一条空的日志
                addCalOperation(calType,startDate);
                return;
            }
            CalParamVO calParamVO = new CalParamVO();
            FormulaParse formulaParse = null;
            FormulaParse convertFormulaCal = null;
            try{
                // 构造计算所需的参数数据
                String key = String.format("CALPARAM_%s_%s", recordId, calType);
                CalParamCacheInfo calParamInfo = appCache.get(key, CalParamCacheInfo.class);
                if(calParamInfo == null){
                    HandleParamsBeforeCalService handleParamsBeforeCalService = new HandleParamsBeforeCalService();
                    calParamInfo = handleParamsBeforeCalService.handleParamsBeforCal(Long.valueOf(calTaskId),Long.valueOf(recordId),calType);
                    appCache.put(key, calParamInfo);
                }
                // 将获取的参数信息置入计算对象中
                calParamVO.setCalBatchId(calBatchId);
                calParamVO.setRecordId(recordId);
                calParamVO.setCalTaskId(calTaskId);
                calParamVO.setCalParamMap(calParamInfo);
                calParamVO.setAccMemberMap(calParamInfo.getAccMemberMap());
                calParamVO.setCalType(calType);
                calParamVO.setUniqueCodeMap(calParamInfo.getItemUniqueCodeMap());
                calParamVO.setResultCheck(resultCheck);
                // 生成公式类
                formulaParse = createAndGetCalClass(calParamInfo);
                // Null unless proration is enabled and convert settings exist; the calculation
                // then gets a null convert parser.
                convertFormulaCal = createConvertCalClass(calParamInfo);
            }catch (Exception e) {
                // A failure while building the parameters or the formula classes marks the whole
                // list ANALYSIS_FAIL and writes the log before returning.
                log.error("create cal class error,calbatchId={},msg = {}",calBatchId,e.getMessage());
                log.error(e);
                handleException(calPersonIdList, calType, resultCheck, e,FailureTypeEnum.ANALYSIS_FAIL.getCode());
                addCalOperation(calType,startDate);
                return;
            }
            //生成分析日志,生成一份空日志
            addCalOperation(calType,startDate);
            if(isSyncCal){
                // CalculationService works through the whole list on this thread and fills
                // responseMap, so the caller has the details when cal returns.
                syncSalaryCal(calPersonIdList,calParamVO,formulaParse,convertFormulaCal);
            } else{
                asyncSalaryCal(calPersonIdList, calType, resultCheck, calParamVO, formulaParse, convertFormulaCal);
            }
            log.info("end cal,recordId = {},calBatchId = {},calType = {}",recordId,calBatchId,calType);
            return;
        }
        // Only taxCal and pullTax reach this line. If isNeedCheckOrder was true, they have already
        // been through the mutex and accounting checks.
        stepCalByCalType(calPersonIdList,calType,resultCheck);
    }


    /**
     * No splitting here: one CalculationService handles the full list, and it is handed isSyncCal
     * and the caller's responseMap.
     */
    private void syncSalaryCal(List<Long> calPersonIdList,CalParamVO calParamVO,FormulaParse formulaParse,FormulaParse convertFormulaCal){
        CalculationService calculationService = new CalculationService(calPersonIdList, formulaParse, calParamVO,
            convertFormulaCal,isSyncCal, responseMap);
        calculationService.calculate();
    }

    private void asyncSalaryCal(List<Long> calPersonIdList, String calType, boolean resultCheck, CalParamVO calParamVO, FormulaParse formulaParse,
                                FormulaParse convertFormulaCal){
        try{
            log.info("invoke CalculateThreadTask start");
            // Each chunk from the split becomes one CalculateThreadTask, so the threadDealCount
            // parameter sets how many persons one task handles.
            List<List<Long>> splitList = SWCListUtils.split(calPersonIdList,getBatchCount());
            List<CalculateThreadTask> taskList = new ArrayList<>(splitList.size());
            // A single concurrent map shared by every task of this call, since the tasks run in
            // parallel on the pool.
            Map<String, FormulaParse> threadClassMap = new ConcurrentHashMap<>(10);
            for(List<Long> list : splitList){
                CalculateThreadTask task = new CalculateThreadTask(list, formulaParse, threadClassMap, calParamVO,
                    RequestContext.get(),convertFormulaCal);
                taskList.add(task);
            }
            //执行任务
            SWCThreadPoolFactory.getFormulaCalThreadpool().invokeAll(taskList);
            log.info("invoke CalculateThreadTask end");
        } catch (Exception e) {
            log.error("submit cal task error,calBatchId= {},msg = {}",calBatchId,e.getMessage());
            log.error(e);
            // Any failure while building the chunks or running the pool marks the entire input
            // list CAL_FAIL, not only the chunk that failed.
            handleException(calPersonIdList, calType, resultCheck, e,FailureTypeEnum.CAL_FAIL.getCode());
        }
    }

    /**
     * 获取每个线程处理的数据量
     * @return
     */
    private int getBatchCount(){
        // Reads threadDealCount from the "calbatchparam" salary parameter and falls back to
        // DEFAULT_SIZE when the map or the value is missing or empty.
        Map<String, Object> paramDataMap = SWCSalaryParameterServiceHelper.getSalaryParam("calbatchparam");
        if (paramDataMap == null || paramDataMap.size() == 0){
            return DEFAULT_SIZE;
        }
        String threadDealCount = (String) paramDataMap.get("threadDealCount");
        if (SWCStringUtils.isEmpty(threadDealCount)) {
            return DEFAULT_SIZE;
        }
        // Parsed through BigDecimal and truncated by intValue, for example "500.0" gives 500 and
        // "750.9" gives 750; a non-numeric value throws inside asyncSalaryCal's try, which marks
        // all persons CAL_FAIL.
        return new BigDecimal(threadDealCount).intValue();
    }

    /**
     * 生成完成计算操作日志
     * @param calType
     */
    private void addCalOperation(String calType,Date startDate){
        // Both counts passed to genCalOperationObj are zero, and the log is always filed as
        // ANALYSIS under the current trace id, whatever the calType.
        CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(),calType,0,0);
        CalUtils.addCalOperation(Long.parseLong(recordId),Long.parseLong(calBatchId), OperationTypeEnum.ANALYSIS.getCode(),startDate,operationVO);
    }

    /**
     * 计算异常时，将传入的人员全部记为失败并保存结果
     * @param calPersonIdList
     * @param calType
     * @param resultCheck
     * @param ex
     * @param failureType
     */
    private void handleException(List<Long> calPersonIdList, String calType, boolean resultCheck, Exception ex,String failureType) {
        // One result cache per batch: the failed records are serialized to JSON under
        // "result_cache_key", and the save step is given resultKey so it can find them.
        String resultKey = String.format(Locale.ROOT, "calbatch_result_%s", calBatchId);
        ISWCAppCache resultAppCache = SWCAppCache.get(resultKey);
        String errorElement = CalReportUtils.getErrorElement(failureType, null);
        // ex.getMessage() can be null, and it is used as the failure message of every record as it
        // is.
        List<CalRecordVO> calRecordList = CalUtils.getCalRecordList(calPersonIdList,ex.getMessage(),failureType,errorElement);
        BatchCalResultParamVO batchResultVO = new BatchCalResultParamVO();
        batchResultVO.setCalRecordList(calRecordList);
        resultAppCache.put("result_cache_key", SerializationUtils.toJsonString(batchResultVO));
        // In synchronous mode the results are saved right away on this thread and update
        // responseMap; otherwise a save message is sent and the save happens elsewhere.
        if(isSyncCal){
            FormulaCalRecord formulaCalRecord = new FormulaCalRecord(Long.valueOf(calTaskId),Long.valueOf(recordId),Long.valueOf(calBatchId),isSyncCal,responseMap);
            formulaCalRecord.saveCalResultData(resultKey, calType, false,calPersonIdList);
        }else{
            CalUtils.sendSaveMessage(calBatchId,calTaskId,recordId,resultKey,calType, resultCheck,calPersonIdList);
        }
    }

    /**
     * 处理校验不通过的数据
     * @param errorMap
     * @param appCache
     */
    private void handleCheckErrorData(Map<Long, String> errorMap, ISWCAppCache appCache,String calType,DynamicObject[] calPersonArray,boolean isCalMutexFlag){
        // With an empty errorMap nothing is written, no transaction is opened and progress is left
        // as it is.
        if(errorMap.size() == 0){
            return;
        }
        ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT,"CACHE_SWC_CAL_PROGRESS_KEY_%s",recordId));
        List<Long> finishedIdList = new ArrayList<>(10);
        // getUpdateCalDetails adds persons whose detail is no longer CALING to finishedIdList;
        // they are left out of the status restore, the mutex release and the fail count below.
        DynamicObject[] calDetailArray = getUpdateCalDetails(errorMap,finishedIdList);
        //需要释放互斥数据的人员索引id
        List<Long> personIndexIdList = new ArrayList<>(errorMap.size());
        // A given array comes from the tax pre-check, where getNoCHeckPassCalPersonArray has
        // already restored calstatus, so here only the finished persons are dropped.
        if(calPersonArray == null){//判断是按此入参取值还是查询calPerson数据
            // Assumed to be present in the record cache; getUpdateCalPerson looks up each
            // unfinished person's old status in it by the string form of the id.
            Map<String, String> oldCalStatusMap = appCache.get("oldCalStatusMap",Map.class);
            calPersonArray = getUpdateCalPerson(errorMap.keySet(),oldCalStatusMap,personIndexIdList,finishedIdList);
        }else{
            List<DynamicObject> tempList = new ArrayList<>(10);
            for(DynamicObject obj : calPersonArray){
                if(finishedIdList.contains(obj.getLong("id"))){
                    continue;
                }
                tempList.add(obj);
                // Only persons who are still being updated have their person index id queued for
                // mutex release.
                personIndexIdList.add(obj.getLong("personhrv.personindexid"));
            }
            calPersonArray = new DynamicObject[tempList.size()];
            tempList.toArray(calPersonArray);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
        // requiresNew gives these writes their own transaction, so they commit or roll back
        // separately from any transaction the caller has open.
        TXHandle txHandle = TX.requiresNew();
        try{
            //保存calPerson和caldetail数据
            helper.update(calDetailArray);
            helper.setEntityName("hsas_calperson");
            if(calPersonArray.length > 0){
                helper.update(calPersonArray);
            }
            // checkAndAddSalaryCalMutex passes true, which keeps the mutex rows; every other
            // caller passes false, which deletes the rows of these persons for this task.
            if(!isCalMutexFlag){
                //移除互斥数据
                CalUtils.deleteSalaryCalMutexData(personIndexIdList, Long.parseLong(calTaskId));
            }
            // Finished persons are not counted as new failures, for example 5 errors with 2
            // already finished add 0 successes and 3 failures to progress.
            int failCount = errorMap.size() - finishedIdList.size();
            boolean isFinish = CalUtils.updateSaveProcess(0, failCount,calProgressAppCache,calType, Long.parseLong(calTaskId),Long.parseLong(recordId));
            //如果处理成功和异常的数量等于执行计算的人数
            if(isFinish){
                //释放计算缓存数据
                CalUtils.releaseCalCacheData(Long.parseLong(recordId));
                //回写数据到调度任务
                PayrollTaskHelper.updateCalPayRollTaskStatus(Long.valueOf(calTaskId));
            }
            // After all the writes, a record terminated in the meantime causes the transaction's
            // database writes to be rolled back, and the method returns normally so the caller
            // goes on.
            if (CalUtils.isTerminationCal(Long.valueOf(recordId))) {
                txHandle.markRollback();
                return;
            }
        }catch (Exception e){
            log.error("handleCheckErrorData error,msg =>",e);
            // The exception is logged, the transaction is rolled back, and it is rethrown.
            // The caller then records the persons as failed.
            txHandle.markRollback();
            throw new RuntimeException(e);
        }
        finally {
            txHandle.close();
        }
    }

    /**
     * Queries the given calperson ids under this task and resets each unfinished row's calstatus
     * from oldCalStatusMap, where a missing key sets null. Finished rows stay in the returned
     * array unchanged, and only unfinished rows add their person index id for mutex release.
     */
    private DynamicObject[] getUpdateCalPerson(Set<Long> calPersonIdSet,Map<String, String> oldCalStatusMap,List<Long> personIndexIdList,List<Long> finishedIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter qFilter = new QFilter("caltask.id", "=",Long.valueOf(calTaskId));
        qFilter.and("id", "in",calPersonIdSet);
        DynamicObject[] calPersonArray = helper.query("id,calstatus,personhrv.personindexid",new QFilter[]{qFilter});
        for(DynamicObject calPerson : calPersonArray){
            if(finishedIdList.contains(calPerson.getLong("id"))){//如果当前数据已经处理过，跳出本次数据处理
                continue;
            }
            calPerson.set("calstatus",oldCalStatusMap.get(String.valueOf(calPerson.getLong("id"))));
            personIndexIdList.add(calPerson.getLong("personhrv.personindexid"));
        }
        return calPersonArray;
    }

    /**
     * Loads the caldetail rows of the failed persons for this task, record and batch. Each row
     * still CALING is set to CHECK_FAIL with the error message and the FAIL status; other rows are
     * reported through finishedIdList.
     */
    private DynamicObject[] getUpdateCalDetails(Map<Long, String> errorMap, List<Long> finishedIdList) {
        SWCDataServiceHelper calDetailHelper =  new SWCDataServiceHelper("hsas_caldetail");
        QFilter qFilter = new QFilter("caltask.id", "=",Long.valueOf(calTaskId));
        qFilter.and("record.id", "=",Long.valueOf(recordId));
        qFilter.and("batch.id", "=",Long.valueOf(calBatchId));
        qFilter.and("calpersonid", "in",errorMap.keySet());
        DynamicObject[] calDetails = calDetailHelper.query("id,failtype,calpersonid,failmsg,calstatus,modifytime",new QFilter[]{qFilter});
        // Collectors.toMap expects one detail per calperson in the batch; a second one raises
        // IllegalStateException.
        Map<Long, DynamicObject> calDetailMap = Arrays.asList(calDetails).stream().collect(Collectors.toMap(obj -> obj.getLong("calpersonid"), obj -> obj));
        DynamicObject calDetail = null;
        Map<String,Object> tempMap = null;
        for(Map.Entry<Long, String> entry : errorMap.entrySet()){
            calDetail = calDetailMap.get(entry.getKey());
            // A failed person with no detail row in this batch is neither updated nor counted as
            // finished.
            if(null == calDetail){
                continue;
            }
            // A detail that left CALING, for example one the calculation already completed, is not
            // overwritten and is counted as finished.
            if(!CalStatusEnum.CALING.getCode().equals(calDetail.getString("calstatus"))){
                finishedIdList.add(entry.getKey());
                continue;
            }
            calDetail.set("failtype",FailureTypeEnum.CHECK_FAIL.getCode());
            calDetail.set("failmsg",entry.getValue());
            calDetail.set("modifytime",new Date());
            calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
            //返回明细
            if(isSyncCal){
                // A new entry starts with status 400 and a null itemList; an entry that already
                // holds items gets status 100, for example a person with calculated items who then
                // fails a check is reported with success false and status 100.
                tempMap = responseMap.get(entry.getKey());
                if(tempMap == null){
                    tempMap = new HashMap<>(5);
                    tempMap.put("calPersonId", entry.getKey());
                    tempMap.put("itemList", null);
                    tempMap.put("status", 400);
                    responseMap.put(entry.getKey(), tempMap);
                }
                tempMap.put("success", false);
                tempMap.put("message",entry.getValue());
                if(tempMap.get("itemList") != null){
                    tempMap.put("status", 100);
                }
            }
        }
        // Returns every detail queried, changed or not, so the later update also writes back the
        // untouched rows.
        DynamicObject[] calDetailArray = new DynamicObject[calDetailMap.size()];
        calDetailMap.values().toArray(calDetailArray);
        return calDetailArray;
    }

    /**
     * 按计算类型进行计算
     * @param calPersonIdList
     * @param calType
     */
    private void stepCalByCalType(List<Long> calPersonIdList,String calType,boolean resultCheck){
        // Any other calType does nothing here; cal only calls this for the two types handled.
        if(SWCStringUtils.equals(calType,"taxCal")){
            // 调用个税计算接口
            TaxDataPushService pushService  = new TaxDataPushService(Long.parseLong(calTaskId),Long.parseLong(recordId),Long.parseLong(calBatchId));
            // 推送个税数据
            pushService.pushTax(calPersonIdList,resultCheck);
        }else if(SWCStringUtils.equals(calType,"pullTax")) {
            // 调用个税拉取接口写入对应的计算结果
            TaxDataPullService pullService  = new TaxDataPullService(Long.parseLong(calTaskId),Long.parseLong(recordId),Long.parseLong(calBatchId));
            //拉取计算后的税款信息
            pullService.pullTaxData(calPersonIdList,resultCheck);
        }
    }
    /**
     * 获取发放计算的公式解析对象
     * @param calParamInfo
     * @return 发放公式解析对象
     */
    public static FormulaParse createAndGetCalClass(CalParamCacheInfo calParamInfo) throws Exception{
        // 生成解析工具类
        FormulaParse formulaParse = FormulaAnalysis.getFormulaExcuteInstance(calParamInfo.getFormulaList(),calParamInfo.getFcMap());
        // The block is "1" for afterTaxCal and "0" for every other type, and the same rule applies
        // to the convert parser.
        formulaParse.setCalBlock(SWCStringUtils.equals(calParamInfo.getCalType(), "afterTaxCal") ? "1" : "0");
        formulaParse.setDmMap(calParamInfo.getDmMap());
        // 释放内存
        calParamInfo.setFcMap(null);
        calParamInfo.setFormulaList(null);
        return formulaParse;
    }

    /**
     * 获取折算的公式解析对象
     * @param calParamInfo
     * @return 折算公式解析对象
     */
    public static FormulaParse createConvertCalClass(CalParamCacheInfo calParamInfo) throws Exception{
        //折算的解析工具引用
        CalConvertVO calConvert = calParamInfo.getCalConvert();
        // Both the proration flag "1" and a convert object are needed; for example prorationCal
        // "0", or a missing convert object, returns null.
        if ("1".equals(calParamInfo.getProrationCal()) && calConvert != null){
            // 生成解析工具类
            FormulaParse convertFormulaCal =  FormulaAnalysis.
                makeConvertCalClassAndInstance(calConvert.getFormulaList(),calConvert.getFcMap());
            convertFormulaCal.setCalBlock(SWCStringUtils.equals(calParamInfo.getCalType(), "afterTaxCal") ? "1" : "0");
            convertFormulaCal.setDmMap(calParamInfo.getDmMap());
            // 释放内存
            calConvert.setFormulaList(null);
            calConvert.setFcMap(null);
            return convertFormulaCal;
        }
        return null;
    }

    /**
     * 在计算之前，调用个税计算接口校验数据
     * @param calPersonIdList 计算对象分页数据
     * @param calType 计算类型
     * @return List<Long> 校验成功的计算对象
     */
    private List<Long> beforeCalCheckForTax(List<Long> calPersonIdList, String calType,ISWCAppCache appCache) throws Exception{
        log.info("beforeCalCheckForTax begin,calbatchId={}",calBatchId);
        // After-tax calculation skips the tax check, and so does a task without tax calculation
        // enabled; in both cases the list comes back unchanged.
        if("afterTaxCal".equals(calType)){
            return calPersonIdList;
        }
        if(!TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(Long.valueOf(calTaskId))){
            //未启用个税
            return calPersonIdList;
        }
        //查询计算对象，过滤待推送状态
        DynamicObject[] calPersonArray = getCalPersonData(calPersonIdList);
        // If no person qualifies, nothing is checked and the list is returned as it is.
        if(calPersonArray == null || calPersonArray.length == 0){
            return calPersonIdList;
        }
        Map<Long, DynamicObject> calPersonMap = Arrays.asList(calPersonArray).stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        TaxDataPushService pushService  = new TaxDataPushService(Long.parseLong(calTaskId),Long.parseLong(recordId),Long.parseLong(calBatchId));
        //查询个税推送必要参数
        Map<String,Object> pushParamMap = pushService.getMethodParamFromCache(Long.parseLong(calTaskId),Long.parseLong(recordId));
        String country = (String) pushParamMap.get("country");
        String payDateStr = (String) pushParamMap.get("payDate");
        Date payDate = SWCDateTimeUtils.parseDate(payDateStr,"yyyy-MM-dd");
        Map<Long,String> errorDataMap = new HashMap<>(16);
        DynamicObjectCollection calPersonList = new DynamicObjectCollection();
        // Persons who fail the salary-to-tax-file lookup are added to errorDataMap and
        // calPersonList here, and errors added later are merged with them.
        Map<Long, Map<String,Long>> salaryFileRelMap = pushService.getSalaryTaxFileRelMap(payDate,calPersonMap,Long.valueOf(country),errorDataMap,calPersonList);
        // With nothing left to push, only the lookup failures are written back and removed.
        if(salaryFileRelMap.size() == 0){
            //没有可以推送的数据，处理失败的记录
            handleCheckErrorData(errorDataMap,appCache,calType,getNoCHeckPassCalPersonArray(calPersonList,appCache),false);
            calPersonIdList.removeAll(errorDataMap.keySet());
            return calPersonIdList;
        }
        //组装入参
        Map<String, Object> pushTaxRequest = getPushTaxRequest(calPersonMap,salaryFileRelMap,pushParamMap,country);
        Map<String, Object> response = null;
        CalUtils.printLog("beforeCalCheckForTax request==>",pushTaxRequest);
        try{
            // 调用个税计算接口
            response = (Map<String, Object>) SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "calculate",new Object[]{pushTaxRequest});
        }catch (Exception e){
            log.error("beforeCalCheckForTax fail",e);
            String msg = ResManager.loadKDString("\u8c03\u7528\u4e2a\u7a0e\u8ba1\u7b97\u63a5\u53e3\u5931\u8d25\u3002", "TaxDataPushService_0", "swc-hscs-business");
            // A failed remote call fails every person in salaryFileRelMap with the same localized
            // message, alongside the earlier lookup failures.
            salaryFileRelMap.keySet().forEach(obj -> errorDataMap.put(obj,msg));
            salaryFileRelMap.keySet().forEach(obj -> {
                calPersonList.add(calPersonMap.get(obj));
            });
            //处理失败的记录
            handleCheckErrorData(errorDataMap,appCache,calType, getNoCHeckPassCalPersonArray(calPersonList,appCache),false);
            calPersonIdList.removeAll(errorDataMap.keySet());
            return calPersonIdList;
        }
        CalUtils.printLog("beforeCalCheckForTax response==>",response);
        // A response whose success flag is false is handled like a failed call, with the service's
        // message given to every pushed person.
        if(!((Boolean)response.get("success"))){
            log.info("invokeTaxCal response fail");
            String message = (String)response.get("message");
            salaryFileRelMap.keySet().forEach(obj -> errorDataMap.put(obj,message));
            salaryFileRelMap.keySet().forEach(obj -> {
                calPersonList.add(calPersonMap.get(obj));
            });
            //处理失败的记录
            handleCheckErrorData(errorDataMap,appCache,calType, getNoCHeckPassCalPersonArray(calPersonList,appCache),false);
            calPersonIdList.removeAll(errorDataMap.keySet());
            return calPersonIdList;
        }
        //处理计算失败的数据
        handleResponseData((List<Map<String, Object>>)response.get("data"),calPersonMap,errorDataMap,calPersonList);
        // With an empty errorDataMap this call returns at once and writes nothing.
        handleCheckErrorData(errorDataMap,appCache,calType, getNoCHeckPassCalPersonArray(calPersonList,appCache),false);
        //校验失败的，不进入计算
        calPersonIdList.removeAll(errorDataMap.keySet());
        log.info("beforeCalCheckForTax end,calbatchId={}",calBatchId);
        return calPersonIdList;
    }

    /**
     * Restores each person's calstatus from oldCalStatusMap before the write-back; an empty
     * collection gives an empty array, so handleCheckErrorData updates no calperson rows.
     */
    private DynamicObject[] getNoCHeckPassCalPersonArray(DynamicObjectCollection calPersonList,ISWCAppCache appCache){
        if(calPersonList.size() == 0){
            return new DynamicObject[0];
        }
        Map<String, String> oldCalStatusMap = appCache.get("oldCalStatusMap",Map.class);
        for (DynamicObject calPerson : calPersonList) {
            calPerson.set("calstatus",oldCalStatusMap.get(String.valueOf(calPerson.getLong("id"))));
        }
        DynamicObject[] calPersonArray = new DynamicObject[calPersonList.size()];
        return calPersonList.toArray(calPersonArray);
    }

    /**
     * 处理个税计算接口返回的失败数据
     * @param data
     * @param calPersonMap
     * @param errorDataMap
     * @param calPersonList
     */
    public void handleResponseData(List<Map<String, Object>> data,Map<Long, DynamicObject> calPersonMap,Map<Long, String> errorDataMap,DynamicObjectCollection calPersonList) {
        DynamicObject calPerson = null;
        String calPersonId = null;
        Integer status = null;
        for(Map<String, Object> dataMap : data){
            // dataKey comes back as a string holding the calperson id sent as srcDataKey, and it
            // is parsed back to Long for the lookup.
            calPersonId = (String) dataMap.get("dataKey");
            calPerson = calPersonMap.get(Long.valueOf(calPersonId));
            status = (Integer) dataMap.get("status");
            // Any status of 400 or above is a failure, for example 200 is skipped while 400 or 500
            // records the message and queues the person for status restore.
            if(status >= 400){
                errorDataMap.put(Long.valueOf(calPersonId),(String) dataMap.get("message"));
                calPersonList.add(calPerson);
            }
        }
    }

    /**
     * 组装个税计算接口的入参
     * @param calPersonMap
     * @param salaryFileRelMap
     * @param pushParamMap
     * @return
     */
    private Map<String, Object> getPushTaxRequest(Map<Long, DynamicObject> calPersonMap,Map<Long, Map<String,Long>> salaryFileRelMap,Map<String, Object> pushParamMap,String country){
        // Builds the request body: one data entry for each person whose salary file has a tax file
        // relation, plus task, period, pay date, currency and caller details.
        Map<String,Object> pushTaxRequest = new HashMap<>(17);
        List<Map<String,Object>> dataList = new ArrayList<>(calPersonMap.size());
        Map<String,Object> data = null;
        DynamicObject calPerson = null;
        Map<String, Long> taxFileInfoMap = null;
        for(Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()){
            data = new HashMap<>(16);
            calPerson = entry.getValue();
            taxFileInfoMap = salaryFileRelMap.get(calPerson.getLong("salaryfile.id"));
            // Persons without a relation are left out of the request.
            if(taxFileInfoMap == null){
                continue;
            }
            // srcDataKey carries the calperson id, which handleResponseData expects back as
            // dataKey.
            data.put("srcDataKey", String.valueOf(entry.getKey()));
            data.put("taxFile", String.valueOf(taxFileInfoMap.get("taxfile")));
            data.put("taxUnit", String.valueOf(taxFileInfoMap.get("taxunit")));
            data.put("salaryFileNumber", calPerson.getString("filenumber"));
            data.put("salaryPersonNumber", calPerson.getString("empnumber"));
            data.put("salaryPersonName",calPerson.getString("name"));
            dataList.add(data);
        }
        pushTaxRequest.put("srcType", "1");
        pushTaxRequest.put("calTaskNumber", pushParamMap.get("calTaskNumber"));
        pushTaxRequest.put("calTaskName", pushParamMap.get("calTaskName"));
        pushTaxRequest.put("belongStartDate", pushParamMap.get("startDate"));
        pushTaxRequest.put("belongEndDate", pushParamMap.get("endDate"));
        pushTaxRequest.put("payDate", pushParamMap.get("payDate"));
        pushTaxRequest.put("country", country);
        pushTaxRequest.put("currency", pushParamMap.get("currency"));
        // operator is the current user, langCode is the current language tag, and operateKey is
        // the record id.
        pushTaxRequest.put("operator", RequestContext.get().getCurrUserId());
        pushTaxRequest.put("langCode", Lang.get().getLangTag());
        pushTaxRequest.put("operateKey", String.valueOf(recordId));
        pushTaxRequest.put("validate", Boolean.TRUE);
        pushTaxRequest.put("data", dataList);
        return pushTaxRequest;
    }

    /**
     * 查询计算对象，排除待推送状态的数据
     * @param calPersonIdList
     * @return
     */
    private DynamicObject[] getCalPersonData(List<Long> calPersonIdList) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        // Leaves out UNPUSH persons so that beforeCalCheckForTax never checks them.
        filter.and("taxstatus", "!=",TaxStateEnum.UNPUSH.getCode());
        //过滤待推送状态
        return calPersonHelper.query("id,calstatus,empnumber,name,filenumber,taxstatus,salaryfile.id,personhrv.personindexid", new QFilter[] { filter });
    }

    /**
     * 加锁
     * 在计算开始前执行，校验并加锁
     * @param calPersonIdList
     * @param calType
     * @return
     */
    public List<Long> checkAndAddSalaryCalMutex(List<Long> calPersonIdList,String calType,ISWCAppCache appCache) {
        // Locks the persons before calculation. checkRepeatAndBuildMap drops duplicate persons in
        // the batch into errorMap, and checkPersonHrIsCaling checks existing mutex data, filling
        // existDataList. The remaining persons get mutex rows, and the ids returned are those in
        // personIndexMap followed by those in existDataList.
        log.info("addSalaryCalMutex start");
        // 查出数据
        DynamicObject[] calPersonArr = getCalPersonDataList(calPersonIdList);
        Map<Long,String> errorMap= new HashMap<>(16);
        // 排除人员重复,构造map
        Map<Long, DynamicObject> personIndexMap = SalaryCalMutexUtils.checkRepeatAndBuildMap(calPersonArr, errorMap,"1");
        //查询历史数据，剔除已经存在的任务人
        List<DynamicObject> existDataList = new ArrayList<>(10);
        SalaryCalMutexUtils.checkPersonHrIsCaling(personIndexMap, errorMap,"1",Long.parseLong(calTaskId),existDataList);
        // When nothing remains, no mutex rows are added, the failures are written back, and the
        // empty result makes cal write an empty log and stop.
        if(personIndexMap.size() == 0 && existDataList.size() == 0){
            //处理校验不通过的数据，isCalMutexFlag为true时不删除互斥数据
            handleCheckErrorData(errorMap,appCache,calType,null,true);
            return new ArrayList<>(0);
        }
        //剔除后，批量添加数据
        SalaryCalMutexUtils.addSalaryCalMutexData(personIndexMap, errorMap, "1",Long.parseLong(calTaskId),existDataList);
        // The returned ids come from the queried rows, so an id in the input list that has no
        // calperson row never comes back.
        List<Long> idList = personIndexMap.values().stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        idList.addAll(existDataList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList()));
        //处理校验不通过的数据，isCalMutexFlag为true时不删除互斥数据
        handleCheckErrorData(errorMap,appCache,calType,null,true);
        log.info("addSalaryCalMutex end");
        return idList;
    }

    /**
     * 查询待计算人员
     * @param calPersonIdList
     * @return
     */
    private DynamicObject[] getCalPersonDataList(List<Long> calPersonIdList) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        String fields = "id,salaryfile.id,personhrv.personindexid,caltask.number,caltask.name,employee.id";
        // Loads the fields the mutex utilities read: salary file, person index id, task number and
        // name, and employee id.
        return calPersonHelper.queryOriginalArray(fields,new QFilter[] { filter });
    }

}
