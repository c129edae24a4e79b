/*
 * Fills the fetch-item data that payroll formulas use, drawing on three sources: a microservice
 * named in the fetch configuration, results from earlier tasks, and a configured custom report
 * entity. Each select method writes into caller-owned maps keyed by calculation person id, usually
 * both the all-data map and the formula parameter map, plus a task-level map for values not tied
 * to a person. Microservice fetching runs either once for the whole task period or, for proration
 * configurations, once per distinct section date range. During formula evaluation, invokeDataFetch
 * places an already fetched value into the current parameters or the section parameters.
 */
package kd.swc.hscs.business.cal.fetchdata.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.fetch.CalFetchConfigInfo;
import kd.swc.hscs.common.vo.fetch.CalResultMatchItemInfo;
import kd.swc.hscs.common.vo.fetch.FetchFieldInfo;

/**
 * 读数项目取数
 */
public class DataReaderCalHelper {
    private static final Log logger = LogFactory.getLog(DataReaderCalHelper.class);

    /**
     * 计算任务的计算规则是否设为不计入社保数据
     */
    public boolean getIsNoCountSinsurData(long calTaskId) {
        // Reads the flag through the task's calculation rule version.
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,calrulev.nocountsinsurdata", calTaskId);
        // A missing task counts as not excluding social insurance data.
        return task != null && task.getBoolean("calrulev.nocountsinsurdata");
    }

    /**
     * 计算过程中取数：公式读取计算中取数的读数项目时，把人员读数数据中的值放入公式参数；
     * 分段计算时放入当前分段的参数
     */
    public static void invokeDataFetch(Map<String, Object> dataMap, Set<String> fetchItemCodeSet, String uniqueCode,
                                       CalFetchConfigInfo fetchConfigInfo, Map<String, Object> params,
                                       Map<String, Object> spItemMap, Long calPersonId, Long calTaskId,
                                       Map<String, Object> dataReaderDataMap, String currentSectionKey,
                                       Map<String, Map<String, Object>> sectionParamMap, boolean isSection,
                                       String defaultSection) throws ParseException {
        Object value = dataMap.get(uniqueCode);
        // An item outside the fetch set and a null value both leave the parameters unchanged.
        if (!fetchItemCodeSet.contains(uniqueCode) || value == null) {
            logger.info("invokeDataFetch no data, calPersonId={}, uniqueCode={}", calPersonId, uniqueCode);
            return;
        }
        // Only a non-default section goes to the section map; the default section and non-section
        // calculations write straight to params, so each value lands in exactly one place.
        if (isSection && !SWCStringUtils.equals(currentSectionKey, defaultSection)) {
            sectionParamMap.computeIfAbsent(currentSectionKey, key -> new HashMap<>(16)).put(uniqueCode, value);
        } else {
            params.put(uniqueCode, value);
        }
    }

