/*
 * Adds payroll-calculation persons to a task, tracks that work's progress in the "hsas" app cache,
 * and removes persons along with the data tied to them. setProgressToCache folds each batch's
 * "addperson" result into a progress record cached per task id. When no persons remain, it
 * refreshes the task's person count and marks the record complete. addAddPerosnLog later reads
 * that same cached record to write the success and failure counts to the operation log, so the
 * record must still be in the cache when it runs. The delete helpers each take person ids and
 * clear mark entries, proration links and records, or cover data for those persons.
 */
package kd.swc.hscs.business.addperson.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.vo.SWCOperationResult;

public class AddCalPersonHelper {

	public static final Log logger = LogFactory.getLog(AddCalPersonHelper.class);

	/**
	 * 将算薪人员进度信息存入缓存
	 */
	public static void setProgressToCache(long taskId, int size, Map<String, SWCOperationResult> result) {
		// If no progress record is cached for the task, the whole update is skipped, so a batch
		// result that arrives after the record is gone is dropped.
		CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(
				String.format(Locale.ROOT, "cache_addperson_key_%s", taskId),
				CalPersonAddProgressInfo.class);

		if (progress != null) {
			// The result map must hold an "addperson" entry; its counts are added onto the cached
			// totals.
			SWCOperationResult addpersonResult = result.get("addperson");
			int finishCount = progress.getFinish() + addpersonResult.getTotal();
			int successCount = progress.getSuccess() + addpersonResult.getSuccess();
			// The fail count is taken from fail-map sizes before the maps are merged, so keys that
			// appear in both maps are counted twice here but stored once after putAll.
			int failCount = progress.getFailMap().size() + addpersonResult.getFailMap().size();
			// Example: total 100, already finished 40, batch total 20 gives finish 60 and remain
			// 40; the record is completed only when remain hits exactly 0.
			int remain = progress.getTotal() - finishCount;

			progress.getFailMap().putAll(addpersonResult.getFailMap());
			progress.setFinish(finishCount);
			progress.setSuccess(successCount);
			progress.setFail(failCount);
			progress.setRemain(remain);
			// 1: 处理中
			progress.setStatus(1);

			// 全部处理完成后的后置逻辑
			if (remain == 0) {
				// 最终更新算薪任务的人数表中的人员数量
				PayrollTaskHelper.updateCalpayrollTaskPersonCount(taskId);
				// 2: 已完成
				progress.setStatus(2);
				// On completion, the separate count key for the task is also dropped from the
				// cache.
				SWCAppCache.get("hsas").remove(
						String.format(Locale.ROOT, "cache_addperson_count_key_%s", taskId));
			}

			// The record is written back even after completion, so readers see status 2 and the
			// final counts.
			SWCAppCache.get("hsas").put(String.format(Locale.ROOT, "cache_addperson_key_%s", taskId),
					progress);
		}
	}

	/**
	 * 获取停缓发单中状态不为【保存】且状态不为空的记录
	 * 
	 * @param calTaskId
	 *            算薪任务
	 * @return 状态Map: KEY: 单据的salaryfile字段 VALUE: 状态 code
	 */
	public static Map<Long, String> getOnHoldBillMap(Long calTaskId) {
		// Only submitted on-hold bills count here: those in saved state or with no status are
		// filtered out.
		SWCDataServiceHelper onholdbillHelper = new SWCDataServiceHelper("hsas_onholdbill");
		QFilter qFilter = new QFilter("caltask", "=", calTaskId)
				.and(new QFilter("status", "!=", String.valueOf(OnHoldStatusEnum.STATUS_SAVE.getCode())))
				.and(QFilter.isNotNull("status"));
		DynamicObjectCollection onholdBills = onholdbillHelper.queryOriginalCollection("status,salaryfile.id",
				qFilter.toArray());
		// If one salary file has several matching bills, the merge function keeps the status met
		// first.
		return onholdBills.stream().collect(Collectors
				.toMap(o -> o.getLong("salaryfile.id"), o -> o.getString("status"), (a, b) -> a));

	}

