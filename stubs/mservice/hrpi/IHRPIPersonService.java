// Stand-in for the person application's service: the user of each person, from the stored persons.
package mservice.hrpi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** A person is a hrpi_person row; its user is the row's "user" reference. A person without one is left out. */
public class IHRPIPersonService {
    /** {"success": true, "data": {person id: {"user": user id}}} for the ids under "person". */
    public Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> idMaps) {
        Map<Long, Map<String, Object>> data = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_person");
        for (DynamicObject person : helper.query("id,user.id", new QFilter[]{new QFilter("id", QCP.in, idMaps.get("person"))})) {
            if (person.getLong("user.id") != 0L) {
                data.put(person.getLong("id"), Map.of("user", person.getLong("user.id")));
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