    /**
     * 接口取数：按读数配置调用微服务，请求中带人员、字段及日期范围，返回 人员id -> 字段标识 -> 值（人员id为 0 的是任务级数据）；
     * 分段配置按人员各读数项目的分段日期逐段取数
     */
    public void selectFetchConfigData(Set<String> fetchItemCodeSet, CalFetchConfigInfo fetchConfigInfo,
                                      List<Long> calPersonIdList, Long calTaskId,
                                      Map<Long, Map<String, Object>> allFetchItemDataMap, Map<String, Object> calDataMap,
                                      Map<String, Object> taskFetchItemDataMap,
                                      Map<Long, Map<String, Object>> itemResultParamMap,
                                      Map<Long, Map<String, Map<String, Object>>> itemSectionResultParamMap,
                                      boolean isCalculationFetch, String calTaskDateRange,
                                      Map<Long, Map<String, List<String>>> ftItemProrateRangeQueryMap) throws ParseException {
        // Only configured fields that belong to requested items and have a field number take part;
        // when there are none, no service call is made.
        List<FetchFieldInfo> fieldList = getValidFields(fetchItemCodeSet, fetchConfigInfo);
        if (fieldList.isEmpty() || SWCListUtils.isEmpty(calPersonIdList)) {
            return;
        }
        if (!fetchConfigInfo.isProration()) {
            // A single call covers all persons for the task date range.
            Map<Long, Map<String, Object>> result = invokeFetchService(fetchConfigInfo, fieldList, calPersonIdList,
                    calTaskId, calTaskDateRange, calDataMap, isCalculationFetch);
            // Key 0 holds task-level values; removing it keeps it out of the per-person loop.
            Map<String, Object> taskData = result.remove(0L);
            if (taskData != null) {
                putFieldValues(taskData, fieldList, taskFetchItemDataMap);
            }
            for (Map.Entry<Long, Map<String, Object>> entry : result.entrySet()) {
                // Persons returned by the service but not requested are ignored.
                if (!calPersonIdList.contains(entry.getKey())) {
                    continue;
                }
                putFieldValues(entry.getValue(), fieldList, allFetchItemDataMap.computeIfAbsent(entry.getKey(), key -> new HashMap<>(16)));
                // Whole-period values go to both the all-data map and the formula parameters.
                putFieldValues(entry.getValue(), fieldList, itemResultParamMap.computeIfAbsent(entry.getKey(), key -> new HashMap<>(16)));
            }
            return;
        }
        // 分段取数：日期范围 -> 需取该范围的人员
        Set<String> fieldCodeSet = fieldList.stream().map(FetchFieldInfo::getFetchItemCode).collect(Collectors.toSet());
        Map<String, Set<Long>> rangePersonMap = new LinkedHashMap<>(16);
        for (Long calPersonId : calPersonIdList) {
            // Persons without section ranges are not fetched in this branch.
            Map<String, List<String>> itemRangeMap = ftItemProrateRangeQueryMap == null ? null : ftItemProrateRangeQueryMap.get(calPersonId);
            if (itemRangeMap == null) {
                continue;
            }
            itemRangeMap.forEach((itemCode, rangeList) -> {
                if (fieldCodeSet.contains(itemCode) && rangeList != null) {
                    // Groups persons by range so that each distinct range is fetched once. For
                    // example, if person A needs ranges r1 and r2 and person B needs r1, the calls
                    // are r1 for A and B, then r2 for A.
                    rangeList.forEach(range -> rangePersonMap.computeIfAbsent(range, key -> new LinkedHashSet<>()).add(calPersonId));
                }
            });
        }
        for (Map.Entry<String, Set<Long>> rangeEntry : rangePersonMap.entrySet()) {
            String dateRange = rangeEntry.getKey();
            // Each call passes only the persons who need this range, with the range itself as the
            // date window.
            Map<Long, Map<String, Object>> result = invokeFetchService(fetchConfigInfo, fieldList,
                    new ArrayList<>(rangeEntry.getValue()), calTaskId, dateRange, calDataMap, isCalculationFetch);
            for (Long calPersonId : rangeEntry.getValue()) {
                Map<String, Object> personData = result.get(calPersonId);
                if (personData == null) {
                    continue;
                }
                List<String> personItemList = new ArrayList<>(10);
                // Never null here, because only persons with a range map were added to
                // rangePersonMap.
                ftItemProrateRangeQueryMap.get(calPersonId).forEach((itemCode, rangeList) -> {
                    if (rangeList != null && rangeList.contains(dateRange)) {
                        personItemList.add(itemCode);
                    }
                });
                // Narrows the fields to this person's items that use this range, so a range
                // fetched for one item does not fill another item of the same person.
                List<FetchFieldInfo> personFieldList = fieldList.stream()
                        .filter(field -> personItemList.contains(field.getFetchItemCode())).collect(Collectors.toList());
                // Section values are stored per person and range and also copied into the all-data
                // map.
                Map<String, Object> sectionMap = itemSectionResultParamMap.computeIfAbsent(calPersonId, key -> new HashMap<>(16))
                        .computeIfAbsent(dateRange, key -> new HashMap<>(16));
                putFieldValues(personData, personFieldList, sectionMap);
                putFieldValues(personData, personFieldList, allFetchItemDataMap.computeIfAbsent(calPersonId, key -> new HashMap<>(16)));
            }
        }
    }

