/*
 * Pulls individual income tax results for the calculation persons of one task, record and batch
 * from the remote tax service, writes them into the calculation results and starts the after-tax
 * calculation for successful persons. pullTaxData loads the persons once and hands them to
 * batchPullTax in batches of BATCH_SIZE, in the order of the given id list. batchPullTax resets
 * the counters, runs pullTax, and in its finally block reports progress and logs an operation
 * record. pullTax keeps back persons never pushed, calls the service, sorts each answer through
 * handleResponseData, clears old tax items, then saves everything in a new transaction.
 * successCount and failCount are instance fields shared by these methods, so one instance should
 * run one batch at a time.
 */
package kd.swc.hscs.business.cal.tax.service;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.CalOperationVO;

/**
 * 拉取个税计算结果服务
 */
public class TaxDataPullService {
    private static final Log logger = LogFactory.getLog(TaxDataPullService.class);
    /**
     * Number of persons sent in one service request and saved in one transaction.
     */
    private static final int BATCH_SIZE = 500;
    /**
     * Reset at the start of each batch, raised in handleResponseData for each person answered with
     * status 200–399, and read by batchPullTax when reporting progress.
     */
    private int successCount;
    /**
     * Set by pullTax to the size of its error map, or to the whole batch size when pullTax throws.
     */
    private int failCount;
    private final long calTaskId;
    private final long calRecordId;
    private final long calBatchId;

    public TaxDataPullService(long calTaskId, long calRecordId, long calBatchId) {
        this.calTaskId = calTaskId;
        this.calRecordId = calRecordId;
        this.calBatchId = calBatchId;
    }

