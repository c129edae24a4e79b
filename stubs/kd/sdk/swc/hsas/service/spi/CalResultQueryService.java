// Stand-in for the extension SDK's calculation-result query service: items and their results read from the stored calculation tables.
package kd.sdk.swc.hsas.service.spi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * An item of a kind is a row of the kind's entity: storageType from its datatype, scale from its dataprecision,
 * dataround when it has one. Its result on a calculation table is the entry of the kind's code ("bs" in
 * hsas_calbsentry) naming it (bizitem, fetchitem, supportitem), in the value of its storage type (bscalamountvalue,
 * bsnumvalue, bstextvalue, bsdatevalue).
 */
public class CalResultQueryService {
    private static final Map<String, String> VALUE_BY_STORAGE_TYPE = Map.of(
            "amount", "calamountvalue", "num", "numvalue", "text", "textvalue", "date", "datevalue");

    public static CalResultQueryService get() {
        return new CalResultQueryService();
    }

    /** Item id to {storageType, scale, dataround}. */
    public Map<Long, Map<String, Object>> getCalItemMap(String code, List<Long> itemIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityOf(code));
        Map<Long, Map<String, Object>> items = new HashMap<>(itemIds.size());
        for (DynamicObject item : helper.query("id,datatype.storagetype,dataprecision.id,dataround.id",
                new QFilter[]{new QFilter("id", QCP.in, itemIds)})) {
            Map<String, Object> info = new HashMap<>(4);
            info.put("storageType", item.getString("datatype.storagetype"));
            info.put("scale", ItemDataUtils.getScal(item.getLong("dataprecision.id")));
            if (item.getLong("dataround.id") != 0L) {
                info.put("dataround", item.getLong("dataround.id"));
            }
            items.put(item.getLong("id"), info);
        }
        return items;
    }

    /** Calculation table id to item id to result, for the items of calItemMap. */
    public Map<Long, Map<Long, Object>> getCalResultByCalTableId(List<Long> calTableIds, String code,
                                                               Map<Long, Map<String, Object>> calItemMap) {
        String entry = "hsas_cal" + code + "entry";
        String itemField = entityOf(code).substring("hsbs_".length());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        Map<Long, Map<Long, Object>> results = new HashMap<>(calTableIds.size());
        for (DynamicObject calTable : helper.query("id," + entry, new QFilter[]{new QFilter("id", QCP.in, calTableIds)})) {
            Map<Long, Object> values = results.computeIfAbsent(calTable.getLong("id"), id -> new HashMap<>(16));
            for (DynamicObject row : calTable.getDynamicObjectCollection(entry)) {
                Map<String, Object> item = calItemMap.get(row.getLong(itemField));
                if (item == null) {
                    continue;
                }
                String storageType = (String) item.get("storageType");
                String field = code + VALUE_BY_STORAGE_TYPE.get(storageType);
                values.put(row.getLong(itemField), "text".equals(storageType) ? row.getString(field)
                        : "date".equals(storageType) ? row.getDate(field) : row.getBigDecimal(field));
            }
        }
        return results;
    }

    private static String entityOf(String code) {
        for (SalaryItemTypeEnum type : SalaryItemTypeEnum.values()) {
            if (type.getCode().equals(code)) {
                return type.getEntityCode();
            }
        }
        throw new IllegalArgumentException("no item kind " + code);
    }
}
