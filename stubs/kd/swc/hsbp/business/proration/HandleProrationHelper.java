// Stand-in for the suite base module's proration helper: sets a date's time of day.
package kd.swc.hsbp.business.proration;

import java.text.ParseException;
import java.util.Date;

import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class HandleProrationHelper {
    /** The same day at the given time "HH:mm:ss". */
    public static Date replaceDateTime(Date date, String time) {
        if (date == null) {
            return null;
        }
        try {
            return SWCDateTimeUtils.parseDate(SWCDateTimeUtils.formatDate(date) + " " + time, "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
