// Stand-in for the calendar application's service: a working plan's days from its stored dateentry rows.
package mservice.hrcs;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class IHRCSCalendarService {
    /** Day (yyyy-MM-dd) to its type ("1" weekday, "2" rest day, "3" holiday) for the stored days in the range. */
    public Map<String, String> getCalendarDataWithDay(Long workingPlanId, Date startDate, Date endDate) {
        Map<String, String> days = new HashMap<>(32);
        DynamicObject plan = new SWCDataServiceHelper("working_plan").queryOne(workingPlanId);
        if (plan == null) {
            return days;
        }
        String start = SWCDateTimeUtils.formatDate(startDate);
        String end = SWCDateTimeUtils.formatDate(endDate);
        for (DynamicObject day : plan.getDynamicObjectCollection("dateentry")) {
            String date = SWCDateTimeUtils.formatDate(day.getDate("date"));
            if (date.compareTo(start) >= 0 && date.compareTo(end) <= 0) {
                days.put(date, day.getString("datetype"));
            }
        }
        return days;
    }
}
