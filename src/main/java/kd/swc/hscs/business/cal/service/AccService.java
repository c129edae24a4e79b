/*
 * Prepares, for each person in a payroll run, one accumulator detail per accumulator item, holding
 * a starting value and a sequence index. instanceAcc first picks the accumulator items, adding
 * pre-tax ones for after-tax runs, and takes the calendar year of the task start date as the
 * period. It then loads or creates each employee's yearly result and reads the details already
 * stored on those results. A detail written by this task decides whether the person continues from
 * it (after-tax) or is recalculated with the counted value removed. Without one, the person starts
 * after the details of other tasks. Result values are converted into the task currency with the
 * exchange-rate map given to the constructor.
 */
package kd.swc.hscs.business.cal.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;
import kd.swc.hscs.business.cal.fetchdata.helper.DataReaderCalHelper;
import kd.swc.hscs.common.vo.acc.AccInfo;

/**
 * 薪酬累计项：为每个算薪人员准备本次计算的累计明细，初始值取员工在任务所在自然年的累计结果（扣除本任务已累计进结果的部分）
 */
public class AccService {
    private static final Log logger = LogFactory.getLog(AccService.class);

    private String traceId;
    /**
     * Passed unchanged to DataReaderCalHelper.toCalCurrency on each conversion of a result value.
     */
    private Map<String, ExchangeRateInfo> exrateCacheMap;
    /**
     * When true, accumulator results created for missing employee and item pairs are kept in
     * memory and not saved.
     */
    private boolean isOnlyCal;

    public AccService(String traceId, Map<String, ExchangeRateInfo> exrateCacheMap, boolean isOnlyCal) {
        this.traceId = traceId;
        this.exrateCacheMap = exrateCacheMap;
        this.isOnlyCal = isOnlyCal;
    }

