/*
 * Collects the per-person input data that one payroll calculation batch needs and returns it as a
 * single map keyed by fixed names. getCalItemData runs the stages in a fixed order. First come
 * salary item values: insurance data in a normal run, or the stored pre-tax results in an
 * after-tax run. Then come copied cover results, fetch-config item values, accumulator details,
 * multi-result item values and business item data. The stages share instance maps that earlier
 * stages fill and later stages read, so the order of the calls matters. Each stage's elapsed time
 * goes into fetchConsumeTimeMap, which callers can read once the run is over.
 */
package kd.swc.hscs.business.cal.fetchdata;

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
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.fetchdata.helper.DataReaderCalHelper;
import kd.swc.hscs.business.cal.helper.SalaryCalServiceHelper;
import kd.swc.hscs.business.cal.insurance.InsuranceHelper;
import kd.swc.hscs.business.cal.service.AccService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.InsuranceItemMapping;
import kd.swc.hscs.common.vo.SalaryItemVO;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;
import kd.swc.hscs.common.vo.fetch.CalFetchConfigInfo;
import kd.swc.hscs.common.vo.fetch.CalResultMatchItemInfo;
import kd.swc.hscs.common.vo.fetch.FetchFieldInfo;

/**
 * Each instance holds one batch of calc persons. Its result maps are created once in the
 * constructor and are never cleared, so calling getCalItemData a second time would add to the maps
 * from the first call.
 */
public class FormulaFecthData {
    private static final Log logger = LogFactory.getLog(FormulaFecthData.class);
    public static final String AMOUNT = "amount";

    // 算薪人员
    private List<Long> calPersonIdList;
    /**
     * Supplies the calc task id, the record id, the calc type and the cached parameter info that
     * every stage reads.
     */
    private CalParamVO calParam;
    /**
     * Per calc person, maps a fetch item code to the list of date range keys for that item.
     * putDataToSectionResultMap uses it to spread whole-period values across ranges, and it is
     * also handed to the SPI fetch reader.
     */
    private Map<Long, Map<String, List<String>>> ftItemProrateRangeQueryMap;
    /**
     * Handed unchanged to FetchBizItemDataService for the business item stage.
     */
    private Map<Long, Map<String, List<String>>> bsItemProrateRangeQueryMap;
    /**
     * Taken from the request context when the object is built, then used in log lines and passed
     * to AccService.
     */
    private String traceId;

    // 币种汇率相关
    private Map<String, ExchangeRateInfo> exrateCacheMap;
    // key1：person id，key2：uniquecode，key3：start+end, value：item value
    private Map<Long, Map<String, Map<String, Object>>> slItemSectionResultMap;
    // key：person id，key2：uniquecode， value：item value
    private Map<Long, Map<String, Object>> slItemResultMap;
    /**
     * Maps person id to fetch item code to a whole-period value. The fetch readers fill it, and
     * putDataToSectionResultMap, dealFetchItemResult, AccService and the business item service all
     * receive this same map instance.
     */
    private Map<Long, Map<String, Object>> itemResultParamMap;
    // key1：person id，key2：start+end，key3：fetchItemCode, value：item value
    private Map<Long, Map<String, Map<String, Object>>> itemSectionResultParamMap;
    // key1: personId，key2: dataRange，key3: 项目编码, value：CalResultItem
    private Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap;

    // 保险福利数据对应的算薪人员
    private Map<Long, Long> insuranceCalpersonMap;

    // 是否仅计算
    private boolean isOnlyCal;
    /**
     * Maps each stage name to its elapsed milliseconds as a Long. The "ftItemConfig" entry is
     * different: it holds a nested map from fetch config number to milliseconds.
     */
    private Map<String, Object> fetchConsumeTimeMap;

    /**
     * Only stores the inputs and creates empty maps; no data is read until getCalItemData is
     * called. The exchange-rate map created here is the one instance later shared by the
     * accumulator, history-result and business item stages.
     */
    public FormulaFecthData(List<Long> calPersonIdList, CalParamVO calParam,
                            Map<Long, Map<String, List<String>>> ftItemProrateRangeQueryMap,
                            Map<Long, Map<String, List<String>>> bsItemProrateRangeQueryMap, boolean isOnlyCal) {
        this.calPersonIdList = calPersonIdList;
        this.calParam = calParam;
        this.traceId = RequestContext.get().getTraceId();
        this.exrateCacheMap = new HashMap<>(16);

        this.bsItemProrateRangeQueryMap = bsItemProrateRangeQueryMap;
        this.ftItemProrateRangeQueryMap = ftItemProrateRangeQueryMap;
        this.slItemSectionResultMap = new HashMap<>();
        this.slItemResultMap = new HashMap<>();
        this.itemResultParamMap = new HashMap<>();
        this.itemSectionResultParamMap = new HashMap<>();
        this.calResultDataMap = new HashMap<>();
        this.isOnlyCal = isOnlyCal;
        this.fetchConsumeTimeMap = new HashMap<>();
    }

