// Stand-in for the organisation application's batch structure query: long and structure numbers of the stored organisations.
package mservice.haos;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** Organisations are haos_adminorghr rows with structnumber and parentorg; a long number joins the structure numbers from the top with "!". */
public class IHAOSBatchAdminOrgStructQueryService {
    public Map<String, Map<String, Object>> adminOrgStructQuery(List<Long> orgIdList, Date date, Boolean includeSelf) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("haos_adminorghr");
        Map<String, Map<String, Object>> orgInfo = new HashMap<>(orgIdList.size());
        for (DynamicObject org : helper.query("structnumber,parentorg", new QFilter[] {new QFilter("id", "in", orgIdList)})) {
            StringBuilder longNumber = new StringBuilder(org.getString("structnumber"));
            for (long parentId = org.getLong("parentorg.id"); parentId != 0L; ) {
                DynamicObject parent = helper.queryOne("structnumber,parentorg", parentId);
                longNumber.insert(0, parent.getString("structnumber") + "!");
                parentId = parent.getLong("parentorg.id");
            }
            Map<String, Object> info = new HashMap<>(2);
            info.put("structnumber", org.getString("structnumber"));
            info.put("longnumber", longNumber.toString());
            orgInfo.put(org.getString("id"), info);
        }
        return orgInfo;
    }
}
