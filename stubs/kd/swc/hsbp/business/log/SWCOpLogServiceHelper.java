// Stand-in for the suite base module's operation log: each log is a bos_operationlog row in the host store.
package kd.swc.hsbp.business.log;

import java.text.MessageFormat;
import java.util.Date;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class SWCOpLogServiceHelper {
    public static void addOpLog(String appId, String entityNumber, String opKey, String opName,
                                MultiLangEnumBridge description, Object[] params) {
        DynamicObject log = new DynamicObject(new DynamicObjectType("bos_operationlog"));
        log.set("appid", appId);
        log.set("bizobjid", entityNumber);
        log.set("opkey", opKey);
        log.set("opname", opName);
        log.set("opdescription", MessageFormat.format(description.loadKDString(), params));
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        Store.save("bos_operationlog", log);
    }
}
