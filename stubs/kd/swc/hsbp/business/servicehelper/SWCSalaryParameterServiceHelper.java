// Stand-in for the suite base module's salary parameters: each is a row of hsbs_salaryparam in the host store.
package kd.swc.hsbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** The parameter's values are the row's "paramvalue" object, read back as the JSON it was saved as. */
public class SWCSalaryParameterServiceHelper {
    public static Map<String, Object> getSalaryParam(String number) {
        for (DynamicObject row : Store.load("hsbs_salaryparam", new QFilter[] {new QFilter("number", "=", number)}, null)) {
            return JSON.parseObject(JSON.toJSONString(row.get("paramvalue")));
        }
        return new HashMap<>(0);
    }
}
