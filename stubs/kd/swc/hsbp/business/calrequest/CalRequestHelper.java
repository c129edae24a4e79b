// Stand-in for the suite base module's calculation-request helper: one request row per cal record.
package kd.swc.hsbp.business.calrequest;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalRequestHelper {
    public static void updateCalRequest(Long calRecordId, String status) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrequest");
        DynamicObject request = helper.queryOne("id,calrecord,status", new QFilter[] {new QFilter("calrecord", "=", calRecordId)});
        if (request == null) {
            request = helper.generateEmptyDynamicObject();
            request.set("calrecord", calRecordId);
        }
        request.set("status", status);
        helper.saveOne(request);
    }
}