    /**
     * 生成累计明细
     *
     * @return key：算薪人员id，key2：累计项编码
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Map<String, AccDetailsVO>> instanceAcc(CalParamCacheInfo calParamInfo, DynamicObjectCollection calPersonData,
                                                           Map<Long, Map<String, Object>> itemResultParamMap,
                                                           Long calTaskId, Long recordId) throws ParseException {
        Map<Long, Map<String, AccDetailsVO>> allAccDetailsMap = new HashMap<>(16);
        // A terminated record, or null or empty person data, gives an empty map. Callers must
        // treat a person absent from the map as having no accumulators.
        if (CalUtils.isTerminationCal(recordId) || calPersonData == null || calPersonData.isEmpty()) {
            return allAccDetailsMap;
        }
        boolean isAfterTax = SWCStringUtils.equals("afterTaxCal", calParamInfo.getCalType());
        // 累计项编码 -> 累计项
        Map<String, AccInfo> accInfoMap = getAccInfoMap(calParamInfo, isAfterTax);
        // With no accumulator item in scope no one gets details, and no result query is made.
        if (accInfoMap.isEmpty()) {
            return allAccDetailsMap;
        }
        logger.info("instanceAcc begin,traceId={},accCount={}", traceId, accInfoMap.size());
        Map<String, Object> calTaskMap = calParamInfo.getCalTaskMap() == null ? new HashMap<>(0) : calParamInfo.getCalTaskMap();
        // A missing or blank calCurrencyId becomes null. New results then get currency 0, and no
        // detail gets a currency.
        Long calCurrencyId = toLong(calTaskMap.get("calCurrencyId"));
        // 累计期间：任务开始日期所在自然年
        Calendar calendar = Calendar.getInstance();
        // The year is derived as follows: setting day 1 of the year gives January 1 of the start
        // year Y. Adding one year and going back one day gives December 31 of Y, also in leap
        // years.
        calendar.setTime(SWCDateTimeUtils.formatDateToDate(calParamInfo.getStartDate(), "yyyy-MM-dd"));
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        Date accStartDate = calendar.getTime();
        calendar.add(Calendar.YEAR, 1);
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date accEndDate = calendar.getTime();

        // Kept in input order and keyed by person id. The person's own employee id is used,
        // falling back to the salary file's employee when it is 0. Two persons of one employee
        // therefore share the same results.
        Map<Long, Long> calPersonEmployeeMap = new LinkedHashMap<>(calPersonData.size());
        for (DynamicObject calPerson : calPersonData) {
            long employeeId = calPerson.getLong("employee.id");
            calPersonEmployeeMap.put(calPerson.getLong("id"), employeeId != 0L ? employeeId : calPerson.getLong("salaryfile.employee.id"));
        }
        List<Long> accIdList = accInfoMap.values().stream().map(AccInfo::getId).collect(Collectors.toList());
        // 累计结果：累计项id@员工id -> 结果
        Map<String, DynamicObject> accResultMap = getAccResultMap(accIdList, calPersonEmployeeMap, accStartDate, accEndDate,
                calCurrencyId);
        // 本任务已有的明细：算薪人员id@累计结果id -> 明细
        Map<String, DynamicObject> existDetailMap = new HashMap<>(16);
        // 累计结果id -> 其他任务的明细数
        Map<Long, Integer> otherDetailCountMap = new HashMap<>(16);
        loadAccDetails(accResultMap, calTaskId, existDetailMap, otherDetailCountMap);

        for (Map.Entry<Long, Long> personEntry : calPersonEmployeeMap.entrySet()) {
            Long calPersonId = personEntry.getKey();
            Map<String, AccDetailsVO> personAccMap = new HashMap<>(accInfoMap.size());
            for (Map.Entry<String, AccInfo> accEntry : accInfoMap.entrySet()) {
                AccInfo accInfo = accEntry.getValue();
                // The key shape accId@employeeId is the same one getAccResultMap builds.
                DynamicObject accResult = accResultMap.get(accInfo.getId() + "@" + personEntry.getValue());
                // A result that has no stored id yields 0. Its existing detail is then looked up
                // under personId@0, and its other-task count under 0.
                long accResultId = accResult == null ? 0L : accResult.getLong("id");
                AccDetailsVO accDetails = new AccDetailsVO();
                accDetails.setCalPersonId(calPersonId);
                accDetails.setAccId(accInfo.getId());
                accDetails.setAccResultId(accResultId);
                accDetails.setAccInfo(accInfo);
                // Numeric accumulators, and tasks without a currency, get currency 0. All others
                // carry the task currency.
                accDetails.setCurrencyId(accInfo.getDataTypeId() == DataTypeEnum.NUMBERIC.getDbId() || calCurrencyId == null ? 0L : calCurrencyId);
                BigDecimal resultValue = accResult == null ? BigDecimal.ZERO
                        : convertResultValue(accResult, accInfo, calCurrencyId, calTaskMap);
                DynamicObject existDetail = existDetailMap.get(calPersonId + "@" + accResultId);
                if (existDetail == null) {
                    // A fresh detail is numbered after the details other tasks already placed on
                    // this result. For example, 3 other details give index 4. The initial value is
                    // the converted yearly result.
                    accDetails.setIndex(otherDetailCountMap.getOrDefault(accResultId, 0) + 1);
                    accDetails.setInitValue(resultValue);
                } else if (isAfterTax) {
                    // 税后计算接着税前的累计继续
                    accDetails.setIndex(existDetail.getInt("index"));
                    // Index, initial and current values come from the pre-tax detail. Each key in
                    // its memberinfo JSON is passed to memberUsed with its value as text, and a
                    // null value stays null.
                    accDetails.setInitValue(nullToZero(existDetail.getBigDecimal("initvalue")));
                    accDetails.setCurrentValue(nullToZero(existDetail.getBigDecimal("currentvalue")));
                    String memberInfo = existDetail.getString("memberinfo");
                    if (!SWCStringUtils.isEmpty(memberInfo)) {
                        Map<String, Object> usedMemberMap = SerializationUtils.fromJsonString(memberInfo, Map.class);
                        usedMemberMap.forEach((key, value) -> accDetails.memberUsed(key, value == null ? null : value.toString()));
                    }
                } else {
                    // 重算：已累计进结果的本任务明细值先扣除
                    accDetails.setIndex(existDetail.getInt("index"));
                    // Only updatestatus "2" means the current value is already inside resultvalue.
                    // For example, a result of 1000 with a counted value of 300 gives an initial
                    // value of 700. Any other status keeps 1000.
                    BigDecimal counted = SWCStringUtils.equals("2", existDetail.getString("updatestatus"))
                            ? nullToZero(existDetail.getBigDecimal("currentvalue")) : BigDecimal.ZERO;
                    accDetails.setInitValue(resultValue.subtract(counted));
                }
                personAccMap.put(accEntry.getKey(), accDetails);
            }
            allAccDetailsMap.put(calPersonId, personAccMap);
        }
        logger.info("instanceAcc end,traceId={}", traceId);
        return allAccDetailsMap;
    }

    /** 本次计算的累计项，税后计算同时包含税前的累计项；编码取自累计项 hsbs_acc */
    private Map<String, AccInfo> getAccInfoMap(CalParamCacheInfo calParamInfo, boolean isAfterTax) {
        // Pre-tax accumulators arrive already keyed by code. They are added first and removed from
        // the id map, so an accumulator in both sources is listed once under its pre-tax code. The
        // remaining ids get their codes from hsbs_acc, and an id with no row or an empty code is
        // dropped.
        Map<Long, AccInfo> accIdMap = new LinkedHashMap<>(16);
        if (calParamInfo.getAccInfoList() != null) {
            calParamInfo.getAccInfoList().forEach(info -> accIdMap.put(info.getId(), info));
        }
        Map<String, AccInfo> accInfoMap = new LinkedHashMap<>(16);
        if (isAfterTax && calParamInfo.getPreTaxAccMap() != null) {
            calParamInfo.getPreTaxAccMap().forEach((code, info) -> {
                accInfoMap.put(code, info);
                accIdMap.remove(info.getId());
            });
        }
        if (accIdMap.isEmpty()) {
            return accInfoMap;
        }
        SWCDataServiceHelper accHelper = new SWCDataServiceHelper("hsbs_acc");
        for (DynamicObject acc : accHelper.queryOriginalCollection("id,uniquecode",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(accIdMap.keySet()))})) {
            AccInfo info = accIdMap.get(acc.getLong("id"));
            if (info != null && !SWCStringUtils.isEmpty(acc.getString("uniquecode"))) {
                accInfoMap.put(acc.getString("uniquecode"), info);
            }
        }
        return accInfoMap;
    }

    /** 员工在累计期间的累计结果，没有的新建（仅计算时不保存） */
    private Map<String, DynamicObject> getAccResultMap(List<Long> accIdList, Map<Long, Long> calPersonEmployeeMap,
                                                       Date accStartDate, Date accEndDate, Long calCurrencyId) {
        // Results are matched on accumulator, employee and year start date only. Currency is not
        // part of the match, so an existing result keeps its own currency and is converted later.
        SWCDataServiceHelper accResultHelper = new SWCDataServiceHelper("hsas_accresult");
        QFilter filter = new QFilter("acc.id", "in", accIdList);
        filter.and("employee.id", "in", new ArrayList<>(calPersonEmployeeMap.values()));
        filter.and("startdate", "=", accStartDate);
        Map<String, DynamicObject> accResultMap = new HashMap<>(16);
        for (DynamicObject accResult : accResultHelper.queryOriginalCollection(
                "id,acc.id,employee.id,currency.id,resultvalue", new QFilter[]{filter})) {
            accResultMap.put(accResult.getLong("acc.id") + "@" + accResult.getLong("employee.id"), accResult);
        }
        // Every employee and accumulator pair without a result gets a zero result spanning the
        // whole year in the task currency, or 0. It is also put into the map, so the lookups in
        // instanceAcc always find an entry.
        List<DynamicObject> newResultList = new ArrayList<>(10);
        for (Long employeeId : calPersonEmployeeMap.values()) {
            for (Long accId : accIdList) {
                String key = accId + "@" + employeeId;
                if (accResultMap.containsKey(key)) {
                    continue;
                }
                DynamicObject accResult = accResultHelper.generateEmptyDynamicObject();
                accResult.set("acc", accId);
                accResult.set("employee", employeeId);
                accResult.set("startdate", accStartDate);
                accResult.set("enddate", accEndDate);
                accResult.set("currency", calCurrencyId == null ? 0L : calCurrencyId);
                accResult.set("resultvalue", BigDecimal.ZERO);
                accResult.set("createtime", new Date());
                newResultList.add(accResult);
                accResultMap.put(key, accResult);
            }
        }
        // New results are saved only outside only-calculation mode. Unsaved ones are still used
        // for this run.
        if (!newResultList.isEmpty() && !isOnlyCal) {
            accResultHelper.save(newResultList);
        }
        return accResultMap;
    }

    /** 读取累计结果下的明细：本任务的按人员记录，其他任务的计数 */
    private void loadAccDetails(Map<String, DynamicObject> accResultMap, Long calTaskId,
                                Map<String, DynamicObject> existDetailMap, Map<Long, Integer> otherDetailCountMap) {
        // Results with id 0 have no stored details and are left out of the query. If no id
        // remains, both maps stay empty.
        List<Long> accResultIdList = accResultMap.values().stream().map(obj -> obj.getLong("id"))
                .filter(id -> id != 0L).collect(Collectors.toList());
        if (accResultIdList.isEmpty()) {
            return;
        }
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_accdetails");
        for (DynamicObject detail : detailHelper.queryOriginalCollection(
                "calpersonid,caltask.id,accresult.id,index,currentvalue,initvalue,updatestatus,memberinfo",
                new QFilter[]{new QFilter("accresult.id", "in", accResultIdList)})) {
            long accResultId = detail.getLong("accresult.id");
            // Details of this task are kept per person and result. Each detail of any other task
            // only adds 1 to its result's count, and that count sets the next index.
            if (detail.getLong("caltask.id") == calTaskId) {
                existDetailMap.put(detail.getLong("calpersonid") + "@" + accResultId, detail);
            } else {
                otherDetailCountMap.merge(accResultId, 1, Integer::sum);
            }
        }
    }

    /** 累计结果值折算为本任务的核算币种 */
    private BigDecimal convertResultValue(DynamicObject accResult, AccInfo accInfo, Long calCurrencyId,
                                          Map<String, Object> calTaskMap) throws ParseException {
        BigDecimal value = nullToZero(accResult.getBigDecimal("resultvalue"));
        long resultCurrencyId = accResult.getLong("currency.id");
        // A null result value counts as 0. Numeric accumulators and zero values return unchanged.
        // Other values go from the result's currency to the task currency.
        if (accInfo.getDataTypeId() == DataTypeEnum.NUMBERIC.getDbId() || value.signum() == 0) {
            return value;
        }
        return DataReaderCalHelper.toCalCurrency(value, resultCurrencyId, calCurrencyId, calTaskMap, exrateCacheMap);
    }

    private static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static Long toLong(Object value) {
        // Null or empty text gives null. Any other value is parsed from its text form, so a Long
        // and a numeric string both work, while non-numeric text throws NumberFormatException.
        return value == null || SWCStringUtils.isEmpty(String.valueOf(value)) ? null : Long.valueOf(String.valueOf(value));
    }
}