    /**
     * 获取计算所需的各类项目数据
     *
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getCalItemData() throws Exception {
        // The stages below must stay in this order: salary and insurance values, then cover
        // results, then fetch items, then accumulators, then multi-result items, then business
        // items. The accumulator and business item stages are given itemResultParamMap only after
        // the fetch stage has filled it.
        logger.info("getCalItemData begin,calBatchId={},traceId={}", this.calParam.getCalBatchId(), traceId);
        // 计算已终止时直接返回
        if (CalUtils.isTerminationCal(Long.valueOf(this.calParam.getRecordId()))) {
            // A terminated calculation returns an empty map, so the caller finds none of the keys
            // that are put into itemData below.
            return new HashMap<>(0);
        }
        // 获取参数信息
        CalParamCacheInfo calParamInfo = this.calParam.getCalParamMap();
        List<String> slUniqueCodeList = calParamInfo.getSlUniqueCodeList();
        // 获取算薪人员关联数据
        DynamicObjectCollection calPersonData = getCalPersonRelationData(calPersonIdList, Long.valueOf(calParam.getCalTaskId()));
        // Maps salary file id to calc person id. toMap has no merge function here, so two persons
        // sharing one salary file would throw IllegalStateException.
        Map<Long, Long> salaryFileMap = calPersonData.stream().collect(Collectors.toMap(obj -> obj.getLong("salaryfile.id"), obj -> obj.getLong("id")));
        // Stage boundaries are timestamped so that each addConsumeTime call records the gap
        // between two consecutive stages.
        long stepOneTime = System.currentTimeMillis();
        // 获取薪资项目、保险福利
        fetchSalaryItemResultValue(slUniqueCodeList, calPersonData);

        long stepTwoTime = System.currentTimeMillis();

        // Passes null as the config number because only the "ftItemConfig" type uses that
        // argument.
        addConsumeTime("insuranceItem", stepOneTime, stepTwoTime, null);

        // 复制计算结果
        logger.info("fetchCalResultCoverData start");
        // The cover service receives the live salary item maps after the salary and insurance
        // values have already been written into them.
        FetchCalResultCoverDataService coverDataService = new FetchCalResultCoverDataService(calPersonIdList, calParam,
                slItemResultMap, slItemSectionResultMap);
        coverDataService.fetchCalResultCoverData();
        logger.info("fetchCalResultCoverData end");
        long stepThreeTime = System.currentTimeMillis();

        addConsumeTime("resultCover", stepTwoTime, stepThreeTime, null);

        // 通过收集到的读数规则，获取读数项目结果，按照人员汇总, key personID
        Map<Long, Map<String, Object>> allFetchItemDataMap = new HashMap<>(16);
        // 任务级读数数据
        Map<String, Object> taskFetchItemDataMap = new HashMap<>(16);
        //读数
        handleFtItemData(allFetchItemDataMap, taskFetchItemDataMap);

        long stepFourTime = System.currentTimeMillis();

        // This total covers every fetch config. The per-config times were already recorded inside
        // handleFtItemData.
        addConsumeTime("ftItem", stepThreeTime, stepFourTime, null);

        // 处理累计项数据
        AccService accService = new AccService(traceId, exrateCacheMap, isOnlyCal);
        logger.info("instanceAcc start");
        // Runs after handleFtItemData so that the itemResultParamMap it receives already holds the
        // fetched item values.
        Map<Long, Map<String, AccDetailsVO>> allAccDetailsMap = accService.instanceAcc(calParamInfo,
                calPersonData, itemResultParamMap, Long.valueOf(calParam.getCalTaskId()), Long.valueOf(calParam.getRecordId()));
        logger.info("instanceAcc end");
        long stepFiveTime = System.currentTimeMillis();

        addConsumeTime("acc", stepFourTime, stepFiveTime, null);

        // 获取多结果计算项
        Map<Long, Map<String, Object>> spItemCalResultMap = handleSpItemResult(calPersonData);

        // Receives the same exchange-rate, item-result and section-result maps used by the earlier
        // stages, rather than copies of them.
        FetchBizItemDataService bizItemDataService = new FetchBizItemDataService(calPersonIdList,
                calParam, bsItemProrateRangeQueryMap, exrateCacheMap, itemResultParamMap, itemSectionResultParamMap, isOnlyCal);
        // 获取业务项数据
        logger.info("handleBsItemData start");
        List<CalRecordVO> fetchBsDataFailList = new ArrayList<>(10);
        Set<Long> failCalPersonSet = new HashSet<>(16);
        // The fail list and fail set start empty here and are read back afterwards, so failures
        // from this call come back through these two collections.
        bizItemDataService.handleBsItemData(salaryFileMap, calResultDataMap, calPersonData, fetchBsDataFailList, failCalPersonSet);
        long stepSixTime = System.currentTimeMillis();

        addConsumeTime("bsItem", stepFiveTime, stepSixTime, null);

        // Keeps the input order and drops only the failed persons. For example, persons [1, 2, 3]
        // with a fail set of {2} give [1, 3].
        List<Long> successCalPersonList = new ArrayList<>(calPersonIdList.size());
        calPersonIdList.forEach(obj -> {
            if (!failCalPersonSet.contains(obj)) {
                successCalPersonList.add(obj);
            }
        });
        logger.info("handleBsItemData fetchBsDataFailList is：{}", fetchBsDataFailList);
        logger.info("handleBsItemData failCalPersonSet is：{}", failCalPersonSet);
        logger.info("handleBsItemData end");
        // Callers look up each part of the result by these exact key strings, so renaming a key
        // here breaks every consumer.
        Map<String, Object> itemData = new HashMap<>(16);
        // 薪资项
        itemData.put("slItemResultMap", slItemResultMap);
        itemData.put("slItemSectionResultMap", slItemSectionResultMap);
        // 系统项
        itemData.put("itemResultParamMap", itemResultParamMap);
        itemData.put("itemSectionResultParamMap", itemSectionResultParamMap);
        // 累计项
        itemData.put("allAccDetailsDataMap", allAccDetailsMap);
        // 读数项
        itemData.put("fetchItemDataMap", allFetchItemDataMap);
        // 项目结果集合（多结果计算）
        itemData.put("spItemCalResultMap", spItemCalResultMap);
        // Holds the CalResultItem built for every fetch item by dealFetchItemResult, plus whatever
        // the business item service added to the same map.
        itemData.put("calResultDataMap", this.calResultDataMap);

        // 周期性业务数据id集合
        itemData.put("recurBizDataIdSet", bizItemDataService.getRecurBizDataIdSet());
        // 非周期性业务数据id集合
        itemData.put("nonRecurBizDataIdSet", bizItemDataService.getNonRecurBizDataIdSet());
        // 考勤业务数据summaryId
        itemData.put("attBizDataSummaryIdSet", bizItemDataService.getAttBizDataSummaryIdSet());
        // 考勤业务数据detailId
        itemData.put("attBizDataDetailIdSet", bizItemDataService.getAttBizDataDetailIdSet());

        // The list filled by handleBsItemData is returned under this key.
        itemData.put("fetchAttBizDataFailList", fetchBsDataFailList);

        // 取数未失败的人员
        itemData.put("successCalPersonList", successCalPersonList);
        // 保险福利数据对应的算薪人员
        itemData.put("insurancedataCalpersonMap", this.insuranceCalpersonMap);
        logger.info("getCalItemData end,calBatchId={},traceId= {}", this.calParam.getCalBatchId(), traceId);
        return itemData;
    }

    /**
     * Elapsed time is endTime minus startTime in milliseconds. For "ftItemConfig", the nested map
     * is created on first use, and a repeated fetch number overwrites the earlier time. Every
     * other type keeps only its latest time.
     */
    private void addConsumeTime(String fetchType, long startTime, long endTime, String fetchConfigNumber) {
        long resultTime = endTime - startTime;
        if ("ftItemConfig".equals(fetchType)) {
            Map<String, Long> fetchConfigMap = (Map<String, Long>) fetchConsumeTimeMap.get(fetchType);
            if (fetchConfigMap == null) {
                fetchConfigMap = new HashMap<>(16);
                fetchConsumeTimeMap.put(fetchType, fetchConfigMap);
            }
            fetchConfigMap.put(fetchConfigNumber, resultTime);
        } else {
            fetchConsumeTimeMap.put(fetchType, resultTime);
        }
    }


