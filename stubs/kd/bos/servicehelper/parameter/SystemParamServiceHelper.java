// Stand-in for the host platform's system parameters: an application's parameters are a bos_appparam row in the host store.
package kd.bos.servicehelper.parameter;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;

/** The row of the parameter's appid, orgid and viewtype holds each parameter under its key; a missing one is null. */
public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        QFilter filter = new QFilter("appid", "=", appParam.getAppId()).and("orgid", "=", appParam.getOrgId())
            .and("viewtype", "=", appParam.getViewType());
        for (DynamicObject row : Store.load("bos_appparam", new QFilter[] {filter}, null)) {
            return row.get(key);
        }
        return null;
    }
}
