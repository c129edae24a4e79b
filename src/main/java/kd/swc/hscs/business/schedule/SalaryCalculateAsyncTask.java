/*
 * Starts salary calculation for one calculation record: it reads the batch ids cached under
 * "SWC_CAL_<recordId>", prepares parameters, saves one in-progress detail row per person, then
 * dispatches every batch. Dispatch runs each batch in this thread through CalService when
 * isSyncCal is set, sends a batch calculation message when serverless use is off or unset, or
 * submits one serverless job per batch otherwise. If preparation or the detail save fails,
 * handleCalFail marks the record, its people and new detail rows as failed in its own transaction
 * and releases the payroll task. Termination is checked before preparation and again before
 * dispatch. Cache entries are removed as stages finish, and getCalParamsMap deletes each batch
 * entry as it reads it, so a batch's cached data can be read for dispatch only once.
 */
package kd.swc.hscs.business.schedule;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.serverless.api.JobRequest;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.service.CalService;
import kd.swc.hscs.business.cal.service.HandleParamsBeforeCalService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.thread.ServerlessJobThreadTask;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.CalOperationVO;

import org.jetbrains.annotations.Nullable;

public class SalaryCalculateAsyncTask {
	private static final Log log = LogFactory.getLog(SalaryCalculateAsyncTask.class);

	private static final String JOBNAME = "SalaryCalculateJob";
	private static final long ORGID = 100000L;
	private static final String VIEWTYPE = "15";
	private static final String USESERVERLESS_KEY = "useserverless";