    /**
     * 处理读数项目计算结果的头尾逻辑
     *
     * @param allFetchItemDataMap   所有人员读数数据
     * @param taskFetchItemDataMap  读数任务级数据
     * @throws ParseException
     */
    private void handleFtItemData(Map<Long, Map<String, Object>> allFetchItemDataMap, Map<String, Object> taskFetchItemDataMap)
            throws ParseException {
        // Runs every fetch config named in the calc config path. Each one writes values into the
        // shared maps, then its non-proration values are spread over date ranges, and finally a
        // CalResultItem is built for every fetched value.
        logger.info("handleFtItemData begin,calBatchId={},traceId={},time={}", calParam.getCalBatchId(), traceId, System.currentTimeMillis());
        // 计算已终止时不执行
        if (CalUtils.isTerminationCal(Long.valueOf(this.calParam.getRecordId()))) {
            return;
        }
        // 获取参数信息
        CalParamCacheInfo calParamInfo = this.calParam.getCalParamMap();
        // 读数项目数据类型map
        Map<String, String> fetchItemDataTypeMap = calParamInfo.getFetchItemDataTypeMap();
        List<CalFetchConfigInfo> calFetchConfigList = calParamInfo.getCalFetchConfigList();
        // 存在unique，返回FormulaItem上的id
        Map<String, Long> fetchItemCodeIdMap = calParamInfo.getFetchItemCodeIdMap();
        List<String> fetchItemCodeList = calParamInfo.getFetchItemCodeList();
        // With no code-to-id entries, nothing is read and no CalResultItems are built for fetch
        // items.
        if (fetchItemCodeIdMap == null || fetchItemCodeIdMap.size() == 0) {
            logger.info("fetchItemCodeIdMap is empty");
            return;
        }
        // The code list is copied into a set so the readers can test codes quickly.
        Set<String> fetchItemCodeSet = new HashSet<>(fetchItemCodeList);
        if (SWCListUtils.isEmpty(calFetchConfigList)) {
            logger.info("calFetchConfigList is empty");
            return;
        }
        // Built with the same helper and the same task dates as dateRange in dealFetchItemResult,
        // so whole-period keys from both places match.
        String calTaskDateRange = CalUtils.getDataRange(calParamInfo.getStartDate(), calParamInfo.getEndDate());
        // 配置id到读数配置的映射
        Map<Long, CalFetchConfigInfo> fetchConfigMap = calFetchConfigList.stream().collect(Collectors.toMap(CalFetchConfigInfo::getConfigId, single -> single, (o1, o2) -> o2));
        // 计算项配置依赖顺序
        String calConfigPath = calParamInfo.getCalConfigPath();
        logger.info("calConfigPath:{}", calConfigPath);
        // Config ids are separated by "#". The loop below walks them from last to first.
        List<String> fetchConfigIdList = Arrays.asList(calConfigPath.split("#"));
        DataReaderCalHelper dataReaderCalHelper = new DataReaderCalHelper();

        // 按依赖顺序倒序处理读数配置
        for (int i = 0; i < fetchConfigIdList.size(); i++) {
            // Reads the list from the end. With "11#12#13" the order is 13, 12, 11; at i = 0 and
            // size 3, the index is 2.
            String configId = fetchConfigIdList.get(fetchConfigIdList.size() - 1 - i);
            CalFetchConfigInfo fetchConfigInfo = fetchConfigMap.get(Long.valueOf(configId));
            // Ids in the path that have no loaded config are skipped, and no time is recorded for
            // them.
            if (fetchConfigInfo == null) {
                logger.info("fetchConfigInfo is null,id:{}", configId);
                continue;
            }
            logger.info("ftItemFetchData start, configId:{},fetchConfigNumber:{},type:{}", configId,
                    fetchConfigInfo.getFetchNumber(), fetchConfigInfo.getSelectType());
            // 读取结果信息，通过判断类型分别给类型附值

            long startTime = System.currentTimeMillis();

            // "0" calls the SPI reader, "1" the history-result reader and "2" the custom report
            // reader. Any other value calls no reader, but the section copy and the timing below
            // still run.
            String selectType = fetchConfigInfo.getSelectType();
            // spi接口
            if (SWCStringUtils.equals(selectType, "0")) {
                dataReaderCalHelper.selectFetchConfigData(fetchItemCodeSet, fetchConfigInfo,
                        calPersonIdList, Long.valueOf(calParam.getCalTaskId()), allFetchItemDataMap,
                        null, taskFetchItemDataMap, itemResultParamMap, itemSectionResultParamMap, false, calTaskDateRange, ftItemProrateRangeQueryMap);
            }
            // 历史结果
            if (SWCStringUtils.equals(selectType, "1")) {
                // Only the history reader receives the task map and the exchange-rate cache.
                Map<String, Object> calTaskMap = calParamInfo.getCalTaskMap();
                dataReaderCalHelper.selectHisResultFetchData(fetchItemCodeSet, taskFetchItemDataMap,
                        Long.valueOf(calParam.getCalTaskId()), fetchConfigInfo, calTaskMap, exrateCacheMap,
                        allFetchItemDataMap, this.calPersonIdList, itemResultParamMap, itemSectionResultParamMap);
            }
            // 自定义账表
            if (SWCStringUtils.equals(selectType, "2")) {
                dataReaderCalHelper.selectCustFetchConfigData(fetchItemCodeSet, fetchConfigInfo,
                        calPersonIdList, Long.valueOf(calParam.getCalTaskId()), allFetchItemDataMap,
                        taskFetchItemDataMap, itemResultParamMap);
            }
            // Must run after this config's reader, because it copies the values that reader has
            // just written into itemResultParamMap.
            putDataToSectionResultMap(fetchConfigInfo);
            logger.info("ftItemFetchData end, configId:{},fetchConfigNumber:{},type:{}", configId,
                    fetchConfigInfo.getFetchNumber(), fetchConfigInfo.getSelectType());

            long endTime = System.currentTimeMillis();

            // Keyed by the config's fetch number, so two configs with the same number keep only
            // the last time.
            addConsumeTime("ftItemConfig", startTime, endTime, fetchConfigInfo.getFetchNumber());

        }
        // 为所有读数项生成对应的CalResultItem计算项
        dealFetchItemResult(fetchItemDataTypeMap, fetchItemCodeIdMap);
        // The CalResultItems have been built for every person in the two item maps by this point.
        logger.info("handleFtItemData end,calBatchId={},traceId={},time={}", calParam.getCalBatchId(), traceId, System.currentTimeMillis());
    }


