/*
 * Loads the business-data and attendance-data values for the people in one payroll calculation and
 * writes them into the result maps handed to the constructor. handleBsItemData is the only entry
 * point. It sorts the referenced items into recurring, non-recurring, attendance summary and
 * attendance detail. Unless the run is after-tax or calculate-only, it first removes this task's
 * old reference rows and resets usage counts. It then queries approved data, groups it by calc
 * person and item, and picks a value according to each item's consume method. For proration ranges
 * it repeats the pick per segment, and finally saves new reference rows and counts in their own
 * transactions.
 */
package kd.swc.hscs.business.cal.fetchdata;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizConsumeMethodEnum;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.service.BizDataService;
import kd.swc.hscs.business.cal.utils.CalReportUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultItem;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 取业务项目数值
 */
public class FetchBizItemDataService {
	private static final Log logger = LogFactory.getLog(FetchBizItemDataService.class);

	/**
	 * The two keys below name the inner lists of the map that addBizDataToMap builds: for each
	 * data id, the calc-period ids and calc-task ids found in its stored relation rows.
	 * setBizItemData reads both lists for the one-off consume check.
	 */
	private static final String BIZDATA_CALPERIOD_IDS_KEY = "bizDataAndCalPeriodIds";
	private static final String BIZDATA_CALTASK_IDS_KEY = "bizDataAndCalTaskIds";
	/**
	 * Route used by SWCDbUtil.executeBatch when updateAttBizDataUsageCount runs its raw UPDATE
	 * statements.
	 */
	DBRoute dbRoute = new DBRoute("swc");
	/**
	 * Values of the item field attitemtype. handleBsItemData treats every value except "1" as
	 * detail. dealAttBsPeriodProrateData, generateCalAttBizDataRelData and getHelperAndGenUpList
	 * treat every value except "0" as summary.
	 */
	public final static String ATTITEMTYPE_SUMMARY = "1";
	public final static String ATTITEMTYPE_DETAIL = "0";
	/**
	 * Positions in the two-element array that results from splitting a "start@end" range string on
	 * "@".
	 */
	private static final Integer INDEX_ZERO = 0;
	private static final Integer INDEX_ONE = 1;
	/**
	 * Compared case-insensitively with an item's data-type string. On a match, the value is
	 * converted through the exchange-rate helpers and its original currency is recorded on the
	 * result item.
	 */
	public final static String AMOUNT = "amount";
	// 人员id列表
	private List<Long> calPersonIdList;
	// 核算参数
	private CalParamVO calParam;
	// 人员下各项目的引用分段日期范围
	private Map<Long, Map<String, List<String>>> bsItemProrateRangeQueryMap;
	// 汇率缓存数据
	private Map<String, ExchangeRateInfo> exrateCacheMap;
	// 业务数据
	private Map<Long, Map<String, Object>> itemResultParamMap;
	// 日期分割得到业务数据
	private Map<Long, Map<String, Map<String, Object>>> itemSectionResultParamMap;

	/* ++++++ 以下集合记录本次使用的业务数据id +++++++ */
	private Set<Long> nonRecurBizDataIdSet;// 不循环业务项目数据
	/**
	 * This set and the three below are only appended to, and only during afterTaxCal runs, by
	 * updateBizDataUsageCount and updateAttBizDataUsageCount. Callers read them through the public
	 * getters.
	 */
	private Set<Long> recurBizDataIdSet;// 循环业务项目数据
	private Set<Long> attBizDataSummaryIdSet; // 考勤业务项目数据（汇总）
	private Set<Long> attBizDataDetailIdSet;// 考勤业务项目数据（明细）
	/**
	 * When true, the relation clean-up, the one-off consume exclusion and every usage-count write
	 * are skipped, so values are computed without touching reference data.
	 */
	private boolean isOnlyCal;
	/**
	 * Captured once in the constructor and used only in log lines.
	 */
	private String traceId; // 流程追踪ID
	/**
	 * Selects the no-count relation entities and makes usage updates write nocounttimes instead of
	 * usagecount for business data.
	 */
	private boolean isNoCountBizData;// 业务数据是否不计次

	/**
	 * The same switch as isNoCountBizData, applied to attendance data: it picks the no-count
	 * relation entities and the FNOCOUNTTIMES column.
	 */
	private boolean isNoCountAtt;// 考勤业务数据是否不计次

	/**
	 * The result and cache maps are stored as given and filled in place, which is how the caller
	 * receives values. The trace id and both no-count flags are read once here, so later changes
	 * to the cached calc parameters are not seen by this instance.
	 */
	public FetchBizItemDataService(List<Long> calPersonIdList, CalParamVO calParam,
			Map<Long, Map<String, List<String>>> bsItemProrateRangeQueryMap,
			Map<String, ExchangeRateInfo> exrateCacheMap, Map<Long, Map<String, Object>> itemResultParamMap,
			Map<Long, Map<String, Map<String, Object>>> itemSectionResultParamMap, boolean isOnlyCal) {

		this.calPersonIdList = calPersonIdList;
		this.calParam = calParam;
		this.bsItemProrateRangeQueryMap = bsItemProrateRangeQueryMap;
		this.exrateCacheMap = exrateCacheMap;
		this.itemResultParamMap = itemResultParamMap;
		this.itemSectionResultParamMap = itemSectionResultParamMap;
		// These start empty for each instance and are never cleared, so repeated handleBsItemData
		// calls on one instance keep adding to them.
		this.nonRecurBizDataIdSet = new HashSet<>();
		this.recurBizDataIdSet = new HashSet<>();
		this.attBizDataSummaryIdSet = new HashSet<>();
		this.attBizDataDetailIdSet = new HashSet<>();
		this.traceId = RequestContext.get().getTraceId();
		this.isOnlyCal = isOnlyCal;
		this.isNoCountBizData = calParam.getCalParamMap().isNoCountBizData();
		this.isNoCountAtt = calParam.getCalParamMap().isNoCountAtt();
	}

	/**
	 * 处理薪酬核算引用的业务数据、考勤业务数据项数据
	 * 注意考勤业务项目的开始和结束日期和任务的起止日期一致才可以分段取数。
	 *
	 * @param salaryFileMap
	 * @param calResultDataMap    取值结果
	 * @param calPersonData
	 * @param fetchBsDataFailList
	 * @param failCalPersonSet
	 * @throws Exception
	 */
	public void handleBsItemData(Map<Long, Long> salaryFileMap,
			Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap, DynamicObjectCollection calPersonData,
			List<CalRecordVO> fetchBsDataFailList, Set<Long> failCalPersonSet) throws Exception {

		logger.info("handleBsItemData begin,calBatchId={}", calParam.getCalBatchId());

		// When the record is reported as terminated, the method returns before any query, deletion
		// or update.
		if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
			return;
		}

		CalParamCacheInfo calParamMap = calParam.getCalParamMap();
		Map<String, Object> bsDataMap = calParamMap.getBsMap();

		// Without a bs map there are no referenced items, so nothing is fetched and no result maps
		// change.
		if (bsDataMap == null) {
			return;
		}

		List<Long> recurBizItemList = new ArrayList<Long>(10);// 循环项目ID
		List<Long> nonrecurBizItemList = new ArrayList<Long>(10);// 非循环项目ID
		List<Long> attBizItemSummaryList = new ArrayList<Long>(10); // 考勤汇总项目ID
		List<Long> attBizItemDetailList = new ArrayList<Long>(10); // 考勤明细项目ID
		// The business-item ids queried below come from the list stored under key "2" of the bs
		// map. The unchecked cast expects a List of Long.
		List<Long> bsIdForFileList = (List<Long>) bsDataMap.get("2");
		CalUtils.printLog("bsIdForFileList =>", bsIdForFileList);

		// 分类循环和非循环
		DynamicObjectCollection bizItemColl = getBizItemInfo(bsIdForFileList);
		// Data rows are grouped later by the same uniquecode, so this map is what links each group
		// back to its item settings. A duplicate uniquecode keeps the last item row.
		Map<String, DynamicObject> bizItemInfoMap = new HashMap<String, DynamicObject>(bizItemColl.size());
		for (DynamicObject bizItem : bizItemColl) {
			bizItemInfoMap.put(bizItem.getString("uniquecode"), bizItem);
			Long bizItemId = bizItem.getLong("id");
			String classification = bizItem.getString("classification");
			// Items with classification "1" go only to the attendance lists, split by attitemtype,
			// and never reach the cycle check below.
			if ("1".equals(classification)) {
				String attItemType = bizItem.getString("attitemtype");
				if (ATTITEMTYPE_SUMMARY.equals(attItemType)) {
					attBizItemSummaryList.add(bizItemId);
				} else {
					attBizItemDetailList.add(bizItemId);
				}
				continue;
			}
			// The remaining business items are split by their cycle flag. This choice also decides
			// the data entity, the relation entity and the date filter used later.
			if (bizItem.getBoolean("cycle")) {
				recurBizItemList.add(bizItemId);
			} else {
				nonrecurBizItemList.add(bizItemId);
			}
		}

		String calType = calParam.getCalType();
		// After-tax and calculate-only runs skip this block, so the relation rows and counts left
		// by earlier runs stay as they are when data is fetched.
		if (!SWCStringUtils.equals(calType, "afterTaxCal") && !isOnlyCal) {
			// 发薪日
			Date calPayRollDate = calParamMap.getPayrolldate();
			// 清除本核算任务已有的业务数据引用关系，并重新统计引用次数
			dealCalBizDataRel(calParam.getCalTaskId(), calPayRollDate, calPersonIdList);

			// 清除本核算任务已有的考勤数据引用关系，考勤业务数据引用次数-1
			List<List<Long>> splitPersonList = SWCListUtils.split(calPersonIdList, 1000);
			// Attendance relations are cleared in chunks of 1000 calc persons as produced by
			// SWCListUtils.split. Each chunk goes through all four relation/data table pairs.
			for (List<Long> personList : splitPersonList) {
				dealAttCalBizDataRel(calParam.getCalTaskId(), personList);
			}
		}

		// 去重，得到薪资档案活动id集
		Set<Long> salaryFileIdSet = salaryFileMap.keySet();
		// 业务数据接口
		SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_recurbizdata");
		// A single helper is reused for all four data classes, and setEntityName re-points it
		// before each block. The recurring block comes first and relies on the entity given in the
		// constructor call, so the blocks must stay in this order.
		if (recurBizItemList.size() > 0) {
			// 循环
			QFilter[] qFilters = getBizDataQFilter(calParamMap, salaryFileIdSet, recurBizItemList, true);
			// Recurring data is loaded as full objects by getRecBsItemData, which carries the
			// property entries that addBsItemPropValue reads. Non-recurring data uses the flat
			// query.
			DynamicObjectCollection bsItemDataColl = getRecBsItemData(bizDataHelper, qFilters);
			Map<Long, Map<String, List<DynamicObject>>> bsItemDataMap = new HashMap<Long, Map<String, List<DynamicObject>>>(
					16);
			List<Long> recurBizDataIdList = new ArrayList<Long>(10);// 业务数据id
			if (bsItemDataColl.size() > 0) {
				buildBsItemDataMap(bsItemDataColl, bsItemDataMap, salaryFileMap, recurBizDataIdList);
				// The relation map only covers ids that were actually found. It drives the one-off
				// consume check in setBizItemData.
				Map<Long, Map<String, List<String>>> bizDataRelMap = getBizDataAndCalTaskRelMap(recurBizDataIdList,
						true);
				dealBsPeriodProrateData(bsItemDataMap, bizDataRelMap, calResultDataMap, bizDataHelper, true,
						bizItemInfoMap);
			}
		}
		// Non-recurring data goes through the same steps, except that its filter also requires the
		// effective date to fall on or after the period start.
		if (nonrecurBizItemList.size() > 0) {
			// 非循环
			bizDataHelper.setEntityName("hsas_nonrecurbizdata");
			// 构造qfilter
			QFilter[] qFilters = getBizDataQFilter(calParamMap, salaryFileIdSet, nonrecurBizItemList, false);
			// 构造DynamicObjectCollection
			DynamicObjectCollection bsItemDataColl = getBsItemDataList(bizDataHelper, qFilters);
			Map<Long, Map<String, List<DynamicObject>>> bsItemDataMap = new HashMap<Long, Map<String, List<DynamicObject>>>(
					16);
			List<Long> nonRecurBizDataIdList = new ArrayList<Long>(10);// 所有业务数据id
			if (bsItemDataColl.size() > 0) {
				buildBsItemDataMap(bsItemDataColl, bsItemDataMap, salaryFileMap, nonRecurBizDataIdList);
				Map<Long, Map<String, List<String>>> bizDataRelMap = getBizDataAndCalTaskRelMap(nonRecurBizDataIdList,
						false);
				dealBsPeriodProrateData(bsItemDataMap, bizDataRelMap, calResultDataMap, bizDataHelper, false,
						bizItemInfoMap);
			}
		}

		// The attendance phase uses the task's own attendance dates, not the calculation period
		// used for business data above.
		Map<String, Object> calTaskMap = calParamMap.getCalTaskMap();
		String attStartDateStr = MapUtils.getString(calTaskMap, "attstartdate");
		String attEndDateStr = MapUtils.getString(calTaskMap, "attenddate");
		// 设置了核算任务的考勤起止日期，才需处理
		if (StringUtils.isBlank(attStartDateStr) || StringUtils.isBlank(attEndDateStr)) {
			// If either attendance date is blank, the method ends here and leaves attendance
			// relations untouched apart from the clean-up above.
			return;
		}
		// Collectors.toMap throws IllegalStateException if two calc-person rows share the same
		// personhrv.boid. Attendance rows are keyed by HR person, and this map converts them to
		// calc-person ids.
		Map<Long, Long> personIdAndCalPersonMap = calPersonData.stream()
				.collect(Collectors.toMap(obj -> obj.getLong("personhrv.boid"), obj -> obj.getLong("id")));
		// Attendance data is filtered by these HR person ids. Before the query,
		// checkAttStartAndEndDate adds failures that later exclude people from attendance
		// processing.
		Set<Long> personIdSet = personIdAndCalPersonMap.keySet();

		// 考勤起止日期和任务的起止日期相等时，才允许核算分段的考勤业务项目
		checkAttStartAndEndDate(fetchBsDataFailList, failCalPersonSet, calTaskMap, attStartDateStr, attEndDateStr);

