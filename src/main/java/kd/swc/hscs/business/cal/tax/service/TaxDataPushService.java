/*
 * Pushes persons from a payroll calculation to a remote individual-tax service and writes the
 * returned tax values back into the payroll result, detail and person tables. The public pushTax
 * loads the persons, splits them into batches of 500, and hands each batch to batchPushTax.
 * batchPushTax runs the inner pushTax and, in its finally block, always reports progress and logs
 * the operation. The inner pushTax loads the push parameters from cache or the database, matches
 * salary files to tax files, builds and sends the calculation request, applies each person's
 * result status, saves everything in one new transaction, and then starts after-tax calculation.
 * calPersonMap is changed in place as persons fail, while errorDataMap and calPersonList gather
 * the failures and every row to save; successCount, failCount and responseMap are instance state
 * shared across these steps.
 */
package kd.swc.hscs.business.cal.tax.service;

import java.text.MessageFormat;
import java.text.ParseException;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.CalOperationVO;

/**
 * @Description 推税服务
 **/
public class TaxDataPushService {
    private static final Log logger = LogFactory.getLog(TaxDataPushService.class);
    /**
     * Persons in the current batch whose tax came back as calculated. batchPushTax resets it to
     * zero, handleResponseData increments it, and batchPushTax's finally block reports it to
     * progress.
     */
    private int successCount;
    /**
     * Failed persons in the current batch. The failure paths set it to the size of errorDataMap,
     * and handleResponseData adds one for each error status.
     */
    private int failCount;
    private long calTaskId;
    private long calRecordId;
    private long calBatchId;
    /**
     * When true, a per-person outcome entry is written into responseMap for the caller. When
     * false, handleErrorData and the putTempDataToResponse calls have no effect on it.
     */
    private boolean isSyncCal = false;
    /**
     * Keyed by calPerson id. Each value holds keys such as success, status, message and
     * calPersonId, and it is also handed on to autoCalAfterTax.
     */
    private Map<Long, Map<String, Object>> responseMap; //push过程正常的缓存数据

    /**
     * Asynchronous mode: no response is collected for a caller, so an empty map of its own is
     * enough.
     */
    public TaxDataPushService(long calTaskId, long calRecordId, long calBatchId) {
        this.calTaskId = calTaskId;
        this.calRecordId = calRecordId;
        this.calBatchId = calBatchId;
        this.isSyncCal = false;
        this.responseMap = new HashMap<>();
    }

    /**
     * Synchronous mode can be chosen here. The caller's map is stored by reference, so every
     * outcome written during the push is visible to the caller afterwards.
     */
    public TaxDataPushService(long calTaskId, long calRecordId, long calBatchId, boolean isSyncCal, Map<Long, Map<String, Object>> responseMap) {
        this.calTaskId = calTaskId;
        this.calRecordId = calRecordId;
        this.calBatchId = calBatchId;
        this.isSyncCal = isSyncCal;
        this.responseMap = responseMap;
    }