    /**
     * Proration configs return at once. For any other config, each whole-period value of the
     * config's items is copied into every date range listed for that item in the person's
     * proration map, so lookups by range also find it.
     */
    private void putDataToSectionResultMap(CalFetchConfigInfo fetchConfigInfo) {
        if (fetchConfigInfo.isProration()) {
            return;
        }
        logger.info("putDataToSectionResultMap start,fetchNumber = {}", fetchConfigInfo.getFetchNumber());
        Map<String, List<String>> ftItemProrationMap = null;
        Map<String, Map<String, Object>> itemSectionResultMap = null;
        Map<String, Object> itemResultMap = null;
        for (Long calPersonId : calPersonIdList) {
            ftItemProrationMap = ftItemProrateRangeQueryMap.get(calPersonId);
            // Persons with no range list or no fetched values are skipped, and no section entry is
            // created for them.
            if (ftItemProrationMap == null || ftItemProrationMap.size() == 0) {
                continue;
            }
            itemResultMap = itemResultParamMap.get(calPersonId);
            if (itemResultMap == null || itemResultMap.size() == 0) {
                continue;
            }
            // getOrDefault returns a fresh map for a new person, and it only becomes stored
            // through the put at the end of the loop.
            itemSectionResultMap = itemSectionResultParamMap.getOrDefault(calPersonId, new HashMap<>(16));
            // History-result configs name their items through result match infos, while the other
            // config types use field infos. The copying logic is otherwise the same.
            if (SWCStringUtils.equals(fetchConfigInfo.getSelectType(), "1")) {
                // 历史结果
                addItemSectionResultForHisResult(fetchConfigInfo, ftItemProrationMap, itemSectionResultMap, itemResultMap);

            } else {
                // 其他读数配置
                addItemSectionResultForFetchConfig(fetchConfigInfo, ftItemProrationMap, itemSectionResultMap, itemResultMap);
            }
            itemSectionResultParamMap.put(calPersonId, itemSectionResultMap);
        }
        logger.info("putDataToSectionResultMap end,fetchNumber = {}", fetchConfigInfo.getFetchNumber());
    }