    /**
     * 拉取个税计算结果，写入计算结果并自动进行税后计算
     * @param calPersonIdList 计算人员id
     * @param resultCheck 是否结果校验
     */
    public void pullTaxData(List<Long> calPersonIdList, boolean resultCheck) {
        logger.info("pullTaxData begin,recordId = {},calBatchId={}", calRecordId, calBatchId);
        // If the record's calculation was terminated, nothing is queried, pulled or saved.
        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        DynamicObject[] calPersons = calPersonHelper.query("id,calresultid,calstatus,pushtime,pulltime,name,filenumber,taxstatus,salaryfile.id,personhrv.personindexid", new QFilter[]{filter});
        Map<Long, DynamicObject> allCalPersonMap = new LinkedHashMap<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            allCalPersonMap.put(calPerson.getLong("id"), calPerson);
        }
        // 分批拉取，每批500人
        for (List<Long> tempList : SWCListUtils.split(calPersonIdList, BATCH_SIZE)) {
            Map<Long, DynamicObject> calPersonMap = new LinkedHashMap<>(tempList.size());
            for (Long calPersonId : tempList) {
                DynamicObject calPerson = allCalPersonMap.get(calPersonId);
                if (calPerson != null) {
                    calPersonMap.put(calPersonId, calPerson);
                }
            }
            // A batch whose ids all failed to match a person is skipped, so no progress or
            // operation record is written for it.
            if (!calPersonMap.isEmpty()) {
                this.batchPullTax(calPersonMap, resultCheck);
            }
        }
        logger.info("pullTaxData end,recordId = {},calBatchId={}", calRecordId, calBatchId);
    }

    private void batchPullTax(Map<Long, DynamicObject> calPersonMap, boolean resultCheck) {
        // The counters must be cleared here, because otherwise the previous batch's counts would
        // be reported for this one.
        successCount = 0;
        failCount = 0;
        Date startDate = new Date();
        try {
            this.pullTax(calPersonMap, resultCheck);
        } catch (Exception e) {
            logger.error("pull tax error,", e);
            // 异常时整批记为失败
            successCount = 0;
            failCount = calPersonMap.size();
            String msg = ResManager.loadKDString("拉取个税计算结果过程中，处理失败。", "TaxDataPullService_0", "swc-hscs-business");
            CalOperationHelper.handleFailData(calPersonMap, FailureTypeEnum.CALTAX_FAIL.getCode(), msg, CalStateEnum.TAXCAL_ERROR.getCode(), calTaskId, calRecordId);
        } finally {
            // Progress and the operation record are written for every batch that reaches pullTax,
            // including when pullTax returned early because of termination.
            CalOperationHelper.updateTaxCalProgress(successCount, failCount, calRecordId, calTaskId);
            CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), "pullTax", successCount, failCount);
            CalUtils.addCalOperation(calRecordId, calBatchId, OperationTypeEnum.PUSHTAX.getCode(), startDate, operationVO);
        }
    }

    @SuppressWarnings("unchecked")
    private void pullTax(Map<Long, DynamicObject> calPersonMap, boolean resultCheck) throws ParseException {
        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }
        // Maps person id to failure message. Its keys decide which calculation details are marked
        // failed and which persons have their calculation mutex released, and its size becomes
        // failCount.
        Map<Long, String> errorDataMap = new HashMap<>(16);
        // Collects every person whose status fields were changed; all of them are saved to
        // hsas_calperson in the transaction below.
        DynamicObjectCollection calPersonList = new DynamicObjectCollection();
        // 未推送个税的人员不能拉取
        String noPushMsg = ResManager.loadKDString("未推送个税，不能拉取个税计算结果。", "TaxDataPullService_1", "swc-hscs-business");
        Map<Long, DynamicObject> pullCalPersonMap = new LinkedHashMap<>(calPersonMap.size());
        for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            DynamicObject calPerson = entry.getValue();
            String taxStatus = calPerson.getString("taxstatus");
            // A person with an empty or UNPUSH tax status is failed without being sent; any other
            // status, such as already pulled, is sent again.
            if (SWCStringUtils.isEmpty(taxStatus) || TaxStateEnum.UNPUSH.getCode().equals(taxStatus)) {
                errorDataMap.put(entry.getKey(), noPushMsg);
                calPerson.set("calstatus", CalStateEnum.TAXCAL_ERROR.getCode());
                calPersonList.add(calPerson);
            } else {
                pullCalPersonMap.put(entry.getKey(), calPerson);
            }
        }
        TaxDataPushService pushService = new TaxDataPushService(calTaskId, calRecordId, calBatchId);
        // The cached push parameters supply the task number, pay date, country and currency for
        // the request, and the tax-to-salary item mapping used by removeTaxResultItems.
        Map<String, Object> pushParamMap = pushService.getMethodParamFromCache(calTaskId, calRecordId);
        Map<Long, Map<String, String>> calPersonItemValMap = new HashMap<>(pullCalPersonMap.size());
        // Stays null unless the call succeeds; it is only stored for successful persons, so no
        // null currency reaches the results.
        Long currencyId = null;
        if (!pullCalPersonMap.isEmpty()) {
            Map<String, Object> request = getPullTaxRequest(pushParamMap, pullCalPersonMap);
            CalUtils.printLog("pullTax request==>", request);
            Map<String, Object> response = null;
            String failMsg = null;
            try {
                // A thrown call is turned into a message so that each sent person fails with it
                // instead of the whole batch aborting.
                response = (Map<String, Object>) SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "pullCalResult", new Object[]{request});
            } catch (Exception e) {
                logger.error("invokeTaxPull fail", e);
                failMsg = ResManager.loadKDString("调用个税拉取接口失败。", "TaxDataPullService_2", "swc-hscs-business");
            }
            // Checked again after the remote call; if terminated, nothing from the response is
            // written.
            if (CalUtils.isTerminationCal(calRecordId)) {
                return;
            }
            CalUtils.printLog("pullTax response==>", response);
            // The call also fails when the response is null or "success" is not Boolean.TRUE (a
            // String "true" fails too). For example, {"success": false, "message": ""} falls back
            // to the default message.
            if (failMsg == null && (response == null || !Boolean.TRUE.equals(response.get("success")))) {
                failMsg = response == null ? null : (String) response.get("message");
                if (SWCStringUtils.isEmpty(failMsg)) {
                    failMsg = ResManager.loadKDString("调用个税拉取接口失败。", "TaxDataPullService_2", "swc-hscs-business");
                }
            }
            if (failMsg != null) {
                for (Map.Entry<Long, DynamicObject> entry : pullCalPersonMap.entrySet()) {
                    errorDataMap.put(entry.getKey(), failMsg);
                    entry.getValue().set("calstatus", CalStateEnum.TAXCAL_ERROR.getCode());
                    calPersonList.add(entry.getValue());
                }
            } else {
                // A missing currency parses "null" and throws NumberFormatException, which
                // batchPullTax turns into a whole-batch failure.
                currencyId = Long.parseLong(String.valueOf(response.get("currency")));
                handleResponseData((List<Map<String, Object>>) response.get("data"), pullCalPersonMap, errorDataMap, calPersonItemValMap, calPersonList);
            }
        }
        // The count covers unpushed persons, failed calls, statuses outside 100–399 and unanswered
        // persons. A person still in calculation (status 100–199) counts as neither success nor
        // failure.
        failCount = errorDataMap.size();
        // 拉取成功的人员写入个税结果项目
        Map<Long, DynamicObject> successCalPersonMap = new LinkedHashMap<>(calPersonItemValMap.size());
        Map<Long, Long> taxCurrencyMap = new HashMap<>(calPersonItemValMap.size());
        // Only persons answered with status 200–399 have item values, so only they get results
        // written and all of them share the response currency.
        for (Long calPersonId : calPersonItemValMap.keySet()) {
            successCalPersonMap.put(calPersonId, calPersonMap.get(calPersonId));
            taxCurrencyMap.put(calPersonId, currencyId);
        }
        // 重新拉取时先移除已写入的个税结果项目，避免重复
        removeTaxResultItems(successCalPersonMap, pushParamMap);
        // Item values keyed "taxItem@@taxCategory" are passed with the push parameters.
        // removeTaxResultItems has already saved its removals with its own update, before and
        // outside the transaction below.
        DynamicObject[] updateCalTableArray = CalOperationHelper.addCalTableEntryDataAndReturn(pushParamMap, calPersonItemValMap,
                successCalPersonMap, taxCurrencyMap, calTaskId, false, new HashMap<>(0));
        DynamicObject[] updateCalDetailArray = getUpdateCalDetailData(errorDataMap);
        // Only failed persons are collected here. Persons still in calculation are saved but keep
        // their mutex; personhrv.personindexid is loaded by the query in pullTaxData.
        List<Long> personIndexIdList = new ArrayList<>(errorDataMap.size());
        for (DynamicObject calPerson : calPersonList) {
            if (errorDataMap.containsKey(calPerson.getLong("id"))) {
                personIndexIdList.add(calPerson.getLong("personhrv.personindexid"));
            }
        }
        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }
        // The detail, table and person updates and the mutex release commit or roll back together,
        // apart from any caller transaction. A rollback rethrows, and batchPullTax then fails the
        // whole batch.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
            if (updateCalDetailArray.length > 0) {
                helper.update(updateCalDetailArray);
            }
            if (updateCalTableArray.length > 0) {
                // The same helper is reused by switching its entity name, saving details, then
                // tables, then persons.
                helper.setEntityName("hsas_caltable");
                helper.update(updateCalTableArray);
            }
            if (!calPersonList.isEmpty()) {
                helper.setEntityName("hsas_calperson");
                helper.update(calPersonList.toArray(new DynamicObject[0]));
            }
            // 失败人员释放计算互斥
            if (!personIndexIdList.isEmpty()) {
                CalUtils.deleteSalaryCalMutexData(personIndexIdList, calTaskId);
            }
            txHandle.commit();
        } catch (Exception e) {
            logger.error("save pull data fail,", e);
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            txHandle.close();
        }
        // 拉取成功的人员自动进行税后计算
        if (!successCalPersonMap.isEmpty()) {
            CalOperationHelper.autoCalAfterTax(new ArrayList<>(successCalPersonMap.keySet()), calTaskId, calRecordId, calBatchId,
                    resultCheck, false, new HashMap<>(0));
        }
    }

    private Map<String, Object> getPullTaxRequest(Map<String, Object> pushParamMap, Map<Long, DynamicObject> calPersonMap) {
        List<Map<String, Object>> dataList = new ArrayList<>(calPersonMap.size());
        for (Long calPersonId : calPersonMap.keySet()) {
            Map<String, Object> data = new HashMap<>(1);
            // Each sent person is keyed by its calculation person id as text. handleResponseData
            // matches the response's "dataKey" back to this id.
            data.put("srcDataKey", String.valueOf(calPersonId));
            dataList.add(data);
        }
        Map<String, Object> request = new HashMap<>(16);
        request.put("srcType", "1");
        request.put("calTaskNumber", pushParamMap.get("calTaskNumber"));
        request.put("payDate", pushParamMap.get("payDate"));
        request.put("country", pushParamMap.get("country"));
        request.put("currency", pushParamMap.get("currency"));
        request.put("operator", RequestContext.get().getCurrUserId());
        request.put("langCode", Lang.get().getLangTag());
        // The calculation record id is sent as the operation key.
        request.put("operateKey", String.valueOf(calRecordId));
        request.put("data", dataList);
        return request;
    }

    /**
     * 处理拉取结果：200-399已计算，100-199计算中，400及以上失败
     */
    @SuppressWarnings("unchecked")
    private void handleResponseData(List<Map<String, Object>> data, Map<Long, DynamicObject> calPersonMap, Map<Long, String> errorDataMap,
                                    Map<Long, Map<String, String>> calPersonItemValMap, DynamicObjectCollection calPersonList) {
        // Records which sent persons appear in the response, so the final loop can fail the rest.
        // Entries for ids not in this batch are ignored.
        Set<Long> answeredIdSet = new HashSet<>(16);
        for (Map<String, Object> dataMap : data) {
            Long calPersonId = Long.valueOf(String.valueOf(dataMap.get("dataKey")));
            DynamicObject calPerson = calPersonMap.get(calPersonId);
            if (calPerson == null) {
                continue;
            }
            answeredIdSet.add(calPersonId);
            int status = ((Number) dataMap.get("status")).intValue();
            // For example, status 250 is a success and 150 only resets the tax status to PUSHED
            // with calstatus unchanged. Statuses 404 and 50 both take the failure branch, because
            // anything outside 100–399 fails.
            if (status >= 200 && status < 400) {
                calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
                calPerson.set("taxstatus", TaxStateEnum.PULLED.getCode());
                calPerson.set("pulltime", new Date());
                calPersonItemValMap.put(calPersonId, getTaxItemValue((List<Map<String, Object>>) dataMap.get("items")));
                successCount++;
            } else if (status >= 100 && status < 200) {
                calPerson.set("taxstatus", TaxStateEnum.PUSHED.getCode());
            } else {
                // The service message is stored as given and may be null.
                errorDataMap.put(calPersonId, (String) dataMap.get("message"));
                calPerson.set("calstatus", CalStateEnum.TAXCAL_ERROR.getCode());
            }
            calPersonList.add(calPerson);
        }
        // 个税服务未返回的人员记为失败
        String msg = ResManager.loadKDString("个税服务未返回该人员的计算结果。", "TaxDataPullService_3", "swc-hscs-business");
        // For example, if five persons are sent and three are answered, the other two fail with
        // this message.
        for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            if (!answeredIdSet.contains(entry.getKey())) {
                errorDataMap.put(entry.getKey(), msg);
                entry.getValue().set("calstatus", CalStateEnum.TAXCAL_ERROR.getCode());
                calPersonList.add(entry.getValue());
            }
        }
    }

    private Map<String, String> getTaxItemValue(List<Map<String, Object>> taxItemList) {
        Map<String, String> taxItemValueMap = new HashMap<>(16);
        // A success with no items list still counts as a success but writes no item values.
        if (taxItemList == null) {
            return taxItemValueMap;
        }
        // 与个税项目映射方案的键一致：个税项目@@个税种类
        for (Map<String, Object> item : taxItemList) {
            // For example, taxItem "A" with taxCategory "B" and itemValue 12.5 gives key "A@@B"
            // and value "12.5". A null itemValue is kept as null.
            taxItemValueMap.put(item.get("taxItem") + "@@" + item.get("taxCategory"), item.get("itemValue") == null ? null : String.valueOf(item.get("itemValue")));
        }
        return taxItemValueMap;
    }

    /**
     * 移除计算结果中已有的个税结果项目（非分段）
     */
    @SuppressWarnings("unchecked")
    private void removeTaxResultItems(Map<Long, DynamicObject> calPersonMap, Map<String, Object> pushParamMap) {
        // Nothing to clear when no person succeeded.
        if (calPersonMap.isEmpty()) {
            return;
        }
        Set<Long> resultItemIdSet = new HashSet<>(16);
        Map<String, String> taxItemMapperSalaryMap = (Map<String, String>) pushParamMap.get("taxItemMapperSalaryMap");
        if (taxItemMapperSalaryMap != null) {
            // The mapping's values are salary item ids stored as text; only those items are
            // removed.
            taxItemMapperSalaryMap.values().forEach(id -> resultItemIdSet.add(Long.valueOf(id)));
        }
        if (resultItemIdSet.isEmpty()) {
            return;
        }
        List<Long> calTableIdList = new ArrayList<>(calPersonMap.size());
        // Each person's calculation table is found through calresultid and must also belong to
        // this task.
        calPersonMap.values().forEach(calPerson -> calTableIdList.add(calPerson.getLong("calresultid")));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", calTableIdList);
        filter.and("caltask", "=", calTaskId);
        List<DynamicObject> updateList = new ArrayList<>(calTableIdList.size());
        for (DynamicObject calTable : helper.query("id,hsas_caltableentry", new QFilter[]{filter})) {
            DynamicObjectCollection entryList = calTable.getDynamicObjectCollection("hsas_caltableentry");
            // Only entries with slprorationindex 0 whose salary item is a mapped tax item are
            // removed, so re-pulling replaces the old values instead of adding duplicates. Other
            // entries are kept.
            boolean removed = entryList.removeIf(entry -> resultItemIdSet.contains(entry.getLong("salaryitem.id"))
                    && entry.getInt("slprorationindex") == 0);
            // Tables with nothing removed are left unsaved.
            if (!removed) {
                continue;
            }
            // Entries are renumbered contiguously from 1; for example, seq 1,2,3 with 2 removed
            // becomes 1,2.
            int seq = 1;
            for (DynamicObject entry : entryList) {
                entry.set("seq", seq++);
            }
            updateList.add(calTable);
        }
        if (!updateList.isEmpty()) {
            helper.update(updateList);
        }
    }

    /**
     * 失败人员的计算明细记为个税计算失败
     */
    private DynamicObject[] getUpdateCalDetailData(Map<Long, String> errorDataMap) {
        // An empty array lets pullTax skip the detail update.
        if (errorDataMap.isEmpty()) {
            return new DynamicObject[0];
        }
        // Details are looked up by the same person ids as the error map. Failed persons without a
        // detail are skipped.
        Map<Long, DynamicObject> calDetailMap = CalOperationHelper.getCalDetailsDataMap(errorDataMap.keySet(), calTaskId, calRecordId);
        List<DynamicObject> calDetailList = new ArrayList<>(calDetailMap.size());
        for (Map.Entry<Long, String> entry : errorDataMap.entrySet()) {
            DynamicObject calDetail = calDetailMap.get(entry.getKey());
            if (calDetail == null) {
                continue;
            }
            // The error element is set to a fixed "-", and the failure message is the one recorded
            // for that person.
            calDetail.set("failtype", FailureTypeEnum.CALTAX_FAIL.getCode());
            calDetail.set("errorelement", "-");
            calDetail.set("failmsg", entry.getValue());
            calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
            calDetailList.add(calDetail);
        }
        return calDetailList.toArray(new DynamicObject[0]);
    }
}