    /**
     * 推税主功能
     *
     * @param calPersonIdList 需推税的人员id
     */
    public void pushTax(List<Long> calPersonIdList, boolean resultCheck) {
        // Logs the record and batch ids at entry and exit so one push can be traced across
        // batches.
        logger.info("pushTax begin,recordId = {},calBatchId={}", calRecordId, calBatchId);
        // If the record's calculation has been terminated, nothing is queried or pushed. The same
        // check is repeated between the expensive steps of the inner pushTax.
        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }
        // One query loads every requested person. It includes the status and time fields that are
        // later written, salaryfile.id for tax-file matching, calresultid for the result table,
        // and personhrv.personindexid for removing mutex records.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        DynamicObject[] calPersons = calPersonHelper.query("id,calresultid,calstatus,pushtime,pulltime,empnumber,name,filenumber,taxstatus,salaryfile.id,personhrv.personindexid", new QFilter[]{filter});
        Map<Long, DynamicObject> calPersonMap = null;
        // 分批推个税，每批按500条处理
        List<List<Long>> batchCalPersonIdList = SWCListUtils.split(calPersonIdList, 500);
        for (List<Long> tempList : batchCalPersonIdList) {
            // Each batch map is built by filtering the full query result against the batch's ids.
            // An id with no calperson row simply does not appear, and the map is keyed by
            // calPerson id.
            calPersonMap = Arrays.stream(calPersons).filter(person -> tempList.contains(person.getLong("id")))
                    .collect(Collectors.toMap(calperson -> calperson.getLong("id"), calperson -> calperson));
            this.batchPushTax(calPersonMap, resultCheck);
        }
        logger.info("pushTax end,recordId = {},calBatchId={}", calRecordId, calBatchId);

    }


    /**
     * 批量推送个税
     */
    private void batchPushTax(Map<Long, DynamicObject> calPersonMap, boolean resultCheck) {
        // Counters are reset so that progress and the operation log count only this batch.
        successCount = 0;
        failCount = 0;
        // The size is taken before the push because the inner steps remove failed persons from
        // calPersonMap. The progress cache must still count every person of the batch.
        int batchSize = calPersonMap.size();
        Date startDate = new Date();
        try {
            // Any exception lands in the catch below, including ParseException from the pay date
            // and the KDBizException thrown when the save transaction rolls back.
            this.pushTax(calPersonMap, resultCheck);
        } catch (Exception e) {
            logger.error("push tax error,", e);
            this.successCount = 0;
            // The whole batch is counted as failed, and the persons still left in calPersonMap are
            // marked with the push-tax failure type and error state.
            this.failCount = batchSize;
            String msg = ResManager.loadKDString("推送个税过程中，处理失败。", "TaxDataPushService_1", "swc-hscs-business", new Object[0]);
            CalOperationHelper.handleFailData(calPersonMap, FailureTypeEnum.PUSHTAX_FAIL.getCode(), msg, CalStateEnum.PUSHTAX_ERROR.getCode(), this.calTaskId, this.calRecordId);
            //处理异常情况
            if (this.isSyncCal) {
                // In synchronous mode, every remaining person gets a failed response entry that
                // carries the same message.
                List<Long> calPersonIdList = calPersonMap.keySet().stream().collect(Collectors.toList());
                CalOperationHelper.putTempDataToResponse(new HashMap<>(0), responseMap, false, msg, calPersonIdList);
            }
            // This return still runs the finally block, so progress and the operation log are
            // updated on the exception path too.
            return;
        } finally {
            // Runs on normal completion, early returns and exceptions alike, so each batch is
            // always reported to the record's progress.
            CalOperationHelper.updateTaxCalProgress(successCount, failCount, this.calRecordId, this.calTaskId);
            // The progress cache is scoped to the calculation record, so all batches of one record
            // share a single counter.
            ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", calRecordId));
            // Adds this batch's original size to the record's pushed count. A true result means
            // the helper considers the record's push finished.
            boolean isFinish = FormulaCacheUtils.updatePushDataToTaxCount(calProgressAppCache, 0, batchSize, calRecordId);
            if (isFinish) {
                //释放资源
                DynamicObject calTask = getCalTaskInfo(calTaskId);
                // Once the record is finished, the tax operation resources are released for the
                // record and for the country of the calculation task.
                CalOperationHelper.invokeTaxReleaseOpResource(String.valueOf(calRecordId), String.valueOf(calTask.getLong("country.id")));
            }
            // startDate was taken before the push, so the logged operation spans the whole batch,
            // including the failure handling.
            CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), "taxCal", successCount, failCount);
            CalUtils.addCalOperation(calRecordId, calBatchId, OperationTypeEnum.PUSHTAX.getCode(), startDate, operationVO);
        }
    }


    /**
     * 推送个税
     *
     * @param calPersonMap 需要推送的 calPerson 数据
     */
    @SuppressWarnings("unchecked")
    private void pushTax(Map<Long, DynamicObject> calPersonMap, boolean resultCheck)
            throws ParseException {
        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }
        // The parameters are shared by every batch of the record: after the first database read
        // they come from the cache as JSON.
        Map<String, Object> pushParamMap = getMethodParamFromCache(calTaskId, calRecordId);
        String country = (String) pushParamMap.get("country");
        String payDateStr = (String) pushParamMap.get("payDate");
        // payDate is stored as yyyy-MM-dd by getMethodParamFromDB. A malformed value throws
        // ParseException, which batchPushTax handles as a batch failure.
        Date payDate = SWCDateTimeUtils.parseDate(payDateStr, "yyyy-MM-dd");
        // errorDataMap maps calPerson id to a failure message. calPersonList collects every
        // calperson row whose fields were changed, and both are filled by the helper methods
        // below.
        Map<Long, String> errorDataMap = new HashMap<>(16);
        DynamicObjectCollection calPersonList = new DynamicObjectCollection();
        //人员薪资档案id到个税档案信息的映射
        Map<Long, Map<String, Long>> salaryFileRelMap = getSalaryTaxFileRelMap(payDate, calPersonMap, Long.valueOf(country), errorDataMap, calPersonList);
        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }

        // An empty map means no person matched a tax file. Every failure is already recorded, so
        // only the failure rows are saved.
        if (salaryFileRelMap.size() == 0) {
            this.successCount = 0;
            this.failCount = errorDataMap.size();
            this.saveExceptionData(errorDataMap, calPersonList);
            return;
        }
        // Persons that have no pushable item data are removed from calPersonMap here, so the size
        // check below can reach zero.
        Map<String, Object> pushTaxRequest = this.packagePushTaxRequest(pushParamMap, calPersonMap, salaryFileRelMap, errorDataMap, calPersonList);
        if (calPersonMap.size() == 0) { // 所有人员均校验失败时，直接保存异常数据
            this.successCount = 0;
            this.failCount = errorDataMap.size();
            this.saveExceptionData(errorDataMap, calPersonList);
            return;
        }
        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }
        Map<String, Object> response = null;
        CalUtils.printLog("pushTax request==>", pushTaxRequest);
        try {
            // Remote call to the tax service's calculate method; the response carries success,
            // message, currency and data.
            response = this.invokeTaxCal(pushTaxRequest);
        } catch (Exception e) {
            logger.error("invokeTaxCal fail", e);
            String msg = ResManager.loadKDString("调用个税计算接口失败。", "TaxDataPushService_0", "swc-hscs-business", new Object[0]);
            // A failed remote call fails every person still in calPersonMap with the
            // tax-calculation error state. failCount then also includes the earlier matching
            // failures.
            this.dealPushTaxFailData(calPersonMap, errorDataMap, calPersonList, msg);
            this.successCount = 0;
            this.failCount = errorDataMap.size();
            this.saveExceptionData(errorDataMap, calPersonList);
            return;
        }
        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }
        CalUtils.printLog("pushTax response==>", response);
        // A response that reports failure is handled like a failed call, using the service's own
        // message for each remaining person.
        if (!(boolean) response.get("success")) {
            logger.info("invokeTaxCal response fail");
            this.dealPushTaxFailData(calPersonMap, errorDataMap, calPersonList, (String) response.get("message"));
            this.successCount = 0;
            this.failCount = errorDataMap.size();
            this.saveExceptionData(errorDataMap, calPersonList);
            return;
        }
        // failCount starts from the failures found before the call, and handleResponseData adds
        // error statuses to it. Example: 3 matching failures plus a response of 8 successes, 1 in
        // progress and 1 error gives success 8 and fail 4.
        failCount = errorDataMap.size();
        Map<Long, Map<String, String>> calPersonItemValMap = new HashMap<>(calPersonMap.size()); //计算人员id与个税项目值映射关系
        String currencyStr = String.valueOf(response.get("currency"));
        // One currency id from the response applies to every returned value; it is parsed as a
        // long.
        Long oriCurrencyId = Long.parseLong(currencyStr); //记录与薪酬项目值的币别
        List<Long> calAfterTaxIdList = this.handleResponseData((List<Map<String, Object>>) response.get("data"),
                calPersonMap, errorDataMap, calPersonItemValMap, calPersonList);
        // 所有人员统一使用返回的币别
        Map<Long, Long> taxCurrencyMap = new HashMap<>(16);
        // Only persons whose response succeeded have item values, so only they get a currency
        // entry.
        calPersonItemValMap.keySet().stream().forEach(obj -> taxCurrencyMap.put(obj, oriCurrencyId));
        Map<Long, Map<String, Object>> tempResponseMap = new HashMap<>(16);
        // Turns the returned tax item values into result table entry updates. In synchronous mode
        // it also fills tempResponseMap with each person's outcome.
        DynamicObject[] updateCalTableArray = CalOperationHelper.addCalTableEntryDataAndReturn(pushParamMap, calPersonItemValMap, calPersonMap,
                taxCurrencyMap, this.calTaskId, this.isSyncCal, tempResponseMap);
        // Every person in errorDataMap, including those that failed before the call, gets a failed
        // detail row of the tax-calculation failure type on this path.
        DynamicObject[] updateCalDetaiailArray = this.getUpdateCalDetailData(errorDataMap, calTaskId, calRecordId, FailureTypeEnum.CALTAX_FAIL.getCode());
        // Entries for failed persons in tempResponseMap are overwritten as failures before they
        // are merged into responseMap.
        this.handleErrorData(tempResponseMap, errorDataMap);
        DynamicObject[] updateCalPersonArray = new DynamicObject[calPersonList.size()];
        calPersonList.toArray(updateCalPersonArray);
        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }
        // Mutex records are removed only for persons in errorDataMap. Pulled persons go on to
        // after-tax calculation, and in-progress persons are left as they are.
        List<Long> personIndexIdList = this.getPersonIndexIdList(errorDataMap, calPersonList);
        // A new transaction, so the detail, result table and person updates and the mutex removal
        // commit or roll back together, independent of any outer transaction.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
            if (updateCalDetaiailArray.length > 0) {
                //1.更新计算明细
                helper.update(updateCalDetaiailArray);
            }
            if (updateCalTableArray.length > 0) {
                //2.更新计算结果
                helper.setEntityName("hsas_caltable");
                helper.update(updateCalTableArray);
            }
            //3.更新统计表
            helper.setEntityName("hsas_calperson");
            // Person rows are saved even when the array is empty. Each one carries the status, tax
            // status and time fields set earlier.
            helper.update(updateCalPersonArray);
            //4.删除计算互斥
            if (personIndexIdList.size() > 0) {
                CalUtils.deleteSalaryCalMutexData(personIndexIdList, calTaskId);
            }
            txHandle.commit();
        } catch (Exception e) {
            logger.error("save data fail,", e);
            txHandle.markRollback();
            // Rethrown so that batchPushTax marks the whole batch failed. The progress counters
            // are then replaced by 0 and the batch size.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            txHandle.close();
        }
        if (this.isSyncCal) {
            // Sync responses are merged only after the commit, so a caller sees outcomes that were
            // actually saved.
            CalOperationHelper.putTempDataToResponse(tempResponseMap, responseMap, true, null, new ArrayList<>(0));
        }
        if (calAfterTaxIdList.size() > 0) {
            // Persons whose tax was pulled at once continue straight into after-tax calculation,
            // with the same response map and result-check flag.
            CalOperationHelper.autoCalAfterTax(calAfterTaxIdList, this.calTaskId, this.calRecordId, this.calBatchId, resultCheck, this.isSyncCal, this.responseMap);
        }

    }

    /**
     * 获取计算互斥人员索引id
     *
     * @param errorDataMap 异常数据
     * @return 计算互斥人员索引id
     */
    private List<Long> getPersonIndexIdList(Map<Long, String> errorDataMap, DynamicObjectCollection calPersonList) {
        // With no errors there are no mutex records to remove.
        if (errorDataMap.size() == 0) {
            return new ArrayList<>(0);
        }
        // Indexes the saved person rows by id, so each error id can be turned into its person
        // index id.
        Map<Long, DynamicObject> calPersonMap = calPersonList.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        List<Long> personIndexIdList = new ArrayList<>(errorDataMap.size());
        DynamicObject calPerson = null;
        for (Map.Entry<Long, String> entry : errorDataMap.entrySet()) {
            calPerson = calPersonMap.get(entry.getKey());
            // Error ids without a row in calPersonList are skipped, so the result may be shorter
            // than errorDataMap.
            if (calPerson != null) {
                personIndexIdList.add(calPerson.getLong("personhrv.personindexid"));
            }
        }
        return personIndexIdList;
    }

    /**
     * 保存数据，主要处理异常数据
     *
     * @param errorDataMap 异常数据
     */
    private void saveExceptionData(Map<Long, String> errorDataMap, DynamicObjectCollection calPersonList) {
        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }
        //保存计算明细
        DynamicObject[] updateCalDetaiailArray = this.getUpdateCalDetailData(errorDataMap, calTaskId, calRecordId, FailureTypeEnum.PUSHTAX_FAIL.getCode());
        DynamicObject[] updateCalPersonArray = new DynamicObject[calPersonList.size()];
        calPersonList.toArray(updateCalPersonArray);
        // Every row in calPersonList is a failure on each path that reaches here, so the mutex
        // records of all of them are removed.
        List<Long> personIndexIdList = calPersonList.stream().map(obj -> obj.getLong("personhrv.personindexid")).collect(Collectors.toList());
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
            if (updateCalDetaiailArray.length > 0) {
                //1.更新计算明细
                helper.update(updateCalDetaiailArray);
            }
            //2.更新统计表
            helper.setEntityName("hsas_calperson");
            helper.update(updateCalPersonArray);
            //3.删除计算互斥
            CalUtils.deleteSalaryCalMutexData(personIndexIdList, calTaskId);
            txHandle.commit();
        } catch (Exception e) {
            logger.error("saveExceptionData fail,", e);
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            txHandle.close();
        }
        //处理缓存数据
        this.handleErrorData(responseMap, errorDataMap);
    }


    /**
     * 处理异常数据
     *
     * @param responseMap  重算计算缓存数据
     * @param errorDataMap 异常数据
     */
    private void handleErrorData(Map<Long, Map<String, Object>> responseMap, Map<Long, String> errorDataMap) {
        // Response entries are only kept for synchronous callers.
        if (!isSyncCal) {
            return;
        }
        Map<String, Object> tempMap = null;
        for (Map.Entry<Long, String> entry : errorDataMap.entrySet()) {
            tempMap = responseMap.get(entry.getKey());
            // A person without an entry gets a new failed entry with status 400 and the error
            // message.
            if (tempMap == null) {
                tempMap = new HashMap<>();
                tempMap.put("success", false);
                tempMap.put("status", 400);
                tempMap.put("message", entry.getValue());
                tempMap.put("calPersonId", entry.getKey());
                responseMap.put(entry.getKey(), tempMap);
            } else {
                tempMap.put("success", false);
                tempMap.put("message", entry.getValue());
                if (tempMap.get("itemList") != null) {
                    tempMap.put("status", 100);
                } else {
                    tempMap.put("status", 400);
                }
            }
        }
    }

    /**
     * Builds one failed caldetail row per error, in errorDataMap's iteration order, and sets the
     * fail type, a "-" error element, the message and the failed status.
     */
    private DynamicObject[] getUpdateCalDetailData(Map<Long, String> errorDataMap, long calTaskId, long calRecordId, String failType) {
        // Detail rows are fetched for this task and record, keyed by calPerson id, so they can be
        // matched to errorDataMap's keys.
        Map<Long, DynamicObject> calDetailMap = CalOperationHelper.getCalDetailsDataMap(errorDataMap.keySet(), calTaskId, calRecordId);
        DynamicObject calDetail = null;
        DynamicObject[] updateCalDetaiailArray = new DynamicObject[errorDataMap.size()];
        int index = 0;
        for (Map.Entry<Long, String> entry : errorDataMap.entrySet()) {
            calDetail = calDetailMap.get(entry.getKey());
            calDetail.set("failtype", failType);// 错误类型
            calDetail.set("errorelement", "-"); // 错误要素
            calDetail.set("failmsg", entry.getValue());// 错误详情
            calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());// 计算失败
            updateCalDetaiailArray[index] = calDetail;
            index++;
        }
        return updateCalDetaiailArray;
    }

    /**
     * 处理返回数据
     *
     * @param data                个税返回数据
     * @param calPersonMap        发送的排调数据
     * @param errorDataMap        出错的数据
     * @param calPersonItemValMap 个税薪资项目值
     * @param calPersonList       排调结果
     * @return 需要自动计算税后的人员id
     */
    public List<Long> handleResponseData(List<Map<String, Object>> data, Map<Long, DynamicObject> calPersonMap,
                                         Map<Long, String> errorDataMap, Map<Long, Map<String, String>> calPersonItemValMap,
                                         DynamicObjectCollection calPersonList) {
        DynamicObject calPerson = null;
        String calPersonId = null;
        List<Long> calAfterTaxIdList = new ArrayList<>(10);
        List<Map<String, Object>> itemList = null;
        Integer status = null;
        // Each response row is matched to a person through dataKey, the calPerson id string that
        // the request sent as srcDataKey.
        for (Map<String, Object> dataMap : data) {
            calPersonId = (String) dataMap.get("dataKey");
            calPerson = calPersonMap.get(Long.valueOf(calPersonId));
            status = (Integer) dataMap.get("status");

            // 200 to 399 counts as calculated and pulled; 100 to 199 as still processing; 400 and
            // above as an error. A status below 100 changes no field, but the row is still saved.
            if (status >= 200 && status < 400) {//成功
                itemList = (List<Map<String, Object>>) dataMap.get("items");
                calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
                calPerson.set("taxstatus", TaxStateEnum.PULLED.getCode());
                // The push time and pull time are both set now, because the values were returned
                // in the same call.
                calPerson.set("pushtime", new Date());
                calPerson.set("pulltime", new Date());
                // Returned tax values are keyed by tax item and category, and this person is
                // queued for after-tax calculation.
                calPersonItemValMap.put(Long.valueOf(calPersonId), this.getTaxItemValue(itemList));
                calAfterTaxIdList.add(Long.valueOf(calPersonId));
                successCount += 1;
            } else if (status >= 100 && status < 200) {//处理中
                // A processing person keeps its calculation status and is only marked as pushed,
                // with a push time, waiting for a later pull.
                calPerson.set("taxstatus", TaxStateEnum.PUSHED.getCode());
                calPerson.set("pushtime", new Date());
            } else if (status >= 400) {// 错误
                errorDataMap.put(Long.valueOf(calPersonId), (String) dataMap.get("message"));
                calPerson.set("calstatus", CalStateEnum.TAXCAL_ERROR.getCode());
                failCount += 1;
            }
            // Every response row's person is added for saving, whatever its status.
            calPersonList.add(calPerson);
        }
        return calAfterTaxIdList;
    }

    /**
     * A null or empty item list gives an empty map, so that person gets no value updates.
     */
    private Map<String, String> getTaxItemValue(List<Map<String, Object>> taxItemList) {
        if (SWCListUtils.isEmpty(taxItemList)) {
            return new HashMap<>(0);
        }
        Map<String, String> taxItemValueMap = new HashMap<>(taxItemList.size());
        for (Map<String, Object> tempMap : taxItemList) {
            // The key is taxItem@@taxCategory, for example 11@@22, the same format as
            // taxItemMapperSalaryMap. String.valueOf turns a null value into the text "null".
            taxItemValueMap.put(tempMap.get("taxItem") + "@@" + tempMap.get("taxCategory"), String.valueOf(tempMap.get("itemValue")));
        }
        return taxItemValueMap;
    }

    private Map<String, Object> invokeTaxCal(Map<String, Object> pushTaxRequest) {
        // Synchronous microservice call to the tax calculation service; the untyped result is cast
        // to a map.
        return (Map<String, Object>) SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "calculate", new Object[]{pushTaxRequest});
    }

    /**
     * 从缓存中获取个税计算参数
     */
    public Map<String, Object> getMethodParamFromCache(long calTaskId, long recordId) {
        // The cache region and the entry key are both SWC_PUSH_ followed by the record id, so
        // parameters are shared per calculation record.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId));
        String paramJson = appCache.get(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId), String.class);
        // A cache hit is deserialized from JSON. On a miss the parameters are built from the
        // database, which also stores them in the cache.
        if (SWCStringUtils.isNotEmpty(paramJson)) {
            return SerializationUtils.fromJsonString(paramJson, Map.class);
        }
        return this.getMethodParamFromDB(calTaskId, recordId, appCache);
    }

    /**
     * 从计算任务或薪酬项目方案中获取个税计算参数
     *
     * @param calTaskId   计算任务id
     * @param recordId    计算记录id
     * @param appCache    缓存对象
     * @return 个税计算参数
     */
    private Map<String, Object> getMethodParamFromDB(long calTaskId, long recordId, ISWCAppCache appCache) {
        // Loads the task's rule version, tax scheme version, dates, country, currency and
        // exchange-rate fields used below.
        DynamicObject calTask = getCalTaskInfo(calTaskId);
        //薪资项目id与名称
        Map<String, String> salaryItemInfoMap = new HashMap<>(16);
        // Splits the rule's salary items into pre-tax sources and after-tax results, and fills
        // salaryItemInfoMap with their names for error messages.
        Map<String, List<Long>> itemMap = getSourceOrResultItemMap(calTask.getLong("calrulev.id"), salaryItemInfoMap);

        Map<String, Object> pushParamMap = new HashMap<>(16);
        // Adds the pre-tax and after-tax mapping tables, keyed for lookup by taxpayer type, into
        // pushParamMap.
        this.buildTaxProjSchemeData(calTask.getLong("taxitemschemev.id"), itemMap.get("preSalaryItemIdList"), itemMap.get("afterSalaryItemIdList"), pushParamMap);
        // Dates are stored as yyyy-MM-dd strings and ids as strings, so they survive the JSON
        // round trip through the cache.
        pushParamMap.put("payDate", SWCDateTimeUtils.format(calTask.getDate("paydate"), "yyyy-MM-dd"));
        pushParamMap.put("startDate", SWCDateTimeUtils.format(calTask.getDate("startdate"), "yyyy-MM-dd"));
        pushParamMap.put("endDate", SWCDateTimeUtils.format(calTask.getDate("enddate"), "yyyy-MM-dd"));
        pushParamMap.put("country", String.valueOf(calTask.getLong("country.id")));
        pushParamMap.put("calTaskName", calTask.getString("name"));
        pushParamMap.put("calTaskNumber", calTask.getString("number"));
        pushParamMap.put("currency", String.valueOf(calTask.getLong("payrollgroupv.currency.id")));
        pushParamMap.put("exratetable", String.valueOf(calTask.getLong("payrollgroupv.exratetable.id")));
        pushParamMap.put("afterSalaryItemIdList", itemMap.get("afterSalaryItemIdList"));
        pushParamMap.put("preSalaryItemIdList", itemMap.get("preSalaryItemIdList"));
        pushParamMap.put("salaryItemInfoMap", salaryItemInfoMap);
        pushParamMap.put("exratedate", SWCDateTimeUtils.format(calTask.getDate("exratedate"), "yyyy-MM-dd"));
        // Cached as JSON under the record's key, so later batches of the same record skip these
        // queries.
        appCache.put(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId), SerializationUtils.toJsonString(pushParamMap));
        return pushParamMap;
    }

    /**
     * 获取计算任务信息
     *
     * @param calTaskId 计算任务id
     * @return 计算任务信息
     */
    private DynamicObject getCalTaskInfo(long calTaskId) {
        // Loads the payroll task by id with only the fields that the parameter building and
        // resource release need.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return helper.queryOriginalOne("number,name,startdate,enddate,calrulev.id,country.id,paydate,exratedate,payrollgroupv.currency.id,payrollgroupv.exratetable.id,taxitemschemev.id", calTaskId);
    }

    /**
     * Reads the persons' result tables, limited to pre-tax source items with slprorationindex 0.
     * One row is returned per matching entry, which is why the caller groups the rows by id.
     */
    private DynamicObjectCollection getCaltableResultData(List<Long> calTableIdList, List<Long> preSalaryItemIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", calTableIdList);
        filter.and("hsas_caltableentry.salaryitem.id", "in", preSalaryItemIdList);
        filter.and("hsas_caltableentry.slprorationindex", "=", 0);
        String fields = "id,calpersonid,hsas_caltableentry.salaryitem.id,hsas_caltableentry.salaryitem.datatype.id,"
                + "hsas_caltableentry.numvalue,hsas_caltableentry.datevalue,hsas_caltableentry.calamountvalue,hsas_caltableentry.textvalue";
        return helper.queryOriginalCollection(fields, new QFilter[]{filter});
    }

    /**
     * 封装推送请求数据
     */
    public Map<String, Object> packagePushTaxRequest(Map<String, Object> pushParamMap, Map<Long, DynamicObject> calPersonMap,
                                                     Map<Long, Map<String, Long>> salaryFileRelMap, Map<Long, String> errorDataMap,
                                                     DynamicObjectCollection calPersonList) {
        // Builds the calculate request for the persons left in calPersonMap. Persons without
        // pushable data are moved into the failure collections instead.
        Map<String, Object> pushTaxRequest = new HashMap<>(16);
        String country = (String) pushParamMap.get("country");
        List<Long> preSalaryItemIdList = (List<Long>) pushParamMap.get("preSalaryItemIdList");
        // Each person's calresultid is the id of their result table, which is used to load their
        // pre-tax item values.
        List<Long> calTableIdList = calPersonMap.values().stream().map(calPerson -> calPerson.getLong("calresultid")).collect(Collectors.toList());
        DynamicObjectCollection calTableCollection = getCaltableResultData(calTableIdList, preSalaryItemIdList);
        Map<Long, List<DynamicObject>> calTableDataMap = calTableCollection.stream().collect(Collectors.groupingBy(calTable -> calTable.getLong("id")));
        Map<Long, String> tempErrorMap = new HashMap<>(16);
        // This message is later filled by MessageFormat with the comma-joined names of the
        // unmapped salary items.
        String msg = ResManager.loadKDString("薪酬项目无法匹配到对应纳税人类型和个税种类的个税项目，请在个税项目映射方案中进行维护。", "TaxDataPushService_5", "swc-hscs-business",
                new Object[0]);
        String noDataMsg = ResManager.loadKDString("所有个税源项目均为空，无法推送。", "TaxDataPushService_6", "swc-hscs-business", new Object[0]);
        List<Map<String, Object>> dataList = new ArrayList<>(calPersonMap.size());
        Long taxPayerTypeId = null;
        Map<String, Object> data = null;
        DynamicObject calPerson = null;
        List<DynamicObject> tempCalTableList = null;
        List<Map<String, Object>> itemList = null;
        Map<String, Long> taxFileInfoMap = null;
        Set<String> errorSalaryItemNameSet = null;
        // Only persons that pass every check here are added to dataList. The others go into
        // tempErrorMap and are removed after the loop.
        for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            data = new HashMap<>(16);
            calPerson = entry.getValue();
            taxFileInfoMap = salaryFileRelMap.get(calPerson.getLong("salaryfile.id"));
            // A person whose salary file has no entry in salaryFileRelMap is skipped without an
            // error entry and stays in calPersonMap.
            if (taxFileInfoMap == null) {
                continue;
            }
            taxPayerTypeId = taxFileInfoMap.get("taxpayertype");
            // The calPerson id is sent as srcDataKey and comes back as dataKey, which
            // handleResponseData uses to find the person.
            data.put("srcDataKey", String.valueOf(entry.getKey()));
            data.put("taxFile", String.valueOf(taxFileInfoMap.get("taxfile")));
            data.put("taxUnit", String.valueOf(taxFileInfoMap.get("taxunit")));
            data.put("salaryFileNumber", calPerson.getString("filenumber"));  //薪酬档案编号
            data.put("salaryPersonNumber", calPerson.getString("empnumber")); //人员编号
            data.put("salaryPersonName", calPerson.getString("name"));  //人员姓名
            tempCalTableList = calTableDataMap.get(calPerson.getLong("calresultid"));
            // A person with no pre-tax item rows at all cannot be pushed and is failed with the
            // no-data message.
            if (tempCalTableList == null || tempCalTableList.size() == 0) {
                tempErrorMap.put(entry.getKey(), noDataMsg);
                continue;
            }
            errorSalaryItemNameSet = new HashSet<>(16);
            // Returns an empty list unless there is at least one pre-tax input and one after-tax
            // output, and it collects unmapped item names into errorSalaryItemNameSet.
            itemList = this.getItemDataMapList(tempCalTableList, pushParamMap, taxPayerTypeId, errorSalaryItemNameSet);
            if (SWCListUtils.isEmpty(itemList)) {
                tempErrorMap.put(entry.getKey(), MessageFormat.format(msg, SWCListUtils.join(errorSalaryItemNameSet, ",")));
                continue;
            }
            data.put("items", itemList);
            dataList.add(data);
        }

        // Header fields taken from the cached parameters, together with the current user, the
        // language and the record id as the operation key.
        pushTaxRequest.put("srcType", "1");//数据来源
        pushTaxRequest.put("calTaskNumber", pushParamMap.get("calTaskNumber"));
        pushTaxRequest.put("calTaskName", pushParamMap.get("calTaskName"));
        pushTaxRequest.put("belongStartDate", pushParamMap.get("startDate"));
        pushTaxRequest.put("belongEndDate", pushParamMap.get("endDate"));
        pushTaxRequest.put("payDate", pushParamMap.get("payDate"));
        pushTaxRequest.put("country", country);
        pushTaxRequest.put("currency", pushParamMap.get("currency"));
        pushTaxRequest.put("operator", RequestContext.get().getCurrUserId());
        pushTaxRequest.put("langCode", Lang.get().getLangTag());
        pushTaxRequest.put("operateKey", String.valueOf(this.calRecordId));
        pushTaxRequest.put("data", dataList);
        // Removal happens after the loop so calPersonMap is not changed while it is being
        // iterated. The failures are then merged into the caller's errorDataMap.
        this.handleCheckNoPassData(tempErrorMap, calPersonMap, calPersonList);
        errorDataMap.putAll(tempErrorMap);
        return pushTaxRequest;

    }

    /**
     * 处理校验没有通过的数据
     *
     * @param tempErrorMap 校验没有通过的数据
     * @param calPersonMap 排调人员数据
     */
    private void handleCheckNoPassData(Map<Long, String> tempErrorMap, Map<Long, DynamicObject> calPersonMap,
                                       DynamicObjectCollection calPersonList) {
        // An empty map leaves calPersonMap and calPersonList unchanged.
        if (tempErrorMap.size() == 0) {
            return;
        }
        DynamicObject calPerson = null;
        for (Map.Entry<Long, String> entry : tempErrorMap.entrySet()) {
            // remove returns null for a person already taken out of the map, so such a person is
            // not added to calPersonList twice.
            calPerson = calPersonMap.remove(entry.getKey());
            if (calPerson == null) {//已处理过的数据，不处理
                continue;
            }
            calPerson.set("calstatus", CalStateEnum.PUSHTAX_ERROR.getCode());
            calPersonList.add(calPerson);
        }
    }

    /**
     * 获取薪资档案到个税档案MAP
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Map<String, Long>> getSalaryTaxFileRelMap(Date payDate, Map<Long, DynamicObject> calPersonMap,
                                                               Long countryId, Map<Long, String> errorDataMap, DynamicObjectCollection calPersonList) {
        // Result keyed by salary file id; each value holds taxfile, taxunit and taxpayertype ids.
        Map<Long, Map<String, Long>> salaryFileRelMap = new HashMap<>(16);
        Set<Long> salaryFileIdSet = calPersonMap.values().stream().map(calPerson -> calPerson.getLong("salaryfile.id")).collect(Collectors.toSet());
        // A salary file may relate to several tax files, so the relation rows are grouped by
        // salary file id.
        DynamicObjectCollection list = CalOperationHelper.getSalaryTaxFileRelData(salaryFileIdSet);
        Map<Long, List<DynamicObject>> fileMap = list.stream().collect(Collectors.groupingBy(obj -> obj.getLong("salaryfile.id")));
        // Each salary file must belong to only one person in the batch, because Collectors.toMap
        // throws IllegalStateException on a duplicate key.
        Map<Long, DynamicObject> salaryFileMap = calPersonMap.values().stream().collect(Collectors.toMap(obj -> obj.getLong("salaryfile.id"), obj -> obj));
        Set<Long> hasRelFileIdSet = list.stream().map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toSet());
        // What remains are files without any relation. Example: files A, B and C with relations
        // for A and C leave B, whose person fails with the no-tax-file message.
        salaryFileIdSet.removeAll(hasRelFileIdSet);
        if (salaryFileIdSet.size() > 0) {
            String msg = ResManager.loadKDString("薪资档案没有关联个税档案。", "TaxDataPushService_3", "swc-hscs-business", new Object[0]);
            this.dealQueryTaxFileFailData(calPersonMap, errorDataMap, calPersonList, salaryFileIdSet, msg, salaryFileMap);
        }
        // When no file has a relation, every person has already failed and the empty map is
        // returned.
        if (hasRelFileIdSet.size() == 0) {
            return salaryFileRelMap;
        }
        Map<String, Object> requestMap = new HashMap<>(16);
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        Map<String, Object> tempMap = null;
        DynamicObject tempCalPerson = null;
        // One request entry per related salary file, with the owning person's id as srcDataKey and
        // the set of candidate tax file ids.
        for (Map.Entry<Long, List<DynamicObject>> entry : fileMap.entrySet()) {
            tempMap = new HashMap<>(3);
            tempMap.put("salaryFile", entry.getKey());
            tempCalPerson = salaryFileMap.get(entry.getKey());
            tempMap.put("srcDataKey", String.valueOf(tempCalPerson.getLong("id")));
            tempMap.put("taxFiles", entry.getValue().stream().map(obj -> obj.getLong("taxfile")).collect(Collectors.toSet()));
            dataList.add(tempMap);
        }
        // Asks the service to return the taxpayer type and tax unit of the matched tax file.
        List<String> propList = new ArrayList<>(2);
        propList.add("taxpayertype");
        propList.add("taxunit");
        requestMap.put("props", propList);
        requestMap.put("operateKey", String.valueOf(this.calRecordId));
        requestMap.put("country", countryId);
        requestMap.put("srcType", "1");
        requestMap.put("payDate", payDate);
        requestMap.put("operator", RequestContext.get().getCurrUserId());
        requestMap.put("langCode", Lang.get().getLangTag());
        requestMap.put("data", dataList);
        CalUtils.printLog("matchTaxFiles request==>", requestMap);
        Map<String, Object> response = null;
        try {
            response = (Map<String, Object>) SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "matchCalTaxFiles", new Object[]{requestMap});
        } catch (Exception e) {
            logger.error("matchTaxFiles error,", e);
            String msg = ResManager.loadKDString("调用获取个税档案接口失败。", "TaxDataPushService_2", "swc-hscs-business", new Object[0]);
            // If the matching call fails, every related file's person fails with the same message.
            // Persons without a relation were already failed above.
            this.dealQueryTaxFileFailData(calPersonMap, errorDataMap, calPersonList, hasRelFileIdSet, msg, salaryFileMap);
            return salaryFileRelMap;
        }
        logger.info("matchTaxFiles end");
        if (!(boolean) response.get("success")) {
            logger.info("matchCalTaxFiles response fail");
            this.dealQueryTaxFileFailData(calPersonMap, errorDataMap, calPersonList, hasRelFileIdSet, (String) response.get("message"), salaryFileMap);
            return salaryFileRelMap;
        }

        List<Map<String, Object>> resultDataList = (List<Map<String, Object>>) response.get("data");
        String msg = ResManager.loadKDString("薪资档案关联的个税档案在当前期间内没有有效的版本。", "TaxDataPushService_4", "swc-hscs-business", new Object[0]);
        // A missing or empty data list fails every related file with the no-valid-version message.
        if (resultDataList == null || resultDataList.size() == 0) {
            this.dealQueryTaxFileFailData(calPersonMap, errorDataMap, calPersonList, hasRelFileIdSet, msg, salaryFileMap);
            return salaryFileRelMap;
        }

        String taxPayerTypeMsg = ResManager.loadKDString("薪资档案关联的个税档案在当前期间内没有找到纳税人类型信息。", "TaxDataPushService_7", "swc-hscs-business", new Object[0]);
        Boolean isSuccess = null;
        Map<String, Long> taxFileInfoMap = null;
        Long salaryFileId = null;
        DynamicObject calPerson = null;
        DynamicObject taxPayerType = null;
        DynamicObject taxUnit = null;
        // Each result row either records the matched tax file or fails the person of its salary
        // file.
        for (Map<String, Object> dataMap : resultDataList) {
            isSuccess = (Boolean) dataMap.get("success");
            // The salary file id is read back as a Long, and the taxpayer type and tax unit as
            // DynamicObjects.
            salaryFileId = (Long) dataMap.get("salaryFile");
            taxPayerType = (DynamicObject) dataMap.get("taxpayertype");
            // 匹配成功且存在纳税人类型时记录个税档案信息
            if (isSuccess != null && isSuccess && taxPayerType != null) {
                taxUnit = (DynamicObject) dataMap.get("taxunit");
                // A repeated salary file in the results reuses its map, so the later row's ids
                // overwrite the earlier ones.
                taxFileInfoMap = salaryFileRelMap.getOrDefault(salaryFileId, new HashMap<>(3));
                taxFileInfoMap.put("taxfile", (Long) dataMap.get("boid"));
                taxFileInfoMap.put("taxunit", taxUnit.getLong("id"));
                taxFileInfoMap.put("taxpayertype", taxPayerType.getLong("id"));
                salaryFileRelMap.put(salaryFileId, taxFileInfoMap);
            } else {
                // A failed match removes the person from calPersonMap. The message depends on
                // whether the taxpayer type was missing or the match itself failed.
                calPerson = salaryFileMap.get(salaryFileId);
                calPersonMap.remove(calPerson.getLong("id"));
                calPerson.set("calstatus", CalStateEnum.PUSHTAX_ERROR.getCode());
                calPersonList.add(calPerson);
                if (taxPayerType == null) {
                    errorDataMap.put(calPerson.getLong("id"), taxPayerTypeMsg);
                } else {
                    errorDataMap.put(calPerson.getLong("id"), msg);
                }
            }
        }
        return salaryFileRelMap;
    }

    /**
     * 处理个税查询失败逻辑
     *
     * @param calPersonMap  需排调数据
     * @param errorDataMap  错误数据
     * @param calPersonList 需产生计算结果全量保存数据
     * @param salaryFileIdSet 需要处理的薪资档案id
     * @param msg 异常信息
     * @param salaryFileMap salaryFileId与calPerson数据Map
     */
    private void dealQueryTaxFileFailData(Map<Long, DynamicObject> calPersonMap, Map<Long, String> errorDataMap, DynamicObjectCollection calPersonList,
                                          Set<Long> salaryFileIdSet, String msg, Map<Long, DynamicObject> salaryFileMap) {
        // Fails the person of each given salary file: removes them from calPersonMap, sets the
        // push-tax error state, queues the row for saving and records the message.
        DynamicObject calPerson = null;
        for (Long fileId : salaryFileIdSet) {
            calPerson = salaryFileMap.get(fileId);
            // File ids without a person in this batch are ignored.
            if (calPerson == null) {
                continue;
            }
            calPersonMap.remove(calPerson.getLong("id"));
            calPerson.set("calstatus", CalStateEnum.PUSHTAX_ERROR.getCode());
            calPersonList.add(calPerson);
            errorDataMap.put(calPerson.getLong("id"), msg);
        }
    }

    /**
     * 处理推送个税失败逻辑
     *
     * @param calPersonMap  需排调数据
     * @param errorDataMap  错误数据
     * @param calPersonList 需产生计算结果全量保存数据
     * @param msg 异常信息
     */
    private void dealPushTaxFailData(Map<Long, DynamicObject> calPersonMap, Map<Long, String> errorDataMap, DynamicObjectCollection calPersonList, String msg) {
        // Fails every person still in calPersonMap with the tax-calculation error state. The map
        // itself is left unchanged.
        DynamicObject calPerson = null;
        for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            calPerson = entry.getValue();
            errorDataMap.put(calPerson.getLong("id"), msg);
            calPerson.set("calstatus", CalStateEnum.TAXCAL_ERROR.getCode());
            calPersonList.add(calPerson);
        }
    }

    /**
     * Builds request items from one person's result rows: inputs (direction 1) for mapped pre-tax
     * items that have a value, and outputs (direction 2) for mapped after-tax items.
     */
    private List<Map<String, Object>> getItemDataMapList(List<DynamicObject> calTableList, Map<String, Object> pushParamMap, Long taxPayerTypeId, Set<String> errorSalaryItemNameSet) {
        List<Map<String, Object>> itemList = new ArrayList<>(10);
        Map<String, Map<String, String>> preSalaryTaxRelMap = (Map<String, Map<String, String>>) pushParamMap.get("preSalaryTaxRelMap");
        Map<String, Map<String, Map<String, String>>> afterSalaryTaxRelMap = (Map<String, Map<String, Map<String, String>>>) pushParamMap.get("afterSalaryTaxRelMap");
        Map<String, Object> itemMap = null;
        Map<String, String> tempMap = null;
        Map<String, String> salaryItemInfoMap = (Map<String, String>) pushParamMap.get("salaryItemInfoMap");
        List<Long> preSalaryItemIdList = (List<Long>) pushParamMap.get("preSalaryItemIdList");
        Set<String> preCategorySet = new HashSet<>(16);
        boolean isPreNoMatch = true;
        List<String> preErrorList = new ArrayList<>(10);
        List<String> afterErrorList = new ArrayList<>(10);
        String itemValue = null;
        Long salaryItemId = null;
        for (DynamicObject obj : calTableList) {
            salaryItemId = obj.getLong("hsas_caltableentry.salaryitem.id");
            // Result rows of items that are not pre-tax sources are ignored.
            if (!preSalaryItemIdList.contains(salaryItemId)) {
                continue;
            }
            // Lookup key is salary item id and taxpayer type id, for example 1001@7, matching the
            // keys built in buildTaxProjSchemeData.
            tempMap = preSalaryTaxRelMap.get(salaryItemId + "@" + taxPayerTypeId);
            if (tempMap == null) {
                // The names of pre-tax items with no mapping for this taxpayer type are collected
                // for the error message.
                preErrorList.add(salaryItemInfoMap.get(String.valueOf(salaryItemId)));
                continue;
            }
            itemValue = this.getItemValue(obj);
            logger.info("salaryitemid:{},itemValue:{}", salaryItemId, itemValue);
            if (SWCStringUtils.isNotEmpty(itemValue)) { //值为空的项目不录入
                itemMap = new HashMap<>(5);
                itemMap.put("taxItem", tempMap.get("taxitem"));
                itemMap.put("taxCategory", tempMap.get("taxcategory"));
                itemMap.put("dataDirect", "1"); // 数据方向：1-入参；2-出参
                itemMap.put("itemValueEnc", null);
                itemMap.put("itemValue", itemValue);
                itemList.add(itemMap);
                isPreNoMatch = false;
                // Records each tax category that received an input, so outputs are only requested
                // for those categories.
                preCategorySet.add(tempMap.get("taxcategory"));
            }
        }


        boolean isAfterNoMatch = true;
        // After-tax mappings are grouped by the taxpayer type id as a string, then keyed by salary
        // item id.
        Map<String, Map<String, String>> tempAfterSalaryTaxRelMap = afterSalaryTaxRelMap.get(String.valueOf(taxPayerTypeId));
        if (tempAfterSalaryTaxRelMap != null) {
            for (Map.Entry<String, Map<String, String>> entry : tempAfterSalaryTaxRelMap.entrySet()) {
                // Example: inputs only in category X, with after-tax mappings in X and Y: X's item
                // becomes an output, and Y's salary item name goes into afterErrorList.
                if (!preCategorySet.contains(entry.getValue().get("taxcategory"))) {
                    afterErrorList.add(salaryItemInfoMap.get(entry.getKey()));
                    continue;
                }
                itemMap = new HashMap<>(5);
                tempMap = entry.getValue();
                itemMap.put("taxItem", tempMap.get("taxitem"));
                itemMap.put("taxCategory", tempMap.get("taxcategory"));
                itemMap.put("dataDirect", "2"); // 数据方向：1-入参；2-出参
                itemMap.put("itemValueEnc", null);
                itemMap.put("itemValue", null);
                itemList.add(itemMap);
                isAfterNoMatch = false;
            }
        } else {
            // With no after-tax mapping for this taxpayer type, every after-tax item of the rule
            // is listed as unmatched.
            List<Long> afterSalaryItemIdList = (List<Long>) pushParamMap.get("afterSalaryItemIdList");
            afterSalaryItemIdList.stream().forEach(id -> afterErrorList.add(salaryItemInfoMap.get(String.valueOf(id))));
        }

        // Without any input, or without any output, the list is cleared and only the names of the
        // empty side are reported.
        if (isPreNoMatch) {
            errorSalaryItemNameSet.addAll(preErrorList);
            itemList.clear();
        }
        if (isAfterNoMatch) {
            errorSalaryItemNameSet.addAll(afterErrorList);
            itemList.clear();
        }
        return itemList;
    }

    /**
     * Converts the entry value to text according to the salary item's data type, so it can be sent
     * as itemValue.
     */
    private String getItemValue(DynamicObject obj) {
        long dataTypeId = obj.getLong("hsas_caltableentry.salaryitem.datatype.id");
        String itemValue = null;
        if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
            // toPlainString avoids exponent notation; for example 1E+3 is sent as 1000.
            itemValue = obj.getBigDecimal("hsas_caltableentry.calamountvalue").toPlainString();
        } else if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
            itemValue = obj.getBigDecimal("hsas_caltableentry.numvalue").toPlainString();
        } else if (dataTypeId == DataTypeEnum.STRING.getDbId()) {
            itemValue = obj.getString("hsas_caltableentry.textvalue");
        } else if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
            // Any other data type leaves the value null, and the caller adds an item only when the
            // value is not empty.
            itemValue = SWCDateTimeUtils.format(obj.getDate("hsas_caltableentry.datevalue"), "yyyy-MM-dd");
        }
        return itemValue;
    }

    /**
     * 按个税标识获取源和结果薪资项目
     * @param calRulevId 计算规则版本
     * @param salaryItemInfoMap 薪资id和name关系Map
     * @return 源或结果薪资项目id集合
     */
    private Map<String, List<Long>> getSourceOrResultItemMap(long calRulevId, Map<String, String> salaryItemInfoMap) {
        // Reads the salary items of the calculation rule version with their tax tag and name.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        QFilter filter = new QFilter("id", "=", calRulevId);
        DynamicObjectCollection calRuleCollection = helper.queryOriginalCollection("calruleitementry.salaryitem.taxtag,calruleitementry.salaryitem.id,calruleitementry.salaryitem.name", new QFilter[]{filter});
        List<Long> preSalaryItemIdList = new ArrayList<>(10);
        List<Long> afterSalaryItemIdList = new ArrayList<>(10);
        for (DynamicObject calRuleItem : calRuleCollection) {
            String taxTag = calRuleItem.getString("calruleitementry.salaryitem.taxtag");
            // Tag 1 marks a pre-tax source item and tag 2 an after-tax result item. Items with any
            // other tag are ignored and get no name entry.
            switch (taxTag) {
                case "1":
                    preSalaryItemIdList.add(calRuleItem.getLong("calruleitementry.salaryitem.id"));
                    salaryItemInfoMap.put(String.valueOf(calRuleItem.getLong("calruleitementry.salaryitem.id")), calRuleItem.getString("calruleitementry.salaryitem.name"));
                    break;
                case "2":
                    afterSalaryItemIdList.add(calRuleItem.getLong("calruleitementry.salaryitem.id"));
                    salaryItemInfoMap.put(String.valueOf(calRuleItem.getLong("calruleitementry.salaryitem.id")), calRuleItem.getString("calruleitementry.salaryitem.name"));
                    break;
                default:
                    break;

            }

        }
        // Both lists are returned under fixed keys that getMethodParamFromDB reads back.
        Map<String, List<Long>> itemMap = new HashMap<>(2);
        itemMap.put("preSalaryItemIdList", preSalaryItemIdList);
        itemMap.put("afterSalaryItemIdList", afterSalaryItemIdList);
        return itemMap;
    }

    /**
     * 构建个税项目方案数据
     *
     * @param taxProjSchemevId      个税项目映射方案版本id
     * @param preSalaryItemIdList   薪资源项目id
     * @param afterSalaryItemIdList 薪资结果项目id
     * @param pushParamMap          写入映射结果的推送参数
     */
    private void buildTaxProjSchemeData(long taxProjSchemevId, List<Long> preSalaryItemIdList,
                                        List<Long> afterSalaryItemIdList, Map<String, Object> pushParamMap) {

        // Pre-tax mapping keyed by salary item id and taxpayer type id, for example 1001@7, each
        // giving the tax category and tax item ids.
        Map<String, Map<String, String>> preSalaryTaxRelMap = new HashMap<>(16);
        SWCDataServiceHelper taxHelper = new SWCDataServiceHelper("hsbs_taxprojscheme");
        // Loads the tax item mapping scheme version whose salary and tax entries are read below.
        DynamicObject taxProjSchData = taxHelper.queryOne(taxProjSchemevId);
        Map<String, String> taxItemMapperSalaryMap = new HashMap<>(16);
        Map<String, String> salaryDataTypeMap = new HashMap<>(16);
        Map<String, String> tempMap = null;
        for (DynamicObject entry : taxProjSchData.getDynamicObjectCollection("salarymapentry")) {
            // Only salary mapping entries for the rule's pre-tax items are kept. A later entry
            // with the same key overwrites an earlier one.
            if (preSalaryItemIdList.contains(entry.getLong("presalaryitem.id"))) {
                tempMap = new HashMap<>(2);
                tempMap.put("taxcategory", String.valueOf(entry.getLong("pretaxcategory.id")));
                tempMap.put("taxitem", String.valueOf(entry.getLong("pretaxitem.id")));
                preSalaryTaxRelMap.put(entry.getLong("presalaryitem.id") + "@" + entry.getLong("pretaxcategory.taxpayertype.id"), tempMap);
            }
        }

        Map<String, Map<String, String>> tempAfterSalaryTaxMap = null;
        Map<String, Map<String, Map<String, String>>> afterSalaryTaxRelMap = new HashMap<>(16);
        for (DynamicObject entry : taxProjSchData.getDynamicObjectCollection("taxmapentry")) {
            // Only tax mapping entries for the rule's after-tax items are kept.
            if (!afterSalaryItemIdList.contains(entry.getLong("aftersalaryitem.id"))) {
                continue;
            }
            // Entries are grouped by taxpayer type id as a string, and the group is created the
            // first time a type appears.
            tempAfterSalaryTaxMap = afterSalaryTaxRelMap.get(String.valueOf(entry.getLong("aftertaxcategory.taxpayertype.id")));
            if (tempAfterSalaryTaxMap == null) {
                tempAfterSalaryTaxMap = new HashMap<>(16);
                afterSalaryTaxRelMap.put(String.valueOf(entry.getLong("aftertaxcategory.taxpayertype.id")), tempAfterSalaryTaxMap);
            }
            tempMap = new HashMap<>(2);
            tempMap.put("taxcategory", String.valueOf(entry.getLong("aftertaxcategory.id")));
            tempMap.put("taxitem", String.valueOf(entry.getLong("aftertaxitem.id")));
            tempAfterSalaryTaxMap.put(String.valueOf(entry.getLong("aftersalaryitem.id")), tempMap);
            salaryDataTypeMap.put(String.valueOf(entry.getLong("aftersalaryitem.id")), String.valueOf(entry.getLong("aftersalaryitem.datatype.id")));
            // Key tax item id@@tax category id, the same format as getTaxItemValue's keys, mapping
            // a returned value back to its after-tax salary item.
            taxItemMapperSalaryMap.put(entry.getLong("aftertaxitem.id") + "@@" + entry.getLong("aftertaxcategory.id"), String.valueOf(entry.getLong("aftersalaryitem.id")));
        }
        // These four maps become part of the parameters that are cached as JSON and read back by
        // getItemDataMapList and the result-table helper.
        pushParamMap.put("preSalaryTaxRelMap", preSalaryTaxRelMap);
        pushParamMap.put("afterSalaryTaxRelMap", afterSalaryTaxRelMap);
        pushParamMap.put("taxItemMapperSalaryMap", taxItemMapperSalaryMap);
        pushParamMap.put("salaryDataTypeMap", salaryDataTypeMap);
    }
}