    /**
     * Example: item X with value 100 and ranges [r1, r2] gives r1 → {X: 100} and r2 → {X: 100}. A
     * null value or an empty range list adds nothing, so an existing entry is never overwritten
     * with null.
     */
    private void addItemSectionResultForHisResult(CalFetchConfigInfo fetchConfigInfo, Map<String, List<String>> ftItemProrationMap,
                                                  Map<String, Map<String, Object>> itemSectionResultMap, Map<String, Object> itemResultMap) {
        List<String> dateRangeList = null;
        for (CalResultMatchItemInfo field : fetchConfigInfo.getResultMatchItemInfo()) {
            String fetchItemCode = field.getMatchFetchItemCode();
            dateRangeList = ftItemProrationMap.get(fetchItemCode);
            if (SWCListUtils.isEmpty(dateRangeList)) {
                continue;
            }
            Object value = itemResultMap.get(fetchItemCode);
            if (value == null) {
                continue;
            }
            Map<String, Object> tempItemMap = null;
            for (String dateRange : dateRangeList) {
                // The put is needed because getOrDefault's new map is not stored by itself.
                tempItemMap = itemSectionResultMap.getOrDefault(dateRange, new HashMap<>(16));
                tempItemMap.put(fetchItemCode, value);
                itemSectionResultMap.put(dateRange, tempItemMap);
            }
        }
    }

    /**
     * Same copying as the history-result variant, but the item codes come from the config's field
     * info list.
     */
    private void addItemSectionResultForFetchConfig(CalFetchConfigInfo fetchConfigInfo, Map<String, List<String>> ftItemProrationMap,
                                                    Map<String, Map<String, Object>> itemSectionResultMap, Map<String, Object> itemResultMap) {
        List<String> dateRangeList = null;
        for (FetchFieldInfo field : fetchConfigInfo.getFieldInfoList()) {
            String fetchItemCode = field.getFetchItemCode();
            dateRangeList = ftItemProrationMap.get(fetchItemCode);
            if (SWCListUtils.isEmpty(dateRangeList)) {
                continue;
            }
            Object value = itemResultMap.get(fetchItemCode);
            if (value == null) {
                continue;
            }
            Map<String, Object> tempItemMap = null;
            for (String dateRange : dateRangeList) {
                tempItemMap = itemSectionResultMap.getOrDefault(dateRange, new HashMap<>(16));
                tempItemMap.put(fetchItemCode, value);
                itemSectionResultMap.put(dateRange, tempItemMap);
            }
        }
    }

