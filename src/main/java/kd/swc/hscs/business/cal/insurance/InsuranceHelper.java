/*
 * Reads insurance records for a payroll month and turns them into values for payroll calculation
 * items. fetchInsuranceData loads the task's currency and exchange-rate settings and queries the
 * month's records for the persons being calculated. It groups those records by person and
 * insurance item, then reduces each configured mapping's records by sum, latest or earliest period
 * date. The three reducers share getInsuranceItemValue and tranCurrencyValue, which read the
 * numeric or amount value and convert amounts into the task currency through a rate cache kept for
 * one call. Results go into the caller's map keyed by calculation person, the ids of the records
 * used are returned mapped to that person, and rollbackInsuranceData releases such records for a
 * month.
 */
package kd.swc.hscs.business.cal.insurance;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hscs.business.extpoint.IQueryInsuranceDataExtService;
import kd.sdk.swc.hscs.common.events.QueryInsuranceDataEvent;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.InsuranceItemMapping;
import kd.swc.hscs.common.vo.SalaryItemVO;

/**
 * 保险数据取数助手
 * 从计算项中获取到该条数据需要的保险项目，再通过保险项目获取到保险数据
 * 再把保险数据放入到结果缓存
 *
 */
public class InsuranceHelper {

    private static final Log logger = LogFactory.getLog(InsuranceHelper.class);

    /**
     * 获取某保险项的值
     */
    public static BigDecimal getInsuranceItemValue(DynamicObject dynamicObject,String storagetype){
        // Any storage type other than "number", including null, reads the amount field; callers
        // guard against a null result.
        BigDecimal numvalue;
        if (SWCStringUtils.equals("number",storagetype)){
            // 数值型
             numvalue = dynamicObject.getBigDecimal("entryentity.numvalue");
        }else{
            // 金额型
            numvalue = dynamicObject.getBigDecimal("entryentity.amountvalue");
        }
        return numvalue;
    }

    /**
     * 求某个保险项的值的和
     */
    public static BigDecimal getSumValue(List<DynamicObject> dynamicObjects,DynamicObject task,Map<String, ExchangeRateInfo>  exrateCacheMap){
        // Starting at zero means an empty list sums to 0, and records whose value is null are
        // skipped instead of breaking the add.
        BigDecimal value = new BigDecimal("0");
        for (DynamicObject dynamicObject : dynamicObjects) {
            String storagetype = dynamicObject.getString("entryentity.storagetype");
            BigDecimal numvalue = getInsuranceItemValue(dynamicObject,storagetype);
            numvalue = tranCurrencyValue(task, exrateCacheMap, dynamicObject, storagetype, numvalue);
            if (numvalue != null){
                value = value.add(numvalue);
            }
        }
        return value;
    }

    /**
     * Only "amount" values are converted; numeric values and null amounts pass through unchanged.
     * Rates are cached under "target@origin", so task currency 1 and record currency 2 give key
     * "1@2", and each currency pair is looked up once per fetchInsuranceData call.
     */
    private static BigDecimal tranCurrencyValue(DynamicObject task, Map<String, ExchangeRateInfo>  exrateCacheMap, DynamicObject dynamicObject, String storagetype, BigDecimal numvalue) {
        if (SWCStringUtils.equals(storagetype, "amount") && numvalue != null) {
            long oriCurrency = dynamicObject.getLong("entryentity.currency.id");
            long tarCurrency = task.getLong("payrollgroupv.currency.id");
            if (oriCurrency != tarCurrency) {
                String key = tarCurrency + "@" + oriCurrency;
                ExchangeRateInfo exchangeRateInfo = exrateCacheMap.get(key);
                // On a cache miss the rate from record currency to task currency is looked up with
                // the task's rate table and rate date. If none is found, the value is returned
                // unconverted and nothing is cached, so the next record with the same pair looks
                // it up again.
                if (exchangeRateInfo == null) {
                    exchangeRateInfo = ExchangeRateHelper.getExchangeRateInfo(oriCurrency, tarCurrency, task.getLong("payrollgroupv.exratetable.id"), task.getDate("exratedate"));
                }
                if (exchangeRateInfo != null) {
                    logger.info("exchangeRateInfo:{}", JSON.toJSONString(exchangeRateInfo));
                }
                if (exchangeRateInfo != null) {
                    exrateCacheMap.put(key, exchangeRateInfo);
                    // With quote type true, 100 at rate 4 becomes 25, kept at 18 decimal places
                    // rounded down; otherwise it becomes 400, rounded half-up to the system
                    // default scale.
                    if (exchangeRateInfo.getQuoteType()) {
                        numvalue = numvalue.divide(exchangeRateInfo.getExchangeRate(), 18, BigDecimal.ROUND_DOWN);
                    } else {
                        numvalue = numvalue.multiply(exchangeRateInfo.getExchangeRate()).setScale(CalUtils.getSystemDefaultScal(), BigDecimal.ROUND_HALF_UP);
                    }
                }
            }
        }
        return numvalue;
    }

