/*
 * Helpers for cost setup segment values: copying the non-empty segment1 to segment30 fields of a
 * stored segment object into a configuration map, and taking the name part of a "code||name"
 * value.
 */
package kd.swc.hscs.business.cost.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 成本设置的段值工具
 */
public class CostUtils {
    /**
     * 核算要素段值存储位置的个数：segment1 至 segment30
     */
    private static final int SEGMENT_SIZE = 30;

    /**
     * 将核算要素段值中有值的段写入配置 Map，键为 segment + 存储位置
     *
     * @param costSegStoreObj 核算要素段值，可为空
     * @param costCfgValMap   配置 Map
     */
    public static void setSegmentVal(DynamicObject costSegStoreObj, Map<String, Object> costCfgValMap) {
        if (costSegStoreObj == null) {
            return;
        }
        for (int i = 1; i <= SEGMENT_SIZE; i++) {
            String segmentKey = "segment" + i;
            String segmentVal = costSegStoreObj.getString(segmentKey);
            // Empty segments are skipped, so a key already in the map keeps its earlier value when
            // that segment is empty.
            if (SWCStringUtils.isNotEmpty(segmentVal)) {
                costCfgValMap.put(segmentKey, segmentVal);
            }
        }
    }

    /**
     * 段值的名称：段值形如 编码||名称，无名称时为段值本身
     *
     * @param segmentVal 段值
     * @return 名称
     */
    public static String getNameVal(String segmentVal) {
        int index = segmentVal.indexOf("||");
        // For "A01||Sales" the result is "Sales". Only the first "||" splits, so "a||b||c" gives
        // "b||c".
        return index < 0 ? segmentVal : segmentVal.substring(index + 2);
    }
}