    /**
     * 返回计算项参数
     *
     * @param fetchItemDataTypeMap 读数字段类型
     * @param fetchItemCodeIdMap   读数字段unique-fid
     * @throws ParseException
     */
    private void dealFetchItemResult(Map<String, String> fetchItemDataTypeMap, Map<String, Long> fetchItemCodeIdMap) throws ParseException {
        // Builds one CalResultItem per fetched value into calResultDataMap, keyed by person, then
        // date range, then item code. Existing inner maps are reused, so an item already present
        // under the same keys is replaced.
        CalParamCacheInfo calParamCacheInfo = calParam.getCalParamMap();
        Date startDate = calParamCacheInfo.getStartDate();
        Date endDate = calParamCacheInfo.getEndDate();
        // 附属计算项key2-date，key3-CalResultItem
        Map<String, Map<String, CalResultItem>> ftItemDateRangeDataMap;
        // 各项目的计算项
        Map<String, CalResultItem> ftItemDataMap;
        //按任务的日期取
        String dateRange = CalUtils.getDataRange(calParamCacheInfo.getStartDate(), calParamCacheInfo.getEndDate());
        // (Long, Map<String, Object>)  personId,ftItemCode,ftItemObjVal
        // 处理非区间项目数据
        for (Map.Entry<Long, Map<String, Object>> entry : itemResultParamMap.entrySet()) {
            // getOrDefault plus the puts at the end of the loop make sure newly created maps are
            // stored.
            ftItemDateRangeDataMap = calResultDataMap.getOrDefault(entry.getKey(), new HashMap<>(16));
            ftItemDataMap = ftItemDateRangeDataMap.getOrDefault(dateRange, new HashMap<>(16));
            for (String ftUniqueCode : entry.getValue().keySet()) {
                String fieldType = fetchItemDataTypeMap.get(ftUniqueCode);
                // Prorate type "0" marks a whole-period item. A code missing from either lookup
                // map gives a null field type or a null item id, not an error.
                CalResultItem param = getFormulaItemParamVO(CalResultItemEnum.SYSITEM,
                        fetchItemCodeIdMap.get(ftUniqueCode), "0", fieldType, startDate, endDate);
                ftItemDataMap.put(ftUniqueCode, param);
            }
            ftItemDateRangeDataMap.put(dateRange, ftItemDataMap);
            calResultDataMap.put(entry.getKey(), ftItemDateRangeDataMap);
        }

        // 处理区间项目数据
        for (Map.Entry<Long, Map<String, Map<String, Object>>> entry : itemSectionResultParamMap.entrySet()) {
            ftItemDateRangeDataMap = calResultDataMap.getOrDefault(entry.getKey(), new HashMap<>(16));
            for (Map.Entry<String, Map<String, Object>> dateRangeEntry : entry.getValue().entrySet()) {
                ftItemDataMap = ftItemDateRangeDataMap.getOrDefault(dateRangeEntry.getKey(), new HashMap<>(16));
                // Each section key holds two yyyy-MM-dd dates separated by "@". startDate and
                // endDate are reassigned here, which is why the whole-period loop above has to run
                // first.
                String[] dateRangeArr = dateRangeEntry.getKey().split("@");
                startDate = SWCDateTimeUtils.parseDate(dateRangeArr[0], "yyyy-MM-dd");
                endDate = SWCDateTimeUtils.parseDate(dateRangeArr[1], "yyyy-MM-dd");
                for (Map.Entry<String, Object> itemEntry : dateRangeEntry.getValue().entrySet()) {
                    String fieldType = fetchItemDataTypeMap.get(itemEntry.getKey());
                    // Section items are flagged with prorate type "1" and carry their own range
                    // dates.
                    CalResultItem param = getFormulaItemParamVO(CalResultItemEnum.SYSITEM,
                            fetchItemCodeIdMap.get(itemEntry.getKey()), "1", fieldType, startDate, endDate);
                    ftItemDataMap.put(itemEntry.getKey(), param);
                }
                ftItemDateRangeDataMap.put(dateRangeEntry.getKey(), ftItemDataMap);
            }
            calResultDataMap.put(entry.getKey(), ftItemDateRangeDataMap);
        }
    }