    /**
     * 获取最新的时间点的数据的值
     */
    public static BigDecimal getLatestValue(List<DynamicObject> dynamicObjects,DynamicObject task, Map<String, ExchangeRateInfo>  exrateCacheMap){
        // Keeps the value of the record with the strictly latest period date, so ties keep the
        // first record in list order. An empty list returns zero, and the chosen record's
        // converted value is returned as is, null included.
        BigDecimal value = new BigDecimal("0");
        Date date = null;
        DynamicObject latestData = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            String storagetype = dynamicObject.getString("entryentity.storagetype");
            Date perioddate = dynamicObject.getDate("perioddate");
            BigDecimal numvalue = getInsuranceItemValue(dynamicObject,storagetype);
            numvalue = tranCurrencyValue(task, exrateCacheMap, dynamicObject, storagetype, numvalue);
            // The first record always sets the baseline because date starts as null.
            if (date == null || perioddate.after(date)){
                date = perioddate;
                value = numvalue;
                latestData = dynamicObject;
            }
        }
        DynamicObject finalLatestData = latestData;
        // Trims the list in place to the chosen record so the caller maps only that record's id to
        // the person; an empty input stays empty.
        dynamicObjects.removeIf(o -> !o.equals(finalLatestData));
        return value;
    }

    /**
     * Mirrors getLatestValue but picks the strictly earliest period date, keeps the first record
     * on ties and trims the list in place the same way.
     */
    public static BigDecimal getEarliestValue(List<DynamicObject> dynamicObjects,DynamicObject task, Map<String, ExchangeRateInfo>  exrateCacheMap){
        BigDecimal value = new BigDecimal("0");
        Date date = null;
        DynamicObject earliestData = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            String storagetype = dynamicObject.getString("entryentity.storagetype");
            Date perioddate = dynamicObject.getDate("perioddate");
            BigDecimal numvalue = getInsuranceItemValue(dynamicObject,storagetype);
            numvalue = tranCurrencyValue(task, exrateCacheMap, dynamicObject, storagetype, numvalue);
            if (date == null || perioddate.before(date)){
                date = perioddate;
                value = numvalue;
                earliestData = dynamicObject;
            }
        }
        DynamicObject finalEarliestData = earliestData;
        dynamicObjects.removeIf(o -> !o.equals(finalEarliestData));
        return value;
    }

    /**
     * 批量获取保险数据
     * @param insuranceItemMap 映射的字段关联表 key为薪酬核算项目uniquecode insuranceItemMapping
     * @param fileItemMap 薪酬档案 -> 薪酬核算项的id
     * @param insuranceResultMap 缓存结果Map  人员任务表id -> uniquecode -> 核算项的值
     * @return 保险数据id -> 人员任务表id
     */
    public static Map<Long,Long> fetchInsuranceData(DynamicObjectCollection calPersonList,
                                          Map<String, InsuranceItemMapping>insuranceItemMap,
                                          Map<Long, Map<String, Object>> insuranceResultMap,
                                          Date payrolldate, Long calTaskId,
                                          Map<String, SalaryItemVO> uniqueCodeMap,
                                          Map<Long, HashSet<Long>> fileItemMap) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // The task supplies the target currency, rate table and rate date that tranCurrencyValue
        // uses for every record.
        DynamicObject task = taskHelper.queryOne("id,exratedate,payrollgroupv.exratetable.id,payrollgroupv.currency.id", calTaskId);
        Map<Long, Long> insuranceCalpersonMap = new HashMap<>(calPersonList.size());
        // Person ids come from personhrv.boid and are matched later against the insurance records'
        // person.id.
        List<Long> personIds=calPersonList.stream().map(o -> o.getLong("personhrv.boid")).collect(Collectors.toList());
        List<Long> calpersonIds=calPersonList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_insurancedata");
        // The window is the whole payroll month: a payroll date of 15 March covers 1 March through
        // 31 March 23:59:59.
        Date endDate = SWCDateTimeUtils.lastDayOfMonth(payrolldate);
        endDate = HandleProrationHelper.replaceDateTime(endDate, "23:59:59");
        QFilter filter = new QFilter("withholddate", "<=", endDate);
        filter.and("withholddate", ">=", SWCDateTimeUtils.firstDayOfMonth(payrolldate));

        filter.and("person", "in", personIds);
        // Records must be unused (usestatus "0") or already bound to one of these calculation
        // persons, so a recalculation sees its own earlier records as well as free ones.
        QFilter filter1 = new QFilter("usestatus", "=", "0");
        filter1.or("calperson","in",calpersonIds);
        filter.and(filter1);

        //查询出定调基当月的保险数据，供后续使用
        QueryInsuranceDataEvent event = new QueryInsuranceDataEvent(calTaskId);
        // The empty anonymous implementation is the proxy's default; a registered setFilter
        // extension may add filters to the event, and each one is ANDed onto the query.
        IQueryInsuranceDataExtService extService = new IQueryInsuranceDataExtService() {
        };
        HRPluginProxy<IQueryInsuranceDataExtService> hrPluginProxy = HRPlugInProxyFactory.create(extService, IQueryInsuranceDataExtService.class, "kd.sdk.swc.hscs.business.extpoint.IQueryInsuranceDataExtService#setFilter", null);
        hrPluginProxy.callReplaceIfPresent(p -> {
            p.setFilter(event);
            return null;
        });
        if (!SWCListUtils.isEmpty(event.getFilters())) {
            event.getFilters().forEach(filter::and);
        }

        DynamicObjectCollection insurancedata = helper.queryOriginalCollection("id,perioddate,withholddate,withholdtype,employee.id,person.id,entryentity.insuranceitem,entryentity.numvalue,entryentity.amountvalue,entryentity.isnull,entryentity.currency.id,entryentity.storagetype", filter.toArray());
        Map<Long, Map<Long, List<DynamicObject>>> insuancedataMap = insurancedata.stream().collect(
                Collectors.groupingBy(dy -> dy.getLong("person.id"),
                        Collectors.groupingBy(o -> o.getLong("entryentity.insuranceitem"))));
        // One rate cache is shared by all persons and items in this call.
        Map<String,ExchangeRateInfo> exrateCacheMap=new HashMap<>(16);
        for (DynamicObject calperson:calPersonList){
            long personId = calperson.getLong("personhrv.boid");
            long calpersonId = calperson.getLong("id");
            long fileId = calperson.getLong("salaryfile.id");
            Map<Long, List<DynamicObject>> insuranItemDataMap = insuancedataMap.get(personId);
            // Results already held for this person are extended; otherwise a new map is made, and
            // either way it is stored back after the item loop.
            Map<String, Object> dataMap = insuranceResultMap.getOrDefault(calpersonId,new HashMap<>(16));
            HashSet<Long> allowItems = fileItemMap.get(fileId);
            for (Map.Entry<String,InsuranceItemMapping>entry:insuranceItemMap.entrySet()){
                String uniqueCode = entry.getKey();
                InsuranceItemMapping mapping = entry.getValue();
                List<DynamicObject> dynamicObjects = null;
                // An item is read only when the person's salary file lists the mapping's salary
                // item; otherwise, or when the person has no records, the unique code is left out
                // of the result instead of being set to zero.
                if (allowItems != null && allowItems.contains(mapping.getSalaryItemId()) && insuranItemDataMap!=null){
                    dynamicObjects = insuranItemDataMap.get(mapping.getInsuranceItemId());
                }
                if (dynamicObjects == null){
                    continue;
                }
                String method = mapping.getMethod();
                String withholdtype = mapping.getWithholdtype();
                //根据withholdtype筛选
                List<DynamicObject> filterDatas = new ArrayList<>(dynamicObjects);
                // "all" keeps every record; any other setting keeps only records whose
                // withholdtype equals it, and an empty result skips the item.
                if (!SWCStringUtils.equals(withholdtype,"all")){
                    filterDatas = filterDatas.stream().filter(o -> SWCStringUtils.equals(o.getString("withholdtype"),withholdtype)).collect(Collectors.toList());
                }
                if (filterDatas.size() <= 0){
                    continue;
                }
                BigDecimal value = new BigDecimal("0");
                // A method other than sum, latest or earliest leaves the value at zero while the
                // record ids are still mapped below.
                switch (method){
                    case "sum":
                        value = getSumValue(filterDatas,task,exrateCacheMap);
                        break;
                    case "latest":
                        value = getLatestValue(filterDatas,task,exrateCacheMap);
                        break;
                    case "earliest":
                        value = getEarliestValue(filterDatas,task,exrateCacheMap);
                        break;
                }
                // After sum every filtered record is mapped to this person; after latest or
                // earliest only the one chosen record is left.
                for(DynamicObject dynamicObject : filterDatas) {
                    insuranceCalpersonMap.put(dynamicObject.getLong("id"), calpersonId);
                }
                SalaryItemVO item = uniqueCodeMap.get(uniqueCode);
                // Rounds to the item's scale and rounding mode, so a sum held at 18 places with
                // item scale 2 is stored with 2 places; a null value is stored unrounded.
                if (item != null && value != null){
                    value = value.setScale(item.getScale(), ItemDataUtils.getRoundingMode(item.getDataroundId()));
                }
                dataMap.put(uniqueCode,value);
            }
            insuranceResultMap.put(calpersonId,dataMap);
        }
        return insuranceCalpersonMap;
    }

    /**
     * Frees this month's records bound to the given calculation persons by setting usestatus back
     * to "0" and clearing the task, person and file links. They then match the unused branch of
     * fetchInsuranceData's filter again, while records outside the payroll month are left
     * untouched.
     */
    public static void rollbackInsuranceData(List<Long>calPersonIds,Date payrolldate){
        SWCDataServiceHelper insuranceDataHelper = new SWCDataServiceHelper("hsas_insurancedata");
        Date endDate = SWCDateTimeUtils.lastDayOfMonth(payrolldate);
        endDate = HandleProrationHelper.replaceDateTime(endDate, "23:59:59");
        QFilter filter1 = new QFilter("withholddate", "<=", endDate);
        filter1.and("withholddate", ">=", SWCDateTimeUtils.firstDayOfMonth(payrolldate));
        QFilter qFilter = new QFilter("calperson", "in", calPersonIds);
        qFilter.and(filter1);
        DynamicObject[] insuranceDatas = insuranceDataHelper.query("id,calperson,salaryfile,caltask,usestatus,withholddate", qFilter.toArray());
        for (DynamicObject insuranceData : insuranceDatas){
            insuranceData.set("usestatus","0");
            insuranceData.set("caltask",null);
            insuranceData.set("calperson",null);
            insuranceData.set("salaryfile",null);
        }
        insuranceDataHelper.save(insuranceDatas);
    }
}
