/*
 * Checks one batch of calculated results against the item rules of a check scheme and saves one
 * check data record for each rule a value trips. Salary and business results are looked up in a
 * rule map keyed by item type and item id; results without a rule, a loaded person or a value are
 * skipped. For salary items, each value is also compared with the same salary file's result one
 * month and twelve months before the task start. There the increase and percentage growth are
 * checked where the scheme enables them. After saving, ResultCheckService.reCountCheckData is
 * called for the task.
 */
package kd.swc.hscs.business.thread;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hscs.business.cal.result.ResultCheckService;
import kd.swc.hscs.common.vo.CalResultVO;

/**
 * 计算结果校验任务：按校验方案的项目规则校验本批次结果，生成校验数据
 */
public class CalResultCheckTask implements Runnable {
    private static final Log logger = LogFactory.getLog(CalResultCheckTask.class);

    private final List<CalResultVO> calResultDataList;
    private final DynamicObject task;
    private final Map<Long, DynamicObject> calPersonMap;
    private final List<Map<String, Object>> bizResultList;
    /**
     * Installed on the worker thread at the start of run().
     */
    private final RequestContext requestContext;
    private final DynamicObject checkScheme;
    /**
     * Queried once per comparison for each salary result that has a rule, to fetch prior-period
     * values.
     */
    private final SWCDataServiceHelper salaryResultHelper = new SWCDataServiceHelper("hsas_salaryresult");
    private final SWCDataServiceHelper checkHelper = new SWCDataServiceHelper("hsas_resultcheckdata");

    public CalResultCheckTask(List<CalResultVO> calResultDataList, DynamicObject task, Map<Long, DynamicObject> calPersonMap,
        List<Map<String, Object>> bizResultList, RequestContext requestContext, DynamicObject checkScheme) {
        this.calResultDataList = calResultDataList;
        this.task = task;
        this.calPersonMap = calPersonMap;
        this.bizResultList = bizResultList;
        this.requestContext = requestContext;
        this.checkScheme = checkScheme;
    }

    @Override
    public void run() {
        // There is no try/finally here: an exception from any check ends run() before the save, so
        // no check data of the batch is stored.
        RequestContext.copyAndSet(requestContext);
        // key：项目类型@项目id
        Map<String, DynamicObject> ruleMap = new HashMap<>(16);
        for (DynamicObject rule : checkScheme.getDynamicObjectCollection("valueentry")) {
            // A later rule with the same type and item id replaces the earlier one; itemtype SL
            // with itemid 1001 gives the key SL@1001.
            ruleMap.put(rule.getString("itemtype") + "@" + rule.getLong("itemid"), rule);
        }
        DynamicObjectCollection checkDataList = new DynamicObjectCollection();
        for (CalResultVO result : calResultDataList) {
            // Salary results use the SL key; a salary item with no rule gets a null rule and is
            // skipped in check.
            check(checkDataList, ruleMap.get("SL@" + result.getSalaryItemId()), result.getCalPersonId(), result.getCalAmountValue());
        }
        for (Map<String, Object> result : bizResultList) {
            // Business results are untyped maps: calPersonId must be a Long and itemResult a
            // BigDecimal, or the cast throws ClassCastException.
            check(checkDataList, ruleMap.get("BS@" + result.get("itemId")), (Long) result.get("calPersonId"),
                (BigDecimal) result.get("itemResult"));
        }
        // All check records of the batch are saved in one call after every result has been
        // checked.
        checkHelper.save(checkDataList);
        new ResultCheckService().reCountCheckData(task.getLong("id"));
        logger.info("CalResultCheckTask end,taskId={},checkDataSize={}", task.getLong("id"), checkDataList.size());
    }

