/*
 * Cancels a salary calculation for a set of calculation persons in one calculation task and writes
 * a result detail for each person. rollBackCal runs the steps in order: it loads the persons,
 * takes the calculation mutex, runs the account check and calls the tax service's cancel. It then
 * deletes the calculated and related data in one transaction, restores or resets person statuses,
 * saves the details, updates progress and fires the rollback extension event. Every step narrows
 * the same person array and appends failures to one shared detail collection, which is saved once
 * near the end.
 */
package kd.swc.hscs.business.cal.rollback.helper;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hscs.business.extpoint.ICalRollBackExtService;
import kd.sdk.swc.hscs.common.events.CalRollBackEvent;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.check.AccCheckService;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.insurance.InsuranceHelper;
import kd.swc.hscs.business.cal.result.ResultCheckService;
import kd.swc.hscs.business.cal.rollback.CalRollBackExtServiceImpl;
import kd.swc.hscs.business.cal.service.BizDataService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.cal.utils.SalaryCalMutexUtils;

/**
 * Stateless orchestrator, so each rollBackCal call builds its own helpers and collections and
 * shares nothing between calls through instance fields.
 */
public class RollBackCalFilterService {

    private static final Log LOGGER = LogFactory.getLog(RollBackCalFilterService.class);
    /**
     * Codes passed as cancelFailType to handleExceptionData. Only CAL_ROLL_BACK_FAILED, or a
     * cancel type of "stopcal", makes it set a person's calstatus to the cancel-error state. A tax
     * failure alone leaves calstatus as it was.
     */
    private static final String TAX_ROLL_BACK_FAILED = "1";
    private static final String CAL_ROLL_BACK_FAILED = "2";
    public static final String USER_ID = "userId";
    public static final String CAL_RECORD_ID = "calRecordId";

    /**
     * Runs the full cancel for the given person ids. A person ends up in exactly one bucket: not
     * found in the task, refused by the mutex or the account check, refused by the tax service,
     * failed in the delete transaction, or rolled back. The counts from these buckets feed the
     * progress update. cancelType "stopcal" skips the mutex and clears the record's older details
     * before saving. stopOperateKey is only passed on to the progress update.
     */
    public void rollBackCal(DynamicObject calTask, List<Long> calPersonIdList, Long calRecordId, String cancelType, String stopOperateKey) {

        Long calTaskId = calTask.getLong("id");
        String logCommonInfo = ",calTaskId = " + calTaskId + ",calRecordId = " + calRecordId;
        LOGGER.info("rollBackCal begin {}", logCommonInfo);

        // 1.查询并获取计算人员信息
        DynamicObject[] allCalPersonArr = this.getCalPersonArr(calTaskId, calPersonIdList);
        // Keeps every loaded person, including those that later fail, so all of them can be
        // written back in one update at step 5. toMap needs unique ids, and the ids here come from
        // a primary-key load.
        Map<Long, DynamicObject> orginalCalPersonMap = Arrays.asList(allCalPersonArr).stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        // Ids that the load did not return are counted as failed up front. For example, 10
        // requested ids with 8 loaded persons gives failCount 2. No detail row is written for
        // these 2.
        int failCount = calPersonIdList.size() - allCalPersonArr.length;
        LOGGER.info("exist {} calperson is not in task", failCount);
        List<Long> personIndexIdList = new ArrayList<>(orginalCalPersonMap.size());
        DynamicObjectCollection calDetailList = new DynamicObjectCollection();
        // 停止计算同步核算不需要互斥数据
        if (!"stopcal".equals(cancelType)) {
            // Replaces the array with only the persons whose mutex was taken or already held.
            // Refused persons get a failure detail in calDetailList.
            allCalPersonArr = this.checkAndAddSalaryCalMutex(allCalPersonArr, calTaskId, calDetailList, calRecordId);
        }
        // Collected before the try block so the finally block can release the mutex rows for
        // exactly these persons, even when a later step throws. When cancelType is "stopcal", no
        // mutex was taken, but the ids are still collected from the full loaded array.
        collectPersonIndexId(allCalPersonArr,personIndexIdList);
        // Everything from here through the progress update sits inside the try block, so the mutex
        // rows are always deleted afterwards.
        try {
        // 2.数据校验，有效性校验
        AccCheckService checkService = new AccCheckService(calTaskId, calRecordId);
        // Returns the persons that pass the account check. Persons that fail it are recorded in
        // calDetailList.
        allCalPersonArr = checkService.checkAccForCancelCal(allCalPersonArr, calDetailList);
        // calDetailList holds only failure rows at this point, from both the mutex step and the
        // account check, so its size counts both. For example, 2 mutex refusals and 1 check
        // failure add 3.
        failCount += calDetailList.size();
        StringBuilder failedCountSb = new StringBuilder("the first step failed count is: ");
        failedCountSb.append(failCount);

        // 3.允许个税计算，先调用个税取消计算
        DynamicObject[] validCalPersonArr;
        // The tax cancel runs only when tax calculation is enabled for this task, and only when
        // someone survived the checks. Otherwise every checked person goes straight to the delete
        // step.
        boolean openTaxCal = TaxCalServiceHelper.getTaxCalEnableStatusByTask(calTask);
        if (openTaxCal) {
            if (allCalPersonArr.length > 0) {
                List<DynamicObject> rollBackCalPersonList = new ArrayList<>(allCalPersonArr.length);
                // 调用个税接口回滚数据
                this.rollBackCalPersonFromTax(allCalPersonArr, calTask, rollBackCalPersonList, calDetailList, calRecordId,
                        cancelType);
                // rollBackCalPersonList now holds only the persons the tax service did not reject.
                // The difference from the input is added as tax failures, for example 6 in and 5
                // back adds 1.
                validCalPersonArr = rollBackCalPersonList.toArray(new DynamicObject[0]);
                failedCountSb.append(", the tax failed count is ")
                    .append(allCalPersonArr.length - rollBackCalPersonList.size());
                failCount += allCalPersonArr.length - rollBackCalPersonList.size();
            } else {
                validCalPersonArr = allCalPersonArr;
            }
        } else {
            validCalPersonArr = allCalPersonArr;
        }

        // 4.删除计算相关数据，核算数据
        RollbackDeleteDataResult result = this.deleteRelateDataRollback(validCalPersonArr, calTask, calRecordId,
                calDetailList, cancelType);
        // Both arrays are always set by deleteRelateDataRollback. On success every input person is
        // in successPersons. On any exception they are all in failPersons.
        int successCount = result.getSuccessPersons().length;
        failCount += result.getFailPersons().length;

        // 5.更新人员状态
        Set<Long> successIdSet = Arrays.stream(validCalPersonArr).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // successIdSet is built from the persons sent to the delete step. Every other loaded
        // person has its calstatus restored from the value cached for this record, where one
        // exists. The persons that were sent have already been reset in memory by
        // deleteRelateDataRollback.
        this.recoverCalStatus(orginalCalPersonMap, successIdSet,calRecordId);
        try {
            // The status changes made in memory by the earlier steps are written to the database
            // only by this single update.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            DynamicObject[] updateArr = new DynamicObject[orginalCalPersonMap.size()];
            orginalCalPersonMap.values().toArray(updateArr);
            helper.update(updateArr);
        } catch (Exception ex) {
            LOGGER.error("{}, update cal status and tax status of all cal persons failed.", logCommonInfo, ex);
            successCount = 0;
            // If the write fails, all earlier outcomes are dropped. The success count becomes 0,
            // every requested id counts as failed, and calDetailList is rebuilt from scratch so
            // only the new failure rows are saved.
            failCount = calPersonIdList.size();
            calDetailList.clear();

            // Marks every loaded person as failed with CAL_ROLL_BACK_FAILED, which also sets
            // calstatus to the cancel-error state on the in-memory objects.
            this.handleExceptionData(orginalCalPersonMap, ex.getMessage(), calDetailList, calRecordId, CAL_ROLL_BACK_FAILED, cancelType);
        }

        failedCountSb.append(", the sum failed count is ").append(failCount);
        String logInfoSb = logCommonInfo + ", begin to update cal record , and the success count is " + successCount + ", "
                + failedCountSb;
        LOGGER.info(logInfoSb);

        // 6.保存计算明细
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
        //如果计算过程停止，则落库前删除之前的计算明细
        if ("stopcal".equals(cancelType)){
            // For a stop, earlier detail rows of this record for the requested persons are deleted
            // first, so each person keeps only the details written by this run.
            QFilter filter = new QFilter("record", "=", calRecordId);
            filter.and("calpersonid", "in", calPersonIdList);
            helper.deleteByFilter(new QFilter[]{filter});
        }
        DynamicObject[] allCalDetailArr = new DynamicObject[calDetailList.size()];
        calDetailList.toArray(allCalDetailArr);
        // Saves success rows, created with status "1" in deleteRelateDataRollback, and failure
        // rows together in one call.
        helper.save(allCalDetailArr);
        // 7.更新进度条
        TaxPushHelper.updateProgress(calTaskId, calRecordId, successCount, failCount, cancelType, stopOperateKey);

        } finally {
            // 8.删除计算互斥表数据
            CalUtils.deleteSalaryCalMutexData(personIndexIdList, calTaskId);
        }
        //9.插件(回算)-计算状态回滚事件
        try {
            // Runs after the mutex has been released. Any exception from the extension is logged
            // and swallowed, so it never changes the counts or statuses already saved.
            LOGGER.info("start invodeCalRollRack");
            // The event carries the originally requested ids, including those that failed or were
            // not found.
            CalRollBackEvent event = new CalRollBackEvent(calTaskId, calPersonIdList, calRecordId, cancelType);
            invokeCalRollBack(event);
            LOGGER.info("finish invodeCalRollRack");
        } catch (Exception exception) {
            LOGGER.error("invokeCalRollBack_error", exception);
        }

        LOGGER.info("rollBackCal end {}", logCommonInfo);
    }