	/**
	 * 记录日志信息
	 */
	public static void addAddPerosnLog(Long calTaskId, Boolean isExc) {
		// The progress record must be cached; its success and fail counts fill placeholders {0}
		// and {1} of the message.
		CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(
				String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId),
				CalPersonAddProgressInfo.class);
		// 异动人员记录异动算薪人员日志，否则记录算薪人员日志
		String opKey = CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey();
		if (isExc) {
			opKey = CalPersonOperationEnum.OP_ADDEXCCALPERSON.getOperationKey();
		}
		MultiLangEnumBridge bridge = new MultiLangEnumBridge(
				"\u6dfb\u52a0\u6210\u529f{0}\u4eba\uff0c\u6dfb\u52a0\u5931\u8d25{1}\u4eba\u3002",
				"AddCalPersonHelper_1", "swc-hscs-business");
		SWCOpLogServiceHelper.addOpLog("hsas", "hsas_calperson", opKey, "",
				bridge, new String[] { String.valueOf(progress.getSuccess()), String.valueOf(progress.getFail()) });
	}

	/**
	 * 查询当前算薪任务中已存在的算薪人员，并从档案id列表中移除已存在的档案id
	 */
	public static Map<Long, Long> assembleExistFileIdList(Long calTaskId, List<Long> fileIdList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
		QFilter filter = new QFilter("caltask.id", "=", calTaskId);
		filter.and("salaryfile.id", "in", fileIdList);
		// Finds persons of this task whose salary file is among the requested ones.
		DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,salaryfile.id",
				new QFilter[] { filter });
		if (SWCListUtils.isEmpty(personObjs)) {
			// When none exist, fileIdList is left unchanged and an empty map is returned.
			return new HashMap<>(0);
		} else {
			List<Long> existFileIdList = personObjs.stream().map((i) -> i.getLong("salaryfile.id"))
					.collect(Collectors.toList());
			// Mutates the caller's list, leaving only files that still need a person created.
			fileIdList.removeAll(existFileIdList);
			// Returns person id mapped to salary file id for the persons already in the task.
			return personObjs.stream().collect(
					Collectors.toMap(personObj -> personObj.getLong("id"), personObj -> personObj.getLong("salaryfile.id")));
		}
	}

	/**
	 * 获取未算薪的算薪人员ID
	 */
	public static List<Long> getUncalPerson(Collection<Long> personIdList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
		QFilter filter = new QFilter("id", "in", personIdList);
		// Of the given ids, only persons still in the uncalculated state are returned; unknown ids
		// are ignored.
		filter.and("calstatus", "=", CalStateEnum.UNCAL.getCode());
		DynamicObjectCollection personObjs = helper.queryOriginalCollection("id", new QFilter[] { filter });
		if (SWCListUtils.isEmpty(personObjs)) {
			return new ArrayList<>(0);
		} else {
			return personObjs.stream().map(i -> i.getLong("id")).collect(Collectors.toList());
		}
	}

	/**
	 * 删除算薪人员
	 * 
	 * @param personId
	 *            算薪人员ID
	 */
	public void delCalPerson(List<Long> personId) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
		// Deletes the person rows directly by primary key; related data is cleared by the other
		// delete methods.
		helper.delete(personId.toArray());
	}

	public void delCalPersonAndDelCalPersonMark(Long calTaskId, Collection<Long> delCalPersonIdSet) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarydtmark");
		String field = "id,calpersonentry.calpersonid";
		QFilter filter = new QFilter("caltaskid", "=", calTaskId);
		filter.and("calpersonentry.calpersonid", "in", delCalPersonIdSet);
		// Mark headers are loaded with their person entries for this task; with none found there
		// is nothing to delete.
		DynamicObject[] markColl = helper.query(field, new QFilter[] { filter }, null);
		if (markColl == null || markColl.length == 0) {
			return;
		}
		List<Long> delCalPersonEntryIdList = new ArrayList<>(10);
		for (DynamicObject markObj : markColl) {
			DynamicObjectCollection calPersonEntry = markObj.getDynamicObjectCollection("calpersonentry");
			for (DynamicObject calPersonObj : calPersonEntry) {
				long calPersonId = calPersonObj.getLong("calpersonid");
				// A header can hold entries for other persons, so only entries whose person id is
				// being deleted are collected.
				if (delCalPersonIdSet.contains(calPersonId)) {
					delCalPersonEntryIdList.add(calPersonObj.getLong("id"));
				}
			}
		}
		if (delCalPersonEntryIdList == null || delCalPersonEntryIdList.size() == 0) {
			return;
		}
		// Entries are removed by direct SQL on the entry table, leaving the mark headers in place.
		String deleteSqlModel = "DELETE FROM T_HSAS_CALPERSONMARK WHERE FENTRYID IN ({0})";
		final int size = delCalPersonEntryIdList.size();
		final int batchSize = 500;
		// Batches of 500 ids per statement, rounded up: for 1201 ids, 1201/500 is 2, and 2*500 <
		// 1201 raises it to 3 parts.
		int partCount = size / batchSize;
		if (partCount * batchSize < size) {
			partCount++;
		}
		for (int index = 1; index <= partCount; index++) {
			//subList不包含end的记录
			int start = (index - 1) * batchSize;
			// For 1201 ids the ranges are [0,500), [500,1000) and [1000,1201), the last end
			// clamped to size.
			int end = index * batchSize;
			end = end > size ? size : end;
			List<Long> partEntryIdList = delCalPersonEntryIdList.subList(start, end);

			StringBuilder sb = new StringBuilder();
			Iterator<Long> iterator = partEntryIdList.iterator();
			while (iterator.hasNext()) {
				sb.append(iterator.next());
				if (iterator.hasNext()) {
					sb.append(',');
				}
			}
			// The comma-joined id string is passed as a String argument, so MessageFormat inserts
			// it as-is into the IN clause.
			String deleteSql = MessageFormat.format(deleteSqlModel, sb.toString());
			SWCDbUtil.execute(SWCConstants.SWC_ROUETE, deleteSql);
		}

	}

	/**
	 * 删除算薪人员关联的比例记录
	 */
	public void deleteProration(List<Long> calPersonIdList) {
		// Empty or null input returns before any query.
		if (CollectionUtils.isEmpty(calPersonIdList)) {
			return;
		}

		// 处理比例分摊关联信息
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calprorationrel");
		QFilter[] filters = new QFilter[] { new QFilter("calpersonid", "in", calPersonIdList) };
		// Each relation row gives its own id, for deletion, and its proration event id.
		DynamicObject[] calProrationRels = helper.queryOriginalArray("id,prorationevent.id", filters);
		if (calProrationRels != null && calProrationRels.length != 0) {
			Object[] pks = new Object[calProrationRels.length];
			List<Long> eventIds = new LinkedList<>();
			for (int index = 0; index < calProrationRels.length; index++) {
				pks[index] = calProrationRels[index].get("id");
				eventIds.add(calProrationRels[index].getLong("prorationevent.id"));
			}
			// Relations are deleted before the re-query, so the re-query only finds relations held
			// by other persons or tasks.
			helper.delete(pks);

			// 判断比例事件是否还被其他任务或人员引用，更新比例事件引用状态
			DynamicObjectCollection existRels = helper.queryOriginalCollection("prorationevent.id", new QFilter[] {
					new QFilter("prorationevent.id", "in", eventIds) });
			// Events still referenced by remaining relations are removed from the list and keep
			// their current status.
			Set<Long> existEventIdSet = existRels.stream().map((i) -> i.getLong("prorationevent.id"))
					.collect(Collectors.toSet());
			if (!CollectionUtils.isEmpty(existEventIdSet)) {
				eventIds.removeAll(existEventIdSet);
			}

			if (!CollectionUtils.isEmpty(eventIds)) {
				// The same helper is re-pointed to the event entity; unreferenced events get
				// referencestatus "1".
				helper.setEntityName("hsas_prorationevent");
				DynamicObject[] prorationEvents = helper.query(eventIds.toArray());
				for (DynamicObject prorationEvent : prorationEvents) {
					prorationEvent.set("referencestatus", "1");
				}
				helper.update(prorationEvents);
			}

			// Salary proration records go with the same person filter, but only when relations
			// were found above.
			helper.setEntityName("hsas_slprorationrecord");
			helper.deleteByFilter(filters);
		}
	}

	/**
	 * 清理算薪人员的覆盖数据
	 */
	public void cleanPersonCoverData(List<Long> personIdList) {
		if (SWCListUtils.isEmpty(personIdList)) {
			return;
		}
		// 算薪结果覆盖数据
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
		// One person filter is reused for both cover-data entities.
		QFilter filter = new QFilter("calperson", "in", personIdList);
		helper.deleteByFilter(new QFilter[] { filter });

		// 比例覆盖数据
		helper = new SWCDataServiceHelper("hsas_proratecoverdata");
		helper.deleteByFilter(new QFilter[] { filter });
	}

	/**
	 * 更新算薪任务人员数量
	 */
	public void updatePersonCount(Long calTaskId) {
		SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		SWCDataServiceHelper calpersonHelper = new SWCDataServiceHelper("hsas_calperson");
		QFilter taskFilter = new QFilter("caltask.id", "=", calTaskId);
		// Counts every person row currently in the task, so calling this after adds or deletes
		// resyncs the stored count.
		int count = calpersonHelper.count(new QFilter[] { taskFilter });

		// Loads the task row by id and overwrites calpersoncount with the fresh count.
		DynamicObject task = taskHelper.queryOne("id,calpersoncount", calTaskId);
		task.set("calpersoncount", count);
		taskHelper.updateOne(task);
	}
}
