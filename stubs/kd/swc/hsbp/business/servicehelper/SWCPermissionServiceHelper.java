// Stand-in for the suite base module's permission service: the run's one user has no data rules.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {
    /** The data-rule filters of the user on the entity; null when no rule applies. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(Long userId, String appId, String entityName, String permItemId) {
        return null;
    }
}