    /**
     * Reads each person's person index id through the personhrv reference. A null or empty array
     * leaves the list untouched.
     */
    private void collectPersonIndexId(DynamicObject[] allCalPersonArr, List<Long> personIndexIdList) {
        if (allCalPersonArr==null || allCalPersonArr.length==0){
            return ;
        }
        for (DynamicObject obj : allCalPersonArr) {
            // The same person index id can be added more than once if two calculation persons
            // share it.
            personIndexIdList.add(obj.getLong("personhrv.personindexid"));
        }
    }

    /**
     * 获取互斥数据成功的人员，并写入错误明细
     */
    private DynamicObject[] checkAndAddSalaryCalMutex(DynamicObject[] allCalPersonArr, Long calTaskId, DynamicObjectCollection calDetailList, Long calRecordId) {
        // Returns an empty array without touching the mutex tables when there is nobody to lock.
        if (allCalPersonArr == null || allCalPersonArr.length == 0) {
            return new DynamicObject[0];
        }
        Map<Long, String> errorMap = new HashMap<>(16);
        Map<Long, DynamicObject> calPersonMap = Arrays.asList(allCalPersonArr).stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        // The map is keyed by person index id. Persons rejected by the repeat check are left out
        // and get a message in errorMap, keyed by calculation person id, which is why
        // handleErrorData looks them up in calPersonMap.
        Map<Long, DynamicObject> personIndexMap = SalaryCalMutexUtils.checkRepeatAndBuildMap(allCalPersonArr, errorMap, "2");
        List<DynamicObject> existDataList = new ArrayList<>(10);
        // Moves persons that already hold a mutex for this task into existDataList, and may add
        // further refusals to errorMap.
        SalaryCalMutexUtils.checkPersonHrIsCaling(personIndexMap, errorMap, "2", calTaskId, existDataList);
        // If no person can get or already holds the mutex, only the error details are written and
        // nobody goes on.
        if (personIndexMap.size() == 0 && existDataList.size() == 0) {
            // 全部未互斥成功
            this.handleErrorData(errorMap, calDetailList, calRecordId, calPersonMap);
            return new DynamicObject[0];
        }

        // Inserts mutex rows for the persons still in personIndexMap. Any refusal is recorded in
        // errorMap before the errors are turned into details on the next line.
        SalaryCalMutexUtils.addSalaryCalMutexData(personIndexMap, errorMap, "2", calTaskId, existDataList);
        this.handleErrorData(errorMap, calDetailList, calRecordId, calPersonMap);
        // The result combines persons that already held the mutex with those that just got it.
        existDataList.addAll(personIndexMap.values());
        DynamicObject[] calPersonArr = new DynamicObject[existDataList.size()];
        existDataList.toArray(calPersonArr);
        return calPersonArr;
    }

