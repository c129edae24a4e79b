/*
 * Turns a grade-table definition and positional formula arguments into the flat parameter map that
 * a grade-table lookup reads, and also checks or rescales values for support items.
 * getDataGradeParams is the entry point: it fills paramsMap with converted grade rows
 * ("gradeDatas"), typed condition values ("conditionIds", "conditionMap"), policy settings and
 * result descriptors ("resultDatas"), each built from lists read out of gradeData. Condition and
 * result fields are keyed as "<prefix>-<type description>-<id>", and buildGradeData reads the type
 * back out of that same shape. getResultFieldId must run after buildResultData, because it
 * searches the "resultDatas" list that call stores. dealSpItemValue works on its own against an
 * ItemInfo map.
 */
package kd.swc.hscs.business.cal.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.common.vo.ItemInfo;

/**
 * <h3> FormulaParse工具类</h3>
 */
public class FormulaParseUtils {

    private static final Log logger = LogFactory.getLog(FormulaParseUtils.class);

    /**
     * 返回结果值id的入参形式
     */
    public static String getResultFieldId(String resultId, Map<String, Object> paramsMap) {
        String type;
        // Reads the list that buildResultData stored; if buildResultData has not run, this is null
        // and the loop throws NullPointerException.
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) paramsMap.get("resultDatas");
        for (Map<String, Object> obj : resultList) {
            String id = (String) obj.get("resultid");
            if (SWCStringUtils.equals(resultId, id)) {
                String resultValTypeNumber = (String) obj.get("number");
                // A value type code that matches none of the five enum codes leaves type empty,
                // giving for example "result--R1" for id R1.
                type = "";
                if (SWCStringUtils.equals(resultValTypeNumber, DataGradeValueTypeEnum.DECIMAL.getCode())) {
                    type = DataGradeValueTypeEnum.DECIMAL.getDesc();
                } else if (SWCStringUtils.equals(resultValTypeNumber, DataGradeValueTypeEnum.AMOUNT.getCode())) {
                    type = DataGradeValueTypeEnum.AMOUNT.getDesc();
                } else if (SWCStringUtils.equals(resultValTypeNumber, DataGradeValueTypeEnum.TEXT.getCode())) {
                    type = DataGradeValueTypeEnum.TEXT.getDesc();
                } else if (SWCStringUtils.equals(resultValTypeNumber, DataGradeValueTypeEnum.INTEGER.getCode())) {
                    type = DataGradeValueTypeEnum.INTEGER.getDesc();
                } else if (SWCStringUtils.equals(resultValTypeNumber, DataGradeValueTypeEnum.DATE.getCode())) {
                    type = DataGradeValueTypeEnum.DATE.getDesc();
                }
                // Only the first descriptor with a matching id counts; the key has the same shape
                // that buildConditionData builds with the "condition" prefix.
                return "result-" + type + "-" + resultId;
            }
        }
        // An empty string means no result descriptor carries this id.
        return "";
    }

    /**
     * 构造入参信息
     */
    public static void getDataGradeParams(Object[] params, Map<String, Object> paramsMap, Map<String, Object> gradeData)
            throws KDBizException {
        // 1.提取等级表明细信息
        buildGradeData(paramsMap, gradeData);
        // 2.提取条件的入参信息
        buildConditionData(paramsMap, params, gradeData);
        // 3.获取等级表中的配置信息
        String failPolicy = (String) gradeData.get("failpolice");
        // The four policy settings are copied from gradeData under the same keys; a missing one is
        // stored as null.
        paramsMap.put("failpolice", failPolicy);
        String beyondPolicy = (String) gradeData.get("beyondpolicy");
        paramsMap.put("beyondpolicy", beyondPolicy);
        String matchMethod = (String) gradeData.get("matchmethod");
        paramsMap.put("matchmethod", matchMethod);
        String dataRoundNumber = (String) gradeData.get("dataround");
        paramsMap.put("dataround", dataRoundNumber);
        // Results are built after the conditions, and "resultDatas" must exist before any
        // getResultFieldId call on this paramsMap.
        buildResultData(paramsMap, gradeData);
        // 4.匹配源
        paramsMap.put("matchSourceMap", gradeData.get("matchSourceMap"));
        // These three entries are passed through by reference, without conversion.
        paramsMap.put("gradeDataMap", gradeData.get("gradeDataMap"));
        paramsMap.put("resultIds", gradeData.get("resultIds"));
    }

    /**
     * 提取结果值表信息
     */
    public static void buildResultData(Map<String, Object> paramsMap, Map<String, Object> gradeData) {
        List<Map<String, Object>> resultData = (List<Map<String, Object>>) gradeData.get("resultList");
        // Each source entry becomes one descriptor with renamed keys, kept in source order.
        List<Map<String, Object>> retList = new ArrayList<>(10);
        for (Map<String, Object> dataObj : resultData) {
            // 1.获取值类型
            Map<String, Object> retMap = new HashMap<>(16);
            String resultName = (String) dataObj.get("resultName");
            retMap.put("resultitemname", resultName);
            String resultValTypeNumber = (String) dataObj.get("resultValTypeNumber");
            String resultValTypeId = (String) dataObj.get("resultValTypeId");
            retMap.put("number", resultValTypeNumber);
            retMap.put("resultvaltype", resultValTypeId);
            // 2.获取值精度
            String resultAccuracy = (String) dataObj.get("resultAccuracy");
            // Optional attributes are put only when present, so readers must treat a missing key
            // as "not set".
            if (!SWCStringUtils.isEmpty(resultAccuracy)) {
                retMap.put("resultaccuracy", resultAccuracy);
            }
            // 3.获取值长度
            Integer resultLength = (Integer) dataObj.get("resultLength");
            if (resultLength != null) {
                retMap.put("resultlength", resultLength);
            }
            // 4.获取币种
            String resultCurrencyId = (String) dataObj.get("resultCurrencyId");
            if (!SWCStringUtils.isEmpty(resultCurrencyId)) {
                retMap.put("resultcurrency", resultCurrencyId);
                // Read only when a currency is set; a currency without "resultCurrencyAmtp" fails
                // when unboxing null.
                int resultCurrencyAmtp = (int) dataObj.get("resultCurrencyAmtp");
                retMap.put("amtPrecision", resultCurrencyAmtp);
            }
            // 5.返回值id
            String resultId = (String) dataObj.get("resultId");
            retMap.put("resultid", resultId);
            // 6.返回值默认值
            String resultVal = (String) dataObj.get("resultVal");
            if (!SWCStringUtils.isEmpty(resultVal)) {
                retMap.put("resultdefaultval", resultVal);
            }
            retList.add(retMap);
        }
        paramsMap.put("resultDatas", retList);
    }

    /**
     * 提取等级表条件信息
     */
    public static void buildConditionData(Map<String, Object> paramsMap, Object[] params, Map<String, Object> gradeData)
            throws KDBizException {
        // 1.提取出的数据是一个条件列表信息
        List<Map<String, Object>> conditionData = (List<Map<String, Object>>) gradeData.get("conditionList");
        // conditionIds keeps the condition order, while conditionMap maps each key to its
        // converted argument.
        List<String> conditionIds = new ArrayList<>(10);
        Map<String, Object> conditionMap = new HashMap<>(16);
        // 2.组装返回信息为：类型-id的模式
        int index = 0;
        // params is positional: params[i] is the argument for the i-th condition, so params needs
        // at least as many entries as conditionList or indexing throws.
        for (Map<String, Object> dataObj : conditionData) {
            Long conditionId = (Long) dataObj.get("conditionId");
            String conditionValType = (String) dataObj.get("conditionValType");
            String type = "";
            if (SWCStringUtils.equals(conditionValType, DataGradeValueTypeEnum.DECIMAL.getCode())) {
                type = DataGradeValueTypeEnum.DECIMAL.getDesc();
            } else if (SWCStringUtils.equals(conditionValType, DataGradeValueTypeEnum.AMOUNT.getCode())) {
                type = DataGradeValueTypeEnum.AMOUNT.getDesc();
            } else if (SWCStringUtils.equals(conditionValType, DataGradeValueTypeEnum.TEXT.getCode())) {
                type = DataGradeValueTypeEnum.TEXT.getDesc();
            } else if (SWCStringUtils.equals(conditionValType, DataGradeValueTypeEnum.INTEGER.getCode())) {
                type = DataGradeValueTypeEnum.INTEGER.getDesc();
            } else if (SWCStringUtils.equals(conditionValType, DataGradeValueTypeEnum.DATE.getCode())) {
                type = DataGradeValueTypeEnum.DATE.getDesc();
            }
            // For example, conditionId 5 with the DECIMAL code becomes "condition-" + DECIMAL
            // description + "-5"; an unmatched code gives "condition--5".
            String conditionFieldId = "condition-" + type + "-" + conditionId;
            conditionIds.add(conditionFieldId);
            // 根据值类型来进行对应转换
            if (SWCStringUtils.equals(type, DataGradeValueTypeEnum.DATE.getDesc())) {
                Date date = (Date) params[index];
                if (date == null) {
                    conditionMap.put(conditionFieldId, null);
                } else {
                    // The date goes to a yyyy-MM-dd string and is parsed back, so the stored Date
                    // is rebuilt from the day part alone.
                    String dataStr = SWCDateTimeUtils.format(date, "yyyy-MM-dd");
                    try {
                        conditionMap.put(conditionFieldId, SWCDateTimeUtils.parseDate(dataStr));
                    } catch (ParseException e) {
                        // After a parse failure the key is left out of conditionMap entirely,
                        // unlike a null date, which is stored as null.
                        logger.info("FormulaParse date parse fail!");
                    }
                }
            } else if (SWCStringUtils.equals(type, DataGradeValueTypeEnum.DECIMAL.getDesc()) || SWCStringUtils.equals(type, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
                // A null decimal or amount argument is also left out; otherwise it goes through
                // its string form, e.g. Double 1.5 becomes "1.5" and then BigDecimal 1.5.
                if (params[index] != null) {
                    conditionMap.put(conditionFieldId, new BigDecimal(params[index] + ""));
                }
            } else {
                // Text, integer and unmatched types keep the argument object as given, null
                // included.
                conditionMap.put(conditionFieldId, params[index]);
            }
            // index moves on once per condition even when nothing was stored, which keeps params
            // aligned with conditionList.
            index++;
        }
        paramsMap.put("conditionIds", conditionIds);
        paramsMap.put("conditionMap", conditionMap);
    }

    /**
     * 构建对应等级表条件的内部计算结构： type-val
     */
    private static void buildGradeData(Map<String, Object> paramsMap, Map<String, Object> gradeData) {
        // 1.遍历提取信息
        List<Map<String, Object>> gradeList = (List<Map<String, Object>>) gradeData.get("gradeList");
        // Each grade row keeps "rownum" and "fieldid" and gets "value" converted to the type named
        // inside fieldid; "rownum" must be present, since unboxing null throws.
        List<Map<String, Object>> retList = new ArrayList<>(10);
        for (Map<String, Object> gradeMap : gradeList) {
            Map<String, Object> dataMap = new HashMap<>(16);
            int rownum = (int) gradeMap.get("rownum");
            dataMap.put("rownum", rownum);
            String fieldid = (String) gradeMap.get("fieldid");
            dataMap.put("fieldid", fieldid);
            String value = (String) gradeMap.get("value");
            // 2.获取变量类型以及值
            // 解析数据组
            int index = fieldid.indexOf('-');
            if (index != -1) {
                // The type is the text between the first and last '-', e.g. "condition-<type>-12"
                // gives "<type>"; a fieldid with exactly one '-' puts the end before the start and
                // substring throws.
                String valueType = fieldid.substring(index + 1, fieldid.lastIndexOf('-'));
                if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc()) || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
                    // The stored text must be a valid number here, and for INTEGER below, or the
                    // conversion throws NumberFormatException.
                    dataMap.put("value", new BigDecimal(value));
                } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
                    dataMap.put("value", value);
                } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                    dataMap.put("value", Integer.valueOf(value));
                } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
                    try {
                        dataMap.put("value", SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd"));
                    } catch (ParseException e) {
                        // A failed date parse is logged and the row is kept without a "value" key,
                        // as are rows whose fieldid has no '-' or an unmatched type.
                        logger.error(e);
                    }
                }
            }
            retList.add(dataMap);
        }
        paramsMap.put("gradeDatas", retList);
    }

    /**
     * 处理支持项目结果值类型的数据，string类型会进行长度校验，超过长度进行提示，number类型会进行精度截取
     */
    public static Object dealSpItemValue(String uniqueCode, Object value, Map<String, ItemInfo> spItemInfoMap) {

        // A null map or value, or a code with no ItemInfo, returns the value untouched.
        if (spItemInfoMap == null || value == null) {
            return value;
        }
        ItemInfo itemInfo = spItemInfoMap.get(uniqueCode);
        if (itemInfo == null) {
            return value;
        }

        // string类型
        if (DataTypeEnum.STRING.getDbId() == itemInfo.getDataTypeId()) {
            // Length is measured on String.valueOf, so a non-string value is checked by its text
            // form; too long a value throws rather than being cut.
            if (String.valueOf(value).length() > itemInfo.getDataLength()) {
                String msg = ResManager.loadKDString("支持项目“{0}”的计算结果数据长度过长，超出了此支持项目设置的数据长度“{1}”。",
                        "FormulaParseUtils_0", "swc-hscs-business", itemInfo.getName(), itemInfo.getDataLength());
                throw new KDBizException(msg);
            }
        } else if (DataTypeEnum.NUMBERIC.getDbId() == itemInfo.getDataTypeId()) {
            // 精度
            BigDecimal val = null;
            if (value instanceof BigDecimal) {
                val = (BigDecimal) value;
            } else {
                // Non-BigDecimal values go through their string form, so non-numeric text throws
                // NumberFormatException.
                val = new BigDecimal(String.valueOf(value));
            }
            // Rounds to the item's scale with the mode mapped from its round setting, e.g. 12.345
            // at scale 2 gives 12.35 under HALF_UP or 12.34 under DOWN.
            value = val.setScale(itemInfo.getScale(), ItemDataUtils.getRoundingMode(itemInfo.getDataroundId()));
        }

        // Values of other data types, and string values within the limit, come back unchanged.
        return value;
    }

}