    /**
     * 历史结果取数：同一员工在本任务开始日期前若干月内结束的其他任务的薪酬项目结果，数值按匹配项目的取值方式求和或取最新一期，
     * 金额折算为本任务的核算币种
     */
    public void selectHisResultFetchData(Set<String> fetchItemCodeSet, Map<String, Object> taskFetchItemDataMap,
                                         Long calTaskId, CalFetchConfigInfo fetchConfigInfo,
                                         Map<String, Object> calTaskMap, Map<String, ExchangeRateInfo> exrateCacheMap,
                                         Map<Long, Map<String, Object>> allFetchItemDataMap, List<Long> calPersonIdList,
                                         Map<Long, Map<String, Object>> itemResultParamMap,
                                         Map<Long, Map<String, Map<String, Object>>> itemSectionResultParamMap) throws ParseException {
        // Only match entries whose target fetch item was requested are used.
        List<CalResultMatchItemInfo> matchList = new ArrayList<>(10);
        if (fetchConfigInfo.getResultMatchItemInfo() != null) {
            fetchConfigInfo.getResultMatchItemInfo().stream()
                    .filter(info -> fetchItemCodeSet.contains(info.getMatchFetchItemCode())).forEach(matchList::add);
        }
        if (matchList.isEmpty() || SWCListUtils.isEmpty(calPersonIdList)) {
            return;
        }
        Date startDate = toDate(calTaskMap.get("startdate"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // The window starts at the task start date moved back by the configured month count, with
        // a minimum of one month: a count of 0 or 1 looks back one month, and 3 looks back three.
        calendar.add(Calendar.MONTH, -Math.max(fetchConfigInfo.getHisMonthCount(), 1));
        // 历史任务：在取数区间内结束的其他任务
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // History tasks end before this task starts and on or after the window start, and this
        // task itself is excluded.
        QFilter taskFilter = new QFilter("enddate", "<", startDate);
        taskFilter.and("enddate", ">=", calendar.getTime());
        taskFilter.and("id", "!=", calTaskId);
        Map<Long, DynamicObject> hisTaskMap = new HashMap<>(16);
        for (DynamicObject task : taskHelper.queryOriginalCollection("id,enddate,payrollgroupv.currency.id",
                new QFilter[]{taskFilter})) {
            hisTaskMap.put(task.getLong("id"), task);
        }
        if (hisTaskMap.isEmpty()) {
            logger.info("selectHisResultFetchData no history task, fetchNumber={}", fetchConfigInfo.getFetchNumber());
            return;
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // 员工id -> 本任务算薪人员
        Map<Long, List<Long>> employeeCalPersonMap = new HashMap<>(16);
        // Past results are matched by employee, because a calculation person id belongs to a
        // single task.
        for (DynamicObject calPerson : calPersonHelper.queryOriginalCollection("id,employee.id",
                new QFilter[]{new QFilter("id", "in", calPersonIdList)})) {
            // One employee may have several persons in this task; each of them receives the same
            // merged value.
            employeeCalPersonMap.computeIfAbsent(calPerson.getLong("employee.id"), key -> new ArrayList<>()).add(calPerson.getLong("id"));
        }
        QFilter hisPersonFilter = new QFilter("employee.id", "in", employeeCalPersonMap.keySet());
        // Persons of the same employees in the history tasks only.
        hisPersonFilter.and("caltask.id", "in", hisTaskMap.keySet());
        // 历史算薪人员id -> 员工id、任务id
        Map<Long, DynamicObject> hisCalPersonMap = new HashMap<>(16);
        for (DynamicObject hisPerson : calPersonHelper.queryOriginalCollection("id,employee.id,caltask.id",
                new QFilter[]{hisPersonFilter})) {
            hisCalPersonMap.put(hisPerson.getLong("id"), hisPerson);
        }
        if (hisCalPersonMap.isEmpty()) {
            return;
        }
        Set<String> itemCodeSet = matchList.stream().map(CalResultMatchItemInfo::getMatchItemCode).collect(Collectors.toSet());
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter tableFilter = new QFilter("calpersonid", "in", hisCalPersonMap.keySet());
        // The query filters on the entry's item code, and the loop checks the code again for each
        // row.
        tableFilter.and("hsas_caltableentry.salaryitem.uniquecode", "in", itemCodeSet);
        String fields = "calpersonid,hsas_caltableentry.salaryitem.uniquecode,hsas_caltableentry.salaryitem.datatype.id,"
                + "hsas_caltableentry.calamountvalue,hsas_caltableentry.numvalue,hsas_caltableentry.textvalue,"
                + "hsas_caltableentry.datevalue,hsas_caltableentry.slprorationindex";
        // 员工id -> 项目编码 -> 各期结果（任务结束日期、值）
        Map<Long, Map<String, List<Object[]>>> employeeItemValueMap = new HashMap<>(16);
        Long calCurrencyId = toLong(calTaskMap.get("calCurrencyId"));
        for (DynamicObject row : calTableHelper.queryOriginalCollection(fields, new QFilter[]{tableFilter})) {
            String itemCode = row.getString("hsas_caltableentry.salaryitem.uniquecode");
            // Index 0 keeps only unsectioned results, so prorated section rows are not counted.
            if (!itemCodeSet.contains(itemCode) || row.getInt("hsas_caltableentry.slprorationindex") != 0) {
                continue;
            }
            // Never null, because the table query is limited to these history persons.
            DynamicObject hisPerson = hisCalPersonMap.get(row.getLong("calpersonid"));
            DynamicObject hisTask = hisTaskMap.get(hisPerson.getLong("caltask.id"));
            // Each value is stored with its task's end date so that the merge can order the
            // periods.
            Object value = getHisItemValue(row, hisTask, calCurrencyId, calTaskMap, exrateCacheMap);
            employeeItemValueMap.computeIfAbsent(hisPerson.getLong("employee.id"), key -> new HashMap<>(16))
                    .computeIfAbsent(itemCode, key -> new ArrayList<>()).add(new Object[]{hisTask.getDate("enddate"), value});
        }
        for (Map.Entry<Long, Map<String, List<Object[]>>> employeeEntry : employeeItemValueMap.entrySet()) {
            for (CalResultMatchItemInfo matchInfo : matchList) {
                List<Object[]> valueList = employeeEntry.getValue().get(matchInfo.getMatchItemCode());
                if (valueList == null) {
                    continue;
                }
                // An employee with no result for a match item gets nothing for that fetch item.
                Object value = getMatchValue(valueList, matchInfo.getValueMethod());
                for (Long calPersonId : employeeCalPersonMap.get(employeeEntry.getKey())) {
                    // The merged value is written to both the all-data map and the parameter map.
                    allFetchItemDataMap.computeIfAbsent(calPersonId, key -> new HashMap<>(16)).put(matchInfo.getMatchFetchItemCode(), value);
                    itemResultParamMap.computeIfAbsent(calPersonId, key -> new HashMap<>(16)).put(matchInfo.getMatchFetchItemCode(), value);
                }
            }
        }
    }

    /**
     * 自定义账表取数：读数配置指定的实体中，人员字段为本任务人员员工的行，按日期字段落在任务期间内过滤；
     * 多行时数值相加、其他取最后一行，人员字段为空的行为任务级数据，人员无自身数据时取任务级数据
     */
    public void selectCustFetchConfigData(Set<String> fetchItemCodeSet, CalFetchConfigInfo fetchConfigInfo,
                                          List<Long> calPersonIdList, Long calTaskId,
                                          Map<Long, Map<String, Object>> allFetchItemDataMap,
                                          Map<String, Object> taskFetchItemDataMap,
                                          Map<Long, Map<String, Object>> itemResultParamMap) {
        List<FetchFieldInfo> fieldList = getValidFields(fetchItemCodeSet, fetchConfigInfo);
        if (fieldList.isEmpty() || SWCListUtils.isEmpty(calPersonIdList)) {
            return;
        }
        // A custom fetch needs a target entity; without one the calculation stops with a message
        // naming the fetch number.
        if (SWCStringUtils.isEmpty(fetchConfigInfo.getEntityName())) {
            throw new KDBizException(ResManager.loadKDString("读数配置“{0}”未设置自定义账表。", "DataReaderCalHelper_0",
                    "swc-hscs-business", fetchConfigInfo.getFetchNumber()));
        }
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("id,startdate,enddate", calTaskId);
        Map<Long, List<Long>> employeeCalPersonMap = new HashMap<>(16);
        for (DynamicObject calPerson : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id,employee.id",
                new QFilter[]{new QFilter("id", "in", calPersonIdList)})) {
            employeeCalPersonMap.computeIfAbsent(calPerson.getLong("employee.id"), key -> new ArrayList<>()).add(calPerson.getLong("id"));
        }
        // The person field defaults to employee when it is not configured.
        String personField = SWCStringUtils.isEmpty(fetchConfigInfo.getPersonField()) ? "employee" : fetchConfigInfo.getPersonField();
        QFilter personFilter = new QFilter(personField + ".id", "in", employeeCalPersonMap.keySet());
        // Rows with no person are read as well and become task-level data.
        personFilter.or(personField, "is null", null);
        QFilter filter = personFilter;
        String dateField = fetchConfigInfo.getDateField();
        // When a date field is set and the task is found, rows are limited to dates between the
        // task start and end, inclusive; otherwise every row matching the person filter is read.
        if (!SWCStringUtils.isEmpty(dateField) && task != null) {
            filter = new QFilter(dateField, ">=", task.getDate("startdate"));
            filter.and(dateField, "<=", task.getDate("enddate"));
            filter.and(personFilter);
        }
        // Selects the person id plus each configured field; ordering by id fixes which row counts
        // as last.
        StringBuilder selectFields = new StringBuilder("id,").append(personField).append(".id");
        fieldList.forEach(field -> selectFields.append(',').append(field.getFieldNumber()));
        Map<String, Object> taskData = new HashMap<>(16);
        Map<Long, Map<String, Object>> employeeDataMap = new HashMap<>(16);
        for (DynamicObject row : new SWCDataServiceHelper(fetchConfigInfo.getEntityName())
                .queryOriginalCollection(selectFields.toString(), new QFilter[]{filter}, "id")) {
            long employeeId = row.getLong(personField + ".id");
            // Rows whose person id reads as 0 go to the task-level map.
            Map<String, Object> dataMap = employeeId == 0L ? taskData : employeeDataMap.computeIfAbsent(employeeId, key -> new HashMap<>(16));
            for (FetchFieldInfo field : fieldList) {
                Object value = row.get(field.getFieldNumber());
                Object old = dataMap.get(field.getFetchItemCode());
                // Numbers accumulate across rows, so 10 then 15 for the same item gives 25.
                // Non-numbers are replaced by the later row, and a null value keeps the earlier
                // one.
                if (value instanceof Number && old instanceof Number) {
                    value = new BigDecimal(old.toString()).add(new BigDecimal(value.toString()));
                }
                if (value != null) {
                    // Numbers are stored as BigDecimal, so later additions and formulas see a
                    // single type.
                    dataMap.put(field.getFetchItemCode(), value instanceof Number ? new BigDecimal(value.toString()) : value);
                }
            }
        }
        taskFetchItemDataMap.putAll(taskData);
        for (Map.Entry<Long, List<Long>> entry : employeeCalPersonMap.entrySet()) {
            // Starts from the task-level values and overlays the employee's own, so an employee
            // value wins item by item and an employee without rows gets the task values.
            Map<String, Object> dataMap = new HashMap<>(taskData);
            dataMap.putAll(employeeDataMap.getOrDefault(entry.getKey(), new HashMap<>(0)));
            // Empty only when both the task-level data and the employee data are empty.
            if (dataMap.isEmpty()) {
                continue;
            }
            for (Long calPersonId : entry.getValue()) {
                // Copied into every person of the employee, replacing entries that have the same
                // item code.
                allFetchItemDataMap.computeIfAbsent(calPersonId, key -> new HashMap<>(16)).putAll(dataMap);
                itemResultParamMap.computeIfAbsent(calPersonId, key -> new HashMap<>(16)).putAll(dataMap);
            }
        }
    }

    /** 读数配置中对应本次计算读数项目的字段 */
    private List<FetchFieldInfo> getValidFields(Set<String> fetchItemCodeSet, CalFetchConfigInfo fetchConfigInfo) {
        // A configuration without fields yields an empty list.
        if (fetchConfigInfo.getFieldInfoList() == null) {
            return new ArrayList<>(0);
        }
        return fetchConfigInfo.getFieldInfoList().stream()
                .filter(field -> fetchItemCodeSet.contains(field.getFetchItemCode()) && !SWCStringUtils.isEmpty(field.getFieldNumber()))
                .collect(Collectors.toList());
    }

    /** 调用读数配置的微服务，返回 人员id -> 字段标识 -> 值 */
    @SuppressWarnings("unchecked")
    private Map<Long, Map<String, Object>> invokeFetchService(CalFetchConfigInfo fetchConfigInfo, List<FetchFieldInfo> fieldList,
                                                              List<Long> calPersonIdList, Long calTaskId, String dateRange,
                                                              Map<String, Object> calDataMap, boolean isCalculationFetch) throws ParseException {
        // The range text has the form start@end, each part in yyyy-MM-dd; both parts are required.
        String[] dateRangeArr = dateRange.split("@");
        Map<String, Object> request = new HashMap<>(16);
        request.put("fetchNumber", fetchConfigInfo.getFetchNumber());
        request.put("calTaskId", calTaskId);
        request.put("calPersonIds", calPersonIdList);
        // Several items may map to the same field number, so duplicates are removed from the
        // request.
        request.put("fields", fieldList.stream().map(FetchFieldInfo::getFieldNumber).distinct().collect(Collectors.toList()));
        request.put("startDate", SWCDateTimeUtils.parseDate(dateRangeArr[0], "yyyy-MM-dd"));
        request.put("endDate", SWCDateTimeUtils.parseDate(dateRangeArr[1], "yyyy-MM-dd"));
        request.put("isCalculationFetch", isCalculationFetch);
        if (calDataMap != null) {
            // Calculation data is sent only when it is given.
            request.put("calData", calDataMap);
        }
        // The request map is the only argument passed to the configured service method.
        Object response = SWCMServiceUtils.invokeBizService(fetchConfigInfo.getCloudId(), fetchConfigInfo.getAppId(),
                fetchConfigInfo.getServiceName(), fetchConfigInfo.getMethodName(), new Object[]{request});
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        // Any response that is not a map gives an empty result.
        if (response instanceof Map) {
            ((Map<Object, Object>) response).forEach((key, value) -> {
                // Entries whose value is not a map are dropped; each key is read as text and
                // parsed into a person id, with 0 meaning task level.
                if (key != null && value instanceof Map) {
                    result.put(Long.valueOf(String.valueOf(key)), (Map<String, Object>) value);
                }
            });
        }
        return result;
    }

    /** 按字段把数据源的值放入读数项目 */
    private void putFieldValues(Map<String, Object> sourceData, List<FetchFieldInfo> fieldList, Map<String, Object> targetMap) {
        for (FetchFieldInfo field : fieldList) {
            // Only fields present in the source are written, so an absent field keeps any earlier
            // value in the target.
            if (sourceData.containsKey(field.getFieldNumber())) {
                Object value = sourceData.get(field.getFieldNumber());
                // Numbers are rebuilt from their text as BigDecimal, so an Integer 5 becomes 5 and
                // a Double 0.1 becomes 0.1.
                targetMap.put(field.getFetchItemCode(), value instanceof Number ? new BigDecimal(value.toString()) : value);
            }
        }
    }

    /** 历史结果值：按项目数据类型取值，金额折算为本任务的核算币种 */
    private Object getHisItemValue(DynamicObject row, DynamicObject hisTask, Long calCurrencyId, Map<String, Object> calTaskMap,
                                   Map<String, ExchangeRateInfo> exrateCacheMap) throws ParseException {
        // Uses the same type rules as the stored result: numeric, text and date items read their
        // own columns, and any other type is treated as an amount.
        long dataType = row.getLong("hsas_caltableentry.salaryitem.datatype.id");
        if (DataTypeEnum.NUMBERIC.getDbId() == dataType) {
            return row.getBigDecimal("hsas_caltableentry.numvalue");
        }
        if (DataTypeEnum.STRING.getDbId() == dataType) {
            return row.getString("hsas_caltableentry.textvalue");
        }
        if (DataTypeEnum.DATE.getDbId() == dataType) {
            return row.getDate("hsas_caltableentry.datevalue");
        }
        // Amounts are converted from the history task's payroll group currency.
        return toCalCurrency(row.getBigDecimal("hsas_caltableentry.calamountvalue"), hisTask.getLong("payrollgroupv.currency.id"),
            calCurrencyId, calTaskMap, exrateCacheMap);
    }

    /** 金额按任务的汇率表与汇率日期折算为核算币种，汇率按币种对缓存；找不到汇率时原值返回 */
    public static BigDecimal toCalCurrency(BigDecimal value, long oriCurrencyId, Long calCurrencyId, Map<String, Object> calTaskMap,
                                           Map<String, ExchangeRateInfo> exrateCacheMap) throws ParseException {
        // The value is returned unchanged when it is null, when the target currency is null, when
        // the source currency id is 0, or when both currencies are the same.
        if (value == null || calCurrencyId == null || oriCurrencyId == 0L || oriCurrencyId == calCurrencyId) {
            return value;
        }
        // The cache key is target@source, so each currency pair is looked up once per cache map.
        String key = calCurrencyId + "@" + oriCurrencyId;
        ExchangeRateInfo info = exrateCacheMap.get(key);
        if (info == null) {
            // The rate lookup uses the task's rate table and rate date taken from calTaskMap.
            info = ExchangeRateHelper.getExchangeRateInfo(oriCurrencyId, calCurrencyId, toLong(calTaskMap.get("exratetableId")),
                    toDate(calTaskMap.get("exratedate")));
            if (info == null) {
                logger.error("getExrate null,orgCurrencyId={},calCurrencyId={}", oriCurrencyId, calCurrencyId);
                // A missing rate is not cached, so a later call for the same pair looks it up
                // again.
                return value;
            }
            exrateCacheMap.put(key, info);
        }
        // When the quote type is true, the value is divided: 700 at a rate of 7 gives 100, at the
        // system scale and rounded half up. When it is false, the value is multiplied, giving
        // 4900.
        return info.getQuoteType() ? value.divide(info.getExchangeRate(), CalUtils.getSystemDefaultScal(), BigDecimal.ROUND_HALF_UP)
                : value.multiply(info.getExchangeRate());
    }

    /** 各期结果按取值方式合并：latest 取结束日期最晚一期，其他数值求和，非数值取最新一期 */
    private Object getMatchValue(List<Object[]> valueList, String valueMethod) {
        // Sorts the list in place by task end date, oldest first, so the last entry is the latest
        // period.
        valueList.sort((first, second) -> ((Date) first[0]).compareTo((Date) second[0]));
        Object latest = valueList.get(valueList.size() - 1)[1];
        // "latest" returns the newest value; a newest value that is not a BigDecimal, such as
        // text, a date or null, is returned as is whatever the method.
        if ("latest".equals(valueMethod) || !(latest instanceof BigDecimal)) {
            return latest;
        }
        BigDecimal sum = BigDecimal.ZERO;
        // Any other method sums the BigDecimal values, so 100 and 200 give 300; null values are
        // skipped.
        for (Object[] value : valueList) {
            if (value[1] instanceof BigDecimal) {
                sum = sum.add((BigDecimal) value[1]);
            }
        }
        return sum;
    }

    private static Date toDate(Object value) throws ParseException {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        // Text dates must be in yyyy-MM-dd form.
        return SWCDateTimeUtils.parseDate(String.valueOf(value), "yyyy-MM-dd");
    }

    private static Long toLong(Object value) {
        // Null or empty text gives null; any other text must be a whole number.
        return value == null || SWCStringUtils.isEmpty(String.valueOf(value)) ? null : Long.valueOf(String.valueOf(value));
    }
}
