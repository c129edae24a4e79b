/*
 * Resolves a grade row by exact match: each condition value is turned into text according to the
 * type named in its id, the parts are joined with "#" in conditionIds order, and the key is looked
 * up in matchSourceMap. A hit copies that entry's values into a map flagged as success. A miss
 * passes the map to DataGradeMatchFailUtil with the fail policy and result definitions, and
 * incomplete parameters give null.
 */
package kd.swc.hscs.business.cal.datagrade.calculation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeMatchFailUtil;

public class MatchPreciseHelper {

    private static final Log log = LogFactory.getLog(MatchPreciseHelper.class);

    /*
     * return:如果参数不完整，则返回为null
     *
     * */
    public static Map<String, Object> matchPreciseCal(Map<String, Object> params) {
        //条件字段
        List<String> conditionIds = (List<String>) params.get("conditionIds");
        if (SWCObjectUtils.isEmpty(conditionIds)) {
            return null;
        }

        //条件字段和值的集合
        Map<String, Object> conditionMap = (Map<String, Object>) params.get("conditionMap");
        if (SWCObjectUtils.isEmpty(conditionMap)) {
            return null;
        }

        String failPolicy = (String) params.get("failpolice");
        List<Map<String, Object>> resultDatas = (List<Map<String, Object>>) params.get("resultDatas");
        if (SWCObjectUtils.isEmpty(resultDatas)) {
            return null;
        }

        Map<String, Object> retMap = new HashMap<>(16);
        retMap.put("result", "success");

        //data:{resultId:value}
        Map<String, Map<String, Object>> matchSourceMap = (Map<String, Map<String, Object>>) params.get("matchSourceMap");

        List<String> conditions = new ArrayList<>(10);
        for (String conditionId : conditionIds) {
            Object value = conditionMap.get(conditionId);
            // The id's second "-" segment names its data type, so every condition id needs at
            // least one "-".
            String[] split = conditionId.split("-");
            conditions.add(assembleSingleConditionValue(split, value));
        }
        String targetConditionValueStr = String.join("#", conditions);
        Map<String, Object> matchRetMap = matchSourceMap.get(targetConditionValueStr);
        if (matchRetMap != null) {
            retMap.putAll(matchRetMap);
        }else {
            DataGradeMatchFailUtil.matchFailAction(retMap, failPolicy, resultDatas);
        }
        return retMap;
    }


    private static String assembleSingleConditionValue(String[] split, Object value){
        String dataType = split[1];
        try{
            if (SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.AMOUNT.getDesc())||SWCStringUtils.equals(dataType,DataGradeValueTypeEnum.DECIMAL.getDesc()) ){
                // Trailing zeros are stripped and plain notation used, so 1500.00 and 1500 both
                // become "1500" and 2.50 becomes "2.5", letting equal amounts of different scale
                // produce the same key.
                return ((BigDecimal)value).stripTrailingZeros().toPlainString();
            }
            if (SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.DATE.getDesc())){
                return SWCDateTimeUtils.format((Date)value,"yyyy-MM-dd");
            }

            return (String) value;
        }catch (Exception e){
            // Any conversion failure, such as a value of the wrong type, is logged and contributes
            // an empty segment, which still leaves its "#" separator in the key.
            log.error("assembleSingleConditionValue_error", e);
            return "";
        }
    }
}
