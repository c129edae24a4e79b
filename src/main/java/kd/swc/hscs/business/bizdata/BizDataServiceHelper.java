/*
 * Looks up payroll business-data items and checks submitted values against them. getBizItemProp
 * gathers the distinct bizitemid values from the requests and loads each item's status, enable
 * flag and scale limit in one query, keyed by id. validateDataValue takes that map and builds one
 * pass or fail entry per request, in request order, wrapped under the "result" key.
 */
package kd.swc.hscs.business.bizdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;

/**
 * 业务数据服务
 */
public class BizDataServiceHelper {

    /**
     * Data access for the business-data item entity that getBizItemProp reads.
     */
    private SWCDataServiceHelper bizItemService = new SWCDataServiceHelper("hsbs_bizitem");

    /**
     * 查询业务数据项目属性
     *
     * @param params 每项含 bizitemid
     * @return key->业务数据项目id value->项目属性
     */
    public Map<Long, DynamicObject> getBizItemProp(List<Map<String, Object>> params) {
        // Collected into a set, so requests that share an item need only one lookup.
        Set<Object> bizItemIds = params.stream().map(param -> param.get("bizitemid")).collect(Collectors.toSet());
        return bizItemService.queryOriginalCollection("id,status,enable,scalelimit",
                new QFilter[] {new QFilter("id", "in", bizItemIds)})
                .stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item));
    }

    /**
     * 校验业务数据值：项目须已审核且启用，否则 6002；数值的小数位数超过项目的 scalelimit 时 6007
     *
     * @param params         每项含 bizdatacode、bizitemid、value
     * @param bizItemPropMap 业务数据项目属性
     * @return result：每项的 bizdatacode、status（1 通过，0 不通过）与 errorcode
     */
    public Map<String, Object> validateDataValue(List<Map<String, Object>> params, Map<Long, DynamicObject> bizItemPropMap) {
        List<Map<String, Object>> result = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            DynamicObject bizItem = bizItemPropMap.get(param.get("bizitemid"));
            String errorCode = null;
            // A missing item is treated like one that is not audited ("C") or not enabled ("1"),
            // so the scale check runs only for usable items.
            if (bizItem == null || !"C".equals(bizItem.getString("status")) || !"1".equals(bizItem.getString("enable"))) {
                errorCode = BizDataFailStatusEnum.FAILSTATUS_6002.getCode();
            } else if (new BigDecimal((String) param.get("value")).scale() > bizItem.getInt("scalelimit")) {
                errorCode = BizDataFailStatusEnum.FAILSTATUS_6007.getCode();
            }
            Map<String, Object> check = new HashMap<>(3);
            check.put("bizdatacode", param.get("bizdatacode"));
            // 1 when no error code was set and 0 otherwise; errorcode stays null for passing
            // entries.
            check.put("status", errorCode == null ? 1 : 0);
            check.put("errorcode", errorCode);
            result.add(check);
        }
        Map<String, Object> validateResult = new HashMap<>(1);
        validateResult.put("result", result);
        return validateResult;
    }
}
