/*
 * Helpers for a payroll calculation run identified by a calculation record id: they build failure
 * records and operation logs, publish save and batch messages, and keep stored counts and cached
 * progress in step. updateSaveProcess ties the pieces together. It adds a batch's counts to the
 * record row through updateCalRecord under one distributed lock, then bumps the cached stage
 * progress through updateCalProgress under a second lock. It then marks the payroll task as
 * processing and releases the task's calculation lock once the totals reach the record's total. A
 * cancel flag in the per-record app cache is read by updateCalRecord after locking, and
 * releaseCalCacheData removes per-record cache entries; the other methods are stateless builders
 * and lookups.
 */
package kd.swc.hscs.business.cal.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.mq.BatchCalPublisher;
import kd.swc.hscs.business.mq.DataSavePublisher;
import kd.swc.hscs.common.constants.TaxRateConstants;
import kd.swc.hscs.common.vo.CalOperationVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultVO;

/**
 * All members are static; shared state lives only in the distributed locks, the app caches keyed
 * by record id and the database rows the methods update.
 */
public class CalUtils {

    private static final Log logger = LogFactory.getLog(CalUtils.class);

    /**
     * 将计算失败人员和失败原因转换为calRecordVO
     */
    public static List<CalRecordVO> getCalRecordList(List<Long> calPersonIdList, String msg,
                                                     String failType, String errorElement) {
        // Null or empty input yields a new empty list, never null, so callers can iterate without
        // checks.
        if (calPersonIdList == null || calPersonIdList.size() == 0) {
            return new ArrayList<>(0);
        }
        List<CalRecordVO> calRecordList = new ArrayList<>(calPersonIdList.size());
        CalRecordVO calRecord = null;
        // One VO per id in input order; a repeated id produces a repeated record, and every record
        // shares the same message, fail type and error element.
        for (Long calPersonId : calPersonIdList) {
            calRecord = getCalRecordObj(calPersonId, msg, failType, errorElement);
            calRecordList.add(calRecord);
        }
        return calRecordList;
    }

    /**
     * 根据人员、失败原因、失败类型、错误要素构造计算记录VO
     */
    public static CalRecordVO getCalRecordObj(Long calPersonId, String msg, String failType, String errorElement) {
        CalRecordVO calRecord;
        calRecord = new CalRecordVO();
        // A null id becomes the text "null" here, because String.valueOf resolves to its Object
        // overload.
        calRecord.setCalPersonId(String.valueOf(calPersonId));
        calRecord.setFailMsg(msg);
        // Every record built here gets the fixed status code "2", whatever the fail type.
        calRecord.setCalStatus("2");
        calRecord.setFailType(failType);
        calRecord.setErrorElement(errorElement);
        return calRecord;
    }

    /**
     * 发送保存计算结果的消息
     */
    public static void sendSaveMessage(String calBatchId, String calTaskId, String recordId,
                                       String resultCacheKey, String calType, boolean resultCheck,
                                       List<Long> calPersonIdList) {
        // The consumer of the save queue reads these keys, so renaming one breaks the save step;
        // the list of person ids is placed in the map as passed.
        Map<String, Object> mqMap = new HashMap<>(8);
        mqMap.put("calTaskId", calTaskId);
        mqMap.put("calRecordId", recordId);
        mqMap.put("calBatchId", calBatchId);
        mqMap.put("result_cache_key", resultCacheKey);
        mqMap.put("calType", calType);
        mqMap.put("resultcheck", resultCheck);
        mqMap.put("calPersonIdList", calPersonIdList);
        // Send time in epoch milliseconds, stamped when the map is built rather than taken from
        // any argument.
        mqMap.put("mqSendTime", System.currentTimeMillis());
        DataSavePublisher.publishSaveCalResultMsg(mqMap);
    }

    /**
     * The counts packed here are later serialized as JSON into the description column by
     * addCalOperation.
     */
    public static CalOperationVO genCalOperationObj(String traceId, String calType, int successCount, int failCount) {
        CalOperationVO operationVO = new CalOperationVO();
        operationVO.setCalType(calType);
        operationVO.setTraceId(traceId);
        operationVO.setSuccessCount(successCount);
        operationVO.setFailCount(failCount);
        return operationVO;
    }

