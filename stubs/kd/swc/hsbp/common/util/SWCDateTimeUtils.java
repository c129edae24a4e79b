// Stand-in for the suite base module's date utilities.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SWCDateTimeUtils {
    private static final String DATE = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    public static String format(Date date) {
        return format(date, DATE_TIME);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern, Locale.ROOT).format(date);
    }

    public static String formatDate(Date date) {
        return format(date, DATE);
    }

    /** The date cut to the given pattern, for example to its day or month. */
    public static Date formatDateToDate(Date date, String pattern) throws ParseException {
        return date == null ? null : parseDate(format(date, pattern), pattern);
    }

    /** yyyy-MM-dd HH:mm:ss, or yyyy-MM-dd for a shorter text. */
    public static Date parseDate(String text) throws ParseException {
        return text == null ? null : parseDate(text, text.trim().length() > 10 ? DATE_TIME : DATE);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return parseDate(text, pattern, TimeZone.getDefault());
    }

    public static Date parseDate(String text, String pattern, TimeZone zone) throws ParseException {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(zone);
        format.setLenient(false);
        return format.parse(text.trim());
    }

    public static Date addDay(Date date, long days) {
        return new Date(date.getTime() + days * 24L * 3600L * 1000L);
    }

    /** Milliseconds from start to end. */
    public static long dateDiff(Date start, Date end) {
        return end.getTime() - start.getTime();
    }

    public static Date getDateWithoutMinTs(Date date) {
        try {
            return formatDateToDate(date, DATE);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Date firstDayOfMonth(Date date) {
        Calendar calendar = dayOf(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static Date lastDayOfMonth(Date date) {
        Calendar calendar = dayOf(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    private static Calendar dayOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDateWithoutMinTs(date));
        return calendar;
    }
}