    /**
     * Turns each errorMap entry into a calculation detail of check-fail type with failed status.
     * The key is a calculation person id and the value is the message.
     */
    private void handleErrorData(Map<Long, String> errorMap, DynamicObjectCollection calDetailList, Long calRecordId, Map<Long, DynamicObject> calPersonMap) {
        if (errorMap.size() == 0) {
            return;
        }
        // The detail entity type is looked up once per call rather than once per entry.
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        for (Map.Entry<Long, String> entry : errorMap.entrySet()) {
            DynamicObject calPerson = calPersonMap.get(entry.getKey());
            calDetailList.add(TaxPushHelper.createCalDetail(type, calPerson, entry.getValue(), calRecordId,
                    FailureTypeEnum.CHECK_FAIL.getCode(), CalStatusEnum.FAIL.getCode()));
        }
    }

    /**
     * Persons in successIdSet are skipped because their status was already reset to uncalculated.
     * Every other person gets back the status stored in the app cache for this record, if one was
     * stored.
     */
    private void recoverCalStatus(Map<Long, DynamicObject> calPersonMap, Set<Long> successIdSet,Long calRecordId) {
        // The cache name and key are both built from the record id. For example, record 100 reads
        // "RECOVER_CALSTATUS_100" from cache "SWC_CAL_100". The map's keys are calculation person
        // ids as strings.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
        Map<String, String> calPersonStatusMap = appCache.get(String.format(Locale.ROOT, "RECOVER_CALSTATUS_%s", calRecordId), Map.class);
        if(calPersonStatusMap == null){
            LOGGER.info("calPersonStatusMap is null");
            calPersonStatusMap = new HashMap<>(0);
        }
        String calStatus = null;
        for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            // Persons sent to the delete step are skipped, whether or not that step succeeded.
            if (successIdSet.contains(entry.getKey())) {
                continue;
            }
            calStatus = calPersonStatusMap.get(String.valueOf(entry.getKey()));
            // A missing or empty cached status leaves the person's calstatus, modifytime and
            // modifier unchanged.
            if(SWCStringUtils.isNotEmpty(calStatus)){
                entry.getValue().set("calstatus", calStatus);
                entry.getValue().set("modifytime", new Date());
                entry.getValue().set("modifier", RequestContext.get().getCurrUserId());
            }
        }
    }

    /**
     * 删除数据回滚相关逻辑；
     * 1、删除计算表数据
     * 2、回退累计性数据
     * 3、回退变动性相关数据
     * 4、回退考勤相关数据
     * 5、删除薪资核算结果
     * 6、回退保险福利相关数据
     *
     * @param calPersonArr 允许执行取消的人员
     * @param calTask      计算任务
     * @param calRecordId  计算记录id
     */
    public RollbackDeleteDataResult deleteRelateDataRollback(DynamicObject[] calPersonArr, DynamicObject calTask,
            Long calRecordId, DynamicObjectCollection calDetailList, String cancelType) {

        // The result is never null, and both arrays are set on every path, so callers can read
        // their lengths directly.
        RollbackDeleteDataResult result = new RollbackDeleteDataResult();
        if (calPersonArr == null || calPersonArr.length == 0) {
            result.setFailPersons(new DynamicObject[0]);
            result.setSuccessPersons(new DynamicObject[0]);
            return result;
        }

        Long calTaskId = calTask.getLong("id");
        String logCommonInfo = "calRecordId = " + calRecordId;
        // 1.组装数据、
        List<Long> calPersonIdList = new ArrayList<>(calPersonArr.length);
        List<Long> calResultIdList = new ArrayList<>(calPersonArr.length);
        List<Long> salaryFileIdList = new ArrayList<>(calPersonArr.length);
        Map<Long, DynamicObject> calPersonMap = new HashMap<>(calPersonArr.length);

        // Collects the ids that the delete filters below need: the person id, the calculation
        // table row id and the salary file id.
        for (DynamicObject obj : calPersonArr) {
            calPersonIdList.add(obj.getLong("id"));
            calResultIdList.add(obj.getLong("calresultid"));
            salaryFileIdList.add(obj.getLong("salaryfile.id"));
            calPersonMap.put(obj.getLong("id"), obj);
        }

        boolean rollBackSuccessfully = true;
        // Opens or joins a required transaction. All deletes and counter updates below commit or
        // roll back together when the handle is closed.
        TXHandle txHandle = TX.required();
        // 2.主事物内执行业务逻辑
        try {
            LOGGER.info("{},rollback data db begin", logCommonInfo);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
            // 删除计算表数据
            QFilter filter = new QFilter("id", "in", calResultIdList);
            // Limits the delete to rows of this task, even though the ids already come from the
            // persons' calresultid.
            filter.and("caltask", "=", calTaskId);
            // Deletes the calculation table rows for these persons' results.
            helper.deleteByFilter(filter.toArray());

            // 回退累计性相关数据
            CalOperationHelper.deleteAccData(calPersonIdList, calTask.getDate("exratedate"),
                    calTask.getLong("payrollgroupv.exratetable.id"), calTaskId);

            // 回退变动性相关数据
            Date payRollDate = calTask.getDate("payrolldate");
            // Runs after the accumulated data is reverted, and decrements the counters of
            // recurring and non-recurring business data before deleting their relation rows.
            this.deleteBizDataRel(calTaskId, calPersonIdList, payRollDate);
            // 回退考勤相关业务数据
            this.deleteAttBizDataRel(calTaskId, calPersonIdList);

            // 删除薪资核算结果
            QFilter qFilter = new QFilter("caltask", "=", calTaskId);
            // Salary results are matched by salary file within the task, not by calculation
            // person.
            qFilter.and("salaryfile", "in", salaryFileIdList);
            SWCDataServiceHelper salaryResultHelper = new SWCDataServiceHelper("hsas_salaryresult");
            salaryResultHelper.deleteByFilter(new QFilter[]{qFilter});
            // 保险取消计算
            InsuranceHelper.rollbackInsuranceData(calPersonIdList, calTask.getDate("payrolldate"));
            // Reached only when every step above finished without throwing.
            result.setSuccessPersons(calPersonArr);
            result.setFailPersons(new DynamicObject[0]);
            LOGGER.info("{},rollback data db end", logCommonInfo);
        } catch (Exception exception) {
            LOGGER.error("deleteRelateDataRollback error.", exception);
            // On any exception the whole transaction is marked for rollback, so no partial delete
            // is kept, and every person is reported as failed.
            txHandle.markRollback();
            rollBackSuccessfully = false;
            result.setSuccessPersons(new DynamicObject[0]);
            result.setFailPersons(calPersonArr);

            // 处理人员状态
            String commonErrMsg = ResManager.loadKDString("内部处理失败，请联系管理员。",
                    "RollBackCalFilterHelper_0", "swc-hscs-business", new Object[0]);
            // Only the first 900 characters of the exception message are kept. For example, a
            // 1,200-character message is cut to 900 and appended after the common localized text.
            // A null message is kept as null.
            String errMsg = (exception.getMessage() != null && exception.getMessage().length() > 900)
                    ? exception.getMessage().substring(0, 900)
                    : exception.getMessage();
            this.handleExceptionData(calPersonMap, commonErrMsg + errMsg, calDetailList, calRecordId, CAL_ROLL_BACK_FAILED, cancelType);
            LOGGER.error("{}, failed to roll back cal table, acc or biz data.", logCommonInfo);
        } finally {
            // The handle is closed before the success rows are built. The statuses set below
            // change only the in-memory objects, which the caller saves later.
            txHandle.close();
            // Each rolled-back person gets a success detail and has its tax status, push and pull
            // times, result id and calculation status reset to the uncalculated state.
            if (rollBackSuccessfully) {
                MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
                for (DynamicObject obj : calPersonArr) {
                    calDetailList
                            .add(TaxPushHelper.createCalDetail(type, obj, null, calRecordId, null, "1"));
                    obj.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
                    obj.set("pushtime", null);
                    obj.set("pulltime", null);
                    obj.set("calresultid", null);
                    obj.set("calstatus", CalStateEnum.UNCAL.getCode());
                    obj.set("modifytime", new Date());
                    obj.set("modifier", RequestContext.get().getCurrUserId());
                }
            }
        }
        ResultCheckService resultCheckService = new ResultCheckService();

        // Runs after the transaction is closed and on both outcomes, so check data is removed and
        // recounted for all these persons even when the delete failed.
        resultCheckService.deleteCheckDataAndReCount(calPersonIdList,null,calTask.getLong("id"));
        return result;
    }

    /**
     * 调用(回算)-计算状态回滚事件
     * @param event 回滚事件
     */
    private void invokeCalRollBack(CalRollBackEvent event) {
        // The default implementation passed to the proxy. Which implementation the proxy actually
        // calls is decided by HRPlugInProxyFactory and the registered extension point name.
        ICalRollBackExtService rollBackExtService = new CalRollBackExtServiceImpl();
        HRPluginProxy<ICalRollBackExtService> hrPluginProxy = HRPlugInProxyFactory.create(
                rollBackExtService, ICalRollBackExtService.class, "kd.sdk.swc.hscs.business.extpoint.ICalRollBackExtService#calRollBack",null);
        // The callback returns null only because the proxy expects a function result.
        hrPluginProxy.callReplaceIfPresent(extService -> {extService.calRollBack(event);return null;});
    }

    /**
     * 回退考勤相关业务数据
     * @param calTaskId 计算任务
     * @param calPersonIdList 计算人员id
     */
    private void deleteAttBizDataRel(Long calTaskId, List<Long> calPersonIdList) {
        // Reverts four kinds of attendance links, one relation entity each: summary usage count,
        // summary no-count times, detail usage count and detail no-count times. Each pair is
        // handled by the same routine.
        LOGGER.info("deleteAttBizDataRel begin！");
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return;
        }
        // 考勤汇总数据使用次数回退
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calattbizdatarel");
        // The relation entity selects which links are read and deleted. The last two arguments
        // name the attendance entity and the counter to decrement.
        this.excuteDelAttBizDataRel(calTaskId, calPersonIdList, helper, "hsas_attbizdatasummary", "usagecount");

        // 考勤汇总数据不计次数回退
        SWCDataServiceHelper noCntHelper = new SWCDataServiceHelper("hsas_calattnocntrel");
        // Uses the same summary entity as above but decrements nocounttimes instead of usagecount.
        this.excuteDelAttBizDataRel(calTaskId, calPersonIdList, noCntHelper, "hsas_attbizdatasummary", "nocounttimes");

        // 考勤明细数据使用次数回退
        SWCDataServiceHelper detRelHelper = new SWCDataServiceHelper("hsas_calattbsdetailrel");
        this.excuteDelAttBizDataRel(calTaskId, calPersonIdList, detRelHelper, "hsas_attbizdatadetail", "usagecount");

        // 考勤明细数据不计次数回退
        SWCDataServiceHelper noCntDetRelHelper = new SWCDataServiceHelper("hsas_calattdetnocntrel");
        this.excuteDelAttBizDataRel(calTaskId, calPersonIdList, noCntDetRelHelper, "hsas_attbizdatadetail", "nocounttimes");

        LOGGER.info("deleteAttBizDataRel end");
    }

    /**
     * For one relation entity, reads the links of these persons in this task, decrements the
     * linked attendance records' counter and then deletes the links. It returns early when the
     * person list is empty or no links exist.
     */
    private void excuteDelAttBizDataRel(Long calTaskId, List<Long> calPersonIdList, SWCDataServiceHelper helper, String entityName, String updateField) {
        LOGGER.info("deleteAttBizDataRel begin！");
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return;
        }

        // 查询业务数据关联信息
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("calpersonid", "in", calPersonIdList);
        // Only id and the linked attendance data id are read. Both are needed below.
        DynamicObjectCollection attBizDataRelColl = helper.queryOriginalCollection("id, attbizdataid", new QFilter[]{filter});
        if (attBizDataRelColl == null || attBizDataRelColl.size() == 0) {
            return;
        }

        // 更新考勤累积值使用次数
        Set<Long> attBizDataIdSet = attBizDataRelColl.stream().map(allBizDataRel -> allBizDataRel.getLong("attbizdataid")).collect(Collectors.toSet());
        // The ids are gathered into a set, so an attendance record linked by two relation rows is
        // decremented once, not twice.
        this.updateAttBizDataUseCount(attBizDataIdSet, entityName, updateField);

        // 删除关联表
        Set<Long> calBizDataRelIdSet = attBizDataRelColl.stream().map(allBizDataRel -> allBizDataRel.getLong("id")).collect(Collectors.toSet());
        // Links are deleted by their own ids after the counters are updated, within the caller's
        // transaction.
        QFilter delFilter = new QFilter("id", "in", calBizDataRelIdSet);
        helper.deleteByFilter(new QFilter[]{delFilter});
        LOGGER.info("deleteAttBizDataRel end");

    }

    /**
     * 获取计算任务下指定的计算人员信息
     *
     * @param calTaskId       计算任务
     * @param calPersonIdList 计算人员id
     */
    private DynamicObject[] getCalPersonArr(Long calTaskId, List<Long> calPersonIdList) {
        // Returns only persons that belong to the given task. Ids from other tasks or unknown ids
        // are silently left out, and rollBackCal counts them as failed.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and("id", "in", calPersonIdList);

        return helper.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 个税接口调用；
     *
     * @param allCalPersonArr       所选择的人员
     * @param rollBackCalPersonList 个税回滚成功的人员
     */
    private void rollBackCalPersonFromTax(DynamicObject[] allCalPersonArr, DynamicObject calTaskDy,
            List<DynamicObject> rollBackCalPersonList, DynamicObjectCollection calDetailList, long calRecordId,
            String cancelType) {
        String logCommonInfo = "rollBackCalPersonFromTax: calRecordId is " + calRecordId;
        LOGGER.info("{}, begin to roll back tax data.", logCommonInfo);

        // The tax service takes person ids as strings, and its response refers to them by the same
        // string key.
        List<String> calPersonIdList = new ArrayList<>(allCalPersonArr.length);
        Map<Long, DynamicObject> calPersonMap = new HashMap<>(allCalPersonArr.length);
        for (DynamicObject obj : allCalPersonArr) {
            calPersonIdList.add(String.valueOf(obj.getLong("id")));
            calPersonMap.put(obj.getLong("id"), obj);
        }

        Map<String, Object> response = null;
        try {
            // Any exception from the remote call fails the whole batch. The persons keep their
            // calstatus unless cancelType is "stopcal", and rollBackCalPersonList is left empty.
            response = rollBackTaxData(calTaskDy, calRecordId, calPersonIdList);
        } catch (Exception exception) {
            LOGGER.error("{}, access tax roll back interface failed, error:", logCommonInfo, exception);
            String commonErrMsg = ResManager.loadKDString("内部处理失败，请联系管理员。",
                    "RollBackCalFilterHelper_0", "swc-hscs-business", new Object[0]);
            String errMsg = (exception.getMessage() != null && exception.getMessage().length() > 900)
                    ? exception.getMessage().substring(0, 900)
                    : exception.getMessage();
            // Uses TAX_ROLL_BACK_FAILED, so a normal cancel records the failure detail without
            // changing calstatus.
            this.handleExceptionData(calPersonMap, commonErrMsg + errMsg, calDetailList, calRecordId, TAX_ROLL_BACK_FAILED, cancelType);
            return;
        }

        LOGGER.info("{}, begin to resolve the rolled back data of tax.", logCommonInfo);
        // Removes failed persons from calPersonMap, or clears it when the whole batch failed, so
        // the map now holds only the persons to go on with.
        this.handleRollBackDataResponseOfTax(calPersonMap, response, calDetailList, calRecordId, cancelType);
        // A person the response did not mention stays in the map and is therefore treated as
        // rolled back.
        rollBackCalPersonList.addAll(calPersonMap.values());
    }

    /**
     * 调用个税接口，回滚计算相关数据
     *
     * @param recordId        计算记录标识
     * @param calPersonIdList 人员id
     * @return 个税接口返回结果
     */
    private Map<String, Object> rollBackTaxData(DynamicObject calTaskInfo, Long recordId,
            List<String> calPersonIdList) {
        String logCommonInfo = "rollBackTaxData: calRecordId is " + calTaskInfo.getLong("id");
        // 1.组装参数，调用个税取消计算服务
        LOGGER.info("{}, begin to invoke IndividualTaxCalService.cancelCalculate", logCommonInfo);
        // Each person goes in as a one-entry map under "srcDataKey". The response's "dataKey" is
        // parsed back into the calculation person id.
        List<Map<String, String>> dataList = new ArrayList<>(calPersonIdList.size());
        for (String calPersonIdStr : calPersonIdList) {
            Map<String, String> srcDataMap = new HashMap<>(1);
            srcDataMap.put("srcDataKey", calPersonIdStr);
            dataList.add(srcDataMap);
        }
        Map<String, Object> rollBackTaxRequest = new HashMap<>(16);
        rollBackTaxRequest.put("srcType", "1");
        rollBackTaxRequest.put("payDate", calTaskInfo.getDate("paydate"));
        rollBackTaxRequest.put("country", String.valueOf(calTaskInfo.getLong("country.id")));
        rollBackTaxRequest.put("currency", calTaskInfo.getLong("payrollgroupv.currency.id"));
        // Both keys are the record id followed by "cancelcal". For example, record 100 gives
        // "100cancelcal".
        rollBackTaxRequest.put("operateKey", recordId + "cancelcal");
        rollBackTaxRequest.put("preValidateKey", recordId + "cancelcal");
        rollBackTaxRequest.put("operator", RequestContext.get().getCurrUserId());
        rollBackTaxRequest.put("langeCode", Lang.get().getLangTag());
        rollBackTaxRequest.put("calTaskNumber", calTaskInfo.getString("number"));
        rollBackTaxRequest.put("calTaskName", calTaskInfo.getString("name"));
        rollBackTaxRequest.put("data", dataList);

        LOGGER.info("{}, rollBackTaxRequest ==> {}.", logCommonInfo, rollBackTaxRequest.toString());
        // A remote call to the tax service's cancelCalculate with the request map as its only
        // argument. The returned object is cast to a map and may be null, which the response
        // handler treats as a full failure.
        Map<String, Object> rollBackTaxResponse = (Map<String, Object>) SWCMServiceUtils.invokeSITService("sitcs",
                "IndividualTaxCalService", "cancelCalculate", new Object[]{rollBackTaxRequest});
        LOGGER.info("{}, rollBackTaxResponse => {}.", logCommonInfo,
                (rollBackTaxResponse != null) ? rollBackTaxResponse.toString() : null);
        return rollBackTaxResponse;
    }

    /**
     * Adds a cancel-failure detail with status "2" for every person in the map. The person's
     * status is changed only for a data rollback failure or a stop, as explained at the constants.
     */
    private void handleExceptionData(Map<Long, DynamicObject> calPersonMap, String msg, DynamicObjectCollection calDetailList, Long calRecordId, String cancelFailType, String cancelType) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            calDetailList.add(TaxPushHelper.createCalDetail(type, entry.getValue(), msg, calRecordId,
                    FailureTypeEnum.CANCELCAL_FAIL.getCode(), "2"));
            // 计算数据回滚失败或停止计算时，标记人员为取消计算异常状态
            if (CAL_ROLL_BACK_FAILED.equals(cancelFailType) || "stopcal".equals(cancelType)) {
                // The state is set on the in-memory object only. It is saved by the caller's later
                // update of all persons.
                entry.getValue().set("calstatus", CalStateEnum.CANCELCAL_ERROR.getCode());
                entry.getValue().set("modifytime", new Date());
                entry.getValue().set("modifier", RequestContext.get().getCurrUserId());
            }
        }
    }

    /**
     * 分析个税接口返回值；
     * 成功：不需要处理结果，继续进行
     * 失败：设置人员的失败状态
     */
    public void handleRollBackDataResponseOfTax(Map<Long, DynamicObject> calPersonMap, Map<String, Object> response,
            DynamicObjectCollection calDetailList, Long calRecordId, String cancelType) {
        // A null response fails every person with the default message. The map is cleared so the
        // caller passes nobody on to the delete step.
        if (response == null) {
            LOGGER.info("response is null ,calRecordId = {}", calRecordId);
            String msg = ResManager.loadKDString("个税接口调用失败，请联系管理员。",
                    "RollBackCalFilterHelper_1", "swc-hscs-business", new Object[0]);
            this.handleExceptionData(calPersonMap, msg, calDetailList, calRecordId, TAX_ROLL_BACK_FAILED, cancelType);
            calPersonMap.clear();
            return;
        }

        // A missing or false "success" flag, or an empty "data" list, fails the whole batch. The
        // service's "message" is used when present, otherwise the localized default.
        Boolean isSucess = (Boolean) response.get("success");
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) response.get("data");
        if (isSucess == null || isSucess == false || SWCListUtils.isEmpty(dataList)) {
            // 整个批次失败
            LOGGER.info("success is null or false ,calRecordId = {}", calRecordId);
            String msg = (String) response.get("message");
            if (SWCStringUtils.isEmpty(msg)) {
                msg = ResManager.loadKDString("个税接口调用失败，请联系管理员。",
                        "RollBackCalFilterHelper_1", "swc-hscs-business", new Object[0]);
            }

            this.handleExceptionData(calPersonMap, msg, calDetailList, calRecordId, TAX_ROLL_BACK_FAILED, cancelType);
            calPersonMap.clear();
            return;
        }

        // 根据每个人的调用状态设置人员状态
        DynamicObject calPerson = null;
        Long calPersonId = null;
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        for (Map<String, Object> data : dataList) {
            isSucess = (Boolean) data.get("success");
            // The data key must be the string form of a calculation person id. A non-numeric key
            // throws NumberFormatException, which is not caught here.
            calPersonId = Long.valueOf((String) data.get("dataKey"));
            if (isSucess != null && isSucess == true) {
                // 调用成功
                calPerson = calPersonMap.get(calPersonId);
                // Tax success clears only the tax push state. The calculation data itself is
                // removed later by deleteRelateDataRollback.
                calPerson.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
                calPerson.set("pushtime", null);
            } else {
                // Removing the person from the map is what keeps it out of the delete step. The
                // failure detail is built from the removed object and the service's per-person
                // message.
                calPerson = calPersonMap.remove(calPersonId);
                this.setCalPersonStatus(calPerson, cancelType);
                calDetailList.add(TaxPushHelper.createCalDetail(type, calPerson, (String) data.get("message"),
                        calRecordId, FailureTypeEnum.CANCELCAL_FAIL.getCode(), "2"));
            }
        }
    }

    /**
     * 停止计算时，设置人员的计算状态为取消计算异常
     */
    private void setCalPersonStatus(DynamicObject calPerson, String cancelType) {
        // Only a stop changes calstatus. For an ordinary cancel, a person refused by the tax
        // service keeps its current status.
        if (!"stopcal".equals(cancelType)){
            return;
        }
        calPerson.set("calstatus", CalStateEnum.CANCELCAL_ERROR.getCode());
        calPerson.set("modifytime", new Date());
        calPerson.set("modifier", RequestContext.get().getCurrUserId());
    }

    /**
     * 回退变动性相关数据
     *
     * @param calTaskId       计算任务
     * @param calPersonIdList 计算人员id
     * @param payRollDate     发薪日期
     */
    private void deleteBizDataRel(Long calTaskId, List<Long> calPersonIdList, Date payRollDate) {
        // 1.周期性
        this.deleteRecurBizDataRel(calTaskId, calPersonIdList);
        // 2.非周期
        this.deleteNonRecurBizDataRel(calTaskId, calPersonIdList, payRollDate);
    }

    /**
     * 回退周期性变动数据
     *
     * @param calTaskId       计算任务
     * @param calPersonIdList 计算人员id
     */
    private void deleteRecurBizDataRel(Long calTaskId, List<Long> calPersonIdList) {
        // Recurring links are read from two relation entities with the same task-and-person
        // filter: one for counted use and one for no-count use. The method returns early when the
        // person list is empty or both reads come back empty.
        LOGGER.info("deleteRecurBizDataRel begin");
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return;
        }

        // 查询出计算任务关联的业务数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbizdatarel");
        // The same filter object is reused for both relation entities below.
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("calpersonid", "in", calPersonIdList);
        DynamicObjectCollection bizDataRelColl =
                helper.queryOriginalCollection("id,bizdataid", new QFilter[]{filter});

        // 不计次数的关联数据
        SWCDataServiceHelper noCntHelper = new SWCDataServiceHelper("hsas_calbsnocntrel");
        // No-count links are kept apart so that updateBizDataUseCount decrements nocounttimes for
        // them and usagecount for the counted links.
        DynamicObjectCollection bizDataNoCntRelColl =
                noCntHelper.queryOriginalCollection("id,bizdataid", new QFilter[]{filter});

        // If neither entity has links, nothing is updated or deleted.
        if (bizDataRelColl.size() == 0 && bizDataNoCntRelColl.size() == 0) {
            return;
        }

        // 回退周期变动使用次数
        List<Long> recurBizDataIdList = new ArrayList<>(bizDataRelColl.size());
        List<Long> calBizDataRelId = new ArrayList<>(bizDataRelColl.size());
        for (DynamicObject bizDataRel : bizDataRelColl) {
            recurBizDataIdList.add(bizDataRel.getLong("bizdataid"));
            calBizDataRelId.add(bizDataRel.getLong("id"));
        }
        List<Long> recurBizDataNoCntIdList = new ArrayList<>(bizDataRelColl.size());
        List<Long> calBizDataNoCntRelId = new ArrayList<>(bizDataRelColl.size());
        for (DynamicObject bizDataRel : bizDataNoCntRelColl) {
            recurBizDataNoCntIdList.add(bizDataRel.getLong("bizdataid"));
            calBizDataNoCntRelId.add(bizDataRel.getLong("id"));
        }
        // Counters are decremented before the links are deleted. Both steps run in the caller's
        // transaction.
        this.updateBizDataUseCount(recurBizDataIdList, "hsas_recurbizdata", recurBizDataNoCntIdList);

        // 删除业务数据关联表数据
        if (calBizDataRelId.size() > 0) {
            // Each relation entity deletes only its own link ids, and only when it has any, which
            // avoids an empty "in" filter.
            QFilter delFilter = new QFilter("id", "in", calBizDataRelId);
            helper.deleteByFilter(new QFilter[]{delFilter});
        }

        if (calBizDataNoCntRelId.size() > 0) {
            QFilter delFilter = new QFilter("id", "in", calBizDataNoCntRelId);
            noCntHelper.deleteByFilter(new QFilter[]{delFilter});
        }

        LOGGER.info("deleteRecurBizDataRel end");
    }

    /**
     * 回退非周期性的变动数据
     *
     * @param calTaskId       计算任务
     * @param calPersonIdList 计算人员id
     * @param payRollDate     发薪日期
     */
    private void deleteNonRecurBizDataRel(Long calTaskId, List<Long> calPersonIdList, Date payRollDate) {
        // Same flow as the recurring case. It adds a pay roll date match to the filter and also
        // refreshes the use counts of the parent business data records.
        LOGGER.info("deleteNonRecurBizDataRel begin");
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return;
        }

        // 查询出计算任务关联的业务数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calnonbizdatarel");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        // Only links made for this task's pay roll date are reverted.
        filter.and("payrolldate", "=", payRollDate);
        filter.and("calpersonid", "in", calPersonIdList);

        DynamicObjectCollection bizDataRelColl =
                helper.queryOriginalCollection("id,bizdataid", new QFilter[]{filter});

        // 不计次数的关联数据
        SWCDataServiceHelper noCnthelper = new SWCDataServiceHelper("hsas_noncalbsnocntrel");
        DynamicObjectCollection bizDataNoCntRelColl =
                noCnthelper.queryOriginalCollection("id,bizdataid", new QFilter[]{filter});

        if (bizDataRelColl.size() == 0 && bizDataNoCntRelColl.size() == 0) {
            return;
        }

        // 回退非周期变动使用次数
        List<Long> unRecurBizDataIdList = new ArrayList<>(bizDataRelColl.size());
        List<Long> calBizDataRelId = new ArrayList<>(bizDataRelColl.size());
        for (DynamicObject bizDataRel : bizDataRelColl) {
            unRecurBizDataIdList.add(bizDataRel.getLong("bizdataid"));
            calBizDataRelId.add(bizDataRel.getLong("id"));
        }
        List<Long> unRecurBizDataNoCntIdList = new ArrayList<>(bizDataRelColl.size());
        List<Long> calBizDataNoCntRelId = new ArrayList<>(bizDataRelColl.size());
        for (DynamicObject bizDataRel : bizDataNoCntRelColl) {
            unRecurBizDataNoCntIdList.add(bizDataRel.getLong("bizdataid"));
            calBizDataNoCntRelId.add(bizDataRel.getLong("id"));
        }

        // Returns the non-zero parent record ids of the decremented non-recurring rows. These are
        // needed to recount the parent records.
        Set<Long> bizDateRecordIdSet =
                this.updateBizDataUseCount(unRecurBizDataIdList, "hsas_nonrecurbizdata", unRecurBizDataNoCntIdList);

        // 同步回退总业务数据使用次数
        BizDataService bizDataService = new BizDataService();
        // Recounts the parent records after their child rows were decremented. An empty set is
        // still passed through.
        bizDataService.updateBizDataRecordUseCount(bizDateRecordIdSet);

        // 删除业务数据关联表数据
        if (calBizDataRelId.size() > 0) {
            QFilter delFilter = new QFilter("id", "in", calBizDataRelId);
            helper.deleteByFilter(new QFilter[]{delFilter});
        }

        if (calBizDataNoCntRelId.size() > 0) {
            QFilter delFilter = new QFilter("id", "in", calBizDataNoCntRelId);
            noCnthelper.deleteByFilter(new QFilter[]{delFilter});
        }
        LOGGER.info("deleteNonRecurBizDataRel end");
    }

    /**
     * Decrements one counter field by one on each given attendance record and saves them all in
     * one update. Both counters are read whichever one is updated.
     */
    private void updateAttBizDataUseCount(Set<Long> attBizDataIdSet, String entityName, String updateField) {
        if (SWCObjectUtils.isEmpty(attBizDataIdSet)) {
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        QFilter filter = new QFilter("id", "in", attBizDataIdSet);
        // Each record is fetched once even if its id appeared in several links, because the ids
        // are held in a set.
        DynamicObject[] bizDataColl = helper.query("id, usagecount, nocounttimes", new QFilter[]{filter});
        int updateFieldValue;
        for (DynamicObject bizData : bizDataColl) {
            updateFieldValue = bizData.getInt(updateField);
            // Counters never go below zero. For example, 3 becomes 2, and 0 stays 0.
            if (updateFieldValue > 0) {
                bizData.set(updateField, (updateFieldValue - 1));
            }
        }
        helper.update(bizDataColl);
    }

    /**
     * 回退业务数据的使用次数和不计次数
     *
     * @param bizDataIdList      需回退使用次数的业务数据id
     * @param entityName          业务数据实体
     * @param bizDataNoCntIdList 需回退不计次数的业务数据id
     * @return 非周期业务数据关联的总业务数据id
     */
    private Set<Long> updateBizDataUseCount(List<Long> bizDataIdList, String entityName, List<Long> bizDataNoCntIdList) {
        // Returns an empty set, with no query, when both lists are empty.
        if (SWCListUtils.isEmpty(bizDataIdList) && SWCListUtils.isEmpty(bizDataNoCntIdList)) {
            return new HashSet<>(0);
        }

        // The union of both lists is queried once. A row in both lists has both its counters
        // decremented.
        Set<Long> bizDataIdSet = new HashSet<>(16);
        bizDataIdSet.addAll(bizDataIdList);
        bizDataIdSet.addAll(bizDataNoCntIdList);

        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        QFilter filter = new QFilter("id", "in", bizDataIdSet);
        boolean isRecu = true;
        String fields = null;
        // Only the non-recurring entity has a parent record field, so that field is read, and
        // parents are collected, only for it.
        if ("hsas_nonrecurbizdata".equals(entityName)) {
            isRecu = false;
            fields = "id,usagecount,nocounttimes,modifytime,bizdatarecord";
        } else {
            fields = "id,usagecount,nocounttimes,modifytime";
        }

        Set<Long> bizDateRecordIdSet = new HashSet<>(16);
        DynamicObject[] bizDataColl = helper.query(fields, new QFilter[]{filter});
        Date modifyTime = new Date();
        int usageCount;
        int noCountTimes;
        // Works per queried row, so an id listed twice is still decremented only once. For
        // example, row 7 in both lists with usagecount 2 and nocounttimes 1 ends with 1 and 0.
        for (DynamicObject bizData : bizDataColl) {
            usageCount = bizData.getInt("usagecount");
            // Each counter is decremented only when it is above zero and the row is in that
            // counter's own list.
            if (usageCount > 0 && bizDataIdList.contains(bizData.getLong("id"))) {
                bizData.set("usagecount", (usageCount - 1));
            }
            noCountTimes = bizData.getInt("nocounttimes");
            if (noCountTimes > 0 && bizDataNoCntIdList.contains(bizData.getLong("id"))) {
                bizData.set("nocounttimes", (noCountTimes - 1));
            }
            // All rows share one timestamp taken before the loop, and every row is stamped even if
            // neither counter changed.
            bizData.set("modifytime", modifyTime);

            if (!isRecu) {
                // A zero parent id is treated as no parent and is not collected.
                long bizRecordId = bizData.getLong("bizdatarecord");
                if (bizRecordId != 0) {
                    bizDateRecordIdSet.add(bizRecordId);
                }
            }
        }
        helper.update(bizDataColl);
        return bizDateRecordIdSet;
    }

    /**
     * Holds the outcome of deleteRelateDataRollback. Either every person is in successPersons or
     * every person is in failPersons, and the other array is empty.
     */
    public static class RollbackDeleteDataResult {
        DynamicObject[] successPersons;
        DynamicObject[] failPersons;

        public DynamicObject[] getSuccessPersons() {
            return successPersons;
        }

        public void setSuccessPersons(DynamicObject[] successPersons) {
            this.successPersons = successPersons;
        }

        public DynamicObject[] getFailPersons() {
            return failPersons;
        }

        public void setFailPersons(DynamicObject[] failPersons) {
            this.failPersons = failPersons;
        }
    }

}