		// 人员 -> 薪资档案
		Map<Long, Long> calPersonAndSalaryFileMap = calPersonData.stream()
				.collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong("salaryfile.id")));
		// 考勤汇总数据
		if (attBizItemSummaryList.size() > 0) {
			// 设置接口
			bizDataHelper.setEntityName("hsas_attbizdatasummary");
			// 构造qfilter
			QFilter[] qFilters = getAttBizDataQFilter(attStartDateStr, attEndDateStr, personIdSet,
					attBizItemSummaryList);
			// 构造DynamicObjectCollection
			DynamicObjectCollection attBsItemDataColl = getAttBsItemDataList(bizDataHelper, qFilters);
			// The summary and detail blocks run the same steps against different entities. Persons
			// who fail in the summary pass are skipped in the detail pass because failCalPersonSet
			// is shared.
			Map<Long, Map<String, List<DynamicObject>>> attBsItemDataMap = new HashMap<Long, Map<String, List<DynamicObject>>>(
					16);
			List<Long> attBizDataIdList = new ArrayList<Long>(10);// 所有考勤业务数据id
			if (attBsItemDataColl.size() > 0) {
				// Rows are grouped by calc person and then by attbizitem uniquecode. Rows whose
				// person is missing from personIdAndCalPersonMap are dropped.
				buildAttBsItemDataMap(attBsItemDataColl, attBsItemDataMap, attBizDataIdList, personIdAndCalPersonMap);
				dealAttBsPeriodProrateData(attBsItemDataMap, calResultDataMap, bizItemInfoMap, calPersonAndSalaryFileMap,
						fetchBsDataFailList, failCalPersonSet);
			}
		}
		// 考勤明细数据
		if (attBizItemDetailList.size() > 0) {
			// 设置接口
			bizDataHelper.setEntityName("hsas_attbizdatadetail");
			// 构造qfilter
			QFilter[] qFilters = getAttBizDataQFilter(attStartDateStr, attEndDateStr, personIdSet,
					attBizItemDetailList);
			// 构造DynamicObjectCollection
			DynamicObjectCollection attBsItemDataColl = getAttBsItemDataList(bizDataHelper, qFilters);
			Map<Long, Map<String, List<DynamicObject>>> attBsItemDataMap = new HashMap<Long, Map<String, List<DynamicObject>>>(
					16);
			List<Long> attBizDataIdList = new ArrayList<Long>(10);// 所有考勤业务数据id
			if (attBsItemDataColl.size() > 0) {
				buildAttBsItemDataMap(attBsItemDataColl, attBsItemDataMap, attBizDataIdList, personIdAndCalPersonMap);
				dealAttBsPeriodProrateData(attBsItemDataMap, calResultDataMap, bizItemInfoMap, calPersonAndSalaryFileMap,
						fetchBsDataFailList, failCalPersonSet);
			}
		}
		logger.info("handleBsItemData end,calBatchId= {}", calParam.getCalBatchId());

	}

	/**
	 * 分段核算时，考勤起止日期需与核算任务起止日期一致，否则不能核算考勤业务项目
	 *
	 * @param fetchBsDataFailList
	 * @param failCalPersonSet
	 * @param calTaskMap
	 * @param attStartDateStr
	 * @param attEndDateStr
	 * @throws ParseException
	 */
	private void checkAttStartAndEndDate(List<CalRecordVO> fetchBsDataFailList, Set<Long> failCalPersonSet,
			Map<String, Object> calTaskMap, String attStartDateStr, String attEndDateStr) throws ParseException {
		// Only calc persons with proration ranges are checked. The task's start and end dates are
		// the same for everyone, so either every prorated person fails here or none do. Dates are
		// parsed again on each iteration.
		for (Long personId : calPersonIdList) {
			Map<String, List<String>> itemDateRangeMap = bsItemProrateRangeQueryMap.get(personId);
			if (null == itemDateRangeMap) {
				continue;
			}
			Date attStartDate = SWCDateTimeUtils.parseDate(attStartDateStr);
			Date attEndDate = SWCDateTimeUtils.parseDate(attEndDateStr);
			String startDateStr = MapUtils.getString(calTaskMap, "startdate");
			Date startDate = SWCDateTimeUtils.parseDate(startDateStr);
			String endDateStr = MapUtils.getString(calTaskMap, "enddate");
			Date endDate = SWCDateTimeUtils.parseDate(endDateStr);
			// Both pairs must be exactly equal as parsed dates. For example, equal starts with an
			// attendance end one day before the task end still fails.
			if (startDate.compareTo(attStartDate) != 0 || endDate.compareTo(attEndDate) != 0) {
				// The guard keeps a person who already failed from getting a second record. The
				// person is then skipped by dealAttBsPeriodProrateData.
				if (!failCalPersonSet.contains(personId)) {
					logger.info(
							"proration fetchData fail,  The start and end dates of attendance and salary are not equal!");
					String msg = ResManager.loadKDString(
							"该薪酬项目需要引用分段的考勤数据，但由于考勤起止日期与薪资起止日期不一致，取数失败。建议调整分段计算方案。",
							"FetchBizItemDataService_2", "swc-hscs-business");
					String errorElement = CalReportUtils.getErrorElement(FailureTypeEnum.FETCHDATA_FAIL.getCode(),
							null);
					CalRecordVO calRecord = CalUtils.getCalRecordObj(personId, msg,
							FailureTypeEnum.FETCHDATA_FAIL.getCode(), errorElement);
					fetchBsDataFailList.add(calRecord);
					failCalPersonSet.add(personId);
				}
			}
		}
	}

	/**
	 * 清除本核算任务已有的业务数据引用关系，并重新统计业务数据引用次数
	 *
	 * @param calTaskIdStr
	 * @param calPayRollDate
	 * @param calPersonIdList
	 */
	private void dealCalBizDataRel(String calTaskIdStr, Date calPayRollDate, List<Long> calPersonIdList) {

		// Recurring and non-recurring clean-up each open their own new transaction. A failure or
		// rollback in one does not undo the other.
		Long calTaskId = Long.valueOf(calTaskIdStr);
		// 循环业务数据
		dealCalRecurBizDataRel(calTaskId, calPersonIdList);
		// 非循环业务数据
		dealCalNonRecurBizDataRel(calTaskId, calPayRollDate, calPersonIdList);
	}

	/**
	 * 清除本核算任务已有的非循环业务数据引用关系，并重新统计引用次数
	 *
	 * @param calTaskId
	 * @param calPayRollDate
	 * @param calPersonIdList
	 */
	private void dealCalNonRecurBizDataRel(Long calTaskId, Date calPayRollDate, List<Long> calPersonIdList) {

		// One filter (task, payroll date, calc persons) is used both to query and to delete rows
		// in the counted and the no-count non-recurring relation entities.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calnonbizdatarel");
		// 根据核算任务和人员查询数据
		QFilter filter = new QFilter("caltask.id", "=", calTaskId);
		filter.and("payrolldate", "=", calPayRollDate);
		filter.and("calpersonid", "in", calPersonIdList);
		DynamicObjectCollection bizDataRelColl = helper.queryOriginalCollection("bizdataid", new QFilter[]{filter});

		// 不计次的业务项目
		SWCDataServiceHelper noCntHelper = new SWCDataServiceHelper("hsas_noncalbsnocntrel");
		DynamicObjectCollection notCntBizDataRelList = noCntHelper.queryOriginalCollection("bizdataid",
				new QFilter[]{filter});
		// When neither relation table has rows for this task, no transaction is opened and no
		// counts change.
		if (bizDataRelColl.size() == 0 && notCntBizDataRelList.size() == 0) {
			return;
		}

		// 查询该核算任务、周期、人 ，对应的非循环业务数据id
		Set<Long> nonRecurBizDataIdSet = bizDataRelColl.stream().map(obj -> obj.getLong("bizdataid"))
				.collect(Collectors.toSet());

		Set<Long> nonRecBizDataNoCntIdSet = notCntBizDataRelList.stream().map(obj -> obj.getLong("bizdataid"))
				.collect(Collectors.toSet());

		// The deletes happen first, inside a new transaction, so the recount queries below only
		// see rows left by other tasks and dates.
		TXHandle txHandle = TX.requiresNew();
		try {
			// 删掉中间表，把核算任务、周期、人，对应的非循环业务数据id对应记录删掉
			helper.deleteByFilter(new QFilter[]{filter});
			noCntHelper.deleteByFilter(new QFilter[]{filter});

			// 缓存所有业务项目被引用次数
			Map<Long, Integer> cacheNonRecurBizDataUseCountMap = new HashMap<Long, Integer>(16);
			// Counts come from remaining relation rows. A data id that no longer has any row gets
			// 0.
			handleNonRecBizDataUseCount(helper, nonRecurBizDataIdSet, cacheNonRecurBizDataUseCountMap);

			// 缓存不计次的业务项目被引用次数
			Map<Long, Integer> nonRecBizDataNoCntUseCountMap = new HashMap<Long, Integer>(16);
			handleNonRecBizDataNoCntUseCount(noCntHelper, nonRecBizDataNoCntIdSet, nonRecBizDataNoCntUseCountMap);

			// Ids from the no-count relations are merged in after both counts are built, so one
			// query reloads every affected data row.
			nonRecurBizDataIdSet.addAll(nonRecBizDataNoCntIdSet);
			Set<Long> bizDataRecordIdSet = new HashSet<Long>(16);

			// 查询涉及的非循环业务数据
			SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
			QFilter bizNonRecurDataFilter = new QFilter("id", "in", nonRecurBizDataIdSet);
			// bizdatarecord is loaded so the linked import-record ids can be collected for
			// updateBizDataRecordUseCount.
			DynamicObject[] nonRecurBizData = bizDataHelper.query(
					"id,usagecount,modifytime,nocounttimes,bizdatarecord", new QFilter[]{bizNonRecurDataFilter}, null);

			// 修改业务项目引用次数、不计次引用次数
			resetNonRecurBizDataCount(cacheNonRecurBizDataUseCountMap, nonRecBizDataNoCntUseCountMap,
					bizDataRecordIdSet, nonRecurBizData);

			// 更新
			if (nonRecurBizData != null && nonRecurBizData.length > 0) {
				// The update runs inside the same transaction as the deletes, so a rollback
				// restores both.
				bizDataHelper.update(nonRecurBizData);
			}

			// 更新信息表
			BizDataService bizDataService = new BizDataService();
			// Every non-zero record id from the reloaded data rows is passed on, whether or not
			// its counts actually changed.
			bizDataService.updateBizDataRecordUseCount(bizDataRecordIdSet);

			// If the record was terminated meanwhile, the deletes and count updates are rolled
			// back together.
			if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
				txHandle.markRollback();
			}
		} catch (Exception e) {
			// Exceptions are logged and rolled back but not rethrown, so handleBsItemData carries
			// on with the fetch.
			logger.error("dealCalNonRecurBizDataRel error!", e);
			txHandle.markRollback();
		} finally {
			txHandle.close();
		}
	}

	/**
	 * 修改业务项目引用次数、不计次引用次数
	 *
	 * @param cacheNonRecurBizDataUseCountMap
	 * @param nonRecBizDataNoCntUseCountMap
	 * @param bizDataRecordIdSet
	 * @param nonRecurBizData
	 */
	private void resetNonRecurBizDataCount(Map<Long, Integer> cacheNonRecurBizDataUseCountMap,
			Map<Long, Integer> nonRecBizDataNoCntUseCountMap, Set<Long> bizDataRecordIdSet,
			DynamicObject[] nonRecurBizData) {
		// Writes the recounted values onto the loaded data rows in memory. Saving them is left to
		// the caller.
		if (nonRecurBizData == null || nonRecurBizData.length == 0) {
			return;
		}
		Date date = new Date();
		for (DynamicObject obj : nonRecurBizData) {
			Long bizDataId = obj.getLong("id");
			// 修改业务项目引用次数
			Integer cacheUseCount = cacheNonRecurBizDataUseCountMap.get(bizDataId);
			// Each map only covers its own id set. A row found only through the no-count relations
			// keeps its usagecount, and the reverse also holds.
			if (cacheUseCount != null) {
				obj.set("usagecount", cacheUseCount);
			}
			// 修改不计次引用次数
			Integer noCountTimes = nonRecBizDataNoCntUseCountMap.get(bizDataId);
			if (noCountTimes != null) {
				obj.set("nocounttimes", noCountTimes);
			}
			obj.set("modifytime", date);

			// 记录导入流水
			long bizDataRecordId = obj.getLong("bizdatarecord");
			// Zero record ids are skipped, so rows without a linked record add nothing to the set.
			if (bizDataRecordId != 0L) {
				bizDataRecordIdSet.add(bizDataRecordId);
			}
		}
	}

	/**
	 * 缓存所有业务项目被引用次数
	 *
	 * @param helper
	 * @param nonRecurBizDataIdSet
	 * @param cacheNonRecurBizDataUseCountMap
	 */
	private void handleNonRecBizDataUseCount(SWCDataServiceHelper helper, Set<Long> nonRecurBizDataIdSet,
			Map<Long, Integer> cacheNonRecurBizDataUseCountMap) {
		// An empty set returns early and leaves the map empty, so resetNonRecurBizDataCount
		// changes no usagecount.
		if (nonRecurBizDataIdSet.size() == 0) {
			return;
		}
		// 统计当前业务项目数据仍被其他核算任务引用的次数
		DynamicObjectCollection calNonRecurBizDataRel = helper.queryOriginalCollection("bizdataid",
				new QFilter[]{new QFilter("bizdataid", "in", nonRecurBizDataIdSet)});
		// Each remaining relation row adds 1. For ids {5, 9} with remaining rows for 5 and 5, the
		// map becomes 5→2, and the zero fill below adds 9→0.
		for (DynamicObject calBizData : calNonRecurBizDataRel) {
			Long bizDataId = calBizData.getLong("bizdataid");
			Integer useCount = cacheNonRecurBizDataUseCountMap.get(bizDataId);
			if (useCount == null) {
				// 缓存业务数据使用引用次数
				cacheNonRecurBizDataUseCountMap.put(bizDataId, 1);
			} else {
				cacheNonRecurBizDataUseCountMap.put(bizDataId, useCount + 1);
			}
		}
		// 把不在使用的业务项目引用次数定义为0
		for (Long bizDataId : nonRecurBizDataIdSet) {
			// The zero fill makes data that is no longer referenced get usagecount 0 instead of
			// keeping its old value.
			Integer useCount = cacheNonRecurBizDataUseCountMap.get(bizDataId);
			if (useCount == null) {
				cacheNonRecurBizDataUseCountMap.put(bizDataId, 0);
			}
		}
	}

	/**
	 * 缓存不计次的业务项目被引用次数
	 *
	 * @param helper
	 * @param nonRecBizDataNoCntIdSet
	 * @param nonRecBizDataNoCntUseCountMap
	 */
	private void handleNonRecBizDataNoCntUseCount(SWCDataServiceHelper helper, Set<Long> nonRecBizDataNoCntIdSet,
			Map<Long, Integer> nonRecBizDataNoCntUseCountMap) {
		// Same counting as handleNonRecBizDataUseCount, but over the no-count relation entity. The
		// result is written to nocounttimes.
		if (nonRecBizDataNoCntIdSet.size() == 0) {
			return;
		}
		// 统计当前业务项目数据仍被其他核算任务引用的次数
		DynamicObjectCollection calNonRecurBizDataRel = helper.queryOriginalCollection("bizdataid",
				new QFilter[]{new QFilter("bizdataid", "in", nonRecBizDataNoCntIdSet)});
		// Each row still left in the no-count table after this task's delete adds 1 to its data
		// id.
		for (DynamicObject calBizData : calNonRecurBizDataRel) {
			Long bizDataId = calBizData.getLong("bizdataid");
			Integer useCount = nonRecBizDataNoCntUseCountMap.get(bizDataId);
			if (useCount == null) {
				nonRecBizDataNoCntUseCountMap.put(bizDataId, 1);
			} else {
				nonRecBizDataNoCntUseCountMap.put(bizDataId, useCount + 1);
			}
		}

		// 把不在使用的业务项目引用次数定义为0
		for (Long bizDataId : nonRecBizDataNoCntIdSet) {
			Integer useCount = nonRecBizDataNoCntUseCountMap.get(bizDataId);
			if (useCount == null) {
				nonRecBizDataNoCntUseCountMap.put(bizDataId, 0);
			}
		}
	}

	/**
	 * 清除本核算任务已有的循环业务数据引用关系，并重新统计引用次数
	 *
	 * @param calTaskId
	 * @param calPersonIdList
	 */
	private void dealCalRecurBizDataRel(Long calTaskId, List<Long> calPersonIdList) {

		// Unlike the non-recurring clean-up, the filter has no payroll-date condition. Every
		// recurring relation of this task for these persons is removed.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbizdatarel");
		// 根据核算任务和人员查询数据
		QFilter filter = new QFilter("caltask.id", "=", calTaskId);
		// The same filter is reused for the delete on both relation entities inside the
		// transaction.
		filter.and("calpersonid", "in", calPersonIdList);
		DynamicObjectCollection bizDataRelColl = helper.queryOriginalCollection("bizdataid", new QFilter[]{filter});
		// 不计次的业务项目
		SWCDataServiceHelper noCntHelper = new SWCDataServiceHelper("hsas_calbsnocntrel");
		DynamicObjectCollection notCntBizDataRelList = noCntHelper.queryOriginalCollection("bizdataid",
				new QFilter[]{filter});
		// When neither recurring relation table has rows, the method returns without a
		// transaction.
		if (bizDataRelColl.size() == 0 && notCntBizDataRelList.size() == 0) {
			return;
		}

		// 查询该核算任务、人 ，对应的循环业务数据id
		Set<Long> recurBizDataIdSet = bizDataRelColl.stream().map(obj -> obj.getLong("bizdataid"))
				.collect(Collectors.toSet());

		Set<Long> notCntRecBizDataIdSet = notCntBizDataRelList.stream().map(obj -> obj.getLong("bizdataid"))
				.collect(Collectors.toSet());
		// Deletion comes before recounting so that only other tasks' rows are counted.
		TXHandle txHandle = TX.requiresNew();
		try {
			// 删掉中间表，把核算任务、人，对应的循环业务数据id对应记录删掉
			helper.deleteByFilter(new QFilter[]{filter});
			noCntHelper.deleteByFilter(new QFilter[]{filter});

			// 缓存被引用次数
			Map<Long, Integer> cacheRecurBizDataUseCount = new HashMap<Long, Integer>(16);
			handleRecBizDataRelCount(helper, recurBizDataIdSet, cacheRecurBizDataUseCount);

			// 缓存不计次次数
			Map<Long, Integer> recurBizDataNoCntUseCount = new HashMap<Long, Integer>(16);
			handleRecBizDataNoCntRelCount(noCntHelper, notCntRecBizDataIdSet, recurBizDataNoCntUseCount);

			// No-count ids are merged into the set after counting, so one query reloads all
			// affected recurring rows.
			recurBizDataIdSet.addAll(notCntRecBizDataIdSet);
			// 查询涉及的循环业务数据
			QFilter bizRecurDataFilter = new QFilter("id", "in", recurBizDataIdSet);

			SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_recurbizdata");
			// Recurring data has no bizdatarecord field loaded here, so no import-record totals
			// are adjusted.
			DynamicObject[] recurBizData = bizDataHelper.query("id,usagecount,nocounttimes,modifytime",
					new QFilter[]{bizRecurDataFilter});

			Date date = new Date();
			// A row whose id has no entry in a count map keeps that field's value, but modifytime
			// is set on every loaded row.
			if (recurBizData != null && recurBizData.length > 0) {
				for (DynamicObject obj : recurBizData) {
					Long bizDataId = obj.getLong("id");
					// 更新被引用次数
					Integer cacheUseCount = cacheRecurBizDataUseCount.get(bizDataId);
					if (cacheUseCount != null) {
						obj.set("usagecount", cacheUseCount);
					}
					// 更新不计次次数
					Integer noCountTimes = recurBizDataNoCntUseCount.get(bizDataId);
					if (noCountTimes != null) {
						obj.set("nocounttimes", noCountTimes);

					}
					obj.set("modifytime", date);
				}
				// 更新循环业务数据
				bizDataHelper.update(recurBizData);

			}
			// A termination flagged during the clean-up rolls back the deletes and the updates.
			if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
				txHandle.markRollback();
			}
		} catch (Exception e) {
			logger.error("dealCalRecurBizDataRel error!", e);
			txHandle.markRollback();
		} finally {
			txHandle.close();
		}
	}

	/**
	 * 缓存不计次次数
	 *
	 * @param helper
	 * @param notCntRecBizDataIdSet
	 * @param recurBizDataNoCntUseCount
	 */
	private void handleRecBizDataNoCntRelCount(SWCDataServiceHelper helper, Set<Long> notCntRecBizDataIdSet,
			Map<Long, Integer> recurBizDataNoCntUseCount) {
		// Counts the remaining no-count recurring relation rows per data id, and gives 0 to ids
		// that no longer have any.
		if (notCntRecBizDataIdSet.size() == 0) {
			return;
		}
		// 统计当前业务项目数据仍被其他核算任务引用的次数
		DynamicObjectCollection calRecurBizDataRel = helper.queryOriginalCollection("bizdataid",
				new QFilter[]{new QFilter("bizdataid", "in", notCntRecBizDataIdSet)});
		for (DynamicObject calBizData : calRecurBizDataRel) {
			Long bizDataId = calBizData.getLong("bizdataid");
			Integer useCount = recurBizDataNoCntUseCount.get(bizDataId);
			if (useCount == null) {
				recurBizDataNoCntUseCount.put(bizDataId, 1);
			} else {
				recurBizDataNoCntUseCount.put(bizDataId, useCount + 1);
			}
		}

		// 把不在使用的业务项目引用次数定义为0
		for (Long bizDataId : notCntRecBizDataIdSet) {
			Integer useCount = recurBizDataNoCntUseCount.get(bizDataId);
			if (useCount == null) {
				recurBizDataNoCntUseCount.put(bizDataId, 0);
			}
		}

	}

	/**
	 * 缓存被引用次数
	 *
	 * @param helper
	 * @param recurBizDataIdSet
	 * @param cacheRecurBizDataUseCount
	 */
	private void handleRecBizDataRelCount(SWCDataServiceHelper helper, Set<Long> recurBizDataIdSet,
			Map<Long, Integer> cacheRecurBizDataUseCount) {

		// Counts the remaining counted recurring relation rows per data id. An id with no rows
		// left gets 0, so its usagecount is reset.
		if (recurBizDataIdSet.size() == 0) {
			return;
		}

		// 统计当前业务项目数据仍被其他核算任务引用的次数
		DynamicObjectCollection calRecurBizDataRel = helper.queryOriginalCollection("bizdataid",
				new QFilter[]{new QFilter("bizdataid", "in", recurBizDataIdSet)});
		for (DynamicObject calBizData : calRecurBizDataRel) {
			Long bizDataId = calBizData.getLong("bizdataid");
			Integer useCount = cacheRecurBizDataUseCount.get(bizDataId);
			if (useCount == null) {
				cacheRecurBizDataUseCount.put(bizDataId, 1);
			} else {
				cacheRecurBizDataUseCount.put(bizDataId, useCount + 1);
			}
		}

		// 把不在使用的业务项目引用次数定义为0
		for (Long bizDataId : recurBizDataIdSet) {
			Integer useCount = cacheRecurBizDataUseCount.get(bizDataId);
			if (useCount == null) {
				cacheRecurBizDataUseCount.put(bizDataId, 0);
			}
		}

	}

	/**
	 * 清除本核算任务已有的考勤数据引用关系，考勤业务数据引用次数-1
	 *
	 * @param calTaskIdStr
	 * @param calPersonIdList
	 * @throws ParseException
	 */
	private void dealAttCalBizDataRel(String calTaskIdStr, List<Long> calPersonIdList) throws ParseException {

		// Four passes share two helpers that are re-pointed with setEntityName: calattbizdatarel
		// with summary usagecount, calattnocntrel with summary nocounttimes, calattbsdetailrel
		// with detail usagecount, and calattdetnocntrel with detail nocounttimes. Changing the
		// order breaks these pairings.
		Long calTaskId = Long.valueOf(calTaskIdStr);

		// 核算明细
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calattbizdatarel");

		// 考勤业务数据
		SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_attbizdatasummary");

		// 考勤业务汇总，计数
		dealAttCalBizDataRel(calTaskId, calPersonIdList, helper, bizDataHelper, "usagecount");

		// 考勤业务汇总，不计数
		helper.setEntityName("hsas_calattnocntrel");
		// From this pass on, the relation helper points at the summary no-count entity while the
		// data helper still targets summary data.
		dealAttCalBizDataRel(calTaskId, calPersonIdList, helper, bizDataHelper, "nocounttimes");

		// 考勤业务明细，计数
		bizDataHelper.setEntityName("hsas_attbizdatadetail");
		helper.setEntityName("hsas_calattbsdetailrel");
		// The data helper now targets detail data. Both detail passes use it.
		dealAttCalBizDataRel(calTaskId, calPersonIdList, helper, bizDataHelper, "usagecount");

		// 考勤业务明细，不计数
		helper.setEntityName("hsas_calattdetnocntrel");
		dealAttCalBizDataRel(calTaskId, calPersonIdList, helper, bizDataHelper, "nocounttimes");

	}

	/**
	 * 删除核算过程中使用的考勤数据引用关系，考勤业务数据引用次数-1
	 *
	 * @param calTaskId
	 * @param calPersonIdList
	 * @param helper
	 * @param bizDataHelper
	 * @param updateField
	 * @throws ParseException
	 */
	private void dealAttCalBizDataRel(Long calTaskId, List<Long> calPersonIdList, SWCDataServiceHelper helper,
			SWCDataServiceHelper bizDataHelper, String updateField) throws ParseException {

		// The attendance dates are re-read for each pass. A blank date leaves its variable null,
		// and that disables the window condition below.
		CalParamCacheInfo calParamCacheInfo = calParam.getCalParamMap();
		Map<String, Object> calTaskMap = calParamCacheInfo.getCalTaskMap();
		String attStartDateStr = MapUtils.getString(calTaskMap, "attstartdate");
		Date attStartDate = null;
		Date attEndDate = null;
		if (!SWCStringUtils.isEmpty(attStartDateStr)) {
			attStartDate = SWCDateTimeUtils.parseDate(attStartDateStr);
		}
		String attEndDateStr = MapUtils.getString(calTaskMap, "attenddate");
		if (!SWCStringUtils.isEmpty(attEndDateStr)) {
			attEndDate = SWCDateTimeUtils.parseDate(attEndDateStr);
		}

		QFilter filter = new QFilter("caltask.id", "=", calTaskId);
		filter.and("calpersonid", "in", calPersonIdList);
		// With both dates present, only relation rows whose attendance range lies fully inside the
		// task window are matched. Without them, every row of the task and these persons is
		// matched.
		if (attStartDate != null && attEndDate != null) {
			filter.and("attstartdate", ">=", attStartDate);
			filter.and("attstartdate", "<=", attEndDate);
			filter.and("attenddate", ">=", attStartDate);
			filter.and("attenddate", "<=", attEndDate);
		}
		DynamicObjectCollection attBizDataRelColl = helper.queryOriginalCollection("attbizdataid, caltask.id",
				new QFilter[]{filter});

		// No matching relation rows means no count changes and no transaction.
		if (attBizDataRelColl == null || attBizDataRelColl.size() == 0) {
			return;
		}

		// 核算任务、人 ，对应的考勤业务数据id
		Set<Long> attBizDataIdSet = attBizDataRelColl.stream()
				.map(attBizData -> attBizData.getLong("attbizdataid"))
				.collect(Collectors.toSet());

		// The id set only repeats the emptiness check, because every relation row adds its
		// attbizdataid.
		if (CollectionUtils.isEmpty(attBizDataIdSet)) {
			return;
		}
		QFilter attBizDataFilter = new QFilter("id", "in", attBizDataIdSet);
		// Both count fields are loaded, so the same query serves either updateField value.
		DynamicObject[] attBizDataColl = bizDataHelper.query("id, usagecount, nocounttimes, modifytime",
				new QFilter[]{attBizDataFilter});

		if (SWCObjectUtils.isEmpty(attBizDataColl)) {
			return;
		}
		Date date = new Date();
		for (DynamicObject obj : attBizDataColl) {
			// Each data row loses 1 once, however many relation rows pointed at it, and never goes
			// below 0. modifytime only changes when a decrement happens.
			int updateFieldValue = obj.getInt(updateField);
			if (updateFieldValue > 0) {
				obj.set(updateField, updateFieldValue - 1);
				obj.set("modifytime", date);
			}
		}

		// The relation delete and the decremented counts are committed together in a new
		// transaction.
		TXHandle txHandle = TX.requiresNew();
		try {

			// 删掉中间表，把核算任务、人，对应的考勤业务数据id对应记录删掉
			helper.deleteByFilter(new QFilter[]{filter});

			// 考勤业务数据被引用次数-1或者不计数次数-1
			bizDataHelper.update(attBizDataColl);

		} catch (Exception e) {
			// Failures are logged and rolled back without rethrowing, so the calculation
			// continues.
			logger.error("dealCalAttBizDataRel error!", e);
			txHandle.markRollback();
		} finally {
			txHandle.close();
		}
	}

	@NotNull
	private Map<Long, Map<String, List<String>>> getBizDataAndCalTaskRelMap(List<Long> allBizDataIdList,
			boolean isRec) {
		// 业务数据id与核算周期id,核算任务id映射
		Map<Long, Map<String, List<String>>> bizDataRelMap = new HashMap<Long, Map<String, List<String>>>(16);
		// Ids are processed in chunks of 1000000 via SWCListUtils.split, and every chunk is merged
		// into one map. The result is never null, and it is empty when no relation rows exist.
		List<List<Long>> splitBizDataIdList = SWCListUtils.split(allBizDataIdList, 1000000);
		for (List<Long> bizDataIdList : splitBizDataIdList) {
			addBizDataToMap(bizDataIdList, bizDataRelMap, isRec);
		}
		return bizDataRelMap;
	}

	private void dealBsPeriodProrateData(Map<Long, Map<String, List<DynamicObject>>> bsItemDataMap,
			Map<Long, Map<String, List<String>>> bizDataRelMap,
			Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap, SWCDataServiceHelper bizDataHelper,
			boolean isRecur, Map<String, DynamicObject> bizItemInfoMap) throws Exception {
		// Nothing was found for any person, so no relation rows or counts are written for this
		// data class.
		if (bsItemDataMap.size() == 0) {
			logger.info("bsItemDataMap is empty,traceId= {}", traceId);
			return;
		}
		CalParamCacheInfo calParamCacheInfo = calParam.getCalParamMap();
		// 核算周期字符串，格式为2020-01-01@2020-01-31
		String dateRangeStr = CalUtils.getDataRange(calParamCacheInfo.getStartDate(), calParamCacheInfo.getEndDate());
		// The range key comes from CalUtils.getDataRange on the period start and end. Splitting it
		// on "@" gives the start and end strings that setBizItemData parses as yyyy-MM-dd.
		String[] dateRange = dateRangeStr.split("@");

		Map<String, Object> bsItemMap = null;
		// 当前核算使用的bs数据Id
		Set<Long> allBsDataIdSet = new HashSet<Long>(16);
		DynamicObjectCollection calBizDataRelList = new DynamicObjectCollection();
		Map<String, DynamicObject> calBizDataRelMap = new HashMap<String, DynamicObject>(16);

		// 开始处理数据
		DynamicObject bizItemInfo = null;
		for (Map.Entry<Long, Map<String, List<DynamicObject>>> itemEntry : bsItemDataMap.entrySet()) {
			Long calPersonId = itemEntry.getKey();
			// getOrDefault followed by put registers the map in itemResultParamMap, so values
			// added later are visible to the caller.
			bsItemMap = itemResultParamMap.getOrDefault(calPersonId, new HashMap<>(16));
			itemResultParamMap.put(calPersonId, bsItemMap);

			// 计算结果数据，按日期范围存放
			Map<String, Map<String, CalResultItem>> bizResultDateDataMap = calResultDataMap.getOrDefault(calPersonId,
					new HashMap<>(16));
			Map<String, CalResultItem> bizResultDataMap = bizResultDateDataMap.getOrDefault(dateRangeStr,
					new HashMap<>(16));

			for (Map.Entry<String, List<DynamicObject>> entry : itemEntry.getValue().entrySet()) {
				// The grouping key is the data rows' bizitem uniquecode, which matches the key of
				// bizItemInfoMap.
				bizItemInfo = bizItemInfoMap.get(entry.getKey());
				setBizItemData(dateRange, bsItemMap, allBsDataIdSet, entry, bizDataRelMap, bizResultDataMap,
						calPersonId, calBizDataRelMap, false, bizItemInfo);
				/* ++++++++++++++++++++ 分割日期处理 ++++++++++++++++++++++*/
				handleBsItemProrationData(entry, bizDataRelMap, calPersonId, allBsDataIdSet, bizResultDateDataMap,
						calBizDataRelMap, bizItemInfo);
			}
			// The whole-period results are stored under the period range key. Segment results were
			// stored by handleBsItemProrationData under their own keys in the same person map.
			bizResultDateDataMap.put(dateRangeStr, bizResultDataMap);
			calResultDataMap.put(calPersonId, bizResultDateDataMap);
		}
		// Relation rows from every person are gathered into one collection and written in a single
		// updateBizDataUsageCount call.
		calBizDataRelMap.values().forEach(obj -> calBizDataRelList.add(obj));
		// 更新业务数据引用情况、记录业务数据计算情况
		Set<Long> calPersonIdSet = bsItemDataMap.keySet();
		// The persons in bsItemDataMap define which stored relation rows are deleted and replaced
		// before the new rows are saved.
		updateBizDataUsageCount(allBsDataIdSet, calBizDataRelList, calPersonIdSet, isRecur);
	}

	/**
	 * 处理考勤业务分段数据
	 *
	 * @param bsItemDataMap
	 * @param calResultDataMap
	 * @param bizItemInfoMap
	 * @param calPersonAndSalaryFileMap
	 * @param fetchBsDataFailList
	 * @param failCalPersonSet
	 * @throws Exception
	 */
	private void dealAttBsPeriodProrateData(Map<Long, Map<String, List<DynamicObject>>> bsItemDataMap,
			Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap,
			Map<String, DynamicObject> bizItemInfoMap, Map<Long, Long> calPersonAndSalaryFileMap,
			List<CalRecordVO> fetchBsDataFailList, Set<Long> failCalPersonSet) throws Exception {

		// No attendance data for any person means no relation rows and no usage-count updates for
		// this item type.
		if (bsItemDataMap.size() == 0) {
			logger.info("bsItemDataMap is empty,traceId= {}", traceId);
			return;
		}
		CalParamCacheInfo calParamCacheInfo = calParam.getCalParamMap();
		Map<String, Object> calTaskMap = calParamCacheInfo.getCalTaskMap();
		String attStartDateStr = MapUtils.getString(calTaskMap, "attstartdate");
		// The method is only reached after handleBsItemData has confirmed both attendance dates
		// are present, so both parse here.
		Date attStartDate = SWCDateTimeUtils.parseDate(attStartDateStr);
		String attEndDateStr = MapUtils.getString(calTaskMap, "attenddate");
		Date attEndDate = SWCDateTimeUtils.parseDate(attEndDateStr);

		// 核算任务起止日期
		String startDateStr = MapUtils.getString(calTaskMap, "startdate");
		Date startDate = SWCDateTimeUtils.parseDate(startDateStr);
		String endDateStr = MapUtils.getString(calTaskMap, "enddate");
		Date endDate = SWCDateTimeUtils.parseDate(endDateStr);

		// 核算任务周期字符串，格式为2020-01-01@2020-01-31
		String dateRangeStr = CalUtils.getDataRange(startDate, endDate);
		// The range key is built from the task's start and end dates. Whole-period attendance
		// results sit beside business results under this key when it matches the period range used
		// there.
		String[] dateRange = dateRangeStr.split("@");

		Map<String, Object> bsItemMap = null;
		// 当前核算使用的考勤业务数据Id
		Set<Long> allBsDataIdSet = new HashSet<Long>(16);
		Map<String, DynamicObject> calBizDataRelMap = new HashMap<String, DynamicObject>(16);
		// 开始处理数据
		DynamicObject bizItemInfo = null;
		for (Map.Entry<Long, Map<String, List<DynamicObject>>> itemEntry : bsItemDataMap.entrySet()) {
			Long calPersonId = itemEntry.getKey();

			// 已失败的人员不再取数
			if (failCalPersonSet.contains(calPersonId)) {
				// Persons already in failCalPersonSet are skipped entirely. This covers failures
				// from the date check, from an earlier item, or from the summary pass.
				continue;
			}

			bsItemMap = itemResultParamMap.getOrDefault(calPersonId, new HashMap<>(16));
			itemResultParamMap.put(calPersonId, bsItemMap);

			// 考勤业务数据值写入计算结果
			Map<String, Map<String, CalResultItem>> bizResultDateDataMap = calResultDataMap.getOrDefault(calPersonId,
					new HashMap<>(16));
			Map<String, CalResultItem> bizResultDataMap = bizResultDateDataMap.getOrDefault(dateRangeStr,
					new HashMap<>(16));

			for (Map.Entry<String, List<DynamicObject>> entry : itemEntry.getValue().entrySet()) {
				// entry：KEY -> 考勤业务项目编码  VALUE -> DynamicObject<考勤业务项目数据>
				bizItemInfo = bizItemInfoMap.get(entry.getKey());

				// 准备不分段的考勤业务项目
				logger.info("start unproration fetchData!");
				// The whole-period pass accepts every queried row and gives the result item the
				// attendance window as its dates.
				setAttBizItemData(dateRange, bsItemMap, allBsDataIdSet, entry, bizResultDataMap, calPersonId,
						calBizDataRelMap, bizItemInfo, calPersonAndSalaryFileMap, fetchBsDataFailList, failCalPersonSet,
						false, attStartDate, attEndDate);
				logger.info("end unproration fetchData!");

				// Segment values are produced only when this person has a range list for this
				// item's uniquecode.
				Map<String, List<String>> itemDateRangeMap = bsItemProrateRangeQueryMap.get(calPersonId);
				if (itemDateRangeMap != null && itemDateRangeMap.get(entry.getKey()) != null) {
					// 处理分段数据
					logger.info("start proration fetchData,itemDateRangeMap is :{}", itemDateRangeMap);
					handleAttBsItemProrationData(entry, calPersonId, allBsDataIdSet, bizResultDateDataMap,
							calBizDataRelMap, bizItemInfo, calPersonAndSalaryFileMap, fetchBsDataFailList,
							failCalPersonSet);
				}
				logger.info("end proration fetchData!");
			}
			bizResultDateDataMap.put(dateRangeStr, bizResultDataMap);
			calResultDataMap.put(calPersonId, bizResultDateDataMap);
		}

		// 仅汇总
		DynamicObjectCollection calAttBizDataRelSummaryList = new DynamicObjectCollection();
		// 仅明细
		DynamicObjectCollection calAttBizDataRelDetailList = new DynamicObjectCollection();

		// A person can fail after their relation rows were created, when earliest or newest finds
		// a tie. Those rows are dropped here, so nothing is saved or counted for that person.
		for (DynamicObject obj : calBizDataRelMap.values()) {
			String attItemType = obj.getString("attitemtype");
			long calPersonId = obj.getLong("calpersonid");
			if (failCalPersonSet.contains(calPersonId)) {
				continue;
			}
			// Rows are split by the attitemtype stored on each relation row, because summary and
			// detail counts live in different tables and relation entities.
			if (ATTITEMTYPE_DETAIL.equals(attItemType)) {
				calAttBizDataRelDetailList.add(obj);
			} else {
				calAttBizDataRelSummaryList.add(obj);
			}
		}
		// 参与核算的员工
		Set<Long> calPersonIdSet = bsItemDataMap.keySet();
		// Each group updates counts and relation rows in its own transaction.
		if (calAttBizDataRelSummaryList.size() > 0) {
			// 更新汇总考勤业务项目引用情况和记录考勤业务项目计算情况
			updateAttBizDataUsageCount(calAttBizDataRelSummaryList, calPersonIdSet, attStartDate, attEndDate,
					ATTITEMTYPE_SUMMARY);
		}
		if (calAttBizDataRelDetailList.size() > 0) {
			// 更新明细考勤业务项目引用情况和记录考勤业务项目计算情况
			updateAttBizDataUsageCount(calAttBizDataRelDetailList, calPersonIdSet, attStartDate, attEndDate,
					ATTITEMTYPE_DETAIL);
		}
	}

	private void handleBsItemProrationData(Map.Entry<String, List<DynamicObject>> entry,
			Map<Long, Map<String, List<String>>> bizDataRelMap, Long calPersonId, Set<Long> allBsDataIdSet,
			Map<String, Map<String, CalResultItem>> bizResultDateDataMap,
			Map<String, DynamicObject> calBizDataRelMap, DynamicObject bizItemInfo) throws ParseException {
		// The lookup of ranges is repeated here, so the method is safe to call for items without
		// proration.
		Map<String, List<String>> itemDateRangeMap = bsItemProrateRangeQueryMap.get(calPersonId);
		if (itemDateRangeMap == null) {
			return;
		}
		if (itemDateRangeMap.get(entry.getKey()) == null) {
			return;
		}
		// Results are stored per person, then per range string, then per item uniquecode, and the
		// person map is put back after the loop.
		Map<String, Map<String, Object>> itemSectionResultMap = itemSectionResultParamMap.getOrDefault(calPersonId,
				new HashMap<>(16));
		Map<String, Object> bsItemMap = null;
		List<String> dateRangeList = itemDateRangeMap.get(entry.getKey());
		if (SWCListUtils.isEmpty(dateRangeList)) {
			return;
		}
		String[] dateRangeArray = null;
		// Each segment is evaluated on its own with isSection true. This relaxes the non-recurring
		// start check for earliest and newest items and disables frequency conversion.
		for (String dateRange : dateRangeList) {
			Map<String, CalResultItem> bizResultDataMap = bizResultDateDataMap.getOrDefault(dateRange,
					new HashMap<>(16));
			bsItemMap = itemSectionResultMap.getOrDefault(dateRange, new HashMap<>(16));
			dateRangeArray = dateRange.split("@");
			setBizItemData(dateRangeArray, bsItemMap, allBsDataIdSet, entry, bizDataRelMap, bizResultDataMap,
					calPersonId, calBizDataRelMap, true, bizItemInfo);
			bizResultDateDataMap.put(dateRange, bizResultDataMap);
			itemSectionResultMap.put(dateRange, bsItemMap);
		}
		// The per-person map is written back even when it was taken from the existing entry, so a
		// new person map gets registered.
		itemSectionResultParamMap.put(calPersonId, itemSectionResultMap);
	}

	private void handleAttBsItemProrationData(Map.Entry<String, List<DynamicObject>> entry, Long calPersonId,
			Set<Long> allBsDataIdSet, Map<String, Map<String, CalResultItem>> bizResultDateDataMap,
			Map<String, DynamicObject> calBizDataRelMap, DynamicObject bizItemInfo,
			Map<Long, Long> calPersonAndSalaryFileMap, List<CalRecordVO> fetchBsDataFailList,
			Set<Long> failCalPersonSet) throws ParseException {

		// 同一个周期，包含的分段数据逐一处理
		Map<String, List<String>> itemDateRangeMap = bsItemProrateRangeQueryMap.get(calPersonId);
		// The flow mirrors handleBsItemProrationData, but each segment calls setAttBizItemData
		// with handleProration true and no attendance dates.
		if (itemDateRangeMap == null) {
			return;
		}
		if (itemDateRangeMap.get(entry.getKey()) == null) {
			return;
		}
		Map<String, Map<String, Object>> itemSectionResultMap = itemSectionResultParamMap.getOrDefault(calPersonId,
				new HashMap<>(16));
		Map<String, Object> bsItemMap = null;
		List<String> dateRangeList = itemDateRangeMap.get(entry.getKey());
		if (SWCListUtils.isEmpty(dateRangeList)) {
			return;
		}

		String[] dateRangeArray = null;
		for (String dateRange : dateRangeList) {
			Map<String, CalResultItem> bizResultDataMap = bizResultDateDataMap.getOrDefault(dateRange,
					new HashMap<>(16));
			bsItemMap = itemSectionResultMap.getOrDefault(dateRange, new HashMap<>(16));
			dateRangeArray = dateRange.split("@");
			// Null attendance dates are fine here because proration mode uses the segment dates
			// for the result item.
			setAttBizItemData(dateRangeArray, bsItemMap, allBsDataIdSet, entry, bizResultDataMap, calPersonId,
					calBizDataRelMap, bizItemInfo, calPersonAndSalaryFileMap, fetchBsDataFailList, failCalPersonSet, true,
					null, null);
			bizResultDateDataMap.put(dateRange, bizResultDataMap);
			itemSectionResultMap.put(dateRange, bsItemMap);
		}
		itemSectionResultParamMap.put(calPersonId, itemSectionResultMap);
	}

	@NotNull
	private QFilter[] getBizDataQFilter(CalParamCacheInfo calParamMap, Set<Long> salaryFileIdSet,
			List<Long> bizItemIdList, boolean isRecur) throws ParseException {
		// Period bounds are cut to the day, so time parts do not affect the comparisons.
		Date startDate = SWCDateTimeUtils.formatDateToDate(calParamMap.getStartDate(), "yyyy-MM-dd");
		Date endDate = SWCDateTimeUtils.formatDateToDate(calParamMap.getEndDate(), "yyyy-MM-dd");
		// 审核状态为C & 业务失效日期大于开始日期 & 业务生效日期小于结束日期 & 业务项目在里面
		QFilter qFilter = new QFilter("auditstatus", "=", "C");
		// Data must take effect on or before the period end. Only non-recurring data must also
		// take effect on or after the start.
		qFilter.and("bsed", "<=", endDate);
		// For a period from S to E, a recurring row effective before S with no expiry is included.
		// The same row as non-recurring is excluded.
		if (!isRecur) {
			qFilter.and("bsed", ">=", startDate);
		}
		// The expiry condition accepts rows still valid at the start or with no expiry date, and
		// is ANDed into the main filter.
		QFilter expiryDateFilter = new QFilter("bsled", ">=", startDate);
		expiryDateFilter.or("bsled", "is null", null);
		qFilter.and(expiryDateFilter);
		// The second filter restricts rows to the given salary files and business items. Both are
		// passed together with the status and date filter.
		QFilter salaryFileFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
		salaryFileFilter.and(new QFilter("bizitem.id", "in", bizItemIdList));
		return new QFilter[]{qFilter, salaryFileFilter};
	}

	/**
	 * 考勤业务数据 -> 审核状态为C、在考勤起止日期区间内、当前人、当前业务项目
	 *
	 * @param attStartDateStr
	 * @param attEndDateStr
	 * @param personIdSet
	 * @param attBizItemList
	 * @return
	 * @throws ParseException
	 */
	private QFilter[] getAttBizDataQFilter(String attStartDateStr, String attEndDateStr, Set<Long> personIdSet,
			List<Long> attBizItemList) throws ParseException {
		Date attStartDate = SWCDateTimeUtils.parseDate(attStartDateStr, "yyyy-MM-dd");
		Date attEndDate = SWCDateTimeUtils.parseDate(attEndDateStr, "yyyy-MM-dd");

		// Both the start and the end of each attendance row must fall inside the window. A row
		// that starts inside but ends after the window end is excluded.
		QFilter qFilter = new QFilter("attbizitem.id", "in", attBizItemList);
		qFilter.and("attstartdate", ">=", attStartDate);
		qFilter.and("attstartdate", "<=", attEndDate);
		qFilter.and("attenddate", ">=", attStartDate);
		qFilter.and("attenddate", "<=", attEndDate);
		qFilter.and("auditstatus", "=", "C");
		qFilter.and("person.id", "in", personIdSet);

		return new QFilter[]{qFilter};
	}

	/**
	 * 拼装人员业务项目结果
	 *
	 * @param dateRange
	 * @param bsItemMap
	 * @param bsDataIdSet
	 * @param entry
	 * @param bizDataRelMap
	 * @param bizResultDataMap
	 * @param calPersonId
	 * @param calBizDataRelMap
	 * @param isSection
	 * @param bizItemInfo
	 * @throws ParseException
	 */
	private void setBizItemData(String[] dateRange, Map<String, Object> bsItemMap, Set<Long> bsDataIdSet,
			Map.Entry<String, List<DynamicObject>> entry, Map<Long, Map<String, List<String>>> bizDataRelMap,
			Map<String, CalResultItem> bizResultDataMap, Long calPersonId,
			Map<String, DynamicObject> calBizDataRelMap, boolean isSection, DynamicObject bizItemInfo)
			throws ParseException {
		// setBizItemData filters the data rows of one item for one date range, converts
		// frequencies, creates relation rows, and then derives the value through
		// addConsumeItemData.
		CalParamCacheInfo calParamInfo = calParam.getCalParamMap();
		Map<String, Object> bsDataMap = calParamInfo.getBsMap();
		// This map gives the data-type string of each item uniquecode. It decides frequency
		// conversion and currency handling.
		Map<String, String> bsDataTypeMap = (Map<String, String>) bsDataMap.get("bsDataTypeKey");
		String bsUniqueCode = entry.getKey();
		List<DynamicObject> bizDataList = entry.getValue();
		Map<String, Object> calTaskMap = calParamInfo.getCalTaskMap();
		// The task frequency and its coefficient are used to rescale values recorded at another
		// frequency.
		long calTaskCalfrequencyId = MapUtils.getLong(calTaskMap, "calfrequencyId");// 核算周期频率(不属于bs数据范围)
		int calTaskCoefficient = MapUtils.getInteger(calTaskMap, "coefficient");// 核算周期频率系数(不属于bs数据范围)
		// These bounds are either the whole period or one segment, depending on the caller.
		Date startDate = SWCDateTimeUtils.parseDate(dateRange[INDEX_ZERO], "yyyy-MM-dd");
		Date endDate = SWCDateTimeUtils.parseDate(dateRange[INDEX_ONE], "yyyy-MM-dd");
		Date bsed = null;
		// 失效日期允许为空
		Date bsled = null;
		String consumeMethod = bizItemInfo.getString("consumemethod");
		Long bizItemId = bizItemInfo.getLong("id");
		Boolean cycle = bizItemInfo.getBoolean("cycle");
		Boolean oneoffConsume = bizItemInfo.getBoolean("oneoffconsume");
		String dataType = bizItemInfo.getString("datatype.storagetype");

		List<DynamicObject> needDealObjList = new ArrayList<DynamicObject>(10);
		for (DynamicObject bizDataObj : bizDataList) {
			// Data dates are cut to the day so they compare cleanly with the range bounds.
			bsed = SWCDateTimeUtils.formatDateToDate(bizDataObj.getDate("bsed"), "yyyy-MM-dd");
			bsled = bizDataObj.getDate("bsled") == null ? null
					: SWCDateTimeUtils.formatDateToDate(bizDataObj.getDate("bsled"), "yyyy-MM-dd");
			int usagecount = bizDataObj.getInt("usagecount");
			long frequencyId = bizDataObj.getLong("frequency.id");
			BigDecimal bizDataCoefficient = bizDataObj.getBigDecimal("frequency.coefficient");

			/*
			 * 一次性消耗是跳过被引用过的业务项目，对特殊场景处理如下： 一次性消耗且被本任务引用过，直接使用； 之前引用过且被其他任务引用过，不使用； 之前引用过但是无其他引用，使用
			 */
			if (oneoffConsume && !isOnlyCal) {
				// One-off consume applies only when the run writes references. An id with no
				// relation rows has no entry and is used.
				Long bizDataId = bizDataObj.getLong("id");
				Map<String, List<String>> calTaskPeriodMap = bizDataRelMap.get(bizDataId);
				if (calTaskPeriodMap != null) {
					List<String> calPeriodIds = calTaskPeriodMap.get(BIZDATA_CALPERIOD_IDS_KEY);
					List<String> calTaskIds = calTaskPeriodMap.get(BIZDATA_CALTASK_IDS_KEY);
					if (SWCObjectUtils.isEmpty(calTaskPeriodMap) || SWCObjectUtils.isEmpty(calTaskIds)) {
						// 无记录，使用
					} else {
						// Task ids are compared as strings, as stored by addBizDataToMap. A row
						// already referenced by this task is used again.
						if (calTaskIds.contains(calParam.getCalTaskId())) {
							// 之前引用过且被本任务引用过，使用
						} else {
							// For a recurring item this skips the row if any existing reference is
							// in this task's period. For a non-recurring item it skips the row
							// whenever its usage count is above 0.
							if (checkBizDataRel(usagecount, cycle, calPeriodIds, calTaskMap)) {
								// 之前引用过且被其他任务引用过，不使用
								continue;
							}
							// 之前引用过但是无其他引用，使用
						}
					}
				}
			}

			// 业务数据在当前核算日期/区间是否有效
			if (bsed.after(endDate)) {
				// Rows that take effect after the range end are skipped.
				continue;
			}
			// A recurring row stays in unless it expired before the range start.
			if (cycle) {
				if (bsled != null && bsled.before(startDate)) {
					logger.info("recur bizitem (bsed <= endDate and bsled >= startDate) is false, continue now ");
					continue;
				}
			} else {
				// 分段逻辑：最早、最晚不做限定
				if (!(isSection && isNewOrEarst(consumeMethod))) {
					// 普通逻辑｜分段逻辑（最早、最晚除外）
					if (bsed.before(startDate)) {
						// Reached for non-recurring rows in whole-period mode, and in segment mode
						// for consume methods other than earliest and newest. A row that took
						// effect before the range start is skipped.
						logger.info("nonrecur bizitem (startDate <= bsed <= endDate ) is false, continue now ");
						continue;
					}
				}
			}

			// The type is looked up from the row's own bizitem uniquecode.
			String dataTypeStr = bsDataTypeMap.get(bizDataObj.getString("bizitem.uniquecode"));
			DataTypeEnum dataTypeEnum = DataTypeEnum.getDataType(dataTypeStr);
			// 获取当前核算参与处理的数据
			if (frequencyId != 0 && frequencyId != calTaskCalfrequencyId) {
				// 转换值
				if (DataTypeEnum.DATE != dataTypeEnum && DataTypeEnum.STRING != dataTypeEnum && !isSection) {
					// Only numeric values in whole-period mode with a frequency set (id not 0)
					// that differs from the task frequency are rescaled. For example, 1000 with
					// coefficient 3 and task coefficient 1 gives 3000. The new value overwrites
					// datavalue on the row object. Segment passes run later on these same rows and
					// therefore read the converted value.
					BigDecimal value = bizDataObj.getString("datavalue") == null ? BigDecimal.ZERO
							: new BigDecimal(bizDataObj.getString("datavalue"));
					// 标准值 = （实际值 × 该值对应频率的系数）÷ 核算周期频率系数
					bizDataObj.set("datavalue",
							value.multiply(bizDataCoefficient).divide(new BigDecimal(calTaskCoefficient),
									CalUtils.getSystemDefaultScal(), BigDecimal.ROUND_HALF_UP));
				}
			}
			// An accepted row is kept for the consume step, its id is recorded for the usage
			// update, and a relation row is added if its key is new.
			needDealObjList.add(bizDataObj);
			bsDataIdSet.add(bizDataObj.getLong("id"));
			Date payRollDate = calParamInfo.getPayrolldate();
			// 更新中间表的参数
			generateCalBizDataRelData(calBizDataRelMap, calPersonId, bizDataObj, calTaskMap, cycle, bizItemId, payRollDate);
		}
		if (needDealObjList.size() > 0) {
			// A result item is created only when at least one row passed. The prorate type is "0",
			// and the dates are the range bounds.
			CalResultItem param = getFormulaItemParamVO(CalResultItemEnum.BIZITEM, bizItemId, "0", dataType, startDate,
					endDate);

			// 设置项目类型，方便后续取值
			param.setItemType("hsbs_bizitem");
			// 设置核算人员
			param.setCalPersonId(calPersonId);

			// The result is keyed by item uniquecode inside this range's map, so a later call for
			// the same range replaces it.
			bizResultDataMap.put(bsUniqueCode, param);
			addConsumeItemData(calTaskMap, bsDataTypeMap, bsItemMap, needDealObjList, param, bsDataMap, bizItemInfo,
					calBizDataRelMap);
		}
	}

	/**
	 * 考勤业务项目
	 *
	 * @param dateRange
	 * @param bsItemMap
	 * @param bsDataIdSet
	 * @param entry
	 * @param bizResultDataMap
	 * @param calPersonId
	 * @param calBizDataRelMap
	 * @param bizItemInfo
	 * @param calPersonAndSalaryFileMap
	 * @param fetchBsDataFailList
	 * @param failCalPersonSet
	 * @param handleProration
	 * @param attStartDate
	 * @param attEndDate
	 * @throws ParseException
	 */
	private void setAttBizItemData(String[] dateRange, Map<String, Object> bsItemMap, Set<Long> bsDataIdSet,
			Map.Entry<String, List<DynamicObject>> entry, Map<String, CalResultItem> bizResultDataMap, Long calPersonId,
			Map<String, DynamicObject> calBizDataRelMap, DynamicObject bizItemInfo,
			Map<Long, Long> calPersonAndSalaryFileMap, List<CalRecordVO> fetchBsDataFailList,
			Set<Long> failCalPersonSet,
			boolean handleProration, Date attStartDate, Date attEndDate) throws ParseException {
		// Unlike setBizItemData, this method applies no effective-date, one-off or frequency
		// rules. The attendance query has already limited the rows to the window.
		CalParamCacheInfo calParamInfo = calParam.getCalParamMap();
		Map<String, Object> bsDataMap = calParamInfo.getBsMap();
		Map<String, String> bsDataTypeMap = (Map<String, String>) bsDataMap.get("bsDataTypeKey");
		String bsUniqueCode = entry.getKey();
		List<DynamicObject> bizDataList = entry.getValue();
		Map<String, Object> calTaskMap = calParamInfo.getCalTaskMap();
		Date startDate = SWCDateTimeUtils.parseDate(dateRange[INDEX_ZERO], "yyyy-MM-dd");
		Date endDate = SWCDateTimeUtils.parseDate(dateRange[INDEX_ONE], "yyyy-MM-dd");
		Long bizItemId = bizItemInfo.getLong("id");
		String dataType = bizItemInfo.getString("datatype.storagetype");
		List<DynamicObject> needDealObjList = new ArrayList<>(10);
		Date attBizDataStartDate = null;
		Date attBizDataEndDate = null;
		for (DynamicObject bizDataObj : bizDataList) {
			// Attendance dates are cut to the day before the segment comparison.
			attBizDataStartDate = SWCDateTimeUtils.formatDateToDate(bizDataObj.getDate("attstartdate"), "yyyy-MM-dd");
			attBizDataEndDate = SWCDateTimeUtils.formatDateToDate(bizDataObj.getDate("attenddate"), "yyyy-MM-dd");

			// 分段处理时，业务数据起止日期需落在分段范围内
			if (handleProration && (startDate.after(attBizDataStartDate) || attBizDataEndDate.after(endDate))) {
				// In proration mode a row must lie wholly inside the segment. For a segment from
				// the 1st to the 15th, a row from the 10th to the 20th is skipped.
				continue;
			}
			// Accepted rows are recorded even if the person later fails in addConsumeAttItemData.
			// dealAttBsPeriodProrateData drops the relation rows of failed persons.
			bsDataIdSet.add(bizDataObj.getLong("id"));
			needDealObjList.add(bizDataObj);
			// 更新中间表的参数
			generateCalAttBizDataRelData(calBizDataRelMap, calPersonId, bizDataObj, calTaskMap, bizItemInfo,
					calPersonAndSalaryFileMap);

		}
		if (needDealObjList.size() > 0) {
			// Segment results use the segment bounds. Whole-period results use the attendance
			// window passed in.
			Date itemStartDate = handleProration ? startDate : attStartDate;
			Date itemEndDate = handleProration ? endDate : attEndDate;
			CalResultItem param = getFormulaItemParamVO(CalResultItemEnum.BIZITEM, bizItemId, "0", dataType,
					itemStartDate, itemEndDate);
			param.setItemType("hsbs_attbizitem");
			param.setCalPersonId(calPersonId);
			// Unlike business data, earliest and newest attendance picks can fail on ties and add
			// a failure record for the person.
			bizResultDataMap.put(bsUniqueCode, param);
			// 只有最早最晚有失败情况
			addConsumeAttItemData(calTaskMap, bsDataTypeMap, bsItemMap, needDealObjList, param, bizItemInfo,
					calPersonId,
					fetchBsDataFailList, failCalPersonSet, calBizDataRelMap);
		}
	}

	/**
	 * True for the newest and earliest consume codes. setBizItemData uses it to drop the
	 * start-date check for those items in segment mode.
	 */
	private boolean isNewOrEarst(String consumeMethod) {
		return BizConsumeMethodEnum.NEWEST.getCode().equals(consumeMethod)
				|| BizConsumeMethodEnum.EARLIEST.getCode().equals(consumeMethod);
	}

	/**
	 * Builds a result item with zero original amount, zero currency, rate type false and rate
	 * zero. setFormulaItemAmount later replaces these only for amount-type items.
	 */
	private CalResultItem getFormulaItemParamVO(CalResultItemEnum itemEnum, Long itemId, String prorateType,
			String dataShowType, Date startDate, Date endDate) {
		CalResultItem param = new CalResultItem(itemEnum);
		param.setItemId(itemId);
		param.setProrateType(prorateType);// 核算方式
		param.setDataShowType(dataShowType);
		param.setStartDate(startDate);
		param.setEndDate(endDate);
		param.setOriAmountValue(BigDecimal.ZERO);
		param.setOriCurrencyId(0L);
		param.setExRateType(Boolean.FALSE);
		param.setExRateValue(BigDecimal.ZERO);
		return param;
	}

	/**
	 * 处理业务数据结果
	 *
	 * @param calTaskMap
	 * @param bsDataTypeMap
	 * @param bsItemMap
	 * @param needDealObjList
	 * @param param
	 * @param bsDataMap
	 * @param bizItemInfo
	 * @param calBizDataRelMap
	 * @throws ParseException
	 */
	private void addConsumeItemData(Map<String, Object> calTaskMap, Map<String, String> bsDataTypeMap,
			Map<String, Object> bsItemMap, List<DynamicObject> needDealObjList, CalResultItem param,
			Map<String, Object> bsDataMap, DynamicObject bizItemInfo, Map<String, DynamicObject> calBizDataRelMap)
			throws ParseException {
		// Dispatches on the item's consume method. Average, sum, earliest, max and min delegate.
		// Newest is handled inline. Any other code copies raw strings.
		Object value = null;
		String bsUniqueCode = bizItemInfo.getString("uniquecode");// 标识
		String consumeMethod = bizItemInfo.getString("consumemethod");// 业务数据取数规则
		Boolean cycle = bizItemInfo.getBoolean("cycle");

		// Average and sum return null for date or string types, and null is then stored as the
		// item value.
		if (BizConsumeMethodEnum.AVE.getCode().equals(consumeMethod)) { // 平均
			// 取值重新处理，将业务数据值转换成数字+记录汇率相关
			value = getBsDataAveOrSumValue(needDealObjList, bsDataTypeMap, BizConsumeMethodEnum.AVE.getCode(),
					calTaskMap, param, calBizDataRelMap);
		} else if (BizConsumeMethodEnum.SUM.getCode().equals(consumeMethod)) { // 求和
			value = getBsDataAveOrSumValue(needDealObjList, bsDataTypeMap, BizConsumeMethodEnum.SUM.getCode(), calTaskMap,
					param, calBizDataRelMap);
		} else if (BizConsumeMethodEnum.EARLIEST.getCode().equals(consumeMethod)) { // 最早
			value = getEarliestValue(bsDataTypeMap, needDealObjList, calTaskMap, param, calBizDataRelMap);
		} else if (BizConsumeMethodEnum.NEWEST.getCode().equals(consumeMethod)) { // 最新
			// Newest picks by effective date, then by creation time. A null return can only happen
			// if the row list is empty.
			DynamicObject data = getNewestValue(needDealObjList);
			if (data == null) {
				return;
			}
			// 设置实发计算使用字段1
			String dateKey = param.getCalPersonId() + "@" + data.getLong("id") + param.getItemId();
			DynamicObject relObj = calBizDataRelMap.get(dateKey);
			if (relObj != null) {
				relObj.set("actualcomsume", "1");
			}

			value = data.getString("datavalue");
			String dataTypeStr = bsDataTypeMap.get(bsUniqueCode);
			DataTypeEnum dataType = DataTypeEnum.getDataType(dataTypeStr);
			// 币别型bs要转化数据
			if (AMOUNT.equalsIgnoreCase(dataTypeStr)) {
				// The original value and rate are recorded on the result item before the value is
				// replaced by its converted amount.
				setFormulaItemAmount(data, calTaskMap, new BigDecimal((String) value), param);
				value = getExrateData(calTaskMap, data);
			}
			// Date-type values are parsed from yyyy-MM-dd text into Date objects.
			if (DataTypeEnum.DATE == dataType) {
				value = SWCDateTimeUtils.parseDate((String) value, "yyyy-MM-dd");
			}
			// 循环业务项目需特殊处理，写入业务项目属性
			if (cycle) {
				// Only recurring items carry property entries. They are added under separate keys
				// next to the main value.
				addBsItemPropValue(data, bsDataMap, bsUniqueCode, bsItemMap);
			}
		} else if (BizConsumeMethodEnum.MAX.getCode().equals(consumeMethod)) { // 最大
			value = getMaxValue(needDealObjList, bsDataTypeMap, calTaskMap, param, calBizDataRelMap);
		} else if (BizConsumeMethodEnum.MIN.getCode().equals(consumeMethod)) { // 最小
			value = getMinValue(needDealObjList, bsDataTypeMap, calTaskMap, param, calBizDataRelMap);
		} else { // 其他
			// With an unrecognised method every row writes the same key, so the last row's raw
			// text remains. No relation row is marked as consumed.
			needDealObjList.forEach(obj -> bsItemMap.put(bsUniqueCode, obj.getString("datavalue")));
			return;
		}

		// Max and min return null for date or string types, and that null is stored too.
		bsItemMap.put(bsUniqueCode, value);
	}

	/**
	 * 处理考勤业务数据取值结果
	 *
	 * @param calTaskMap
	 * @param bsDataTypeMap
	 * @param bsItemMap
	 * @param needDealObjList
	 * @param param
	 * @param bizItemInfo
	 * @param calPersonId
	 * @param fetchBsDataFailList
	 * @param failCalPersonSet
	 * @param calBizDataRelMap
	 * @throws ParseException
	 */
	private void addConsumeAttItemData(Map<String, Object> calTaskMap, Map<String, String> bsDataTypeMap,
			Map<String, Object> bsItemMap, List<DynamicObject> needDealObjList, CalResultItem param,
			DynamicObject bizItemInfo, Long calPersonId, List<CalRecordVO> fetchBsDataFailList,
			Set<Long> failCalPersonSet,
			Map<String, DynamicObject> calBizDataRelMap) throws ParseException {
		// Mirrors addConsumeItemData for attendance rows, which hold their value in textvalue.
		// Earliest and newest report ties as failures instead of breaking them by creation time.
		Object value = null;
		String bsUniqueCode = bizItemInfo.getString("uniquecode");// 标识
		String consumeMethod = bizItemInfo.getString("consumemethod");// 业务数据取数规则

		if (BizConsumeMethodEnum.AVE.getCode().equals(consumeMethod)) { // 平均
			// 取值重新处理，将业务数据值转换成数字+记录汇率相关
			value = getAttBsDataAveOrSumValue(needDealObjList, bsDataTypeMap, BizConsumeMethodEnum.AVE.getCode(),
					calTaskMap, param, calBizDataRelMap);
		} else if (BizConsumeMethodEnum.SUM.getCode().equals(consumeMethod)) { // 求和
			value = getAttBsDataAveOrSumValue(needDealObjList, bsDataTypeMap, BizConsumeMethodEnum.SUM.getCode(), calTaskMap,
					param, calBizDataRelMap);
		} else if (BizConsumeMethodEnum.EARLIEST.getCode().equals(consumeMethod)) { // 最早
			// The result map carries a success flag under "isFetchDataSuccess" and the chosen row
			// under "earliestItem".
			Map<String, Object> attEarliestValue = getAttEarliestValue(needDealObjList);
			boolean isSuccess = (boolean) attEarliestValue.get("isFetchDataSuccess");
			// On a tie, only one failure record is added per person. No value is stored, and the
			// person is later excluded from attendance relation writes.
			if (!isSuccess) {
				if (failCalPersonSet.contains(calPersonId)) {
					return;
				}
				String msg = ResManager.loadKDString("考勤业务项目“{0}”的计算取值方式为“最早”，但由于存在多条相同考勤开始日期的数据，取数失败。", "FetchBizItemDataService_1",
						"swc-hscs-business", bizItemInfo.getString("name"));
				String errorElement = CalReportUtils.getErrorElement(FailureTypeEnum.FETCHDATA_FAIL.getCode(), null);
				CalRecordVO calRecord = CalUtils.getCalRecordObj(calPersonId, msg,
						FailureTypeEnum.FETCHDATA_FAIL.getCode(), errorElement);
				fetchBsDataFailList.add(calRecord);
				failCalPersonSet.add(calPersonId);
				return;
			}
			Object earliestItem = attEarliestValue.get("earliestItem");
			if (earliestItem == null) {
				return;
			}
			DynamicObject data = (DynamicObject) earliestItem;
			// 设置实发计算使用字段1
			String dateKey = param.getCalPersonId() + "@" + data.getLong("id") + param.getItemId();
			DynamicObject relObj = calBizDataRelMap.get(dateKey);
			if (relObj != null) {
				relObj.set("actualcomsume", "1");
			}

			// Attendance values are read from textvalue. Amount conversion uses getAttExrateData,
			// which also reads that field.
			value = data.getString("textvalue");
			String dataTypeStr = bsDataTypeMap.get(bsUniqueCode);
			DataTypeEnum dataType = DataTypeEnum.getDataType(dataTypeStr);
			// 币别型bs要转化数据
			if (AMOUNT.equalsIgnoreCase(dataTypeStr)) {
				setFormulaItemAmount(data, calTaskMap, new BigDecimal((String) value), param);
				value = getAttExrateData(calTaskMap, data);
			}
			if (DataTypeEnum.DATE == dataType) {
				value = SWCDateTimeUtils.parseDate((String) value, "yyyy-MM-dd");
			}
		} else if (BizConsumeMethodEnum.NEWEST.getCode().equals(consumeMethod)) { // 最新
			Map<String, Object> attNewestValue = getAttNewestValue(needDealObjList);
			// The newest helper uses a different flag key, "isSuccess", than the earliest helper
			// does.
			boolean isSuccess = (boolean) attNewestValue.get("isSuccess");
			if (!isSuccess) {
				if (failCalPersonSet.contains(calPersonId)) {
					return;
				}
				String msg = ResManager.loadKDString("考勤业务项目“{0}”的计算取值方式为“最新”，但由于存在多条相同考勤结束日期的数据，取数失败。", "FetchBizItemDataService_0",
						"swc-hscs-business", bizItemInfo.getString("name"));
				String errorElement = CalReportUtils.getErrorElement(FailureTypeEnum.FETCHDATA_FAIL.getCode(), null);
				CalRecordVO calRecord = CalUtils.getCalRecordObj(calPersonId, msg,
						FailureTypeEnum.FETCHDATA_FAIL.getCode(), errorElement);
				fetchBsDataFailList.add(calRecord);
				failCalPersonSet.add(calPersonId);
				return;
			}

			Object newestItem = attNewestValue.get("newestItem");
			if (newestItem == null) {
				return;
			}

			DynamicObject data = (DynamicObject) newestItem;

			// 设置实发计算使用字段1
			String dateKey = param.getCalPersonId() + "@" + data.getLong("id") + param.getItemId();
			DynamicObject relObj = calBizDataRelMap.get(dateKey);
			if (relObj != null) {
				relObj.set("actualcomsume", "1");
			}

			value = data.getString("textvalue");
			String dataTypeStr = bsDataTypeMap.get(bsUniqueCode);
			DataTypeEnum dataType = DataTypeEnum.getDataType(dataTypeStr);
			// 币别型bs要转化数据
			if (AMOUNT.equalsIgnoreCase(dataTypeStr)) {
				setFormulaItemAmount(data, calTaskMap, new BigDecimal((String) value), param);
				value = getAttExrateData(calTaskMap, data);
			}
			if (DataTypeEnum.DATE == dataType) {
				value = SWCDateTimeUtils.parseDate((String) value, "yyyy-MM-dd");
			}
		} else if (BizConsumeMethodEnum.MAX.getCode().equals(consumeMethod)) { // 最大
			value = getAttMaxValue(needDealObjList, bsDataTypeMap, calTaskMap, param, calBizDataRelMap);
		} else if (BizConsumeMethodEnum.MIN.getCode().equals(consumeMethod)) { // 最小
			value = getAttMinValue(needDealObjList, bsDataTypeMap, calTaskMap, param, calBizDataRelMap);
		} else { // 其他
			// As in the business variant, the last row's raw text wins when the method is not
			// recognised.
			needDealObjList.forEach(obj -> bsItemMap.put(bsUniqueCode, obj.getString("textvalue")));
			return;
		}

		// The chosen value is stored under the item uniquecode in the map for this range.
		bsItemMap.put(bsUniqueCode, value);
	}

	/**
	 * 处理循环业务数据的属性
	 *
	 * @param data
	 * @param bsDataMap
	 * @param bsUniqueCode
	 * @param bsItemMap
	 * @throws ParseException
	 */
	private void addBsItemPropValue(DynamicObject data, Map<String, Object> bsDataMap, String bsUniqueCode,
			Map<String, Object> bsItemMap) throws ParseException {
		// The configured property codes per item and their data-type ids come from the bs map. The
		// values come from the row's recurbizpropentry entries.
		Map<String, List<String>> bsItemPropRelMap = (Map<String, List<String>>) bsDataMap.get("bsItemPropRelMap");
		DynamicObjectCollection entryList = data.getDynamicObjectCollection("recurbizpropentry");
		// With no configuration or no entries on the chosen row, no property keys are written.
		if (bsItemPropRelMap == null || bsItemPropRelMap.size() == 0 || entryList == null || entryList.size() == 0) {
			return;
		}
		List<String> propList = bsItemPropRelMap.get(bsUniqueCode);
		if (SWCListUtils.isEmpty(propList)) {
			return;
		}
		Map<String, String> bsItemPropDataTypeMap = (Map<String, String>) bsDataMap.get("bsItemPropDataTypeMap");

		// If two entries share a property code, the first entry's value is kept.
		Map<String, String> propValueMap = entryList.stream().collect(
				Collectors.toMap(obj -> obj.getString("bizitemprop.propuniquecode"),
						obj -> obj.getString("propdatavalue"), (k1, k2) -> k1));
		Object value = null;
		for (String propCode : propList) {
			String propValue = propValueMap.get(propCode);
			if (SWCStringUtils.isEmpty(propValue)) {
				continue;
			}
			// The stored type id is compared with the numeric and date db ids. Every other id
			// keeps the raw text.
			long dataTypeId = Long.parseLong(bsItemPropDataTypeMap.get(propCode));

			if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) {
				value = new BigDecimal(propValue);
			} else if (DataTypeEnum.DATE.getDbId() == dataTypeId) {
				value = SWCDateTimeUtils.parseDate(propValue, "yyyy-MM-dd");
			} else {
				value = propValue; // 其他类型按原值
			}
			// Property values use keys made of item code, "_@_" and property code, for example
			// "A_@_P".
			bsItemMap.put(bsUniqueCode + "_@_" + propCode, value);
		}
	}

	/**
	 * 返回业务数据取值 -> 最小
	 *
	 * @param needDealObjList
	 * @param bsDataTypeMap
	 * @param calTaskMap
	 * @param param
	 * @param calBizDataRelMap
	 * @return
	 */
	private Object getMinValue(List<DynamicObject> needDealObjList, Map<String, String> bsDataTypeMap,
			Map<String, Object> calTaskMap, CalResultItem param, Map<String, DynamicObject> calBizDataRelMap)
			throws ParseException {
		// Returns null as soon as any row has a date or string type. Empty values are skipped.
		BigDecimal minValue = null;
		DynamicObject minItem = null;
		String dataTypeStr = "";
		for (DynamicObject item : needDealObjList) {
			dataTypeStr = bsDataTypeMap.get(item.getString("bizitem.uniquecode"));
			DataTypeEnum dataType = DataTypeEnum.getDataType(dataTypeStr);
			// The type comes from each row's item uniquecode. Within one call all rows belong to
			// one item.
			if (DataTypeEnum.DATE == dataType || DataTypeEnum.STRING == dataType) {
				return null;
			}
			Object value = item.getString("datavalue");
			// 币别型bs要转化数据
			if (AMOUNT.equalsIgnoreCase(dataTypeStr)) {
				// For amount types the comparison uses converted amounts. Rows of 100 in a
				// currency divided by rate 4 and 30 unconverted compare as 25 and 30.
				value = getExrateData(calTaskMap, item);
			}
			if (SWCObjectUtils.isEmpty(value)) {
				continue;
			}
			BigDecimal tmpValue = new BigDecimal(value.toString());
			if (minValue == null) {
				minValue = tmpValue;
				minItem = item;
			} else {
				// The strict comparison keeps the first row among equal minimums. Rows arrive in
				// query order.
				if (minValue.compareTo(tmpValue) > 0) {
					minValue = tmpValue;
					minItem = item;
				}
			}
		}
		assert minItem != null;
		// dataTypeStr holds the type of the last row examined. For amount types the chosen row's
		// original value and rate go onto the result item, and its converted value is returned.
		if (AMOUNT.equalsIgnoreCase(dataTypeStr)) {
			setFormulaItemAmount(minItem, calTaskMap, param);
			minValue = getExrateData(calTaskMap, minItem);
		}
		// 设置实发计算使用字段1
		String dateKey = param.getCalPersonId() + "@" + minItem.getLong("id") + param.getItemId();
		// Only the chosen row's relation row is marked as consumed ("1"). The others keep the
		// default "2".
		DynamicObject relObj = calBizDataRelMap.get(dateKey);
		if (relObj != null) {
			relObj.set("actualcomsume", "1");
		}
		return minValue;
	}

	/**
	 * 考勤业务项目（汇总和明细）-> 最小
	 *
	 * @param needDealObjList
	 * @param bsDataTypeMap
	 * @param calTaskMap
	 * @param param
	 * @param calBizDataRelMap
	 * @return
	 * @throws ParseException
	 */
	private Object getAttMinValue(List<DynamicObject> needDealObjList, Map<String, String> bsDataTypeMap,
			Map<String, Object> calTaskMap, CalResultItem param, Map<String, DynamicObject> calBizDataRelMap)
			throws ParseException {
		// Same as getMinValue, but it reads textvalue and attbizitem.uniquecode and converts
		// through the attendance currency helpers.
		BigDecimal minValue = null;
		DynamicObject minItem = null;
		String dataTypeStr = "";
		for (DynamicObject item : needDealObjList) {
			dataTypeStr = bsDataTypeMap.get(item.getString("attbizitem.uniquecode"));
			DataTypeEnum dataType = DataTypeEnum.getDataType(dataTypeStr);
			if (DataTypeEnum.DATE == dataType || DataTypeEnum.STRING == dataType) {
				return null;
			}
			Object value = item.getString("textvalue");
			// 币别型bs要转化数据
			if (AMOUNT.equalsIgnoreCase(dataTypeStr)) {
				value = getAttExrateData(calTaskMap, item);
			}
			if (SWCObjectUtils.isEmpty(value)) {
				continue;
			}
			BigDecimal tmpValue = new BigDecimal(value.toString());
			if (minValue == null) {
				minValue = tmpValue;
				minItem = item;
			} else {
				if (minValue.compareTo(tmpValue) > 0) {
					minValue = tmpValue;
					minItem = item;
				}
			}
		}
		assert minItem != null;
		if (AMOUNT.equalsIgnoreCase(dataTypeStr)) {
			setAttFormulaItemAmount(minItem, calTaskMap, param);
			minValue = getAttExrateData(calTaskMap, minItem);
		}
		// 设置实发计算使用字段1
		String dateKey = param.getCalPersonId() + "@" + minItem.getLong("id") + param.getItemId();
		DynamicObject relObj = calBizDataRelMap.get(dateKey);
		if (relObj != null) {
			relObj.set("actualcomsume", "1");
		}
		return minValue;
	}

	/**
	 * 获取最大值
	 *
	 * @param needDealObjList
	 * @param bsDataTypeMap
	 * @param calTaskMap
	 * @param param
	 * @param calBizDataRelMap
	 * @return
	 * @throws ParseException
	 */
	private Object getMaxValue(List<DynamicObject> needDealObjList, Map<String, String> bsDataTypeMap,
			Map<String, Object> calTaskMap, CalResultItem param, Map<String, DynamicObject> calBizDataRelMap)
			throws ParseException {
		// Largest numeric value, with the same rules as getMinValue: a date or string type returns
		// null, amounts are compared after conversion, and the chosen relation row is marked
		// consumed.
		BigDecimal maxValue = null;
		DynamicObject maxItem = null;
		String dataTypeStr = "";
		for (DynamicObject item : needDealObjList) {
			DataTypeEnum dataType = DataTypeEnum.getDataType(bsDataTypeMap.get(item.getString("bizitem.uniquecode")));
			if (DataTypeEnum.DATE == dataType || DataTypeEnum.STRING == dataType) {
				return null;
			}
			dataTypeStr = bsDataTypeMap.get(item.getString("bizitem.uniquecode"));
			Object value = item.getString("datavalue");
			// 币别型bs要转化数据
			if (AMOUNT.equalsIgnoreCase(dataTypeStr)) {
				value = getExrateData(calTaskMap, item);
			}
			if (SWCObjectUtils.isEmpty(value)) {
				continue;
			}
			BigDecimal tmpValue = new BigDecimal(value.toString());
			if (maxValue == null) {
				maxValue = tmpValue;
				maxItem = item;
			} else {
				// The strict comparison keeps the first row among equal maximums.
				if (maxValue.compareTo(tmpValue) < 0) {
					maxValue = tmpValue;
					maxItem = item;
				}
			}
		}
		assert maxItem != null;
		if (AMOUNT.equalsIgnoreCase(dataTypeStr)) {
			setFormulaItemAmount(maxItem, calTaskMap, param);
			maxValue = getExrateData(calTaskMap, maxItem);
		}
		// 设置实发计算使用字段1
		String dateKey = param.getCalPersonId() + "@" + maxItem.getLong("id") + param.getItemId();
		DynamicObject relObj = calBizDataRelMap.get(dateKey);
		if (relObj != null) {
			relObj.set("actualcomsume", "1");
		}
		return maxValue;
	}

	/**
	 * 考勤业务项目（汇总和明细） -> 最大
	 *
	 * @param needDealObjList
	 * @param bsDataTypeMap
	 * @param calTaskMap
	 * @param param
	 * @param calBizDataRelMap
	 * @return
	 * @throws ParseException
	 */
	private Object getAttMaxValue(List<DynamicObject> needDealObjList, Map<String, String> bsDataTypeMap,
			Map<String, Object> calTaskMap, CalResultItem param, Map<String, DynamicObject> calBizDataRelMap)
			throws ParseException {
		// Attendance version of getMaxValue, reading textvalue and using the attendance conversion
		// helpers.
		BigDecimal maxValue = null;
		DynamicObject maxItem = null;
		String dataTypeStr = "";
		for (DynamicObject item : needDealObjList) {
			DataTypeEnum dataType = DataTypeEnum.getDataType(bsDataTypeMap.get(item.getString("attbizitem.uniquecode")));
			if (DataTypeEnum.DATE == dataType || DataTypeEnum.STRING == dataType) {
				return null;
			}
			dataTypeStr = bsDataTypeMap.get(item.getString("attbizitem.uniquecode"));
			Object value = item.getString("textvalue");
			// 币别型bs要转化数据
			if (AMOUNT.equalsIgnoreCase(dataTypeStr)) {
				value = getAttExrateData(calTaskMap, item);
			}
			if (SWCObjectUtils.isEmpty(value)) {
				continue;
			}
			BigDecimal tmpValue = new BigDecimal(value.toString());
			if (maxValue == null) {
				maxValue = tmpValue;
				maxItem = item;
			} else {
				if (maxValue.compareTo(tmpValue) < 0) {
					maxValue = tmpValue;
					maxItem = item;
				}
			}
		}
		assert maxItem != null;
		if (AMOUNT.equalsIgnoreCase(dataTypeStr)) {
			setAttFormulaItemAmount(maxItem, calTaskMap, param);
			maxValue = getAttExrateData(calTaskMap, maxItem);
		}
		// 设置实发计算使用字段1
		String dateKey = param.getCalPersonId() + "@" + maxItem.getLong("id") + param.getItemId();
		DynamicObject relObj = calBizDataRelMap.get(dateKey);
		if (relObj != null) {
			relObj.set("actualcomsume", "1");
		}
		return maxValue;
	}

	/**
	 * 释义:从bs数据列表中获取最新值，通过bs生效时间过滤，bs生效时间最大的，最新值为准；
	 * 如果bs生效时间相等（bs生效时间到天），取最后录入时间；如果录入时间还相等，取先遍历到的一条。
	 *
	 * @param needDealObjList
	 * @return
	 */
	private DynamicObject getNewestValue(List<DynamicObject> needDealObjList) {
		// Keeps the row with the latest effective date, and on equal dates the one created later.
		// For rows with dates D1<D2, the D2 row wins regardless of creation time.
		Long newestTime = null;
		Date newBsedDate = null;
		DynamicObject newestItem = null;
		for (DynamicObject item : needDealObjList) {
			Date bsed = item.getDate("bsed");
			Date createDate = item.getDate("createtime");
			if (newBsedDate == null) {// 没有bsed值
				newBsedDate = bsed;
				newestTime = createDate.getTime();
				newestItem = item;
			} else {
				// A row is only compared with the current best, so a full tie on date and creation
				// time keeps the row seen first.
				if (SWCDateUtils.before(newBsedDate, bsed)) { // 之前的bsed小于现在的bsed
					newBsedDate = bsed;
					newestTime = createDate.getTime();
					newestItem = item;
				} else if (SWCDateUtils.isEqual(newBsedDate, bsed)) { // 之前和现在bsed在同一天
					if (newestTime < createDate.getTime()) { // 之前的录入时间是否比现在的早
						newBsedDate = bsed;
						newestTime = createDate.getTime();
						newestItem = item;
					}
				}
			}
		}
		return newestItem;
	}

	/**
	 * 获取考勤业务项目（包含汇总和明细）的最新值，考勤结束日期相等时，直接报错，取数不成功
	 */
	private Map<String, Object> getAttNewestValue(List<DynamicObject> needDealObjList) {

		// Picks the row with the latest attendance end date. Any row whose end equals the current
		// best stops the scan and returns failure with no item.
		Date newestAttEndDate = null;
		DynamicObject newestItem = null;
		boolean isSuccess = true;
		for (DynamicObject item : needDealObjList) {
			Date attEndDate = item.getDate("attenddate");
			if (newestAttEndDate == null) {
				// 没有考勤结束日期
				newestAttEndDate = attEndDate;
				newestItem = item;
			} else {
				// Only ties with the current best are detected. For ends A, A, B with A before B,
				// the scan fails at the second A even though B is later.
				if (newestAttEndDate.compareTo(attEndDate) < 0) {
					// 之前的考勤结束日期小于现在的考勤结束日期
					newestAttEndDate = attEndDate;
					newestItem = item;
				} else if (newestAttEndDate.compareTo(attEndDate) == 0) {
					// 之前和现在考勤结束日期在同一天
					// 直接报错就返回 取数不成功
					newestItem = null;
					isSuccess = false;
					break;
				}
			}
		}
		// A two-entry map returns the flag and the item, and callers read them by these exact
		// keys.
		Map<String, Object> resultMap = new HashMap<>(2);
		resultMap.put("isSuccess", isSuccess);
		resultMap.put("newestItem", newestItem);
		return resultMap;
	}

	private Object getEarliestValue(Map<String, String> bsDataTypeMap, List<DynamicObject> needDealObjList,
			Map<String, Object> calTaskMap, CalResultItem param, Map<String, DynamicObject> calBizDataRelMap)
			throws ParseException {
		// Mirror of getNewestValue: earliest effective date first, then earliest creation time. It
		// also marks the chosen relation row and converts the value.
		Long earliestTime = null;
		DynamicObject earliestItem = null;
		Date earliestBsedDate = null;
		for (DynamicObject item : needDealObjList) {
			Date bsed = item.getDate("bsed");
			Date createDate = item.getDate("createtime");
			if (earliestBsedDate == null) {// 没有bsed值
				earliestBsedDate = bsed;
				earliestTime = createDate.getTime();
				earliestItem = item;
			} else {
				if (SWCDateUtils.after(earliestBsedDate, bsed)) { // 之前的bsed大于现在的bsed
					earliestBsedDate = bsed;
					earliestTime = createDate.getTime();
					earliestItem = item;
				} else if (SWCDateUtils.isEqual(earliestBsedDate, bsed)) { // 之前和现在bsed在同一天
					if (earliestTime > createDate.getTime()) { // 之前的录入时间是否比现在的晚
						earliestBsedDate = bsed;
						earliestTime = createDate.getTime();
						earliestItem = item;
					}
				}
			}
		}
		assert earliestItem != null;
		// 设置实发计算使用字段1
		String dateKey = param.getCalPersonId() + "@" + earliestItem.getLong("id") + param.getItemId();
		DynamicObject relObj = calBizDataRelMap.get(dateKey);
		if (relObj != null) {
			relObj.set("actualcomsume", "1");
		}

		// The value starts as raw text and may be replaced by the converted amount or a parsed
		// date depending on the data type.
		Object earliestValue = earliestItem.getString("datavalue");
		String dataTypeStr = bsDataTypeMap.get(earliestItem.getString("bizitem.uniquecode"));
		DataTypeEnum dataType = DataTypeEnum.getDataType(dataTypeStr);
		// 币别型bs要转化数据
		if (AMOUNT.equalsIgnoreCase(dataTypeStr)) {
			setFormulaItemAmount(earliestItem, calTaskMap, new BigDecimal((String) earliestValue), param);
			earliestValue = getExrateData(calTaskMap, earliestItem);
		}
		if (DataTypeEnum.DATE == dataType) {
			return SWCDateTimeUtils.parseDate((String) earliestValue, "yyyy-MM-dd");
		}
		return earliestValue;
	}

	/**
	 * 获取考勤项目（汇总和明细）最早的值，考勤开始日期相等时，取数不成功
	 */
	private Map<String, Object> getAttEarliestValue(List<DynamicObject> needDealObjList) {
		// Picks the row with the earliest attendance start date. Any tie with the current best
		// stops the scan as a failure.
		Date earliestAttStartDate = null; // 最早
		DynamicObject earliestItem = null;
		boolean isSuccess = true; // 是否取数成功
		for (DynamicObject item : needDealObjList) {
			Date attStartDate = item.getDate("attstartdate");
			if (earliestAttStartDate == null) {
				// 没有开始日期
				earliestAttStartDate = attStartDate;
				earliestItem = item;
			} else {
				if (earliestAttStartDate.compareTo(attStartDate) > 0) { // 之前的开始日期比现在的开始日期晚
					earliestAttStartDate = attStartDate;
					earliestItem = item;
				} else if (earliestAttStartDate.compareTo(attStartDate) == 0) {
					// 之前和现在考勤开始日期一样
					// 直接报错就返回 取数不成功
					earliestItem = null;
					isSuccess = false;
					break;
				}
			}
		}
		// The success flag is stored under "isFetchDataSuccess", which addConsumeAttItemData
		// reads.
		Map<String, Object> resultMap = new HashMap<>(2);
		resultMap.put("isFetchDataSuccess", isSuccess);
		resultMap.put("earliestItem", earliestItem);
		return resultMap;
	}

	/**
	 * 获取平均值或者求和
	 *
	 * @param needDealObjList
	 * @param bsDataTypeMap
	 * @param consumeMethod
	 * @param calTaskMap
	 * @param param
	 * @param calBizDataRelMap
	 * @return
	 * @throws ParseException
	 */
	private BigDecimal getBsDataAveOrSumValue(List<DynamicObject> needDealObjList, Map<String, String> bsDataTypeMap,
			String consumeMethod, Map<String, Object> calTaskMap, CalResultItem param,
			Map<String, DynamicObject> calBizDataRelMap) throws ParseException {
		// Adds up the numeric values of all rows, converting amount types first, and divides by
		// the row count for average. Values 100, 200 and 300 give a sum of 600 and an average of
		// 200 at the system default scale, rounded half up.
		BigDecimal sumValue = BigDecimal.ZERO;
		/* 原币值 */
		BigDecimal orgSumValue = BigDecimal.ZERO;
		String dateKey = null;
		DynamicObject relObj = null;
		for (DynamicObject item : needDealObjList) {
			String dataTypeStr = bsDataTypeMap.get(item.getString("bizitem.uniquecode"));
			DataTypeEnum dataType = DataTypeEnum.getDataType(dataTypeStr);
			if (DataTypeEnum.DATE == dataType || DataTypeEnum.STRING == dataType) {
				return null;
			}
			// A missing value counts as 0 but still counts in the divisor for the average.
			BigDecimal value = item.getString("datavalue") == null ? BigDecimal.ZERO
					: new BigDecimal(item.getString("datavalue"));
			// 币别型bs要转化数据
			if (AMOUNT.equalsIgnoreCase(dataTypeStr)) {
				/* 原币值 */
				orgSumValue = orgSumValue.add(value);
				// The running original-currency total is passed each time, so after the loop the
				// result item holds the total of raw values together with the last row's rate.
				setFormulaItemAmount(item, calTaskMap, orgSumValue, param);

				value = getExrateData(calTaskMap, item);
			}
			sumValue = sumValue.add(value);
			// 设置实发计算使用字段1
			dateKey = param.getCalPersonId() + "@" + item.getLong("id") + param.getItemId();
			relObj = calBizDataRelMap.get(dateKey);
			if (relObj != null) {
				relObj.set("actualcomsume", "1");
			}

		}
		// For average, the original amount is replaced by the average of raw values. For
		// non-amount types orgSumValue stays 0, so it becomes 0.
		if (!BizConsumeMethodEnum.SUM.getCode().equals(consumeMethod)) {
			// 原币值 暂时平均
			param.setOriAmountValue(orgSumValue.divide(new BigDecimal(needDealObjList.size()),
					CalUtils.getSystemDefaultScal(), BigDecimal.ROUND_HALF_UP));
		}
		if (BizConsumeMethodEnum.SUM.getCode().equals(consumeMethod)) {
			return sumValue;
		}
		// The divisor is the full row count, including rows that had no value.
		return sumValue.divide(new BigDecimal(needDealObjList.size()), CalUtils.getSystemDefaultScal(), BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * 获取考勤业务项目（包含汇总和明细）的平均值或者求和
	 */
	private BigDecimal getAttBsDataAveOrSumValue(List<DynamicObject> needDealObjList, Map<String, String> bsDataTypeMap,
			String consumeMethod, Map<String, Object> calTaskMap, CalResultItem param,
			Map<String, DynamicObject> calBizDataRelMap) throws ParseException {
		// Attendance version of getBsDataAveOrSumValue, reading textvalue and converting amounts
		// with getAttExrateData.
		BigDecimal sumValue = BigDecimal.ZERO;
		/* 原币值 */
		BigDecimal orgSumValue = BigDecimal.ZERO;
		String dateKey = null;
		DynamicObject relObj = null;
		for (DynamicObject item : needDealObjList) {
			String dataTypeStr = bsDataTypeMap.get(item.getString("attbizitem.uniquecode"));
			DataTypeEnum dataType = DataTypeEnum.getDataType(dataTypeStr);
			if (DataTypeEnum.DATE == dataType || DataTypeEnum.STRING == dataType) {
				return null;
			}
			BigDecimal value = item.getString("textvalue") == null ? BigDecimal.ZERO
					: new BigDecimal(item.getString("textvalue"));
			// 币别型bs要转化数据
			if (AMOUNT.equalsIgnoreCase(dataTypeStr)) {
				/* 原币值 */
				orgSumValue = orgSumValue.add(value);
				// As in the business variant, the running original total is recorded on the result
				// item.
				setFormulaItemAmount(item, calTaskMap, orgSumValue, param);

				value = getAttExrateData(calTaskMap, item);
			}
			sumValue = sumValue.add(value);
			// 设置实发计算使用字段1
			dateKey = param.getCalPersonId() + "@" + item.getLong("id") + param.getItemId();
			relObj = calBizDataRelMap.get(dateKey);
			if (relObj != null) {
				relObj.set("actualcomsume", "1");
			}

		}
		if (!BizConsumeMethodEnum.SUM.getCode().equals(consumeMethod)) {
			// 原币值 暂时平均
			param.setOriAmountValue(orgSumValue.divide(new BigDecimal(needDealObjList.size()),
					CalUtils.getSystemDefaultScal(), BigDecimal.ROUND_HALF_UP));
		}
		if (BizConsumeMethodEnum.SUM.getCode().equals(consumeMethod)) {
			return sumValue;
		}
		return sumValue.divide(new BigDecimal(needDealObjList.size()), CalUtils.getSystemDefaultScal(), BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * 设置币别型业务数据的原币及汇率信息
	 *
	 * @param item
	 * @param calTaskMap
	 * @param itemParam
	 * @throws ParseException
	 */
	private void setFormulaItemAmount(DynamicObject item, Map<String, Object> calTaskMap, CalResultItem itemParam)
			throws ParseException {

		// Parses the row's raw datavalue and records it as the original amount.
		String value = item.getString("datavalue");
		BigDecimal itemValue = new BigDecimal(value);
		setFormulaItemAmount(item, calTaskMap, itemValue, itemParam);
	}

	/**
	 * 设置币别型考勤业务数据的原币及汇率信息
	 */
	private void setAttFormulaItemAmount(DynamicObject item, Map<String, Object> calTaskMap, CalResultItem itemParam)
			throws ParseException {

		// Parses textvalue and records it as the original amount for attendance rows.
		String value = item.getString("textvalue");
		BigDecimal itemValue = new BigDecimal(value);
		setFormulaItemAmount(item, calTaskMap, itemValue, itemParam);
	}

	/**
	 * 获取汇率信息，并设置原币值
	 *
	 * @param item
	 * @param calTaskMap
	 * @param itemValue
	 * @param itemParam
	 * @throws ParseException
	 */
	private void setFormulaItemAmount(DynamicObject item, Map<String, Object> calTaskMap, BigDecimal itemValue,
			CalResultItem itemParam) throws ParseException {
		// The rate is looked up even when both currencies are the same, unlike getExrateData. The
		// cache is shared with the conversion helpers.
		Long orgCurrencyId = item.getLong("currency.id");
		Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
		// The cache key is the calc currency id, "@", then the original currency id, for example
		// "1@2".
		String key = calCurrencyId + "@" + orgCurrencyId;
		ExchangeRateInfo info = exrateCacheMap.get(key);
		if (null == info) {
			Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
			Date exratedate = SWCDateTimeUtils.parseDate((String) calTaskMap.get("exratedate"), "yyyy-MM-dd");
			info = ExchangeRateHelper.getExchangeRateInfo(orgCurrencyId, calCurrencyId, exratetableId, exratedate);
			exrateCacheMap.put(key, info);
		}
		itemParam.setOriCurrencyId(orgCurrencyId);
		itemParam.setOriAmountValue(itemValue);
		// Without rate info, the result item keeps rate type false and rate zero from
		// getFormulaItemParamVO.
		if (null != info) {
			itemParam.setExRateType(info.getQuoteType());
			itemParam.setExRateValue(info.getExchangeRate());
		}
	}

	/**
	 * 按汇率换算业务数据值
	 *
	 * @param calTaskMap
	 * @param item
	 * @return
	 * @throws ParseException
	 */
	private BigDecimal getExrateData(Map<String, Object> calTaskMap, DynamicObject item) throws ParseException {
		// Converts datavalue into the calc currency. A null or equal currency returns the parsed
		// raw value unchanged.
		String value = item.getString("datavalue");
		Long orgCurrencyId = item.getLong("currency.id");
		Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
		Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
		BigDecimal itemValue = new BigDecimal(value);
		if (orgCurrencyId != null && !orgCurrencyId.equals(calCurrencyId)) {
			Date exratedate = SWCDateTimeUtils.parseDate((String) calTaskMap.get("exratedate"), "yyyy-MM-dd");
			String key = calCurrencyId + "@" + orgCurrencyId;
			ExchangeRateInfo info = exrateCacheMap.get(key);
			if (null == info) {
				info = ExchangeRateHelper.getExchangeRateInfo(orgCurrencyId, calCurrencyId, exratetableId, exratedate);
				if (null != info) {
					exrateCacheMap.put(key, info);
				} else {
					// With no rate found, the miss is logged and the raw value is returned
					// unconverted.
					logger.error("getExrate null,orgCurrencyId={},calCurrencyId={},bsItemUniqueCode={}", orgCurrencyId,
							calCurrencyId, item.getString("bizitem.uniquecode"));
				}
			}
			// A true quote type divides by the rate, at the system default scale rounded half up.
			// Otherwise the value is multiplied. 100 with rate 4 gives 25 or 400.
			if (null != info) {
				// 按报价方式换算
				if (info.getQuoteType()) {

					// 除于
					itemValue = itemValue.divide(info.getExchangeRate(), CalUtils.getSystemDefaultScal(), BigDecimal.ROUND_HALF_UP);
				} else {
					// 乘于
					itemValue = itemValue.multiply(info.getExchangeRate());
				}
			}
		}
		return itemValue;
	}

	/**
	 * 按汇率换算考勤业务数据值
	 */
	private BigDecimal getAttExrateData(Map<String, Object> calTaskMap, DynamicObject item) throws ParseException {
		// Attendance version of getExrateData, reading textvalue and logging the attbizitem
		// uniquecode when no rate is found.
		String value = item.getString("textvalue");
		Long orgCurrencyId = item.getLong("currency.id");
		Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
		Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
		BigDecimal itemValue = new BigDecimal(value);
		if (orgCurrencyId != null && !orgCurrencyId.equals(calCurrencyId)) {
			Date exratedate = SWCDateTimeUtils.parseDate((String) calTaskMap.get("exratedate"), "yyyy-MM-dd");
			String key = calCurrencyId + "@" + orgCurrencyId;
			ExchangeRateInfo info = exrateCacheMap.get(key);
			if (null == info) {
				info = ExchangeRateHelper.getExchangeRateInfo(orgCurrencyId, calCurrencyId, exratetableId, exratedate);
				if (null != info) {
					exrateCacheMap.put(key, info);
				} else {
					logger.error("getExrate null,orgCurrencyId={},calCurrencyId={},bsItemUniqueCode={}", orgCurrencyId,
							calCurrencyId, item.getString("attbizitem.uniquecode"));
				}
			}
			if (null != info) {
				// 按报价方式换算
				if (info.getQuoteType()) {
					// 除于
					itemValue = itemValue.divide(info.getExchangeRate(), CalUtils.getSystemDefaultScal(), BigDecimal.ROUND_HALF_UP);
				} else {
					// 乘于
					itemValue = itemValue.multiply(info.getExchangeRate());
				}
			}
		}
		return itemValue;
	}

	/**
	 * 获取核算记录关系数据
	 *
	 * @param calBizDataRelMap
	 * @param calPersonId
	 * @param bizDataObj
	 * @param calTaskMap
	 * @param cycle
	 * @param bizItemId
	 * @param payRollDate
	 */
	private void generateCalBizDataRelData(Map<String, DynamicObject> calBizDataRelMap, Long calPersonId,
			DynamicObject bizDataObj, Map<String, Object> calTaskMap, Boolean cycle, Long bizItemId, Date payRollDate) {

		// The entity is chosen from the cycle flag and isNoCountBizData. These four entities are
		// the ones updateBizDataUsageCount and the clean-up methods work on.
		DynamicObjectType type = null;
		if (!cycle) {
			if (isNoCountBizData) {
				type = EntityMetadataCache.getDataEntityType("hsas_noncalbsnocntrel");
			} else {
				type = EntityMetadataCache.getDataEntityType("hsas_calnonbizdatarel");
			}
		} else {
			if (isNoCountBizData) {
				type = EntityMetadataCache.getDataEntityType("hsas_calbsnocntrel");
			} else {
				type = EntityMetadataCache.getDataEntityType("hsas_calbizdatarel");
			}
		}

		Date currentDate = new Date();
		long userId = RequestContext.get().getCurrUserId();

		Long bizDataId = bizDataObj.getLong("id");
		// Person 7, data 12 and item 3 give the key "7@123". The consume methods build the same
		// key to find this row.
		String key = calPersonId + "@" + bizDataId + bizItemId;
		// The first row created for a key wins, so the whole-period and segment passes produce one
		// relation row per person, data and item.
		if (calBizDataRelMap.containsKey(key)) {
			return;
		}
		DynamicObject calBizDataRel = (DynamicObject) type.createInstance();

		Long calTaskId = Long.valueOf(calParam.getCalTaskId());
		calBizDataRel.set("bizdataid", bizDataId);
		calBizDataRel.set("caltask", calTaskId);
		calBizDataRel.set("calpersonid", calPersonId);
		// 设置默认核算使用，实发计算刷新
		calBizDataRel.set("actualcomsume", "2");
		calBizDataRel.set("creator", userId);
		calBizDataRel.set("createtime", currentDate);
		calBizDataRel.set("modifier", userId);
		calBizDataRel.set("modifytime", currentDate);
		calBizDataRel.set("bizitem", bizItemId);

		// 不计次时不记录期间和任务编号
		if (!isNoCountBizData) {
			// Period and task number are only written for counted relations.
			calBizDataRel.set("calperiod", MapUtils.getString(calTaskMap, "period"));
			calBizDataRel.set("caltasknumber", MapUtils.getString(calTaskMap, "number"));
		}

		// 非周期业务项目需设置发薪日
		if (!cycle) {
			// Non-recurring rows record the payroll date, which dealCalNonRecurBizDataRel filters
			// on. Recurring rows get the isrecur marker.
			calBizDataRel.set("payrolldate", payRollDate);
		} else {
			calBizDataRel.set("isrecur", "1");
		}

		calBizDataRelMap.put(key, calBizDataRel);
	}

	/**
	 * 生成考勤业务数据核算关系数据
	 *
	 * @param calBizDataRelMap
	 * @param calPersonId
	 * @param bizDataObj
	 * @param calTaskMap
	 * @param bizItem
	 * @param calPersonAndSalaryFileMap
	 */
	private void generateCalAttBizDataRelData(Map<String, DynamicObject> calBizDataRelMap, Long calPersonId,
			DynamicObject bizDataObj, Map<String, Object> calTaskMap, DynamicObject bizItem,
			Map<Long, Long> calPersonAndSalaryFileMap) {

		// The entity is chosen from attitemtype and isNoCountAtt, matching the four pairs cleared
		// in dealAttCalBizDataRel.
		DynamicObjectType type = null;
		String attItemType = bizItem.getString("attitemtype");
		Long bizItemId = bizItem.getLong("id");

		if (ATTITEMTYPE_DETAIL.equals(attItemType)) { // 明细取数
			if (isNoCountAtt) {
				type = EntityMetadataCache.getDataEntityType("hsas_calattdetnocntrel");
			} else {
				type = EntityMetadataCache.getDataEntityType("hsas_calattbsdetailrel");
			}
		} else {
			if (isNoCountAtt) {
				type = EntityMetadataCache.getDataEntityType("hsas_calattnocntrel");
			} else {
				type = EntityMetadataCache.getDataEntityType("hsas_calattbizdatarel");
			}
		}

		Date currentDate = new Date();
		long userId = RequestContext.get().getCurrUserId();

		Long bizDataId = bizDataObj.getLong("id");
		// The key has the same format as for business data. Summary and detail rows share one map,
		// and their data ids come from different tables.
		String key = calPersonId + "@" + bizDataId + bizItemId;
		if (calBizDataRelMap.containsKey(key)) {
			return;
		}

		DynamicObject calBizDataRel = (DynamicObject) type.createInstance();

		Long calTaskId = Long.valueOf(calParam.getCalTaskId());
		calBizDataRel.set("attbizdataid", bizDataId);
		// 核算任务
		calBizDataRel.set("caltask", calTaskId);
		// 薪资档案
		calBizDataRel.set("salaryfile", calPersonAndSalaryFileMap.get(calPersonId));
		// 核算人员
		calBizDataRel.set("calpersonid", calPersonId);
		// 核算周期
		calBizDataRel.set("calperiod", MapUtils.getString(calTaskMap, "period"));
		// 考勤业务项目
		calBizDataRel.set("attbizitem", bizItemId);
		// 考勤类型
		calBizDataRel.set("attitemtype", attItemType);
		calBizDataRel.set("creator", userId);
		calBizDataRel.set("createtime", currentDate);
		calBizDataRel.set("modifier", userId);
		calBizDataRel.set("modifytime", currentDate);
		// 考勤业务数据区间开始日期
		calBizDataRel.set("attstartdate", bizDataObj.getDate("attstartdate"));
		// 考勤业务数据区间结束日期
		calBizDataRel.set("attenddate", bizDataObj.getDate("attenddate"));
		// 设置默认核算使用，实发计算刷新
		calBizDataRel.set("actualcomsume", "2");
		// The salaryfile value is null for a calc person missing from calPersonAndSalaryFileMap.
		calBizDataRelMap.put(key, calBizDataRel);
	}

	private DynamicObjectCollection getBizItemInfo(List<Long> bsIdForFileList) {
		// Loads the settings that drive classification, consume method, one-off handling and data
		// type for each referenced item.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
		QFilter qFilter = new QFilter("id", "in", bsIdForFileList);
		return helper.queryOriginalCollection(
				"id, name, cycle,uniquecode,oneoffconsume,consumemethod,datatype.storagetype,datatype.id, classification, attitemtype",
				new QFilter[]{qFilter});
	}

	private DynamicObjectCollection getBsItemDataList(SWCDataServiceHelper bizDataHelper, QFilter[] qFilters) {
		logger.info("getBsItemDataList begin,traceId= {}", traceId);
		// 查询字段
		String fields = "id, salaryfile.id, bsed, bsled, datavalue, bizitem, bizitem.id, bizitem.uniquecode, "
				+ "calperiod.id, calperiod.periodtypeid, createtime, currency.id, usagecount, frequency.id, frequency.coefficient ";
		// Rows are sorted by modifytime descending, so the most recently modified rows come first.
		// That order decides which row wins ties in min and max.
		DynamicObjectCollection result = bizDataHelper.queryOriginalCollection(fields, qFilters, "modifytime desc");
		logger.info("getBsItemDataList end,traceId={}", traceId);
		return result;
	}

	/**
	 * 查询考勤业务，attStartDate <= attstartdate <= attEndDate && attStartDate <=
	 * attenddate <= attEndDate
	 */
	private DynamicObjectCollection getAttBsItemDataList(SWCDataServiceHelper bizDataHelper, QFilter[] qFilters) {
		logger.info("getBsItemDataList begin,traceId= {}", traceId);
		// 查询字段
		String fields = "id, attstartdate, attenddate, textvalue, attbizitem, attbizitem.id, attbizitem.uniquecode, "
				+ "createtime, currency.id, usagecount, person.id";
		// No sort order is given, so tie-breaking in min and max follows whatever order the query
		// returns.
		DynamicObjectCollection result = bizDataHelper.queryOriginalCollection(fields, qFilters);
		logger.info("getBsItemDataList end,traceId={}", traceId);
		return result;
	}

	private DynamicObjectCollection getRecBsItemData(SWCDataServiceHelper bizDataHelper, QFilter[] qFilters) {
		logger.info("getRecBsItemData begin,traceId={}", traceId);
		// 查询字段
		String fields = "id, salaryfile.id, bsed, bsled, datavalue, bizitem, bizitem.id, bizitem.uniquecode, "
				+ "calperiod.id, calperiod.periodtypeid, createtime, currency, usagecount, frequency.id, frequency.coefficient,"
				+ "bizitemprop,propdatavalue ";
		// Loads full objects, including the recurbizpropentry collection that addBsItemPropValue
		// reads, sorted like the non-recurring query.
		DynamicObject[] result = bizDataHelper.query(fields, qFilters, "modifytime desc");
		logger.info("getRecBsItemData end,traceId={}", traceId);
		// The array is copied into a collection so both data classes go through the same grouping
		// code.
		DynamicObjectCollection list = new DynamicObjectCollection();
		for (DynamicObject obj : result) {
			list.add(obj);
		}
		return list;
	}

	private void addBizDataToMap(List<Long> bizDataIds, Map<Long, Map<String, List<String>>> bizDataRelMap,
			boolean isRec) {

		// 循环业务数据
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbizdatarel");
		// Recurring ids read the recurring relation entity, and non-recurring ids the
		// non-recurring one. No-count relations are not read, so they never affect the one-off
		// check.
		if (!isRec) {
			// 非循环
			helper = new SWCDataServiceHelper("hsas_calnonbizdatarel");
		}
		String selectFields = "id,bizdataid,caltask.id,calperiod.id";
		QFilter filter = new QFilter("bizdataid", "in", bizDataIds);
		DynamicObjectCollection coll = helper.queryOriginalCollection(selectFields, new QFilter[]{filter});

		Map<String, List<String>> calTaskPeriodMap = null;
		for (DynamicObject obj : coll) {
			Long bizDataId = obj.getLong("bizdataid");
			// Each relation row appends its task id and period id, so both lists stay aligned and
			// may repeat ids. Rows (task A, period P) and (task B, period P) give tasks [A, B] and
			// periods [P, P].
			calTaskPeriodMap = bizDataRelMap.getOrDefault(bizDataId, new HashMap<>(16));
			List<String> calTaskIds = calTaskPeriodMap.getOrDefault(BIZDATA_CALTASK_IDS_KEY, new ArrayList<>());
			List<String> calperiodIds = calTaskPeriodMap.getOrDefault(BIZDATA_CALPERIOD_IDS_KEY, new ArrayList<>());
			calTaskIds.add(obj.getString("caltask.id"));
			calperiodIds.add(obj.getString("calperiod.id"));
			calTaskPeriodMap.put(BIZDATA_CALTASK_IDS_KEY, calTaskIds);
			calTaskPeriodMap.put(BIZDATA_CALPERIOD_IDS_KEY, calperiodIds);
			bizDataRelMap.put(bizDataId, calTaskPeriodMap);
		}
	}

	/**
	 * 组装人员的业务数据信息（格式：map-[核算人员id-map[业务项目标识-list[对应的业务数据实体]]]）
	 *
	 * @param bsItemDataList
	 * @param bsItemDataMap  封装后的返回值
	 * @param salaryFileMap  <薪资档案id, 核算人> map
	 * @param bizDataIds     所有业务数据id
	 */
	private void buildBsItemDataMap(DynamicObjectCollection bsItemDataList,
			Map<Long, Map<String, List<DynamicObject>>> bsItemDataMap, Map<Long, Long> salaryFileMap,
			List<Long> bizDataIds) {
		Long calPersonId = null;
		Map<String, List<DynamicObject>> itemMap = null;
		List<DynamicObject> bsDataList = null;
		for (DynamicObject item : bsItemDataList) {
			// Every id is recorded before the salary-file check, so the relation map also covers
			// rows whose file has no calc person.
			bizDataIds.add(item.getLong("id"));
			// 根据薪资档案获取核算人员
			calPersonId = salaryFileMap.get(item.getLong("salaryfile.id"));
			if (null == calPersonId) {
				continue;
			}
			// Rows are grouped by calc person and item uniquecode, in query order.
			itemMap = bsItemDataMap.getOrDefault(calPersonId, new HashMap<String, List<DynamicObject>>(16));
			// 组装人员对应的bs业务数据
			bsDataList = itemMap.getOrDefault(item.getString("bizitem.uniquecode"), new ArrayList<DynamicObject>());
			bsDataList.add(item);
			itemMap.put(item.getString("bizitem.uniquecode"), bsDataList);
			bsItemDataMap.put(calPersonId, itemMap);
		}
	}

	/**
	 * 组装人员的考勤业务数据信息（格式：map-[人员id-map[业务项目标识-list[对应的业务数据实体]]]）
	 *
	 * @param bsItemDataList           业务数据列表
	 * @param attBsItemDataMap         封装后的返回值
	 * @param attBizDataIds            所有考勤业务数据id
	 * @param personIdAndCalPersonMap <hrp 人员id,核算人员id> 映射关系
	 */
	private void buildAttBsItemDataMap(DynamicObjectCollection bsItemDataList,
			Map<Long, Map<String, List<DynamicObject>>> attBsItemDataMap, List<Long> attBizDataIds,
			Map<Long, Long> personIdAndCalPersonMap) {
		Long calPersonId = null;
		Map<String, List<DynamicObject>> itemMap = null;
		List<DynamicObject> bsDataList = null;
		for (DynamicObject item : bsItemDataList) {
			Long attBizDataId = item.getLong("id");
			Long personId = item.getLong("person.id");
			// Attendance ids are recorded before the person lookup, as in buildBsItemDataMap.
			attBizDataIds.add(attBizDataId);

			// 根据人员获取核算人员
			calPersonId = personIdAndCalPersonMap.get(personId);
			if (null == calPersonId) {
				continue;
			}
			itemMap = attBsItemDataMap.getOrDefault(calPersonId, new HashMap<>(16));
			bsDataList = itemMap.getOrDefault(item.getString("attbizitem.uniquecode"), new ArrayList<>());
			bsDataList.add(item);
			itemMap.put(item.getString("attbizitem.uniquecode"), bsDataList);
			attBsItemDataMap.put(calPersonId, itemMap);
		}
	}

	/**
	 * 更新业务数据引用情况、记录业务数据计算情况
	 *
	 * @param bsDataIdSet        当前核算使用 业务数据Id
	 * @param calBizDataRelList  参与当前核算的人员业务数据
	 * @param calPersonIdSet     参与核算的员工
	 * @param isRecur            是否处理循环业务
	 */
	private void updateBizDataUsageCount(Set<Long> bsDataIdSet, DynamicObjectCollection calBizDataRelList,
			Set<Long> calPersonIdSet, boolean isRecur) {

		logger.info("updateBizDataUsageCount start,calBatchId = {},isRecur = {}", calParam.getCalBatchId(), isRecur);

		// 仅计算 || 终止流程 不走如下方法
		if (isOnlyCal || CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
			// Calculate-only or terminated runs return before any query, so relation rows and
			// counts stay as they were.
			return;
		}
		// 缓存被引用的业务项目数量
		Map<Long, Integer> cacheBizDataUseCount = new HashMap<Long, Integer>(16);
		// 缓存被引用业务项目的核算任务id
		Map<Long, Set<Long>> cacheBizDataCalTaskId = new HashMap<Long, Set<Long>>(16);

		// The relation entity is chosen from isRecur and isNoCountBizData, and it must match the
		// one generateCalBizDataRelData used for the rows being saved.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbizdatarel");
		// 是否不计次
		if (isNoCountBizData) {
			helper.setEntityName("hsas_calbsnocntrel");
		}

		if (!isRecur) {
			if (isNoCountBizData) {
				helper.setEntityName("hsas_noncalbsnocntrel");
			} else {
				helper.setEntityName("hsas_calnonbizdatarel");
			}
		}

		// 查询字段
		DynamicObject[] calBizDataRel = helper.query("bizdataid,caltask.id",
				new QFilter[]{new QFilter("bizdataid", "in", bsDataIdSet)});

		// 记录每个业务数据在每个核算任务只能增加1次引用次数
		for (DynamicObject calBizData : calBizDataRel) {
			// Each task among the stored relation rows adds 1 once, however many rows it has.
			// Example: rows from task A, task A and task B give a count of 2 and the task set {A,
			// B}.
			Long bizDataId = calBizData.getLong("bizdataid");
			// 记录引用该业务数据的核算任务
			Set<Long> calTaskIdSet = cacheBizDataCalTaskId.get(bizDataId);
			if (calTaskIdSet == null) {
				calTaskIdSet = new HashSet<Long>(16);
				cacheBizDataCalTaskId.put(bizDataId, calTaskIdSet);
			}
			// Stored rows with a task already seen for this data id are skipped here.
			if (!calTaskIdSet.add(calBizData.getLong("caltask.id"))) {
				continue;
			}
			Integer useCount = cacheBizDataUseCount.get(bizDataId);
			if (useCount == null) {
				// 缓存业务数据使用引用次数
				cacheBizDataUseCount.put(bizDataId, 1);
			} else {
				cacheBizDataUseCount.put(bizDataId, useCount + 1);
			}
		}
		// 本次使用的
		Set<Long> needUpdateBizdataIdSet = new HashSet<Long>(cacheBizDataUseCount.size());
		// 按本次生成的关系数据累计引用次数
		if (calBizDataRelList != null && calBizDataRelList.size() > 0) {
			// New rows only raise a count when their task is not already among the stored rows.
			// Data 5 with stored tasks A and B has count 2. A new row for task C gives 3, while a
			// new row for A leaves 2 and keeps 5 out of needUpdateBizdataIdSet.
			for (DynamicObject calBizDataRelObj : calBizDataRelList) {
				long relBizDataId = calBizDataRelObj.getLong("bizdataid");
				long relCalTaskId = calBizDataRelObj.getLong("caltask");
				// Rows without a task id are ignored for counting but are still saved below.
				if (relCalTaskId == 0) {
					continue;
				}
				Set<Long> calTaskIdSet = cacheBizDataCalTaskId.get(relBizDataId);
				if (calTaskIdSet == null) {
					calTaskIdSet = new HashSet<Long>(16);
					calTaskIdSet.add(relCalTaskId);
					cacheBizDataCalTaskId.put(relBizDataId, calTaskIdSet);
					// 当前计算使用的bizdataId
					needUpdateBizdataIdSet.add(relBizDataId);
					// 当该业务数据在该核算任务下未被使用时才更新引用次数
					Integer useCount = cacheBizDataUseCount.get(relBizDataId);
					if (useCount == null) {
						cacheBizDataUseCount.put(relBizDataId, 1);
					} else {
						cacheBizDataUseCount.put(relBizDataId, useCount + 1);
					}
				} else {
					// 该核算任务首次引用该业务数据
					if (calTaskIdSet.add(relCalTaskId)) {
						// Putting the set back is redundant because the set is already in the map.
						cacheBizDataCalTaskId.put(relBizDataId, calTaskIdSet);
						// 当前计算使用的bizdataId
						needUpdateBizdataIdSet.add(relBizDataId);
						Integer useCount = cacheBizDataUseCount.get(relBizDataId);
						if (useCount == null) {
							cacheBizDataUseCount.put(relBizDataId, 1);
						} else {
							cacheBizDataUseCount.put(relBizDataId, useCount + 1);
						}
					}
				}
			}
		}

		// Every data row used in this pass is reloaded, including rows whose count did not change.
		QFilter filter = new QFilter("id", "in", bsDataIdSet);
		DynamicObject[] bizDataArr = null;
		SWCDataServiceHelper bizDataHelper = null;
		if (isRecur) {
			bizDataHelper = new SWCDataServiceHelper("hsas_recurbizdata");
			bizDataArr = bizDataHelper.query("id,usagecount,nocounttimes,modifytime", new QFilter[]{filter});
		} else {
			bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
			bizDataArr = bizDataHelper.query("id,usagecount,nocounttimes,modifytime,bizdatarecord",
					new QFilter[]{filter});
		}

		// 税后计算时记录本次使用的业务数据
		if ("afterTaxCal".equals(calParam.getCalType())) {
			// Only ids whose count rose because of this task are recorded for after-tax callers.
			if (isRecur) {
				recurBizDataIdSet.addAll(needUpdateBizdataIdSet);
			} else {
				nonRecurBizDataIdSet.addAll(needUpdateBizdataIdSet);
			}
		}

		Date date = new Date();
		// 不计次时更新不计次次数
		String updateField = "usagecount";
		// With no-count enabled the recount goes to nocounttimes, and usagecount is left as
		// loaded.
		if (isNoCountBizData) {
			updateField = "nocounttimes";
		}

		Map<Long, Map<String, Integer>> bizDataRecordUseCountMap = new HashMap<Long, Map<String, Integer>>(16);
		Map<String, Integer> recordCountMap = null;
		// 根据业务数据缓存结果修改引用次数
		int oldUsageCount = 0;
		int noCountTimes = 0;
		for (DynamicObject obj : bizDataArr) {
			Long bizDataId = obj.getLong("id");
			oldUsageCount = obj.getInt("usagecount");
			noCountTimes = obj.getInt("nocounttimes");
			Integer cacheUseCount = cacheBizDataUseCount.get(bizDataId);

			// A missing or zero count is written as 1, because every reloaded row was used in this
			// pass.
			if (cacheUseCount != null && cacheUseCount > 0) {
				// 引用次数大于0，根据实际使用情况决定
				obj.set(updateField, cacheUseCount);
			} else {
				// 否则置为1
				obj.set(updateField, 1);
			}
			obj.set("modifytime", date);
			// 记录导入流水，非循环业务数据
			if (!isRecur) {
				// For each import record, the changes in both fields are summed as new value minus
				// old. A row whose usagecount goes from 2 to 3 adds 1.
				long bizDataRecordId = obj.getLong("bizdatarecord");
				recordCountMap = bizDataRecordUseCountMap.get(bizDataRecordId);
				if (recordCountMap == null) {
					recordCountMap = new HashMap<String, Integer>(2);
					bizDataRecordUseCountMap.put(bizDataRecordId, recordCountMap);
				}
				// 累计修改的被引用次数
				Integer existUseCount = recordCountMap.get("usagecount");
				if (existUseCount == null) {
					existUseCount = 0;
				}
				existUseCount += obj.getInt("usagecount") - oldUsageCount;
				recordCountMap.put("usagecount", existUseCount);
				// 累计修改的不计次引用次数
				Integer existNoCount = recordCountMap.get("nocounttimes");
				if (existNoCount == null) {
					existNoCount = 0;
				}
				existNoCount += obj.getInt("nocounttimes") - noCountTimes;
				recordCountMap.put("nocounttimes", existNoCount);
			}
		}

		// 修改信息表引用次数
		SWCDataServiceHelper bizDataRecordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");

		DynamicObject[] bizDataRecordArray = null;
		if (bizDataRecordUseCountMap.size() > 0) {
			QFilter recordFilter = new QFilter("id", "in", bizDataRecordUseCountMap.keySet());
			bizDataRecordArray = bizDataRecordHelper.query("id,usagecount,nocounttimes,modifytime",
					new QFilter[]{recordFilter});
			// 修改导入流水BS信息的引用次数
			if (bizDataRecordArray != null && bizDataRecordArray.length > 0) {
				for (DynamicObject recordObj : bizDataRecordArray) {
					recordCountMap = bizDataRecordUseCountMap.get(recordObj.getLong("id"));
					if (recordCountMap != null) {
						// Both keys are always set together above, so both lookups return a value
						// for any record in the map.
						int useCount = recordObj.getInt("usagecount") + recordCountMap.get("usagecount");
						int noCount = recordObj.getInt("nocounttimes") + recordCountMap.get("nocounttimes");
						recordObj.set("usagecount", useCount);
						recordObj.set("nocounttimes", noCount);
						recordObj.set("modifytime", date);
					}
				}
			}
		}

		// 事务进行数据库操作
		logger.info("start update bizdatarel and usagecount!");

		// A single new transaction saves the data counts and the record totals, then replaces
		// these persons' relation rows for these data ids.
		TXHandle txHandle = TX.requiresNew();
		try {
			// 更新每个业务数据实体的引用次数
			if (bizDataArr.length > 0) {
				bizDataHelper.update(bizDataArr);
			}
			// 修改导入流水引用次数
			if (bizDataRecordArray != null && bizDataRecordArray.length > 0) {
				bizDataRecordHelper.update(bizDataRecordArray);
			}
			if (calBizDataRelList != null && calBizDataRelList.size() > 0) {
				// 删掉中间表，把核算人员和业务数据对应的记录删掉
				QFilter delFilter = new QFilter("calpersonid", "in", calPersonIdSet);
				delFilter.and("bizdataid", "in", bsDataIdSet);
				// Deletion is limited to the persons and data ids of this pass, so relations of
				// other data stay. The new rows are saved right after.
				helper.deleteByFilter(new QFilter[]{delFilter});
				// 插入人员业务核算数据
				helper.save(calBizDataRelList);
			}
			if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
				txHandle.markRollback();
			}
		} catch (Exception e) {
			logger.error("update bizdatarel and usagecount error", e);
			txHandle.markRollback();
		} finally {
			txHandle.close();
		}
		logger.info("updateBizDataUsageCount end,calBatchId = {}", calParam.getCalBatchId());
	}

	/**
	 * 更新考勤业务数据引用情况、记录考勤业务数据计算情况
	 *
	 * @param calBizDataRelList 参与核算的考勤业务数据
	 * @param calPersonIdSet    参与核算的员工
	 * @param attStartDate
	 * @param attEndDate
	 * @param attItemType       考勤项目类型 0：明细 || 1：汇总
	 */
	private void updateAttBizDataUsageCount(DynamicObjectCollection calBizDataRelList, Set<Long> calPersonIdSet,
			Date attStartDate, Date attEndDate, String attItemType) {
		// Calculate-only and terminated runs return before any query.
		if (isOnlyCal) {
			return;
		}
		// 终止核算时不处理
		if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
			return;
		}
		if (SWCObjectUtils.isEmpty(calBizDataRelList)) {
			return;
		}
		// Relation rows only exist for rows that were used, so this set is exactly the attendance
		// data consumed in this pass.
		Set<Long> attBizDataUpdateSet = calBizDataRelList.stream()
				.map(obj -> obj.getLong("attbizdataid"))
				.collect(Collectors.toSet());
		if (SWCObjectUtils.isEmpty(attBizDataUpdateSet)) {
			return;
		}

		// 税后计算时记录本次使用的考勤业务数据
		if ("afterTaxCal".equals(calParam.getCalType())) {
			if (ATTITEMTYPE_DETAIL.equals(attItemType)) {
				attBizDataDetailIdSet.addAll(attBizDataUpdateSet);
			} else {
				attBizDataSummaryIdSet.addAll(attBizDataUpdateSet);
			}
		}
		// Ids are chunked in groups of 1000 by SWCListUtils.split, and each chunk becomes one
		// UPDATE statement that adds 1.
		List<Long> attBizDataUpdateList = Arrays.asList(attBizDataUpdateSet.toArray(new Long[0]));
		List<List<Long>> splitList = SWCListUtils.split(attBizDataUpdateList, 1000);

		List<Map<String, Object>> excuteSQLList = new ArrayList<>(splitList.size());
		// The increment pairs with the decrement in dealAttCalBizDataRel. Each data row gets +1
		// per pass, while business data instead has its counts rebuilt from relation rows.
		SWCDataServiceHelper helper = getHelperAndGenUpList(attStartDate, attEndDate, attItemType, splitList,
				excuteSQLList);
		// 没有需要更新的数据，直接结束
		if (helper == null) {
			return;
		}

		// 事务进行数据库操作
		logger.error("start update attbizdatarel and usagecount!");
		TXHandle txHandle = TX.requiresNew();
		try {
			// 更新每个考勤业务数据实体的引用次数
			if (excuteSQLList.size() > 0) {
				// Each statement runs through executeBatch with a single parameter row.
				for (Map<String, Object> updateParam : excuteSQLList) {
					String sql = (String) updateParam.get("sql");
					List<Object> params = (List<Object>) updateParam.get("params");
					List<Object[]> updateParamList = Lists.newArrayListWithExpectedSize(1);
					updateParamList.add(params.toArray());
					SWCDbUtil.executeBatch(dbRoute, sql, updateParamList);
				}
			}
			// Only relation rows for these persons and data ids are deleted before the new rows
			// are saved, inside the same transaction as the increments.
			if (calBizDataRelList != null && calBizDataRelList.size() > 0) {
				// 删掉中间表，根据人员
				QFilter delFilter = new QFilter("calpersonid", "in", calPersonIdSet);
				delFilter.and("attbizdataid", "in", attBizDataUpdateSet);
				helper.deleteByFilter(new QFilter[]{delFilter});
				// 插入业务数据表
				helper.save(calBizDataRelList);
			}
			if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
				txHandle.markRollback();
			}
		} catch (Exception e) {
			logger.error("update attbizdatarel and usagecount error, attBizDataUpdateSet={}", attBizDataUpdateSet);
			logger.error("update attbizdatarel and usagecount error", e);
			txHandle.markRollback();
		} finally {
			txHandle.close();
		}
	}

	private SWCDataServiceHelper getHelperAndGenUpList(Date attStartDate, Date attEndDate, String attItemType,
			List<List<Long>> splitList, List<Map<String, Object>> excuteSQLList) {
		// The entity and SQL depend only on attItemType and isNoCountAtt, so every chunk gets the
		// same helper and statement shape. The helper is null only when there are no chunks.
		SWCDataServiceHelper helper = null;
		for (List<Long> attBizDataIdList : splitList) {
			String sql = "";
			if (ATTITEMTYPE_DETAIL.equals(attItemType)) {
				if (isNoCountAtt) {
					helper = new SWCDataServiceHelper("hsas_calattdetnocntrel");
					// Detail rows update T_HSAS_ATTBSDETAIL and summary rows update
					// T_HSAS_ATTBIZDATA. No-count mode raises FNOCOUNTTIMES, otherwise
					// FUSAGECOUNT. The date conditions repeat the attendance window.
					sql = "UPDATE T_HSAS_ATTBSDETAIL SET FNOCOUNTTIMES = FNOCOUNTTIMES+1 WHERE FID in " + getFidHolder(
							attBizDataIdList.size()) + " AND FATTSTARTDATE >= ? AND FATTSTARTDATE <= ? "
							+ "AND FATTENDDATE >= ?  AND FATTENDDATE <= ?;";
				} else {
					helper = new SWCDataServiceHelper("hsas_calattbsdetailrel");
					sql = "UPDATE T_HSAS_ATTBSDETAIL SET FUSAGECOUNT = FUSAGECOUNT+1 WHERE FID in " + getFidHolder(
							attBizDataIdList.size()) + " AND FATTSTARTDATE >= ? AND FATTSTARTDATE <= ? "
							+ "AND FATTENDDATE >= ?  AND FATTENDDATE <= ?;";
				}
			} else {
				if (isNoCountAtt) {
					helper = new SWCDataServiceHelper("hsas_calattnocntrel");
					sql = "UPDATE T_HSAS_ATTBIZDATA SET FNOCOUNTTIMES = FNOCOUNTTIMES+1 WHERE FID in " + getFidHolder(
							attBizDataIdList.size()) + " AND FATTSTARTDATE >= ? AND FATTSTARTDATE <= ? "
							+ "AND FATTENDDATE >= ?  AND FATTENDDATE <= ?;";
				} else {
					helper = new SWCDataServiceHelper("hsas_calattbizdatarel");
					sql = "UPDATE T_HSAS_ATTBIZDATA SET FUSAGECOUNT = FUSAGECOUNT+1 WHERE FID in " + getFidHolder(
							attBizDataIdList.size()) + " AND FATTSTARTDATE >= ? AND FATTSTARTDATE <= ? "
							+ "AND FATTENDDATE >= ?  AND FATTENDDATE <= ?;";
				}
			}
			// Parameters follow the placeholders: the chunk's ids, then start, end, start, end.
			// Three ids give "(?,?,?)" and seven parameters.
			List<Object> sqlParam = new ArrayList<>(attBizDataIdList.size() + 4);
			for (Long attBizDataId : attBizDataIdList) {
				sqlParam.add(attBizDataId);
			}
			sqlParam.add(attStartDate);
			sqlParam.add(attEndDate);
			sqlParam.add(attStartDate);
			sqlParam.add(attEndDate);

			// Each statement is stored with its parameters in a two-entry map under the keys "sql"
			// and "params".
			Map<String, Object> updateParamMap = new HashMap<>(2);
			updateParamMap.put("sql", sql);
			updateParamMap.put("params", sqlParam);
			excuteSQLList.add(updateParamMap);
		}
		return helper;
	}

	private boolean checkBizDataRel(int usagecount, Boolean cycle, List<String> calPeriodIds,
			Map<String, Object> calTaskMap) {

		// A true result means a one-off row is skipped. Recurring rows are skipped when a stored
		// reference is in this task's period. Non-recurring rows are skipped whenever usagecount
		// is positive.
		if (cycle) {
			String calTaskPeriodId = MapUtils.getString(calTaskMap, "period");
			if (SWCObjectUtils.isEmpty(calPeriodIds)) {
				return false;
			}
			if (calPeriodIds.contains(calTaskPeriodId)) {
				return true;
			}
		} else {
			if (usagecount > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * These getters return the live sets, which are filled only during afterTaxCal runs.
	 */
	public Set<Long> getNonRecurBizDataIdSet() {
		return nonRecurBizDataIdSet;
	}

	public Set<Long> getRecurBizDataIdSet() {
		return recurBizDataIdSet;
	}

	/**
	 * Attendance summary and detail ids are kept apart because their data lives in different
	 * tables.
	 */
	public Set<Long> getAttBizDataSummaryIdSet() {
		return attBizDataSummaryIdSet;
	}

	public Set<Long> getAttBizDataDetailIdSet() {
		return attBizDataDetailIdSet;
	}

	/**
	 * 生成 (?,?,...) 形式的占位符
	 *
	 * @param size
	 * @return
	 */
	public static String getFidHolder(int size) {
		// Size 3 gives "(?,?,?)". Size 0 gives "()".
		StringJoiner sj = new StringJoiner(",", "(", ")");
		for (int i = 0; i < size; i++) {
			sj.add("?");
		}
		return sj.toString();
	}

}
