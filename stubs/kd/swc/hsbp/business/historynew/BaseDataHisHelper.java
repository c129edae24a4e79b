// Stand-in for the suite base module's history helper: a versioned row is the current one or a dated version of its boid.
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {
    /** Keeps the current rows. */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and("iscurrentversion", "=", Boolean.TRUE);
    }

    /** Keeps the dated versions. */
    public static void addHisVerFilter(QFilter filter) {
        filter.and("iscurrentversion", "=", Boolean.FALSE);
    }
}
