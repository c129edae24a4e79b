/*
 * Picks one grade row for a set of condition values by the close-low rule and copies that row's
 * result fields into a map that starts with a success flag. Text conditions build a key that
 * selects a pre-grouped list of rows. Each remaining condition then narrows that list in turn
 * through the decimal or date matcher, which keeps the rows whose value is the largest at or below
 * the input. Exactly one surviving row is a success, while no rows or several rows pass the same
 * map to DataGradeMatchFailUtil; incomplete parameters give null.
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

public class MatchCloseLowHelper {

    private static final Log log = LogFactory.getLog(MatchCloseLowHelper.class);

    /**
     * 接近最小值需要返回的结果集，参数不完整时返回null
     */
    public static Map<String, Object> matchCloseLowCal(Map<String, Object> params) {
        // The success flag is set before any check, so every failure path hands a map already
        // holding it to the fail action, while an early null return discards it.
        Map<String, Object> retMap = new HashMap<>(16);
        retMap.put("result", "success");

        List<String> conditionIds = (List<String>) params.get("conditionIds");
        if (SWCObjectUtils.isEmpty(conditionIds)) {
            return null;
        }

        List<String> resultIds = (List<String>) params.get("resultIds");
        if (SWCObjectUtils.isEmpty(resultIds)) {
            return null;
        }

        Map<String, Object> conditionMap = (Map<String, Object>) params.get("conditionMap");
        if (SWCObjectUtils.isEmpty(conditionMap)) {
            return null;
        }

        List<Map<String, Object>> resultDatas = (List<Map<String, Object>>) params.get("resultDatas");
        if (SWCObjectUtils.isEmpty(resultDatas)) {
            return null;
        }

        // The fail policy is read under the key "failpolice"; neither policy is checked for null,
        // and a missing beyond policy behaves in the matchers like any value other than "0" or
        // "1".
        String failPolicy = (String) params.get("failpolice");
        String beyondPolicy = (String) params.get("beyondpolicy");

        //情况分组之后的数据
        Map<String, List<Map<String, Object>>> gradeDataMap = (Map<String, List<Map<String, Object>>>) params.get("gradeDataMap");
        log.info("MatchCloseLowHelper gradeDataMap is:{}", gradeDataMap);
        if (gradeDataMap == null) {
            return null;
        }

        //条件字段存在字符的字段列表
        List<String> conditionIdStrList = new ArrayList<>(16);
        //条件字段不存在字符的字段列表
        List<String> conditionIdOtherList = new ArrayList<>(16);

        // A condition counts as text when its id contains the TEXT type description; every other
        // id, including ids of types the matchers do not handle, goes to the list narrowed below.
        for (String conditionId : conditionIds) {
            if (conditionId.contains(DataGradeValueTypeEnum.TEXT.getDesc())) {
                conditionIdStrList.add(conditionId);
            } else {
                conditionIdOtherList.add(conditionId);
            }
        }

        // The key is "###" followed by '#' and each non-null text value in conditionIds order, so
        // values "X" and "Y" give "####X#Y" and no text conditions give "###"; a null value is
        // left out entirely rather than leaving an empty segment.
        StringBuilder rowKey = new StringBuilder();
        rowKey.append("###");
        for (String conditionId : conditionIdStrList) {
            Object conditionValue = conditionMap.get(conditionId);
            if (conditionValue != null) {
                rowKey.append('#').append(conditionValue);
            }
        }

        List<Map<String, Object>> gradeDataList = gradeDataMap.get(rowKey.toString());
        if (gradeDataList == null || gradeDataList.size() == 0) {
            //列表为空，则直接走配置就行
            DataGradeMatchFailUtil.matchFailAction(retMap, failPolicy, resultDatas);
            return retMap;
        }

        //如果该行就一条，而且不存在非字符的条件字段，就直接返回结果集
        if (gradeDataList.size() == 1 && conditionIdOtherList.size() == 0) {
            Map<String, Object> matchSucMap = gradeDataList.get(0);
            for (String resultId : resultIds) {
                retMap.put(resultId, matchSucMap.get(resultId));
            }
            return retMap;
        }

        List<Map<String, Object>> matchDataList = gradeDataList;

        //循环，结果要么找到，要么找不到
        for (String conditionId : conditionIdOtherList) {
            Object conditionValue = conditionMap.get(conditionId);
            // Each pass narrows the list left by the previous condition, so conditions combine in
            // conditionIds order; an id that is neither amount, decimal nor date yields an empty
            // list and therefore a failure.
            matchDataList = matchLowVal(gradeDataList, conditionId, conditionValue, beyondPolicy);

            if (matchDataList == null || matchDataList.size() == 0) {
                DataGradeMatchFailUtil.matchFailAction(retMap, failPolicy, resultDatas);
                return retMap;
            } else {
                gradeDataList = matchDataList;
            }
        }

        if (matchDataList.size() > 1) {
            DataGradeMatchFailUtil.matchFailAction(retMap, failPolicy, resultDatas);
            return retMap;
        }

        if (matchDataList.size() == 1) {
            Map<String, Object> matchSucMap = matchDataList.get(0);
            for (String resultId : resultIds) {
                retMap.put(resultId, matchSucMap.get(resultId));
            }
            return retMap;
        }

        return retMap;
    }

    /**
     * Dispatches on the type description contained in the condition id and casts the input value
     * to BigDecimal or Date to match; the returned list is filled by the matcher and stays empty
     * for any other type.
     */
    private static List<Map<String, Object>> matchLowVal(List<Map<String, Object>> gradeDataList, String conditionId, Object conditionValue, String beyondPolicy) {
        List<Map<String, Object>> retList = new ArrayList<>(gradeDataList.size());

        if (conditionId.contains(DataGradeValueTypeEnum.AMOUNT.getDesc()) || conditionId.contains(DataGradeValueTypeEnum.DECIMAL.getDesc())) {
            matchDecimalLowVal(gradeDataList, conditionId, (BigDecimal) conditionValue, retList, beyondPolicy);
        } else if (conditionId.contains(DataGradeValueTypeEnum.DATE.getDesc())) {
            matchDateLowVal(gradeDataList, conditionId, (Date) conditionValue, retList, beyondPolicy);
        }

        return retList;
    }

    /**
     * Strings go through SWCDateTimeUtils.parseDate and a parse failure is logged and gives null,
     * Date instances pass through, and anything else, null included, gives null, which the callers
     * treat as a row without a value.
     */
    private static Date getDateVal(Object value) {
        if (value instanceof String) {
            try {
                return SWCDateTimeUtils.parseDate((String) value);
            } catch (ParseException e) {
                log.info("MatchCloseLowHelper getDateVal error!");
                return null;
            }
        } else if (value instanceof Date) {
            return (Date) value;
        }
        return null;
    }

    /**
     * Expects gradeDataList sorted ascending on conditionId, because the first and last rows with
     * a date are read as the minimum and maximum.
     */
    private static void matchDateLowVal(List<Map<String, Object>> gradeDataList, String conditionId, Date conditionValue, List<Map<String, Object>> retList, String beyondPolicy) {
        //如果范围只有一个，则直接对比
        if (gradeDataList.size() == 1) {
            // A lone row is kept when the input is on or after its date, or when the beyond policy
            // is "1" even though the input is earlier; a row without a date yields nothing.
            Map<String, Object> gardeDataMap = gradeDataList.get(0);
            Date fieldVal = getDateVal(gardeDataMap.get(conditionId));
            /** 若field为空 */
            if (fieldVal == null) {
                return;
            }

            if (conditionValue.compareTo(fieldVal) >= 0) {
                retList.add(gardeDataMap);
            } else if (SWCStringUtils.equals(beyondPolicy, "1")) {
                retList.add(gardeDataMap);
            }
            return;
        }

        /** 最小值和最大值 */
        Date minFieldVal = null;
        // Given ascending order, the first non-null date is the minimum and the last non-null date
        // the maximum; rows without a date are skipped, and a list with no dates at all yields
        // nothing.
        Date maxFieldVal = null;
        for (Map<String, Object> dataMap : gradeDataList) {
            Date fieldVal = getDateVal(dataMap.get(conditionId));
            if (fieldVal != null) {
                minFieldVal = minFieldVal == null ? fieldVal : minFieldVal;
                maxFieldVal = fieldVal;
            }
        }
        if (minFieldVal == null) {
            return;
        }

        /** 比最大值大或等于，找到最后的一个最值，对该行的期间数据进行筛选 */
        if (conditionValue.compareTo(maxFieldVal) >= 0) {
            // Walks back from the end collecting the trailing rows equal to the maximum; inserting
            // at index 0 keeps them in ascending list order, dateless rows are stepped over, and
            // the first earlier date ends the walk.
            for (int index = (gradeDataList.size() - 1); index >= 0; index--) {
                Map<String, Object> dataMap = gradeDataList.get(index);
                Date fieldVal = getDateVal(dataMap.get(conditionId));
                /** 如果不是空 */
                if (fieldVal != null) {
                    if (fieldVal.compareTo(maxFieldVal) == 0) {
                        retList.add(0, dataMap);
                    } else {
                        return;
                    }
                }
            }
            return;
        }

        /** 比最小值小 */
        if (conditionValue.compareTo(minFieldVal) < 0) {
            // Below the minimum only "0" rejects; any other beyond policy, null included, keeps
            // the leading rows that share the minimum date.
            if (SWCStringUtils.equals(beyondPolicy, "0")) {
                return;
            }
            for (int index = 0; index < gradeDataList.size(); index++) {
                Map<String, Object> dataMap = gradeDataList.get(index);
                Date fieldVal = getDateVal(dataMap.get(conditionId));
                /** 如果不是空 */
                if (fieldVal != null) {
                    if (fieldVal.compareTo(minFieldVal) == 0) {
                        retList.add(dataMap);
                    } else {
                        return;
                    }
                }
            }
            return;
        }

        // Scans adjacent pairs that both carry a date: an exact hit on either member wins,
        // otherwise the pair that brackets the input yields its lower date; a pair with a missing
        // date is skipped, so an input that falls only across a dateless row finds nothing.
        Date findVal = null;
        //遍历范围数据，记录范围内的一个值，以此值遍历，找到所有相同的
        for (int index = 1; index < gradeDataList.size(); index++) {
            Map<String, Object> preGradeMap = gradeDataList.get(index - 1);
            Map<String, Object> afterGradeMap = gradeDataList.get(index);
            Date preFieldVal = getDateVal(preGradeMap.get(conditionId));
            Date afterFieldVal = getDateVal(afterGradeMap.get(conditionId));
            if (preFieldVal != null && afterFieldVal != null) {
                if (conditionValue.compareTo(preFieldVal) == 0) {
                    findVal = preFieldVal;
                    break;
                }

                if (conditionValue.compareTo(afterFieldVal) == 0) {
                    findVal = afterFieldVal;
                    break;
                }

                if (conditionValue.compareTo(preFieldVal) > 0 && conditionValue.compareTo(afterFieldVal) < 0) {
                    findVal = preFieldVal;
                    break;
                }
            }
        }
        if (findVal == null) {
            return;
        }

        // All rows carrying the chosen date are returned, so duplicates of a boundary come back
        // together and make the caller fail unless a later condition narrows them.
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
     * Decimal counterpart of the date matcher with the same single-row and policy rules. On
     * ascending values 10, 20, 20, 30: input 35 returns the row with 30; input 25 falls in the
     * pair 20 and 30 and returns both rows with 20; input 20 hits exactly and also returns both;
     * input 5 returns the row with 10 unless the beyond policy is "0".
     */
    private static void matchDecimalLowVal(List<Map<String, Object>> gradeDataList, String conditionId, BigDecimal conditionValue, List<Map<String, Object>> retList, String beyondPolicy) {
        //如果范围只有一个，则直接对比
        if (gradeDataList.size() == 1) {
            Map<String, Object> gardeDataMap = gradeDataList.get(0);
            BigDecimal fieldVal = DataGradeCalculeUtil.getBigDecimalVal(gardeDataMap.get(conditionId));
            /** 若field为空 */
            if (fieldVal == null) {
                return;
            }

            if (conditionValue.compareTo(fieldVal) >= 0) {
                retList.add(gardeDataMap);
            } else if (SWCStringUtils.equals(beyondPolicy, "1")) {
                retList.add(gardeDataMap);
            }
            return;
        }

        Map<String, Object> firstGradeMap = gradeDataList.get(0);
        Map<String, Object> lastGradeMap = gradeDataList.get(gradeDataList.size() - 1);
        /** 最小值和最大值 */
        BigDecimal minFieldVal = DataGradeCalculeUtil.getBigDecimalVal(firstGradeMap.get(conditionId));
        // Unlike the date matcher, minimum and maximum are read straight from the first and last
        // rows without skipping empty values, so the outcome relies on the list being sorted
        // ascending on this condition.
        BigDecimal maxFieldVal = DataGradeCalculeUtil.getBigDecimalVal(lastGradeMap.get(conditionId));

        /** 比最大值大或等于，找到最后的一个最值，对该行的期间数据进行筛选 */
        if (conditionValue.compareTo(maxFieldVal) >= 0) {

            //用于筛选临时放置
            List<Map<String, Object>> tempList = new ArrayList<>(gradeDataList.size());
            // Collects the trailing rows equal to the maximum from the end backwards into a
            // temporary list and stops at the first smaller value; the copy below reverses them
            // back into ascending order.
            for (int index = (gradeDataList.size() - 1); index >= 0; index--) {
                Map<String, Object> dataMap = gradeDataList.get(index);
                BigDecimal fieldVal = DataGradeCalculeUtil.getBigDecimalVal(dataMap.get(conditionId));
                /** 如果不是空 */
                if (fieldVal != null) {
                    if (fieldVal.compareTo(maxFieldVal) == 0) {
                        tempList.add(dataMap);
                    } else {
                        break;
                    }
                }
            }
            //集合反转
            for (int index = tempList.size() - 1; index >= 0; index--) {
                retList.add(tempList.get(index));
            }
            return;
        }

        /** 比最小值小 */
        if (conditionValue.compareTo(minFieldVal) < 0) {
            if (SWCStringUtils.equals(beyondPolicy, "0")) {
                return;
            }
            for (int index = 0; index < gradeDataList.size(); index++) {
                Map<String, Object> dataMap = gradeDataList.get(index);
                BigDecimal fieldVal = DataGradeCalculeUtil.getBigDecimalVal(dataMap.get(conditionId));
                if (fieldVal != null) {
                    if (fieldVal.compareTo(minFieldVal) == 0) {
                        retList.add(dataMap);
                    } else {
                        return;
                    }
                }
            }
            return;
        }

        // Same bracketing scan as for dates: an exact hit wins, otherwise the lower value of the
        // pair around the input is the close-low choice.
        BigDecimal findVal = null;
        //遍历范围数据，记录范围内的一个值，以此值遍历，找到所有相同的
        for (int index = 1; index < gradeDataList.size(); index++) {
            Map<String, Object> preGradeMap = gradeDataList.get(index - 1);
            Map<String, Object> afterGradeMap = gradeDataList.get(index);
            BigDecimal preFieldVal = DataGradeCalculeUtil.getBigDecimalVal(preGradeMap.get(conditionId));
            BigDecimal afterFieldVal = DataGradeCalculeUtil.getBigDecimalVal(afterGradeMap.get(conditionId));
            if (preFieldVal != null && afterFieldVal != null) {
                if (conditionValue.compareTo(preFieldVal) == 0) {
                    findVal = preFieldVal;
                    break;
                }
                if (conditionValue.compareTo(afterFieldVal) == 0) {
                    findVal = afterFieldVal;
                    break;
                }
                if (conditionValue.compareTo(preFieldVal) > 0 && conditionValue.compareTo(afterFieldVal) < 0) {
                    findVal = preFieldVal;
                    break;
                }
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
            if (fieldVal.compareTo(findVal) == 0) {
                retList.add(gradeDataMap);
            }
        }
    }


}
