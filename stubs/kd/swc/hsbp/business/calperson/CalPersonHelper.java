// Stand-in for the suite base module's cal person helper: the pay-roll task and the salary-file versions it uses.
package kd.swc.hsbp.business.calperson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;

public class CalPersonHelper {
    public static DynamicObject queryCalPayRollTask(Long calTaskId, Long userId) {
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
    }

    /** Each file's version in force on the last day of the task's period: the latest one that starts by then. */
    public static List<Long> getSalaryFileHisByRule(Long calTaskId, Set<Long> salaryFileIds) {
        DynamicObject calTask = queryCalPayRollTask(calTaskId, null);
        QFilter filter = new QFilter("boid", "in", salaryFileIds);
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        filter.and("bsed", "<=", calTask.getDate("enddate"));
        filter.and("bsled", ">=", calTask.getDate("enddate"));
        Set<Long> found = new HashSet<>();
        List<Long> versionIds = new ArrayList<>();
        for (DynamicObject version : new SWCDataServiceHelper("hsas_salaryfile").queryOriginalCollection("id,boid",
            new QFilter[] {filter}, "bsed desc")) {
            if (found.add(version.getLong("boid"))) {
                versionIds.add(version.getLong("id"));
            }
        }
        return versionIds;
    }
}
