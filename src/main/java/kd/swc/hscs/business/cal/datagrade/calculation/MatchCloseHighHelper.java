/*
 * Matches input condition values against a grade table and returns the result fields of the row
 * whose numeric or date condition is the nearest value at or above the input. Text conditions
 * together form a key that picks candidate rows from gradeDataMap. All other conditions then
 * narrow those candidates one at a time through matchHighVal. A single remaining row gives success
 * with its result values. No candidates, an empty narrowing or several remaining rows send retMap
 * to DataGradeMatchFailUtil.matchFailAction with the fail policy, and missing inputs return null
 * instead of a map.
 */
package kd.swc.hscs.business.cal.datagrade.calculation;

import java.math.BigDecimal;
import java.text.ParseException;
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
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeCalculeUtil;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeMatchFailUtil;

/**
 * 最接近高值匹配辅助类
 *
 */
public class MatchCloseHighHelper {
    private static final Log log = LogFactory.getLog(MatchCloseHighHelper.class);

    /**
     * 处理最接近高值匹配
     *
     * @param params conditionIds 方案条件字段id
     *               resultIds  方案结果字段id
     *               conditionMap 条件取值
     *               resultDatas 结果取值
     *               failpolice 数据未命中的处理策略
     *               beyondpolicy 超出方案范围处理策略
     */
    public static Map<String, Object> matchCloseHighCal(Map<String, Object> params) {
        // retMap starts marked as success. The success paths add one entry per result field id;
        // the fail paths pass retMap to matchFailAction together with failPolicy and resultDatas.
        Map<String, Object> retMap = new HashMap<>(16);
        retMap.put("result", "success");
        // 方案条件字段
        List<String> conditionIds = (List<String>) params.get("conditionIds");
        // Any missing or empty required input, or a null gradeDataMap, returns null instead of a
        // result map. Callers must therefore handle null apart from a failed match.
        if (SWCObjectUtils.isEmpty(conditionIds)) {
            return null;
        }
        // 方案结果字段
        List<String> resultIds = (List<String>) params.get("resultIds");
        if (SWCObjectUtils.isEmpty(resultIds)) {
            return null;
        }
        // 方案命中条件取值
        Map<String, Object> conditionMap = (Map<String, Object>) params.get("conditionMap");
        if (SWCObjectUtils.isEmpty(conditionMap)) {
            return null;
        }
        // 方案命中结果取值
        List<Map<String, Object>> resultDatas = (List<Map<String, Object>>) params.get("resultDatas");
        if (SWCObjectUtils.isEmpty(resultDatas)) {
            return null;
        }
        // 数据方案未命中的处理策略
        String failPolicy = (String) params.get("failpolice");
        // 超出方案范围的处理策略
        String beyondPolicy = (String) params.get("beyondpolicy");
        // 方案取数逻辑
        Map<String, List<Map<String, Object>>> gradeDataMap = (Map<String, List<Map<String, Object>>>) params.get("gradeDataMap");
        if (gradeDataMap == null) {
            log.info("MatchCloseHighHelper gradeDataMap is null !");
            return null;
        }
        // 1 取出条件类型为字符串的conditionId
        List<String> conditionIdStrList = new ArrayList<>(16);
        List<String> conditionIdOtherList = new ArrayList<>(16);
        // A condition id counts as text when it contains the TEXT type description; every other id
        // goes to conditionIdOtherList, whatever its type.
        for (String conditionId : conditionIds) {
            if (conditionId.contains(DataGradeValueTypeEnum.TEXT.getDesc())) {
                conditionIdStrList.add(conditionId);
            } else {
                conditionIdOtherList.add(conditionId);
            }
        }
        // 2 拼接出rowKey
        StringBuilder rowKey = new StringBuilder("###");
        for (String conditionId : conditionIdStrList) {
            Object conditionValue = conditionMap.get(conditionId);
            if (conditionValue != null) {
                rowKey.append('#').append(conditionValue);
            }
        }
        List<Map<String, Object>> gradeDataList = gradeDataMap.get(rowKey.toString());
        // 条件可以匹配上
        if (gradeDataList != null && gradeDataList.size() != 0) {
            // 只有一条匹配上，且conditionIdOtherList.size()==0，直接返回
            if (gradeDataList.size() == 1 && conditionIdOtherList.size() == 0) {
                Map<String, Object> matchSucMap = gradeDataList.get(0);
                for (String resultId : resultIds) {
                    retMap.put(resultId, matchSucMap.get(resultId));
                }
                return retMap;
            }
            // 否则全量匹配conditionIdOtherList
            List<Map<String, Object>> matchDataList = gradeDataList;
            for (String conditionId : conditionIdOtherList) {
                Object conditionValue = conditionMap.get(conditionId);
                matchDataList = matchHighVal(gradeDataList, conditionId, conditionValue, beyondPolicy);
                if (matchDataList != null && matchDataList.size() != 0) {
                    gradeDataList = matchDataList;
                } else {
                    // 未命中，直接返回
                    DataGradeMatchFailUtil.matchFailAction(retMap, failPolicy, resultDatas);
                    return retMap;
                }
            }
            // 如果剩余多条，直接走数据未命中处理策略
            if (matchDataList.size() > 1) {
                DataGradeMatchFailUtil.matchFailAction(retMap, failPolicy, resultDatas);
                return retMap;
            }
            // 如果剩1条匹配成功，成功
            if (matchDataList.size() == 1) {
                Map<String, Object> matchSucMap = matchDataList.get(0);
                for (String resultId : resultIds) {
                    retMap.put(resultId, matchSucMap.get(resultId));
                }
                return retMap;
            }
            return retMap;
        } else { // 条件无法匹配
            DataGradeMatchFailUtil.matchFailAction(retMap, failPolicy, resultDatas);
            return retMap;
        }
    }

