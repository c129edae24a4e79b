/*
 * Counts the days in an inclusive date range whose working-plan day type is among the selected
 * kinds, for salary calculation functions. The public entry validates its arguments and puts the
 * two dates in order. It then looks for a finished count in an application cache scoped to the
 * calculation record. On a miss it resolves the plan number to an id and loads the per-day type
 * map through getWorkingPlanDataWithDay, which keeps its own widening range cache for the same
 * record. getPayDays then walks the range day by day, and the count is stored in the cache.
 */
package kd.swc.hscs.business.cal.custfunc;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.FunctionErrorCodeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.collections.MapUtils;
import org.jetbrains.annotations.NotNull;

public class PayDaysService {
    public static final String ENTITY_WORKINGPLAN = "working_plan";

    public static final String DAYTYPE_WEEKDAY = "1";
    public static final String DAYTYPE_RESTDAY = "2";
    public static final String DAYTYPE_HOLIDAY = "3";


    /**
     * 取得某一区间的自然周期
     */
    public BigDecimal getPayDaysByWorkingPlanNumber(Long calRecordId, String workingPlanNumber, Date date1, Date date2) throws Exception {
        String funcType = "getPayDays";
        // The default counting includes weekdays and holidays but not rest days. Passing
        // "getPayDays" as funcType makes the full overload use the first error code of each pair;
        // any other value uses the second.
        return getPayDaysByWorkingPlanNumber(calRecordId, workingPlanNumber, date1, date2, true, false, true, funcType);
    }


