/*
 * Applies the grading table's fail policy when no grade matched, writing into the caller's result
 * map.
 */
package kd.swc.hscs.business.cal.datagrade.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.FormulaParseUtils;

/**
 * 数据分级未命中的处理：策略 "1" 取各结果的默认值，"2" 停止计算，其他不返回结果值
 */
public class DataGradeMatchFailUtil {

    public static void matchFailAction(Map<String, Object> retMap, String failPolicy, List<Map<String, Object>> resultDatas) {
        // Policy "2" marks the result with stopCal and writes no default values.
        if (SWCStringUtils.equals(failPolicy, "2")) {
            retMap.put("result", "stopCal");
            return;
        }
        // Any other policy, or a null list of result definitions, leaves retMap untouched.
        if (!SWCStringUtils.equals(failPolicy, "1") || resultDatas == null) {
            return;
        }
        // The whole result list is passed in a read-only single-entry map so that each result's
        // field id can be resolved.
        Map<String, Object> paramsMap = Collections.singletonMap("resultDatas", resultDatas);
        for (Map<String, Object> resultData : resultDatas) {
            String resultFieldId = FormulaParseUtils.getResultFieldId((String) resultData.get("resultid"), paramsMap);
            retMap.put(resultFieldId, resultData.get("resultdefaultval"));
        }
    }
}
