// Stand-in for the suite base module's date utilities.
package kd.swc.hsbp.common.util;

import java.util.Date;

public class SWCDateUtils {
    /** The same day, whatever the time. */
    public static boolean isEqual(Date first, Date second) {
        return first != null && second != null
            && SWCDateTimeUtils.formatDate(first).equals(SWCDateTimeUtils.formatDate(second));
    }

    /** A later day than the second; false when either is null. */
    public static boolean after(Date first, Date second) {
        return first != null && second != null
            && SWCDateTimeUtils.formatDate(first).compareTo(SWCDateTimeUtils.formatDate(second)) > 0;
    }

    /** An earlier day than the second; false when either is null. */
    public static boolean before(Date first, Date second) {
        return after(second, first);
    }
}