    public static void addCalOperation(long recordId, long batchId, String opType, Date startDate,
                                       CalOperationVO operationVO) {
        // The whole insert is wrapped so that a failure only logs and never interrupts the
        // calculation that is being recorded.
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caloperation");
            DynamicObject obj = helper.generateEmptyDynamicObject();
            obj.set("record", recordId);
            obj.set("batch", batchId);
            obj.set("optype", opType);
            obj.set("starttime", startDate);
            // End time is the moment of logging, so the row spans from the caller's startDate to
            // now; the three timestamps come from separate new Date() calls and can differ by
            // milliseconds.
            obj.set("endtime", new Date());
            obj.set("createtime", new Date());
            obj.set("modifytime", new Date());
            obj.set("creator", RequestContext.get().getCurrUserId());
            obj.set("modifier", RequestContext.get().getCurrUserId());
            String desc = SerializationUtils.toJsonString(operationVO);
            // JSON longer than 255 characters is cut to its first 254, e.g. a 300-character
            // description is stored as 254 characters.
            if (desc != null && desc.length() > 255) {
                desc = desc.substring(0, 254);
            }
            obj.set("description", desc);
            helper.saveOne(obj);
        } catch (Exception ex) {
            logger.error("addCalOperation error.", ex);
        }

    }

    public static void sendBatchCalMessage(Map<String, Object> params) {
        BatchCalPublisher.publishBatchCalMsg(params);
    }

    /**
     * calResultVO部分属性克隆
     */
    public static CalResultVO cloneCalResultProp(CalResultVO calResult) {
        // Only the show type and salary item id are copied; proration is reset to zero and every
        // other field keeps the VO's defaults.
        CalResultVO calResultVO = new CalResultVO();
        calResultVO.setDataShowType(calResult.getDataShowType());
        calResultVO.setSalaryItemId(calResult.getSalaryItemId());
        calResultVO.setProration(BigDecimal.ZERO);
        return calResultVO;
    }

    /**
     * 获取消息发布器
     */
    public static MessagePublisher createAndGetPublisher(String region, String queueName) {
        return MQFactory.get().createSimplePublisher(region, queueName);
    }

    /**
     * 向 swc 区域的队列发布一条消息
     */
    public static void publish(String queueName, Map<String, Object> params) {
        MessagePublisher publisher = createAndGetPublisher("swc", queueName);
        // The finally block closes the publisher even when publish throws, and that exception
        // still propagates to the caller.
        try {
            publisher.publish(params);
        } finally {
            publisher.close();
        }
    }

    /**
     * 类型转换，String--->Long
     */
    public static Set<Long> listStringToSetLong(List<String> ids) {
        // Null input gives an empty set; duplicate ids collapse to one entry, and a null or
        // non-numeric element makes Long.valueOf throw NumberFormatException.
        Set<Long> idSet = new HashSet<>(16);
        if (ids == null) {
            return idSet;
        }
        for (String id : ids) {
            idSet.add(Long.valueOf(id));
        }
        return idSet;
    }

    /**
     * 更新计算记录，累加模式，增加锁，确保同步
     *
     * @return 标识本次更新后是否计算结束
     */
    public static boolean updateCalRecord(int successCount, int failCount, long recordId) {
        boolean isCalFinish = false;

        // The lock is per record, so concurrent batches of one record serialize their
        // read-add-write; without it two batches could read the same counts and one increment
        // would be lost.
        String lockKey = "_updateCalRecordCount_" + recordId;
        DLock lock = DLock.create(lockKey);
        try {
            // If the lock is not obtained within 1000 * 60 * 2 = 120000, the error is logged and
            // false is returned with no counts added.
            if (lock.tryLock(1000 * 60 * 2)) {

                // 如果终止计算，跳过更新
                // 重新获取锁之后再判断
                if (isTerminationCal(recordId)) {
                    // Returning false here means a cancelled run is never marked finished on this
                    // path, and nothing is written.
                    return isCalFinish;
                }

                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");

                DynamicObject obj = helper.queryOne(
                    "id,sucesscount,failcount,totalcount,calstatus,endtime,modifytime", recordId);

                int existSuccessCount = obj.getInt("sucesscount");
                int existFailCount = obj.getInt("failcount");

                // Counts accumulate, e.g. stored 40 success and 5 failed plus a batch of 4 and 1
                // gives 44 and 6; with totalcount 50, 44 + 6 = 50, so the run is marked finished.
                existSuccessCount += successCount;
                existFailCount += failCount;

                int totalCount = obj.getInt("totalcount");
                int caledCount = existSuccessCount + existFailCount;

                obj.set("sucesscount", existSuccessCount);
                obj.set("failcount", existFailCount);
                // Finishing needs exact equality of the summed counts with totalcount; while the
                // sum is below the total only the counts and modify time change.
                if (totalCount == caledCount) {
                    // 更新计算请求状态为已完成
                    CalRequestHelper.updateCalRequest(recordId, CalRequestStatusEnum.FINISHED.getCode());
                    // 设置计算状态为已计算，设置计算完成时间
                    obj.set("calstatus", "2");
                    obj.set("endtime", new Date());
                    isCalFinish = true;
                }

                obj.set("modifytime", new Date());
                // Counts, status and end time are written together in one update while the lock is
                // still held.
                helper.updateOne(obj);
            } else {
                logger.error("updateCalRecord tryLock fail,recordId={}", recordId);
            }
        } finally {
            lock.unlock();
        }

        return isCalFinish;
    }

    /**
     * 更新进度，自动处理前算后算的进度
     */
    public static void updateCalProgress(int succCount, int failCount, ISWCAppCache appCache, String calType,
                                         long recordId) {
        // A different lock from updateCalRecord, waiting up to 30000, so record counts and cache
        // progress are guarded separately.
        String lockKey = "_swcCalUpdateSaveProcess_" + recordId;
        DLock lock = DLock.create(lockKey);
        try {
            if (lock.tryLock(1000 * 30)) {
                // The pre-tax key is the only cache entry checked before any progress key is
                // updated.
                Map<String, Integer> calProgressMap =
                    appCache.get(String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId), Map.class);
                // 缓存为空时从DB中获取计算进度更新到缓存
                if (calProgressMap == null) {
                    // When that entry is missing, progress is rebuilt from the database and this
                    // batch's counts are not applied to the cache.
                    FormulaCacheUtils.updateCalProgressFromDB(recordId);
                    return;
                }

                // A null calType throws NullPointerException in this switch; it is caught below,
                // logged, and the lock is still released.
                switch (calType) {
                    // 按计算类型更新各阶段的进度
                    case "preTaxCal":
                        // Pre-tax successes count only in the pre-tax stage, while its failures
                        // are also added as failed to the tax and overall record stages.
                        FormulaCacheUtils.updateProgress(appCache, succCount, failCount, 0,
                            String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId));
                        if (failCount > 0) {
                            FormulaCacheUtils.updateProgress(appCache, 0, failCount, 0,
                                String.format(Locale.ROOT, "tax_cal_progress_%s", recordId));
                            FormulaCacheUtils.updateProgress(appCache, 0, failCount, 0,
                                String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
                        }
                        break;
                    case "afterTaxCal":
                        FormulaCacheUtils.updateProgress(appCache, succCount, failCount, 0,
                            String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
                        break;
                    case "onlyPreTaxCal":
                        FormulaCacheUtils.updateProgress(appCache, succCount, failCount, 0,
                            String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId));
                        // For only-pre-tax with 8 successes and 2 failures: pre-tax gets 8 and 2,
                        // while tax and record stages each get 0 in the first count slot, 2
                        // failed, and 8 in the third slot.
                        FormulaCacheUtils.updateProgress(appCache, 0, failCount, succCount,
                            String.format(Locale.ROOT, "tax_cal_progress_%s", recordId));
                        FormulaCacheUtils.updateProgress(appCache, 0, failCount, succCount,
                            String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
                        break;
                    // Tax calculation and tax pulling share one branch: successes go to the tax
                    // stage and failures are also added to the overall stage.
                    case "taxCal":
                    case "pullTax":
                        FormulaCacheUtils.updateProgress(appCache, succCount, failCount, 0,
                            String.format(Locale.ROOT, "tax_cal_progress_%s", recordId));
                        if (failCount > 0) {
                            FormulaCacheUtils.updateProgress(appCache, 0, failCount, 0,
                                String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
                        }
                        break;
                    case "cal":
                        // Plain calculation moves the pre-tax and overall stages by the same
                        // counts and leaves the tax stage untouched.
                        FormulaCacheUtils.updateProgress(appCache, succCount, failCount, 0,
                            String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId));
                        FormulaCacheUtils.updateProgress(appCache, succCount, failCount, 0,
                            String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
                        break;
                    default:
                        // An unknown type only logs; no progress is changed.
                        logger.info("no match calType，recordId={},calType={}", recordId, calType);
                }
            } else {
                logger.error("updateSaveProcess tryLock fail,recordId={},calType={}", recordId, calType);
            }
        } catch (Exception ex) {
            logger.error("updateSaveProcess error.", ex);
        } finally {
            lock.unlock();
        }
    }

    public static boolean updateSaveProcess(int succCount, int failCount, ISWCAppCache appCache, String calType,
                                            Long taskId, Long recordId) {
        // The returned flag is true only when updateCalRecord saw the totals reach the record's
        // total count on this call.
        boolean isCalFinish = false;

        // 后算、仅前算和普通计算累加成功与失败人数
        if (SWCStringUtils.equals(calType, "afterTaxCal")
            || SWCStringUtils.equals(calType, "onlyPreTaxCal")
            || SWCStringUtils.equals(calType, "cal")) {
            isCalFinish = updateCalRecord(succCount, failCount, recordId);
        } else {
            // 其他计算类型只累加失败人数
            if (failCount > 0) {
                // Other types with zero failures skip the record update entirely, e.g. taxCal with
                // 10 successes and 0 failures leaves the counts unchanged and returns false.
                isCalFinish = updateCalRecord(0, failCount, recordId);
            }
        }

        // 更新progress
        updateCalProgress(succCount, failCount, appCache, calType, recordId);
        // The task is set to processing on every call, including the one that finishes the run.
        PayrollTaskHelper.updateCalPayRollTaskStatus(taskId, CalPayrollTaskStateEnum.CALPROCESSING.getCode());

        // 如果计算结束，释放计算任务的锁
        if (isCalFinish) {
            // The task's calculation lock is released only after the call that completes the
            // totals, so a partially saved run keeps the task locked.
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId),
                CalPersonOperationEnum.OP_CAL.getOperationKey());
        }

        return isCalFinish;
    }

    public static void printLog(String msg, Object obj) {
        try {
            // Serialization sits inside the try, so a value that cannot be turned into JSON only
            // logs an error instead of throwing.
            String message = msg + SWCJSONUtils.toString(obj);
            logger.info(message);
        } catch (Exception e) {
            logger.error("printLog fail,", e);
        }
    }

    /**
     * 调用个税服务更新源数据状态
     */
    public static void invokeTaxUpdateSrcDataStatus(List<Long> calPersonIdList, String countryId, Date payDate,
                                                    String status) {
        try {
            // The request sends source type "1", the current language tag, country, pay date,
            // target status and the person ids to the individual tax service.
            Map<String, Object> request = new HashMap<>(5);
            request.put("srcType", "1");
            request.put("langCode", Lang.get().getLangTag());
            request.put("country", countryId);
            request.put("payDate", payDate);
            request.put("status", status);
            request.put("data", calPersonIdList);
            logger.info("invokeTaxUpdateSrcDataStatus request=>{}", SWCJSONUtils.toString(request));

            // Any failure of the remote call is logged and swallowed, so callers cannot tell
            // whether the status update took effect.
            SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "updateSrcDataStatus", new Object[] {request});

        } catch (Exception e) {
            logger.error("invokeTaxUpdateSrcDataStatus error,", e);
        }
    }

    /**
     * 判断是否终止计算
     */
    public static boolean isTerminationCal(Long recordId) {
        boolean calFlag = false;
        // Reads the cancel flag from the record's SWC_CAL cache region; an absent or false flag
        // means the run continues.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        Boolean isCancel = appCache.get(String.format(Locale.ROOT, "isCancel_%s", recordId), Boolean.class);
        if (isCancel != null && isCancel) {
            calFlag = true;
            logger.info("recordId = {},termination cal is {}", recordId, calFlag);
        }
        return calFlag;
    }

    public static QFilter getFilterByCalType(String calType) {
        QFilter filter;
        // Post-tax calculation selects persons whose state is tax-calculated or partially
        // calculated.
        if ("afterTaxCal".equals(calType)) {
            // 后算
            filter =
                new QFilter("calstatus", "in", new String[] {CalStateEnum.TAX_CALED.getCode(), CalStateEnum.PARTIAL_CALED.getCode()});
        } else if ("pullTax".equals(calType) || "taxCal".equals(calType)) {
            // 前算/税款计算
            filter = new QFilter("calstatus", "=", CalStateEnum.PRECAL_CALED.getCode());
        } else {
            // 普通计算
            filter = new QFilter("calstatus", "=", CalStateEnum.CALING.getCode());
        }
        return filter;
    }

    /**
     * 拼接数据日期范围
     */
    public static String getDataRange(Date startDate, Date endDate) {
        // The result has the form yyyy-MM-dd@yyyy-MM-dd, with the two dates joined by an at sign.
        String startDateStr = SWCDateTimeUtils.format(startDate, "yyyy-MM-dd");
        String endDateStr = SWCDateTimeUtils.format(endDate, "yyyy-MM-dd");
        return startDateStr + "@" + endDateStr;
    }

    /**
     * 批量清除互斥锁表数据，指定计算任务时只清除该任务的数据
     */
    public static void deleteSalaryCalMutexData(List<Long> personIndexIdList, Long calTaskId) {
        // A null or empty list returns at once, so no delete runs with an empty IN filter.
        if (SWCListUtils.isEmpty(personIndexIdList)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalmutex");
        QFilter filter = new QFilter("personindexid", "in", personIndexIdList);
        // With a null task id the delete covers these persons' rows for every task; otherwise only
        // rows of the given task are removed.
        if (calTaskId != null) {
            filter.and("caltask", "=", calTaskId);
        }
        helper.deleteByFilter(new QFilter[] {filter});
    }

    /**
     * 删除拉取税缓存数据和计算参数数据
     */
    public static void releaseCalCacheData(Long recordId) {

        // The push region and its single key share the same name built from the record id.
        ISWCAppCache pushAppCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId));
        pushAppCache.remove(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId));

        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        // Only the pre-tax, only-pre-tax and after-tax parameter entries are removed, along with
        // the old status map.
        appCache.remove("oldCalStatusMap");
        // 删除各计算类型的计算参数缓存
        appCache.remove(String.format(Locale.ROOT, "CALPARAM_%s_%s", recordId, "preTaxCal"));
        appCache.remove(String.format(Locale.ROOT, "CALPARAM_%s_%s", recordId, "onlyPreTaxCal"));
        appCache.remove(String.format(Locale.ROOT, "CALPARAM_%s_%s", recordId, "afterTaxCal"));
    }

    /**
     * 获取系统默认四舍五入保留小数位数
     */
    public static int getSystemDefaultScal() {
        // Returns the fixed scale 10 and reads no configuration.
        return 10;
    }

    /**
     * 各税率级距的税率、扣除数及级距值
     */
    public static Map<Integer, Map<String, BigDecimal>> getTaxRateMap() {
        // Builds eight band entries keyed by the TaxRateConstants band numbers, each holding a
        // rate, salary deduction, bonus deduction and band value; e.g. band two is rate 0.1,
        // salary deduction 2520, bonus deduction 210, band value 144000. New maps are built on
        // each call.
        Map<Integer, Map<String, BigDecimal>> taxRateMap = new HashMap<>(9);
        Map<String, BigDecimal> rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0"));
        rateInfoMap.put("salaryDeduct", BigDecimal.ZERO);
        rateInfoMap.put("bonusDeduct", BigDecimal.ZERO);
        rateInfoMap.put("taxBandValue", new BigDecimal("0"));
        // Band zero has every value at zero.
        taxRateMap.put(TaxRateConstants.TAX_BAND_ZERO, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.03"));
        rateInfoMap.put("salaryDeduct", BigDecimal.ZERO);
        rateInfoMap.put("bonusDeduct", BigDecimal.ZERO);
        rateInfoMap.put("taxBandValue", new BigDecimal("36000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_ONE, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.1"));
        rateInfoMap.put("salaryDeduct", new BigDecimal("2520"));
        rateInfoMap.put("bonusDeduct", new BigDecimal("210"));
        rateInfoMap.put("taxBandValue", new BigDecimal("144000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_TWO, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.2"));
        rateInfoMap.put("salaryDeduct", new BigDecimal("16920"));
        rateInfoMap.put("bonusDeduct", new BigDecimal("1410"));
        rateInfoMap.put("taxBandValue", new BigDecimal("300000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_THREE, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.25"));
        rateInfoMap.put("salaryDeduct", new BigDecimal("31920"));
        rateInfoMap.put("bonusDeduct", new BigDecimal("2660"));
        rateInfoMap.put("taxBandValue", new BigDecimal("420000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_FOUR, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.3"));
        rateInfoMap.put("salaryDeduct", new BigDecimal("52920"));
        rateInfoMap.put("bonusDeduct", new BigDecimal("4410"));
        rateInfoMap.put("taxBandValue", new BigDecimal("660000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_FIVE, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.35"));
        rateInfoMap.put("salaryDeduct", new BigDecimal("85920"));
        rateInfoMap.put("bonusDeduct", new BigDecimal("7160"));
        rateInfoMap.put("taxBandValue", new BigDecimal("960000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_SIX, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.45"));
        rateInfoMap.put("salaryDeduct", new BigDecimal("181920"));
        rateInfoMap.put("bonusDeduct", new BigDecimal("15160"));
        rateInfoMap.put("taxBandValue", new BigDecimal("100000000"));
        // The last band uses a band value of 100000000 with rate 0.45.
        taxRateMap.put(TaxRateConstants.TAX_BAND_SEVEN, rateInfoMap);

        return taxRateMap;
    }

}