    /**
     * Validation comes first, so a blank plan number or a null date throws before any cache or
     * database access. The error description depends on whether funcType equals "getPayDays".
     */
    public BigDecimal getPayDaysByWorkingPlanNumber(Long calRecordId, String workingPlanNumber, Date date1, Date date2, Boolean countWeekday, Boolean countRestday, Boolean countHoliday, String funcType) throws Exception {
        // 校验参数 作息计划
        if (StringUtils.isBlank(workingPlanNumber)) {
            throw new Exception(("getPayDays".equals(funcType) ? FunctionErrorCodeEnum.FUNCTION_100051 : FunctionErrorCodeEnum.FUNCTION_100059).getDesc());
        }
        if (date1 == null) {
            throw new Exception(("getPayDays".equals(funcType) ? FunctionErrorCodeEnum.FUNCTION_100049 : FunctionErrorCodeEnum.FUNCTION_100057).getDesc());
        }
        if (date2 == null) {
            throw new Exception(("getPayDays".equals(funcType) ? FunctionErrorCodeEnum.FUNCTION_100050 : FunctionErrorCodeEnum.FUNCTION_100058).getDesc());
        }

        date1 = SWCDateTimeUtils.getDateWithoutMinTs(date1);
        date2 = SWCDateTimeUtils.getDateWithoutMinTs(date2);
        // The dates may come in either order: a date1 later than date2 is swapped, and equal dates
        // give a one-day range.
        Date startDate = date1.compareTo(date2) < 0 ? date1 : date2;
        Date endDate = date1.compareTo(date2) < 0 ? date2 : date1;

        // The key holds every input that changes the result, including the three flags, so calls
        // with different counting options do not share an entry. The cache name includes
        // calRecordId, which keeps entries separate per calculation record.
        String key = String.format(Locale.ROOT, "getPayDays_%d_%s_%s_%s_%b_%b_%b", calRecordId, workingPlanNumber, SWCDateTimeUtils.formatDate(startDate), SWCDateTimeUtils.formatDate(endDate), countWeekday, countRestday, countHoliday);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "hscs_salarycalcache_%d", calRecordId));
        BigDecimal payDaysCache = appCache.get(key, BigDecimal.class);
        // A cached count skips both the plan lookup and the calendar service call.
        if (payDaysCache != null) {
            return payDaysCache;
        }

        // 根据作息计划编码取得作息计划ID
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_WORKINGPLAN);
        QFilter filter = new QFilter("number", "=", workingPlanNumber);
        DynamicObject workingPlan = helper.queryOne("id", new QFilter[]{filter});
        // An unknown plan number throws instead of returning zero.
        if (workingPlan == null) {
            throw new Exception(("getPayDays".equals(funcType) ? FunctionErrorCodeEnum.FUNCTION_100052 : FunctionErrorCodeEnum.FUNCTION_100060).getDesc());
        }
        Long workingPlanId = workingPlan.getLong("id");

        // 调接口，取得作息计划
        Map<String, String> workingPlanDataWithDay = getWorkingPlanDataWithDay(calRecordId, workingPlanId, startDate, endDate);

        // 根据数据存量，取得自然周期
        BigDecimal payDays = getPayDays(startDate, endDate, workingPlanDataWithDay, countWeekday, countRestday, countHoliday, funcType);

        // Only a fully computed count is cached; if getPayDays throws on a missing day, nothing is
        // stored.
        appCache.put(key, payDays);

        return payDays;
    }

    /**
     * Walks from startDate to endDate inclusive, one day per step, and looks up each day by its
     * formatted date string. A day adds one when its type matches an enabled flag; types other
     * than "1", "2" and "3" add nothing. Example: a seven-day range of five weekday entries and
     * two rest-day entries gives 5 with the default flags and 7 when all three flags are true.
     */
    @NotNull
    private BigDecimal getPayDays(Date startDate, Date endDate, Map<String, String> workingPlanDataWithDay, Boolean countWeekday, Boolean countRestday, Boolean countHoliday, String funcType) throws Exception {
        BigDecimal payDays = BigDecimal.ZERO;
        Date tDate = startDate;

        while (tDate.compareTo(endDate) <= 0) {
            String type = workingPlanDataWithDay.get(SWCDateTimeUtils.formatDate(tDate));

            // A day missing from the calendar data throws instead of being treated as uncounted.
            if (type == null) {
                throw new Exception(("getPayDays".equals(funcType) ? FunctionErrorCodeEnum.FUNCTION_100053 : FunctionErrorCodeEnum.FUNCTION_100061).getDesc());
            } else if (countWeekday && DAYTYPE_WEEKDAY.equals(type)) {
                payDays = payDays.add(BigDecimal.ONE);
            } else if (countRestday && DAYTYPE_RESTDAY.equals(type)) {
                payDays = payDays.add(BigDecimal.ONE);
            } else if (countHoliday && DAYTYPE_HOLIDAY.equals(type)) {
                payDays = payDays.add(BigDecimal.ONE);
            }

            tDate = SWCDateTimeUtils.addDay(tDate, 1L);
        }

        return payDays;
    }

    /**
     * Returns per-day calendar data and reuses the entry cached per record and plan when its
     * stored range covers the request. Otherwise the fetch range widens to span both the cached
     * and the requested range. The whole span is fetched from the hrcs calendar service and
     * replaces the cache entry, so the cached range only grows. Example: cached days 1–31 and a
     * request for days 20–40 fetch days 1–40.
     */
    private Map<String, String> getWorkingPlanDataWithDay(Long calRecordId, Long workingPlanId, Date startDate, Date endDate) throws ParseException {
        String key = String.format(Locale.ROOT, "workingPlanDataWithDay_%d_%d", calRecordId, workingPlanId);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "hscs_salarycalcache_%d", calRecordId));
        // The entry is read as a map whose startDate, endDate and data keys match the properties
        // of WorkingPlan.
        Map<String, Object> workingPlanCache = appCache.get(key, Map.class);

        Date startDateCache;
        Date endDateCache;
        if (workingPlanCache != null) {
            startDateCache = SWCDateTimeUtils.parseDate(MapUtils.getString(workingPlanCache, "startDate"));
            endDateCache = SWCDateTimeUtils.parseDate(MapUtils.getString(workingPlanCache, "endDate"));

            if (startDateCache.compareTo(startDate) <= 0 && endDateCache.compareTo(endDate) >= 0) {
                return MapUtils.getMap(workingPlanCache, "data");
            }

            startDate = startDateCache.compareTo(startDate) < 0 ? startDateCache : startDate;
            endDate = endDateCache.compareTo(endDate) > 0 ? endDateCache : endDate;
        }

        Map<String, String> workingPlanData = (Map<String, String>) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSCalendarService", "getCalendarDataWithDay", new Object[]{workingPlanId, startDate, endDate});
        WorkingPlan workingPlan = new WorkingPlan();
        workingPlan.setStartDate(SWCDateTimeUtils.formatDate(startDate));
        workingPlan.setEndDate(SWCDateTimeUtils.formatDate(endDate));
        workingPlan.setData(workingPlanData);
        appCache.put(key, workingPlan);
        return workingPlanData;
    }

    /**
     * Cache value for getWorkingPlanDataWithDay: the fetched range as formatted date strings, plus
     * the map from day to type.
     */
    static class WorkingPlan {
        private String startDate;
        private String endDate;
        private Map<String, String> data;

        public String getStartDate() {
            return startDate;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public Map<String, String> getData() {
            return data;
        }

        public void setData(Map<String, String> data) {
            this.data = data;
        }
    }
}