	/**
	 * responseMap is used only on the synchronous path, where results are collected into it; only
	 * a synchronous caller sees a failure as a KDBizException, while asynchronous callers rely on
	 * the logs and stored statuses.
	 */
	public void execute(Long calTaskId, Long recordId, String calType, boolean resultCheck, boolean isSyncCal,
			Map<Long, Map<String, Object>> responseMap) {
		log.info("SalaryCalculateAsyncTask  start, calTaskId = {},recordId = {},calType = {}", calTaskId, recordId,
				calType);
		Date startDate = new Date();
		// 从缓存中获取计算信息
		ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
		// Read before the termination check because both preparation and dispatch iterate the same
		// list.
		List<String> calBatchIdList = (List<String>) appCache.get("calBatchIdList", List.class);

		// 提前判断终止计算
		if (CalUtils.isTerminationCal(recordId)) {
			return;
		}
		// 1.计算任务前参数处理
		try {
			HandleParamsBeforeCalService handleParamsBeforeCalService = new HandleParamsBeforeCalService();
			handleParamsBeforeCalService.handleParamsBeforCal(calTaskId, recordId, calType);
			// 2.批量保存：计算明细
			DynamicObjectCollection calDetailList = this.buildCalingCalDetailList(calBatchIdList, calTaskId, recordId,
					appCache);
			SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
			calDetailHelper.save(calDetailList);
		} catch (Exception e) {
			log.error("handleParamsBeforCal fail", e);
			// handleCalFail still reads the person id list, calPersonFileRelMap, the batch entries
			// and countryId from the cache, so the removals below must come after it.
			handleCalFail(calBatchIdList, calTaskId, recordId, appCache, e.getMessage(), calType);
			// 清除缓存（待计算任务）
			appCache.remove(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId));
			appCache.remove("calPersonFileRelMap");
			appCache.remove("oldCalStatusMap");
			appCache.remove(String.format(Locale.ROOT, "CALPARAM_%s_%s", recordId, calType));
			// Records the EXPAND operation with zero counts, the same call as on the success path,
			// so the operation is logged whether preparation succeeded or not.
			CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), calType, 0, 0);
			CalUtils.addCalOperation(recordId, 0L, OperationTypeEnum.EXPAND.getCode(), startDate, operationVO);
			if (isSyncCal) {
				throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
			}
			return;
		}

		// 再次判断终止计算
		if (CalUtils.isTerminationCal(recordId)) {
			return;
		}

		// The calbatch_<id> entries are kept because getCalParamsMap reads them during dispatch;
		// the batch id list itself is still held in the local variable.
		appCache.remove("calBatchIdList");
		appCache.remove("countryId");
		appCache.remove("calPersonFileRelMap");
		appCache.remove(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId));
		Boolean isUseServerless = getIsUseServerlessFlag();
		Exception dispatchError = null;
		try {
			// A synchronous call always uses the loop even when serverless use is enabled; for
			// example a true flag with isSyncCal false takes the serverless branch, and a null
			// flag takes the loop.
			if (isUseServerless == null || !isUseServerless || isSyncCal) { // 轻量化未启用
				for (String batchId : calBatchIdList) {
					// Each batch has its own try so one failing batch does not stop the rest; only
					// the last batch's exception is kept for the synchronous rethrow.
					try {
						batchCal(calTaskId, recordId, batchId, resultCheck, responseMap, isSyncCal);
					} catch (Exception batchException) {
						log.error(batchException);
						dispatchError = batchException;
					}
				}
			} else {
				useServerless(String.valueOf(calTaskId), String.valueOf(recordId), calBatchIdList, resultCheck);
			}
		} catch (Exception exception) {
			// Dispatch errors are logged. The EXPAND operation below is still recorded, and a
			// synchronous caller then gets the failure as an exception.
			log.error(exception);
			dispatchError = exception;
		}
		CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), calType, 0, 0);
		CalUtils.addCalOperation(recordId, 0L, OperationTypeEnum.EXPAND.getCode(), startDate, operationVO);
		if (dispatchError != null && isSyncCal) {
			throw new KDBizException(dispatchError, new ErrorCode("", dispatchError.getMessage()), new Object[0]);
		}
		log.info("SalaryCalculateAsyncTask end, calTaskId = {},recordId = {},calType = {}", calTaskId, recordId,
				calType);
	}

	/**
	 * 按批次计算：同步计算时直接计算，否则发送批次计算消息
	 */
	private void batchCal(Long calTaskId, Long recordId, String batchId, boolean resultCheck,
			Map<Long, Map<String, Object>> responseMap, boolean isSyncCal) {
		// Building the parameters also deletes this batch's cache entry.
		Map<String, Object> params = getCalParamsMap(String.valueOf(calTaskId), String.valueOf(recordId), batchId,
				resultCheck);
		if (isSyncCal) { // 1.同步计算，结果存放到 responseMap
            CalService calService = new CalService(String.valueOf(calTaskId), String.valueOf(recordId), batchId, isSyncCal, responseMap);
            calService.cal((List<Long>) params.get("calPersonIdList"),  (String)params.get("calType"), false, true);
		} else { // 2.异步串行
			CalUtils.sendBatchCalMessage(params); // 发送批次计算消息
		}
	}

	@Nullable
	private Boolean getIsUseServerlessFlag() {
		// Reads "useserverless" with a fixed org id of 100000 and view type "15"; a lookup error
		// yields false, while a missing value can leave the result null, which execute treats like
		// false.
		Boolean isUseServerless = null;
		try {
			AppParam appParam = new AppParam();
			appParam.setAppId("/UHLXNRR9KPZ");
			appParam.setOrgId(ORGID);
			appParam.setViewType(VIEWTYPE);
			isUseServerless = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam, USESERVERLESS_KEY);
		} catch (Exception e) {
			log.error("get app parameter error", e);
			isUseServerless = false;
		}
		log.info("isUseServerless = {}", isUseServerless);
		return isUseServerless;
	}

	/**
	 * Marks a whole calculation record as failed: loads the cached people, builds failed detail
	 * rows (which also move each person to an error status in calPersonMap), and sets the record
	 * to status "2" with success count 0 and fail count equal to the number of cached people. All
	 * writes run inside one new transaction; any exception is logged and rolled back rather than
	 * rethrown, so the caller continues its own cleanup either way.
	 */
	public void handleCalFail(List<String> calBatchIdList, Long calTaskId, Long recordId, ISWCAppCache appCache,
			String msg, String calType) {
		SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
		// 修改计算人员标识
        List<Long> canCalPersonIdList = (List<Long>) appCache
            .get(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId), List.class);
		QFilter qFilter = new QFilter("id", "in", canCalPersonIdList);
		DynamicObject[] calPersons = calPersonHelper.query("id,calstatus", new QFilter[] {qFilter});
		Map<Long, DynamicObject> calPersonMap = Arrays.asList(calPersons).stream()
				.collect(Collectors.toMap(l -> l.getLong("id"), l -> l));
		// 计算明细
		DynamicObjectCollection calDetailList = buildFailCalDetailList(calBatchIdList, calTaskId, recordId, appCache,
				msg, calPersonMap);
		SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
		DynamicObject calRecord = calRecordHelper.queryOne("id,calstatus,endtime,sucesscount,failcount,modifytime",
				recordId);
		calRecord.set("calstatus", "2");
		calRecord.set("endtime", new Date());
		calRecord.set("modifytime", new Date());
		calRecord.set("sucesscount", 0);
		calRecord.set("failcount", canCalPersonIdList.size());
		// requiresNew makes these writes commit or roll back apart from any transaction the caller
		// has open.
		TXHandle txHandle = TX.requiresNew();
		try {
			calRecordHelper.updateOne(calRecord);
			CalRequestHelper.updateCalRequest(recordId, CalRequestStatusEnum.FINISHED.getCode());
			calPersonHelper.update(calPersonMap.values().toArray(new DynamicObject[calPersonMap.size()]));
			SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
			calDetailHelper.save(calDetailList);
			// Adds the failed count to the pre-tax, tax and record progress entries of the
			// record's progress cache.
			updateProgress(recordId, canCalPersonIdList.size());
			// 释放记录的“计算”状态
			PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
					CalPersonOperationEnum.OP_CAL.getOperationKey());
			// 更新计算任务状态
			PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
			// Only the pre-tax stage releases tax operation resources, using the country id still
			// held in the cache.
			if (SWCStringUtils.equals("preTaxCal", calType)) {// 前算税阶段，释放税务操作资源
				// 获取国家id
				String countryId = appCache.get("countryId", String.class);
				CalOperationHelper.invokeTaxReleaseOpResource(String.valueOf(recordId), countryId);
			}
		} catch (Exception e) {
			log.error(e);
			// Returning from the catch still runs finally, which closes the handle and rolls back
			// the marked transaction.
			txHandle.markRollback();
			return;
		} finally {
			txHandle.close();
		}
	}

	/**
	 * 反写进度信息
	 * 
	 * @param recordId
	 * @param failCount
	 */
	private void updateProgress(Long recordId, int failCount) {
		ISWCAppCache calProgressAppCache = SWCAppCache
				.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", recordId));
		// The same failCount is passed with zeros in the other count positions for each of the
		// three progress keys, so all three show every person as failed.
		FormulaCacheUtils.updateProgress(calProgressAppCache, 0, failCount, 0,
				String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId));
		FormulaCacheUtils.updateProgress(calProgressAppCache, 0, failCount, 0,
				String.format(Locale.ROOT, "tax_cal_progress_%s", recordId));
		FormulaCacheUtils.updateProgress(calProgressAppCache, 0, failCount, 0,
				String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
	}

	private DynamicObjectCollection buildFailCalDetailList(List<String> calBatchIdList, Long calTaskId, Long recordId,
			ISWCAppCache appCache, String msg, Map<Long, DynamicObject> calPersonMap) {
		// Builds one FAIL detail row per cached person in every batch, skipping batches without a
		// person list; person-to-file links are looked up by the id as a string. Besides returning
		// the rows, it rewrites each person's calstatus in calPersonMap and deletes each processed
		// batch's cache entry.
		Map<String, Long> calPersonFileRelMap = (Map<String, Long>) appCache.get("calPersonFileRelMap", Map.class);
		DynamicObjectCollection calDetailList = new DynamicObjectCollection();
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
		long userId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		for (String calBatchId : calBatchIdList) {
			Map<String, Object> calBatchMap = (Map<String, Object>) appCache
					.get(String.format(Locale.ROOT, "calbatch_%s", calBatchId), Map.class);
			List<Long> calPersonIdList = (List<Long>) calBatchMap.get("calPersonIdList");
			if (calPersonIdList == null) {
				continue;
			}
			for (Long calPersonId : calPersonIdList) {
				DynamicObject calDetail = (DynamicObject) type.createInstance();
				calDetail.set("calpersonid", calPersonId);
				calDetail.set("salaryfile", calPersonFileRelMap.get(String.valueOf(calPersonId)));
				calDetail.set("record", recordId);
				calDetail.set("batch", calBatchId);
				calDetail.set("caltask", calTaskId);
				calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
				// 失败原因
				calDetail.set("failtype", FailureTypeEnum.ANALYSIS_FAIL.getCode()); // 解析错误
				// Keeps at most 900 characters; for example a 1,500-character message is cut to
				// its first 900, and a null message is stored as null.
				if (msg != null && msg.length() > 900) {
					calDetail.set("failmsg", msg.substring(0, 900));
				} else {
					calDetail.set("failmsg", msg);
				}
				// 创建人、创建时间、修改人、修改时间
				calDetail.set("creator", userId);
				calDetail.set("createtime", date);
				calDetail.set("modifier", userId);
				calDetail.set("modifytime", date);
				calDetailList.add(calDetail);
				// 修改计算人员
				DynamicObject calPerson = calPersonMap.get(calPersonId);
				// The status is changed on the object held in calPersonMap, which handleCalFail
				// later saves.
				String calStatus = getCalStatusWhenFail(calPerson.getString("calstatus"));
				calPerson.set("calstatus", calStatus);
			}
			appCache.remove(String.format(Locale.ROOT, "calbatch_%s", calBatchId));
		}
		return calDetailList;
	}

	/**
	 * CALING becomes PRECAL_ERROR, PRECAL_CALED becomes PUSHTAX_ERROR and TAX_CALED becomes
	 * AFTERCAL_ERROR; any other status is returned unchanged.
	 */
	private String getCalStatusWhenFail(String calStatus) {
		String state;
		if (SWCStringUtils.equals(calStatus, CalStateEnum.CALING.getCode())) {// 前算税计算中
			state = CalStateEnum.PRECAL_ERROR.getCode();// 前算税计算失败
		} else if (SWCStringUtils.equals(calStatus, CalStateEnum.PRECAL_CALED.getCode())) {// 前算税计算完成
			state = CalStateEnum.PUSHTAX_ERROR.getCode();// 推送税务失败
		} else if (SWCStringUtils.equals(calStatus, CalStateEnum.TAX_CALED.getCode())) {// 税务计算完成
			state = CalStateEnum.AFTERCAL_ERROR.getCode();// 后算税计算失败
		} else {
			state = calStatus;
		}
		return state;
	}

	private DynamicObjectCollection buildCalingCalDetailList(List<String> calBatchIdList, Long calTaskId, Long recordId,
			ISWCAppCache appCache) {
		// Builds the same per-person rows as the failure case but in CALING status with no failure
		// fields, and leaves the batch cache entries in place for dispatch.
		Map<String, Long> calPersonFileRelMap = (Map<String, Long>) appCache.get("calPersonFileRelMap", Map.class);
		DynamicObjectCollection calDetailList = new DynamicObjectCollection();
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
		Map<String, Object> calBatchMap = null;
		DynamicObject calDetail = null;
		List<Long> calPersonIdList = null;
		long userId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		for (String calBatchId : calBatchIdList) {
			calBatchMap = (Map<String, Object>) appCache.get(String.format(Locale.ROOT, "calbatch_%s", calBatchId),
					Map.class);
			calPersonIdList = (List<Long>) calBatchMap.get("calPersonIdList");
			if (calPersonIdList == null) {
				continue;
			}
			for (Long calPersonId : calPersonIdList) {
				calDetail = (DynamicObject) type.createInstance();
				calDetail.set("calpersonid", calPersonId);
				calDetail.set("salaryfile", calPersonFileRelMap.get(String.valueOf(calPersonId)));
				calDetail.set("record", recordId);
				calDetail.set("batch", calBatchId);
				calDetail.set("caltask", calTaskId);
				calDetail.set("calstatus", CalStatusEnum.CALING.getCode()); // 计算中
				// 创建人、创建时间、修改人、修改时间
				calDetail.set("creator", userId);
				calDetail.set("createtime", date);
				calDetail.set("modifier", userId);
				calDetail.set("modifytime", date);
				calDetailList.add(calDetail);
			}
		}
		return calDetailList;
	}

	/**
	 * 使用轻量化时
	 */
	private void useServerless(String calTaskId, String recordId, List<String> calBatchIdList, boolean resultCheck) {
		JobRequest jobTask = null;
		Map<String, Object> params = null;
		ServerlessJobThreadTask task = null;
		// One JobRequest named "SalaryCalculateJob" is created per batch and handed to the
		// serverless thread pool; the method returns without waiting, so errors raised inside
		// those pool tasks do not reach execute's catch.
		for (String calBatchId : calBatchIdList) {
			// 封装作业参数并创建任务
			params = getCalParamsMap(calTaskId, recordId, calBatchId, resultCheck);// 同时清除了批次缓存
			jobTask = new JobRequest(JOBNAME, (Serializable) params);
			// The current request context is captured here for use by the pool thread.
			task = new ServerlessJobThreadTask(jobTask, RequestContext.get());
			SWCThreadPoolFactory.getServerlessCreateThreadpool().execute(task);// 线程池异步执行
		}
	}

	private Map<String, Object> getCalParamsMap(String calTaskId, String recordId, String calBatchId,
			boolean resultCheck) {
		// Copies calType and calPersonIdList from the cached batch entry, along with the ids, the
		// result-check flag under "resultcheck" and the current time in milliseconds as
		// "mqSendTime".
		ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
		Map<String, Object> calBatchMap = (Map<String, Object>) appCache
				.get(String.format(Locale.ROOT, "calbatch_%s", calBatchId), Map.class); // 从缓存中获取批次相关信息（计算类型、计算人员）
		Map<String, Object> params = new HashMap<>(8);
		params.put("calTaskId", calTaskId);
		params.put("calRecordId", recordId);
		params.put("calBatchId", calBatchId);
		params.put("calType", calBatchMap.get("calType"));
		params.put("calPersonIdList", calBatchMap.get("calPersonIdList"));
		params.put("resultcheck", resultCheck);
		params.put("mqSendTime", System.currentTimeMillis());
		// Deleting the entry means a second call for the same batch finds no cached data.
		appCache.remove(String.format(Locale.ROOT, "calbatch_%s", calBatchId));
		return params;
	}
}