    /**
     * 创建计算项
     *
     * @param itemEnum     计算项枚举
     * @param itemId       计算项fid
     * @param prorateType  是否跨期
     * @param dataShowType 数据类型
     * @param startDate    开始时间
     * @param endDate      结束时间
     * @return 返回对应的计算项
     */
    private CalResultItem getFormulaItemParamVO(CalResultItemEnum itemEnum, Long itemId, String prorateType,
                                                String dataShowType, Date startDate, Date endDate) {
        // Builds a fresh item of the given kind. The original amount, currency id, exchange-rate
        // flag and rate are all set to zero or false, so the item carries no converted amount.
        CalResultItem param = new CalResultItem(itemEnum);
        param.setItemId(itemId);
        param.setProrateType(prorateType);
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
     * 获取算薪人员及关联计算结果
     *
     * @param calPersonIds 算薪人员id
     * @param calTaskId    任务id
     * @return 人员及关联计算结果
     */
    private DynamicObjectCollection getCalPersonRelationData(List<Long> calPersonIds, Long calTaskId) {
        // Filtering on both id and task excludes persons from other tasks. The rows supply id,
        // salaryfile.id and calresultid, which the later stages use.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIds);
        filter.and(new QFilter("caltask", "=", calTaskId));
        String selectProperties = "id,caltask.id,salaryfile.id,employee.id,salaryfile.employee.id,calresultid,personhrv.id,personhrv.personindexid,personhrv.boid";
        // One row is returned per matching calc person, and the row holds only the listed
        // properties.
        return calPersonHelper.queryOriginalCollection(selectProperties,
                new QFilter[]{filter});
    }

    /**
     * 获取薪资项目（分段及非分段薪资项）、保险福利
     *
     * @param slUniqueCodeList 薪资项uniquecode
     * @param calPersonList    算薪人员
     */
    @SuppressWarnings("unchecked")
    private void fetchSalaryItemResultValue(List<String> slUniqueCodeList, DynamicObjectCollection calPersonList) {
        // The two branches are exclusive. A normal run rolls back and then refetches insurance
        // data into slItemResultMap. An after-tax run skips insurance and loads the stored pre-tax
        // salary item results instead.
        logger.info("fetchSalaryItemResultValue begin,calBatchId={},traceId={}", this.calParam.getCalBatchId(), traceId);
        if (CalUtils.isTerminationCal(Long.valueOf(this.calParam.getRecordId()))) {
            return;
        }
        Long calTaskId = Long.valueOf(this.calParam.getCalTaskId());
        Map<String, InsuranceItemMapping> insuranceItemMap = calParam.getCalParamMap().getInsuranceItemMap();
        // 非税后计算时处理保险福利
        if (!"afterTaxCal".equals(calParam.getCalType())) {
            Date payrolldate = this.calParam.getCalParamMap().getPayrolldate();
            // 先回滚保险福利数据
            InsuranceHelper.rollbackInsuranceData(calPersonIdList,payrolldate);
            // 计算保险福利，将保险福利得到的Map<Long,Map<String,Object>>数据存放到配置项对应的薪资项Map中，和薪资项取数结果放到一起
            if (insuranceItemMap.size() > 0) {
                // Maps a unique code to its salary item, and is passed to the insurance fetch.
                Map<String, SalaryItemVO> uniqueCodeMap = this.calParam.getUniqueCodeMap();
                // 薪资档案id
                List<Long> salaryFileIdList = calPersonList.stream().map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toList());
                Map<Long, HashSet<Long>> fileItemMap;
                try {
                    // Any Throwable is logged first and then rethrown as KDBizException carrying
                    // the original message, which stops the whole fetch.
                    fileItemMap = SalaryCalServiceHelper.getFileSalaryItemMap(calParam.getCalParamMap(),salaryFileIdList);
                }catch (Throwable ex){
                    logger.error(ex);
                   throw new KDBizException(ex,new ErrorCode("",ex.getMessage()));
                }

                // This is the only place the field is set. When this branch does not run, the
                // result holds null under "insurancedataCalpersonMap".
                this.insuranceCalpersonMap = InsuranceHelper
                        .fetchInsuranceData(calPersonList, insuranceItemMap, slItemResultMap, payrolldate, calTaskId, uniqueCodeMap,fileItemMap);
            }
        }

        // 判断是否是税后，税后数据源为税前
        if (!"afterTaxCal".equals(calParam.getCalType())) {
            // Normal runs stop here, so the end log line below is written only for after-tax runs.
            return;
        }
        // The result ids come from the person rows, so only those persons' pre-tax tables are
        // read.
        List<Long> calResultIdList = calPersonList.stream().map(person -> person.getLong("calresultid")).collect(Collectors.toList());
        // 税后计算复用税前计算结果
        assemblePreTaxPersonResult(slUniqueCodeList, calResultIdList, calTaskId);
        logger.info("fetchSalaryItemResultValue end,calBatchId={},traceId={}", this.calParam.getCalBatchId(), traceId);
    }

