// Stand-in for the suite base module's constants: the database route of its tables.
package kd.swc.hsbp.common.constants;

import kd.bos.db.DBRoute;

public class SWCConstants {
    public static final DBRoute SWC_ROUETE = DBRoute.of("swc");
}