    /**
     * 按项目规则校验一个结果值，每条不满足的规则生成一条校验数据
     */
    private void check(DynamicObjectCollection checkDataList, DynamicObject rule, Long calPersonId, BigDecimal value) {
        DynamicObject calPerson = calPersonMap.get(calPersonId);
        // Results without a rule, without a loaded person or with a null value produce nothing.
        if (rule == null || calPerson == null || value == null) {
            return;
        }
        // A true value means the result trips that rule, and the key becomes checkrule on the
        // saved record; HashMap leaves the order of the records unspecified.
        Map<String, Boolean> failMap = new HashMap<>(16);
        // Trips when the value equals the configured amount by compareTo, so 100 and 100.00 count
        // as equal; with no configured amount it never trips.
        failMap.put("valueequals", rule.getBigDecimal("valueequals") != null && value.compareTo(rule.getBigDecimal("valueequals")) == 0);
        failMap.put("valueless", isLess(value, rule.getBigDecimal("valueless")));
        failMap.put("valuebigger", isBigger(value, rule.getBigDecimal("valuebigger")));
        // Only salary items get the month-on-month (one month back) and year-on-year (twelve
        // months back) comparisons; business items get only the three fixed-value rules.
        if ("SL".equals(rule.getString("itemtype"))) {
            long salaryFileId = calPerson.getLong("salaryfile.id");
            long itemId = rule.getLong("itemid");
            checkCompare(failMap, "chain", checkScheme.getBoolean("chainincrease"), checkScheme.getBoolean("chaingrowth"),
                value, getPreValue(salaryFileId, itemId, -1), rule);
            checkCompare(failMap, "year", checkScheme.getBoolean("yearincrease"), checkScheme.getBoolean("yeargrowth"),
                value, getPreValue(salaryFileId, itemId, -12), rule);
        }
        // One result can produce up to seven records: valueequals, valueless, valuebigger, and the
        // increase and growth flags for chain and for year.
        for (Map.Entry<String, Boolean> entry : failMap.entrySet()) {
            if (!entry.getValue()) {
                continue;
            }
            DynamicObject checkData = checkHelper.generateEmptyDynamicObject();
            checkData.set("caltask", task.getLong("id"));
            checkData.set("calpersonid", calPersonId);
            checkData.set("salaryfile", calPerson.getLong("salaryfile.id"));
            checkData.set("itemtype", rule.getString("itemtype"));
            checkData.set("itemid", rule.getLong("itemid"));
            checkData.set("itemvalue", value);
            checkData.set("checkrule", entry.getKey());
            // The rule's workbench flag is stored as the text 1 or 0.
            checkData.set("isprompt", rule.getBoolean("workbenchshow") ? "1" : "0");
            checkData.set("createtime", new Date());
            checkDataList.add(checkData);
        }
    }

    /**
     * 环比或同比：增加额与增长率(%)超出规则范围
     */
    private void checkCompare(Map<String, Boolean> failMap, String type, boolean checkIncrease, boolean checkGrowth,
        BigDecimal value, BigDecimal preValue, DynamicObject rule) {
        // With no prior result there is no comparison, so neither flag for this type is added.
        if (preValue == null) {
            return;
        }
        BigDecimal increase = value.subtract(preValue);
        if (checkIncrease) {
            // With type chain this reads chainincreaseless and chainincreasebigger from the rule.
            failMap.put(type + "increase", isLess(increase, rule.getBigDecimal(type + "increaseless"))
                || isBigger(increase, rule.getBigDecimal(type + "increasebigger")));
        }
        // A zero prior value skips growth, since the percentage would divide by zero.
        if (checkGrowth && preValue.signum() != 0) {
            // Growth is a percentage rounded half-up to two decimals, taken against the absolute
            // prior value. A prior of -200 and a current value of -100 give an increase of 100 and
            // growth of 100*100/200 = 50.00, so a rise from a negative base stays positive.
            BigDecimal growth = increase.multiply(BigDecimal.valueOf(100)).divide(preValue.abs(), 2, RoundingMode.HALF_UP);
            failMap.put(type + "growth", isLess(growth, rule.getBigDecimal(type + "growthless"))
                || isBigger(growth, rule.getBigDecimal(type + "growthbigger")));
        }
    }

    /**
     * 薪资档案在任务期间前若干月的工资结果
     */
    private BigDecimal getPreValue(long salaryFileId, long itemId, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(task.getDate("startdate"));
        // months is -1 or -12 here. Calendar keeps the day of month but clamps it to the month's
        // end, so a start on the 31st moved one month back into a 30-day month lands on the 30th.
        calendar.add(Calendar.MONTH, months);
        QFilter filter = new QFilter("salaryfile", "=", salaryFileId);
        filter.and("salaryitem", "=", itemId);
        // Matches only a result whose period start equals the shifted date exactly and whose
        // prorationindex is 0.
        filter.and("startdate", "=", calendar.getTime());
        filter.and("prorationindex", "=", 0);
        DynamicObjectCollection preResults = salaryResultHelper.queryOriginalCollection("calamountvalue", new QFilter[] {filter});
        // If several rows match, the first one returned is used.
        return preResults.isEmpty() ? null : preResults.get(0).getBigDecimal("calamountvalue");
    }

    /**
     * A null limit means the bound is not configured, so the value never trips it.
     */
    private static boolean isLess(BigDecimal value, BigDecimal limit) {
        return limit != null && value.compareTo(limit) < 0;
    }

    /**
     * Same rule as isLess, applied to the upper bound.
     */
    private static boolean isBigger(BigDecimal value, BigDecimal limit) {
        return limit != null && value.compareTo(limit) > 0;
    }
}