    /**
     * 查询算薪人员的税前计算结果
     *
     * @param slUniqueCodeList 薪资项uniquecode
     * @param calResultIdList  计算结果
     * @param calTaskId        计算任务
     */
    private void assemblePreTaxPersonResult(List<String> slUniqueCodeList, List<Long> calResultIdList, Long calTaskId) {
        // With no salary item codes to load, the query is skipped entirely.
        if (SWCListUtils.isEmpty(slUniqueCodeList)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", calResultIdList);
        filter.and("hsas_caltableentry.salaryitem.uniquecode", "in", slUniqueCodeList);
        filter.and("caltask.id", "=", calTaskId);
        String calTableFields = "id,calpersonid,hsas_caltableentry.salaryitem.uniquecode,"
                + "hsas_caltableentry.salaryitem.datatype.id,hsas_caltableentry.calamountvalue,"
                + "hsas_caltableentry.textvalue,hsas_caltableentry.numvalue,hsas_caltableentry.datevalue,"
                + "hsas_caltableentry.slprorationindex,hsas_caltableentry.slstartdate,hsas_caltableentry.slenddate";
        // The query returns one row per table entry. Each row carries its header id, calc person
        // and entry fields.
        DynamicObjectCollection calTableList = helper.queryOriginalCollection(calTableFields, new QFilter[]{filter});
        Map<String, Object> itemResultMap = null;
        Map<String, Map<String, Object>> itemSectionMap = null;
        Map<String, Object> dataRangeMap = null;
        for (DynamicObject calTable : calTableList) {
            // 非分段
            if (0 == calTable.getInt("hsas_caltableentry.slprorationindex")) {
                itemResultMap = this.slItemResultMap.getOrDefault(calTable.getLong("calpersonid"), new HashMap<>(16));
                itemResultMap.put(calTable.getString("hsas_caltableentry.salaryitem.uniquecode"), getSalaryItemValue(calTable));
                slItemResultMap.put(calTable.getLong("calpersonid"), itemResultMap);
            } else {
                itemSectionMap = this.slItemSectionResultMap.getOrDefault(calTable.getLong("calpersonid"), new HashMap<>(16));
                dataRangeMap = itemSectionMap.getOrDefault(calTable.getString("hsas_caltableentry.salaryitem.uniquecode"), new HashMap<>(16));
                String dataRange = CalUtils.getDataRange(calTable.getDate("hsas_caltableentry.slstartdate"), calTable.getDate("hsas_caltableentry.slenddate"));
                dataRangeMap.put(dataRange, getSalaryItemValue(calTable));
                itemSectionMap.put(calTable.getString("hsas_caltableentry.salaryitem.uniquecode"), dataRangeMap);
                this.slItemSectionResultMap.put(calTable.getLong("calpersonid"), itemSectionMap);
            }
        }
    }

    /**
     * Chooses the value column from the item's data type: number, amount, text or date. Any other
     * type gives null, and that null is still stored.
     */
    private Object getSalaryItemValue(DynamicObject obj) {
        long dataType = obj.getLong("hsas_caltableentry.salaryitem.datatype.id");
        Object value;
        if (DataTypeEnum.NUMBERIC.getDbId() == dataType) {
            value = obj.getBigDecimal("hsas_caltableentry.numvalue");
        } else if (DataTypeEnum.AMOUNT.getDbId() == dataType) {
            value = obj.getBigDecimal("hsas_caltableentry.calamountvalue");
        } else if (DataTypeEnum.STRING.getDbId() == dataType) {
            value = obj.getString("hsas_caltableentry.textvalue");
        } else if (DataTypeEnum.DATE.getDbId() == dataType) {
            value = obj.getDate("hsas_caltableentry.datevalue");
        } else {
            value = null;
        }
        return value;
    }


    /**
     * 获取多结果计算项的计算结果
     *
     * @param calPersonData 计算任务数据
     * @return Map<Long, Map < String, Object>> key：算薪人员id，key2：计算项uniquecode
     */
    @SuppressWarnings("unchecked")
    private Map<Long, Map<String, Object>> handleSpItemResult(DynamicObjectCollection calPersonData) {
        logger.info("handleSpItemResult start");
        // Only after-tax runs that configure multi-result codes query anything. Every other run
        // gets an empty map.
        Map<Long, Map<String, Object>> spItemCalResultMap = new HashMap<>(16);
        CalParamCacheInfo calParamCacheInfo = calParam.getCalParamMap();
        List<String> spUniqueCodeList = calParamCacheInfo.getSpUniqueCodeList();
        //税后，且存在配置了多结果计算项
        if ("afterTaxCal".equals(calParam.getCalType()) && !SWCListUtils.isEmpty(spUniqueCodeList)) {
            // 计算结果id-算薪人员id
            Map<Long, Long> calResultRelMap = calPersonData.stream()
                    .collect(Collectors.toMap(obj -> obj.getLong("calresultid"), obj -> obj.getLong("id"), (k1, k2) -> k1));
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
            QFilter filter = new QFilter("id", "in", calResultRelMap.keySet());
            filter.and("caltask.id", "=", Long.parseLong(calParam.getCalTaskId()));
            filter.and("hsas_calspentry.supportitem.uniquecode", "in", spUniqueCodeList);
            String fields = "id,hsas_calspentry.supportitem.uniquecode,hsas_calspentry.supportitem.datatype.id,"
                    + "hsas_calspentry.sptextvalue,hsas_calspentry.spnumvalue,hsas_calspentry.spdatevalue";
            DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[]{filter});
            Map<String, Object> tempMap = null;
            Long calPersonId;
            for (DynamicObject obj : result) {
                calPersonId = calResultRelMap.get(obj.getLong("id"));
                // Rows whose result id maps to no person are skipped.
                if (calPersonId == null) {
                    continue;
                }
                tempMap = spItemCalResultMap.get(calPersonId);
                if (tempMap == null) {
                    tempMap = new HashMap<>(16);
                    spItemCalResultMap.put(calPersonId, tempMap);
                }
                // Each person's map is keyed by the support item's unique code, and a repeated
                // code keeps the last row read.
                tempMap.put(obj.getString("hsas_calspentry.supportitem.uniquecode"), getItemValue(obj));
            }
            logger.info("handleSpItemResult end");
        }
        return spItemCalResultMap;
    }

    /**
     * 计算项最终结果，按数据类型取数值、日期或文本
     */
    private Object getItemValue(DynamicObject obj) {
        // Numeric and date types read their own columns. Every other type is read from the text
        // column, unlike getSalaryItemValue, which returns null for unknown types.
        long dataTypeId = obj.getLong("hsas_calspentry.supportitem.datatype.id");
        if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) {
            return obj.getBigDecimal("hsas_calspentry.spnumvalue");
        } else if (DataTypeEnum.DATE.getDbId() == dataTypeId) {
            return obj.getDate("hsas_calspentry.spdatevalue");
        } else {
            return obj.getString("hsas_calspentry.sptextvalue");
        }
    }

    /**
     * Returns the live timing map, so the caller sees entries from every stage that has finished.
     */
    public Map<String, Object> getFetchConsumeTimeMap() {
        return this.fetchConsumeTimeMap;
    }

}