    /**
     * 获取最接近高值数据
     */
    private static List<Map<String, Object>> matchHighVal(List<Map<String, Object>> gradeDataList,
                                                          String conditionId, Object conditionValue, String beyondPolicy) {
        // Chooses the matching by the type description in the condition id. Amount or decimal ids
        // use numeric matching and date ids use date matching; any other id returns the empty
        // list, which the caller treats as a miss. conditionValue is cast to BigDecimal or Date to
        // match.
        List<Map<String, Object>> retList = new ArrayList<>(gradeDataList.size());
        if (conditionId.contains(DataGradeValueTypeEnum.AMOUNT.getDesc()) || conditionId.contains(DataGradeValueTypeEnum.DECIMAL.getDesc())) {// 条件类型为decimal
            matchDecimalHighVal(gradeDataList, conditionId, (BigDecimal) conditionValue, retList, beyondPolicy);
        } else if (conditionId.contains(DataGradeValueTypeEnum.DATE.getDesc())) {
            matchDateHighVal(gradeDataList, conditionId, (Date) conditionValue, retList, beyondPolicy);
        }
        return retList;
    }

    /**
     * Accepts a Date as it is or parses a String with SWCDateTimeUtils. A string that fails to
     * parse is logged and gives null, as does any other value. The matching loops skip rows whose
     * date is null.
     */
    private static Date getDateVal(Object value) {
        if (value instanceof String) {
            try {
                return SWCDateTimeUtils.parseDate((String) value);
            } catch (ParseException e) {
                log.info("MatchCloseHighHelper getDateVal error!");
            }
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        return null;
    }

    /**
     * Expects gradeDataList sorted ascending on conditionId, since the first and last rows with a
     * date are taken as the minimum and maximum. Matching rows are appended to retList.
     */
    private static void matchDateHighVal(List<Map<String, Object>> gradeDataList,
                                         String conditionId, Date conditionValue, List<Map<String, Object>> retList, String beyondPolicy) {
        // With a single row there is no range to search. The row matches when the input is at or
        // below its date, or when the input is above it and beyondPolicy equals "1". A row without
        // a date never matches.
        if (gradeDataList.size() == 1) {
            Map<String, Object> gardeDataMap = gradeDataList.get(0);
            Date fieldVal = getDateVal(gardeDataMap.get(conditionId));
            if (fieldVal == null) {
                return;
            }
            if (conditionValue.compareTo(fieldVal) <= 0) {
                retList.add(gardeDataMap);
            } else if (SWCStringUtils.equals(beyondPolicy, "1")) {
                retList.add(gardeDataMap);
            }
            return;
        }
        // Rows without a date are ignored, so min is the first dated row and max the last one;
        // this relies on the ascending order.
        Date minFieldVal = null;
        Date maxFieldVal = null;
        for (Map<String, Object> dataMap : gradeDataList) {
            Date fieldVal = getDateVal(dataMap.get(conditionId));
            if (fieldVal != null) {
                minFieldVal = minFieldVal == null ? fieldVal : minFieldVal;
                maxFieldVal = fieldVal;
            }
        }
        // A list with no dated rows at all gives no match.
        if (minFieldVal == null) {
            return;
        }
        // An input at or below the smallest date takes the leading rows that share that date and
        // stops at the first dated row that differs.
        if (conditionValue.compareTo(minFieldVal) <= 0) {
            for (Map<String, Object> dataMap : gradeDataList) {
                Date fieldVal = getDateVal(dataMap.get(conditionId));
                if (fieldVal == null) {
                    continue;
                }
                if (fieldVal.compareTo(minFieldVal) == 0) {
                    retList.add(dataMap);
                } else {
                    break;
                }
            }
            return;
        }
        // An input past the largest date gives nothing when beyondPolicy is "0". With any other
        // value, null included, the trailing rows that share the largest date are gathered
        // backwards, then reversed so retList keeps the table order.
        if (conditionValue.compareTo(maxFieldVal) > 0) {
            if (SWCStringUtils.equals(beyondPolicy, "0")) {
                return;
            }
            List<Map<String, Object>> tempList = new ArrayList<>(gradeDataList.size());
            for (int index = gradeDataList.size() - 1; index >= 0; index--) {
                Map<String, Object> dataMap = gradeDataList.get(index);
                Date fieldVal = getDateVal(dataMap.get(conditionId));
                if (fieldVal == null) {
                    continue;
                }
                if (fieldVal.compareTo(maxFieldVal) == 0) {
                    tempList.add(dataMap);
                } else {
                    break;
                }
            }
            for (int index = tempList.size() - 1; index >= 0; index--) {
                retList.add(tempList.get(index));
            }
            return;
        }

        // Scans adjacent dated pairs for the first one that brackets the input. An exact hit on
        // either side picks that date, and a value strictly between picks the higher one; pairs
        // with a missing date are skipped.
        Date findVal = null;
        for (int index = 1; index < gradeDataList.size(); index++) {
            Map<String, Object> preGradeMap = gradeDataList.get(index - 1);
            Map<String, Object> afterGradeMap = gradeDataList.get(index);
            Date preFieldVal = getDateVal(preGradeMap.get(conditionId));
            Date afterFieldVal = getDateVal(afterGradeMap.get(conditionId));
            if (preFieldVal == null || afterFieldVal == null) {
                continue;
            }
            if (conditionValue.compareTo(preFieldVal) == 0) {
                findVal = preFieldVal;
                break;
            } else if (conditionValue.compareTo(afterFieldVal) == 0) {
                findVal = afterFieldVal;
                break;
            } else if (conditionValue.compareTo(preFieldVal) > 0 && conditionValue.compareTo(afterFieldVal) < 0) {
                findVal = afterFieldVal;
                break;
            } else {
                continue;
            }
        }
        if (findVal == null) {
            return;
        }
        // Every row with the chosen date is returned, not only the bracketing one, so all
        // duplicate thresholds come back. If no later condition narrows them, the caller treats
        // more than one row as a miss.
        for (Map<String, Object> gradeDataMap : gradeDataList) {
            Date fieldVal = getDateVal(gradeDataMap.get(conditionId));
            if (fieldVal == null) {

                continue;
            }
            if (fieldVal.compareTo(findVal) == 0) {
                retList.add(gradeDataMap);
            }
        }
    }

    /**
     * Same rules as the date matching, applied to BigDecimal values. Worked example on rows with
     * values 10, 20, 20, 30: input 5 returns the 10 row, and 15 or 20 return both 20 rows. Input
     * 25 returns the 30 row. Input 35 returns the 30 row unless beyondPolicy is "0", in which case
     * it returns nothing.
     */
    private static void matchDecimalHighVal(List<Map<String, Object>> gradeDataList,
                                            String conditionId, BigDecimal conditionValue, List<Map<String, Object>> retList, String beyondPolicy) {
        if (gradeDataList.size() == 1) {
            Map<String, Object> gardeDataMap = gradeDataList.get(0);
            BigDecimal fieldVal = DataGradeCalculeUtil.getBigDecimalVal(gardeDataMap.get(conditionId));
            if (fieldVal == null) {
                return;
            }
            if (conditionValue.compareTo(fieldVal) <= 0) {
                retList.add(gardeDataMap);
            } else if (SWCStringUtils.equals(beyondPolicy, "1")) {
                retList.add(gardeDataMap);
            }
            return;
        }
        // Unlike the date version, min and max come straight from the first and last rows. This
        // expects the list sorted ascending on this field, with values in both end rows.
        Map<String, Object> firstGradeMap = gradeDataList.get(0);
        Map<String, Object> lastGradeMap = gradeDataList.get(gradeDataList.size() - 1);
        BigDecimal minFieldVal = DataGradeCalculeUtil.getBigDecimalVal(firstGradeMap.get(conditionId));
        BigDecimal maxFieldVal = DataGradeCalculeUtil.getBigDecimalVal(lastGradeMap.get(conditionId));
        if (conditionValue.compareTo(minFieldVal) <= 0) {
            for (Map<String, Object> dataMap : gradeDataList) {
                BigDecimal fieldVal = DataGradeCalculeUtil.getBigDecimalVal(dataMap.get(conditionId));
                if (fieldVal == null) {
                    continue;
                }
                if (fieldVal.compareTo(minFieldVal) == 0) {
                    retList.add(dataMap);
                } else {
                    break;
                }
            }
            return;
        }
        if (conditionValue.compareTo(maxFieldVal) > 0) {
            if (SWCStringUtils.equals(beyondPolicy, "0")) {
                return;
            }
            List<Map<String, Object>> tempList = new ArrayList<>(gradeDataList.size());
            for (int index = gradeDataList.size() - 1; index >= 0; index--) {
                Map<String, Object> dataMap = gradeDataList.get(index);
                BigDecimal fieldVal = DataGradeCalculeUtil.getBigDecimalVal(dataMap.get(conditionId));
                if (fieldVal == null) {
                    continue;
                }
                if (fieldVal.compareTo(maxFieldVal) == 0) {
                    tempList.add(dataMap);
                } else {
                    break;
                }
            }
            for (int index = tempList.size() - 1; index >= 0; index--) {
                retList.add(tempList.get(index));
            }
            return;
        }

        BigDecimal findVal = null;
        for (int index = 1; index < gradeDataList.size(); index++) {
            Map<String, Object> preGradeMap = gradeDataList.get(index - 1);
            Map<String, Object> afterGradeMap = gradeDataList.get(index);
            BigDecimal preFieldVal = DataGradeCalculeUtil.getBigDecimalVal(preGradeMap.get(conditionId));
            BigDecimal afterFieldVal = DataGradeCalculeUtil.getBigDecimalVal(afterGradeMap.get(conditionId));
            if (preFieldVal == null || afterFieldVal == null) {
                continue;
            }
            if (conditionValue.compareTo(preFieldVal) == 0) {
                findVal = preFieldVal;
                break;
            } else if (conditionValue.compareTo(afterFieldVal) == 0) {
                findVal = afterFieldVal;
                break;
            } else if (conditionValue.compareTo(preFieldVal) > 0 && conditionValue.compareTo(afterFieldVal) < 0) {
                findVal = afterFieldVal;
                break;
            } else {
                continue;
            }
        }
        if (findVal == null) {
            return;
        }
        for (Map<String, Object> gradeDataMap : gradeDataList) {
            BigDecimal fieldVal = DataGradeCalculeUtil.getBigDecimalVal(gradeDataMap.get(conditionId));
            if (fieldVal == null) {

                continue;
            }
            // The comparison uses compareTo, so values that differ only in scale, such as 20 and
            // 20.00, count as equal.
            if (fieldVal.compareTo(findVal) == 0) {
                retList.add(gradeDataMap);
            }
        }
    }

}
