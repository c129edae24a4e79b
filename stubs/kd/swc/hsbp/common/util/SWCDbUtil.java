// Stand-in for the suite base module's SQL utility: runs the statement on the H2 of host.Tables.
package kd.swc.hsbp.common.util;

import java.util.List;

import host.Tables;
import kd.bos.db.DBRoute;

public class SWCDbUtil {
    /** True when the statement changed at least one row. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return Tables.execute(sql, params) > 0;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /** Runs the statement once per parameter row; gives each row's update count. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Tables.execute(sql, paramsList.get(i));
        }
        return counts;
    }
}
