/*
 * Routes a data-grading calculation by the grade table's match method: "2" goes to closest-high,
 * "3" goes to closest-low, and any other value, including null or "1", goes to precise matching.
 */
package kd.swc.hscs.business.cal.datagrade.calculation;

import java.util.Map;

import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 数据分级计算：按等级表的匹配方式（"1" 精确匹配，"2" 最接近高值，"3" 最接近低值）分派
 */
public class CalculationHelper {

    public static Map<String, Object> calculation(Map<String, Object> params) {
        String matchMethod = (String) params.get("matchmethod");
        if (SWCStringUtils.equals(matchMethod, "2")) {
            return MatchCloseHighHelper.matchCloseHighCal(params);
        }
        if (SWCStringUtils.equals(matchMethod, "3")) {
            return MatchCloseLowHelper.matchCloseLowCal(params);
        }
        return MatchPreciseHelper.matchPreciseCal(params);
    }
}
