/*
 * Evaluates salary-item formulas and collects their results, feeding formula functions with
 * values, data-grade lookups, fetched data and section dates. An item is treated as sectioned when
 * itemSectionMap gives it more than one section key, or one key other than the default. Sectioned
 * items read their inputs per section from sectionParamMap and store results per section in
 * itemSectionResultMap. sumItemResultValue then folds those into resultMap at the item's own
 * scale. For each item, isNotNeedHandled must run first, because it starts the timer and sets
 * isGetSectionResult, which addResultValue relies on. Data-grade functions convert amount
 * conditions and amount results between currencies, caching one exchange rate per ordered currency
 * pair.
 */
package kd.swc.hscs.business.cal.base;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.datagrade.calculation.CalculationHelper;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeCalculeUtil;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeMatchFailUtil;
import kd.swc.hscs.business.cal.fetchdata.helper.DataReaderCalHelper;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.cal.utils.FormulaParseUtils;
import kd.swc.hscs.common.vo.ItemInfo;
import kd.swc.hscs.common.vo.SalaryItemVO;
import kd.swc.hscs.common.vo.fetch.CalFetchConfigInfo;

/**
 * Relies on inherited state from ParentFormulaParse, such as params, resultMap,
 * itemSectionResultMap, isCalProration, isGetSectionResult, currentSectionKey and
 * salaryItemUniqueCode. All maps are mutated while formulas are evaluated, so one instance carries
 * the state of one evaluation run.
 */
public class FormulaParse extends ParentFormulaParse {

    private static final Log logger = LogFactory.getLog(FormulaParse.class);
    /**
     * Flag strings returned by getFirstSection and getLastSection.
     */
    private static final String YES = "Y";
    private static final String NO = "N";
    /**
     * Section key to (item code to value). The three sectioned getters read it, and it is handed
     * to the data fetch so fetched section values can land in it.
     */
    private Map<String, Map<String, Object>> sectionParamMap;
    /**
     * Item code to (section key to multiplier), used by convertItemValue. A missing item or
     * section means a factor of one.
     */
    private Map<String, Map<String, BigDecimal>> proportionMap;
    /**
     * Item code to its ordered list of section keys. checkItemIsSection and getItemSectionList
     * both fall back to defaultSectionList when an item is absent here.
     */
    private Map<String, List<String>> itemSectionMap;

    private boolean isSection;
    /**
     * Item code to SalaryItemVO, which supplies the scale, rounding mode and display name.
     * addFormulaConsumeTime and the section-date functions dereference it directly, so it must be
     * set before those run.
     */
    private Map<String, SalaryItemVO> uniqueCodeMap;
    /**
     * Items allowed to be evaluated. When it is null or empty, every item not already in resultMap
     * is skipped outside proration.
     */
    private HashSet<String> validUniqueCodeSet;
    /**
     * Fallback section list for items without sections. Its first entry also marks a
     * single-section item as not sectioned and is passed to the data fetch.
     */
    private List<String> defaultSectionList = Collections.singletonList("1@30");
    /**
     * Special-item values after normalisation by FormulaParseUtils. Read by getSPItemValue and
     * passed to the data fetch.
     */
    private Map<String,Object> spItemMap;
    private Map<String, ItemInfo> spItemInfoMap;
    /**
     * Codes that addSPItemValue will store. It is read without a null check, so setSpItemList must
     * be called first.
     */
    private List<String> spItemList;
    /**
     * Fetch item codes copied into a fresh set for each data fetch, so the fetch never receives
     * this list itself.
     */
    private List<String> ftItemCodeList;
    /**
     * Fetch configuration per FT_ item. The getters only trigger a fetch when this map is
     * non-empty.
     */
    private Map<String, CalFetchConfigInfo> fetchItemConfigMap;
    /**
     * Data already read by data readers. It seeds the map given to each fetch and is also passed
     * as its own argument.
     */
    private Map<String, Object> dataReaderDataMap;
    /**
     * Item code to the item codes it depends on. It is dereferenced for every sectioned item
     * outside proration, so it must be set when sectioning is used.
     */
    private Map<String, List<String>> slItemRelMap;
    Long calPersonId;
    Long calTaskId;
    /**
     * Task data read by key: calCurrencyId, exratetableId and exratedate for conversion, and
     * startDate and endDate for the first and last section checks.
     */
    private Map<String, Object> calTaskDataMap;
    /**
     * Exchange rates keyed "from@to" in the same order as the getExchangeRateInfo arguments. The
     * condition and result directions therefore cache separately. Only successful lookups are
     * cached, so a missing rate is looked up again on every call.
     */
    private Map<String, ExchangeRateInfo> exrateCacheMap = new HashMap<>(16);
    Long calRecordId;
    /**
     * Data-grade definitions per item code. Each value is a map read for name, failpolice,
     * conditionList and resultList.
     */
    private Map<String, Object> dmMap;
    /**
     * Start time in milliseconds of the current item, set by isNotNeedHandled and consumed by
     * addFormulaConsumeTime.
     */
    private long formulaStartTime;
    /**
     * Elapsed milliseconds per item name, or per code when the item is unknown. Two items with the
     * same name overwrite each other.
     */
    private Map<String, Long> formulaConsumeTiemMap;


    /**
     * Also initialises the inherited maps, so a fresh instance has no null result stores.
     * messageMap is a LinkedHashMap, which keeps messages in insertion order.
     */
    public FormulaParse() {
        super();
        params = new HashMap<>(16);
        resultMap = new HashMap<>(16);
        proportionMap = new HashMap<>(16);
        itemSectionMap = new HashMap<>(16);
        itemSectionResultMap = new HashMap<>(16);
        sectionParamMap = new HashMap<>(16);
        spItemMap = new HashMap<>(16);
        spItemInfoMap=new HashMap<>(16);
        dmMap = new HashMap<>(16);
        messageMap = new LinkedHashMap<>(16);
        slAndBsItemRelMap = new HashMap<>(16);
        formulaConsumeTiemMap = new HashMap<>(16);
    }

    /**
     * Returns the default list both when the map is null and when the item has no keys. A
     * non-sectioned item therefore still reports one section.
     */
    public List<String> getItemSectionList(String uniqueCode) {
        if (null == itemSectionMap) {
            return defaultSectionList;
        }

        List<String> sectionList = itemSectionMap.get(uniqueCode);
        if (null == sectionList || sectionList.size() == 0) {
            return defaultSectionList;
        }
        return sectionList;
    }

    /**
     * 判断是否需要获取分段计算项目数据
     */
    private void setIsGetSectionResultFlag(String uniqueCode) {

        // 分摊计算或非分段项目
        if (isCalProration || !this.checkItemIsSection(uniqueCode)) {
            // Proration never reuses section results, and a non-sectioned item has none to reuse.
            isGetSectionResult = false;
            return;
        }
        // uniqueCode 分段项目

        //依赖的分段项目
        List<String> dependSLItemList = slItemRelMap.get(uniqueCode);
        // 依赖的项目为空
        if (SWCListUtils.isEmpty(dependSLItemList)) {
            // An item with no recorded dependencies always recomputes through its formula.
            isGetSectionResult = false;
            return;
        }

        //被依赖项目的的分段数据是否已经计算得出
        boolean flag = true;
        // 取出依赖项目对应的分段数据，不是分段项目的没有分段数据
        List<String> tempList = null;
        // uniqueCode 分段项目的分段数据
        List<String> oriDataRangeList = this.getItemSectionList(uniqueCode);
        // The flag stays true only if every dependency is sectioned, already has section results,
        // and has exactly this item's number of section keys, all contained in its list. Example:
        // the item has [s1,s2] and dependency B has results over [s1,s2], so the flag is true. If
        // B has only [s1], the sizes differ and the flag is false.
        for (String dependSLItem : dependSLItemList) {
            //如果被依赖的项目不是分段项目或者 uniqueCode 项目中分段有项目没有计算过，则直接计算公式数据
            if (!this.checkItemIsSection(dependSLItem) || !itemSectionResultMap.containsKey(dependSLItem)) {
                flag = false;
                break;
            }
            // 取出依赖项目的分段计算结果数据分段
            tempList = this.getItemSectionList(dependSLItem);
            // 进入到这个分支中的依赖项目都是分段项目，而分段项目如果分段中都一定有分段数据，所以这里正常情况不会为空
            if (tempList == null) {
                flag = false;
                break;
            }
            // “你依赖项目的分段数据和我要获取的分段数据”都和“我的分段数据”比较，不一致就重新计算
            if (oriDataRangeList.size() != tempList.size() || !oriDataRangeList.containsAll(tempList)) {
                flag = false;
                break;
            }
        }
        // When true, convertItemValue skips proportion scaling for this item. Its inputs come from
        // dependency section results that addResultValue has already stored per section.
        isGetSectionResult = flag;
    }

    /**
     * Any parse failure is logged with the input string only, and the method returns null instead
     * of throwing.
     */
    public Date parseDate(String dateStr) {
        Date date = null;
        try {
            date = SWCDateTimeUtils.parseDate(dateStr);
        } catch (Exception e) {
            logger.error("parse date error, dateStr = {}", dateStr);
        }
        return date;
    }

    public String getFieldValueAsString(String uniqueCode, String sectionKey, String salaryItemUniqueCode) {
        // For FT_ items the fetch runs first and receives params and sectionParamMap, so a fetched
        // value can be read by the lookups below in the same call.
        if (uniqueCode.startsWith("FT_") && fetchItemConfigMap != null && fetchItemConfigMap.size() > 0) {
            this.invokeGetFetchItem(uniqueCode, checkItemIsSection(salaryItemUniqueCode));
        }

        //需要进行分段计算的项目
        if (checkItemIsSection(salaryItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                // 分摊取同期历史数据，只要清单有就可以，不要判断原项目是否分段
                if (isCalProration) {
                    return this.getFieldValueAsString(uniqueCode);
                }
                return null;
            }

            Object obj = sectionParamMap.get(uniqueCode);
            if (obj == null) {
                return null;
            }

            // Records that this value was read for this section before returning it. The value is
            // read only if present.
            addSlAndBsItemRelData(uniqueCode,sectionKey);
            return obj.toString();
        }

        // Non-sectioned items use the parent's plain lookup.
        return this.getFieldValueAsString(uniqueCode);
    }

    public String getSPItemValue(String uniqueCode) {
        if (spItemMap != null) {
            Object obj = spItemMap.get(uniqueCode);
            // Returns null both for an unknown code and for a stored null.
            return obj ==null ? null :obj.toString();
        }
        return null;
    }

    public void addSPItemValue(String uniqueCode, Object value) {
        // Codes not listed in spItemList are silently ignored.
        if (!spItemList.contains(uniqueCode)) {
            return;
        }
        if (value instanceof Date) {
            // Dates are stored as formatted strings before normalisation.
            value = SWCDateTimeUtils.format((Date) value);
        }
        value = FormulaParseUtils.dealSpItemValue(uniqueCode,value,spItemInfoMap);
        spItemMap.put(uniqueCode, value);
    }

    public BigDecimal dealSpItemValuePrecision(String uniqueCode, BigDecimal value){
           // The cast assumes dealSpItemValue hands back a BigDecimal for BigDecimal input.
           return (BigDecimal) FormulaParseUtils.dealSpItemValue(uniqueCode,value,spItemInfoMap);

    }

    /**
     * Unlike the string getter, there is no proration fallback when the section map is missing.
     */
    public BigDecimal getFieldValueAsBigDecimal(String uniqueCode, String sectionKey, String salaryItemUniqueCode) {
        if (uniqueCode.startsWith("FT_") && fetchItemConfigMap != null && fetchItemConfigMap.size() > 0) {
            this.invokeGetFetchItem(uniqueCode, checkItemIsSection(salaryItemUniqueCode));
        }
        //需要分段计算
        if (checkItemIsSection(salaryItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                return null;
            }
            Object obj = sectionParamMap.get(uniqueCode);
            if (obj == null) {
                return null;
            }

            addSlAndBsItemRelData(uniqueCode,sectionKey);
            // Parsing through toString accepts any stored type whose text is numeric. Non-numeric
            // text makes the BigDecimal constructor throw NumberFormatException.
            return new BigDecimal(obj.toString());
        }
        return this.getFieldValueAsBigDecimal(uniqueCode);
    }

    public Date getFieldValueAsDate(String uniqueCode, String sectionKey, String salaryItemUniqueCode) {
        if (uniqueCode.startsWith("FT_") && fetchItemConfigMap != null && fetchItemConfigMap.size() > 0) {
            this.invokeGetFetchItem(uniqueCode, checkItemIsSection(salaryItemUniqueCode));
        }
        //需要分段计算
        if (checkItemIsSection(salaryItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                return null;
            }
            Object obj = sectionParamMap.get(uniqueCode);
            if (obj == null) {
                return null;
            }
            // A non-Date value returns null and is not recorded as a section read.
            if (obj instanceof Date) {

                addSlAndBsItemRelData(uniqueCode,sectionKey);
                return (Date) obj;
            }
            return null;
        }
        return this.getFieldValueAsDate(uniqueCode);
    }

    /**
     * 判断是否是分段计算
     *
     * @return 是分段计算 true, 不是分段计算 false
     */
    private boolean checkItemIsSection(String uniqueCode) {
        // Sectioning needs both the global switch and a key list. Example with the default list
        // [d]: keys [d] give false, [k1] with k1 not equal to d gives true, and [k1,k2] give true.
        if (null == itemSectionMap || !isSection) {
            return false;
        }
        List<String> sectionKeyList = itemSectionMap.get(uniqueCode);
        if (sectionKeyList == null || sectionKeyList.size() == 0) {
            return false;
        }

        if (sectionKeyList.size() > 1) {
            return true;
        }
        if (SWCStringUtils.equals(defaultSectionList.get(0), sectionKeyList.get(0))) {
            return false;
        }
        return true;
    }

    /**
     * @description 计算结果处理，分段项目或分摊计算存到分段计算结果map ，非分段项目存到计算结果map
     */
    public void addResultValue(String uniqueCode, BigDecimal value, String sectionKey) {
        //分摊数据不需要注入
        if(!isCalProration){
            // Proration values keep their amount, and all other values are scaled by the section's
            // proportion first.
            value = convertItemValue(uniqueCode, value, sectionKey);
        }

        //该项目非分段计算项目，则走原来逻辑
        if (!(checkItemIsSection(uniqueCode)) && !isCalProration) {
            //精度处理
            value = dealItemDataScal(uniqueCode,value);

            //添加计算结果
            addResultValue(uniqueCode, value);

        } else {
            // 预处理有处理过这个项目, 这里直接忽略
            if (resultMap.containsKey(uniqueCode)) {
                // An item already present in resultMap keeps that value, and the new section value
                // is dropped.
                return;
            }
            //跳过空值的处理
            if (value == null) {
                // Null section values are not stored, so the sum later skips these sections
                // entirely.
                return;
            }
            // getOrDefault hands back a new map when the item has none yet; the put below stores
            // it.
            Map<String, Object> itemResultMap = itemSectionResultMap.getOrDefault(uniqueCode, new HashMap<>(16));

            // 处理精度
            value = value.setScale(CalUtils.getSystemDefaultScal(), RoundingMode.HALF_UP);

            //防止当前项目被关联的其他的项目的计算结果覆盖
            value = (BigDecimal) checkAndReturn(uniqueCode, sectionKey, value);

            // Section values are held at the system default scale. The item's own scale and
            // rounding apply only to the sum in sumItemResultValue.
            itemResultMap.put(sectionKey, value);
            itemSectionResultMap.put(uniqueCode, itemResultMap);

        }
    }

    /**
     * 根据比例调整金额
     *
     * @param uniqueCode 项目编码
     * @param value      值
     * @param sectionKey 分段id
     * @return 调整后的金额
     *
     */
    private BigDecimal convertItemValue(String uniqueCode, BigDecimal value, String sectionKey) {

        // Example: value 3000 with proportion 0.5 for this section returns 1500. A null value or
        // reused section results return the input unchanged.
        if (null == value || isGetSectionResult) {
            return value;
        }

        Map<String, BigDecimal> proportionMap = this.proportionMap.get(uniqueCode);
        BigDecimal proportion = null;
        if (null != proportionMap && null != proportionMap.get(sectionKey)) {
            proportion = proportionMap.get(sectionKey);
        } else {
            proportion = BigDecimal.ONE;
        }
        return proportion.multiply(value);
    }

    /**
     * 计算结果精度处理
     */
    private BigDecimal dealItemDataScal(String uniqueCode,BigDecimal value){
        // Rounding is skipped in proration and for items missing from uniqueCodeMap. Example:
        // 12.345 at scale 2 becomes 12.35 or 12.34, depending on the mode returned for the item's
        // dataroundId.
        if (null == value  || isCalProration || uniqueCodeMap == null) {
            return value;
        }
        SalaryItemVO item = uniqueCodeMap.get(uniqueCode);
        if(item == null){
            return value;
        }
        return value.setScale(item.getScale().intValue(), ItemDataUtils.getRoundingMode(item.getDataroundId()));
    }


    public void addResultValue(String uniqueCode, Date value, String sectionKey) {
        // Unlike the BigDecimal variant, null values are stored, and resultMap is not checked
        // first.
        if (isSection && checkItemIsSection(uniqueCode)) {
            Map<String, Object> itemResultMap = itemSectionResultMap.getOrDefault(uniqueCode, new HashMap<>(16));
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
            itemSectionResultMap.put(uniqueCode, itemResultMap);
        } else {
            addResultValue(uniqueCode, value);
        }
    }

    public void addResultValue(String uniqueCode, String value, String sectionKey) {
        // Same per-section storage as the Date variant. checkAndReturn keeps the first value
        // stored for a section.
        if (checkItemIsSection(uniqueCode)) {
            Map<String, Object> itemResultMap = itemSectionResultMap.getOrDefault(uniqueCode, new HashMap<>(16));
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
            itemSectionResultMap.put(uniqueCode, itemResultMap);
        } else {
            addResultValue(uniqueCode, value);
        }
    }

    /**
     * @param uniqueCode 项目编码
     * @description 分段计算结果累加
     */
    public void sumItemResultValue(String uniqueCode) {
        // Proration leaves section results unsummed and records no timing.
        if (isCalProration) {
            return;
        }

        BigDecimal result = null;
        Map<String, Object> itemResultMap = itemSectionResultMap.get(uniqueCode);
        // 分段计算项目异常就当成功计算项目处理，防止公式不取值这个项目的时候，项目结果丢失
        if (itemResultMap == null || itemResultMap.size() == 0) {
            // A sectioned item with no section results is still written, as a null result, to
            // resultMap. Non-sectioned items keep whatever addResultValue already stored.
            if (checkItemIsSection(uniqueCode)) {
                addResultValue(uniqueCode, result);
            }
            //记录公式耗时
            addFormulaConsumeTime(System.currentTimeMillis(),uniqueCode);
            return;
        }

        Object otherResult = null;
        // BigDecimal section values are added, and nulls are ignored. Example: sections 1500.00
        // and 1000.00 give 2500.00 before item rounding. Any other type replaces otherResult. With
        // several such values, the one kept depends on the map's iteration order.
        for (Map.Entry<String, Object> entry : itemResultMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (entry.getValue() instanceof BigDecimal) {
                if (result == null) {
                    result = BigDecimal.ZERO;
                }
                result = result.add((BigDecimal) entry.getValue());
            } else {
                otherResult = entry.getValue();
            }
        }
        if (otherResult != null) {
            // A date or text result goes straight into resultMap, bypassing addResultValue and
            // rounding.
            resultMap.put(uniqueCode, otherResult);
        } else {
            //精度处理
            result = dealItemDataScal(uniqueCode,result);
            addResultValue(uniqueCode, result);
        }

        addFormulaConsumeTime(System.currentTimeMillis(),uniqueCode);
    }

    private void addFormulaConsumeTime(long formulaEndTime,String uniqueCode){

        // Elapsed time runs from the last isNotNeedHandled call. It is keyed by display name when
        // the item is known.
        SalaryItemVO item = uniqueCodeMap.get(uniqueCode);
        long consumeTime = formulaEndTime - formulaStartTime;
        if(item == null){
            formulaConsumeTiemMap.put(uniqueCode, consumeTime);
        }else{
            formulaConsumeTiemMap.put(item.getName(), consumeTime);
        }
    }


    private Object checkAndReturn(String uniqueCode, String sectionKey, Object value) {
        // 分摊不需要以下的结果判断，防止分摊结果为空或者被覆盖
        if (isCalProration) {
            // Proration stores every value as given.
            return value;
        }

        Map<String, Object> itemDataMap = itemSectionResultMap.get(uniqueCode);
        // 在分段计算期间，无论什么情况，同一个sectionKey，都以第一次计算结果为准
        if (itemDataMap == null) {
            // With no section results yet for the item, the new value is taken.
            return value;
        }
        Object result = itemDataMap.get(sectionKey);
        if (result == null) {
            // An empty slot for this section also takes the new value.
            return value;
        }

        //直接返回，不需要做任何结果注入
        removeSlAndBsItemRelData(uniqueCode,sectionKey);
        return result;
    }

    public void setCurrentSectionKey(String sectionKey) {
        // Expected as "start@end", with both parts in yyyy-MM-dd, as split and parsed by
        // getProrationStartDate and getProrationEndDate.
        this.currentSectionKey = sectionKey;
    }



    /**
     * First validates the grade definition, then converts amount conditions inside params in
     * place, which changes the caller's array. It then evaluates, stops on a fail policy, picks
     * the requested result field from paramsMap, and converts an amount result to the task
     * currency.
     */
    public BigDecimal getDataGradeBigDecimalResult(String uniqueCode, String resultId, Object[] params) throws KDBizException {
        // 获取数据分级参数
        Map<String, Object> paramsMap = new HashMap<>(16);
        // An empty dmMap and a missing or empty entry for the item raise the same message.
        if (dmMap == null || dmMap.size() == 0) {
            String msg = ResManager.loadKDString("无法获取有效版本的数据分级。", "FormulaParse_2", "swc-hscs-business", new Object[0]);
            throw new KDBizException(msg);
        }

        Map<String, Object> gradeData = (Map<String, Object>)dmMap.get(uniqueCode);
        if (gradeData == null || gradeData.size() == 0) {
            String msg = ResManager.loadKDString("无法获取有效版本的数据分级。", "FormulaParse_2", "swc-hscs-business", new Object[0]);
            throw new KDBizException(msg);
        }
        // 数据分级条件金额换算，把换算值替换到params中
        exrateGradeConditionData(gradeData, params);


        // paramsMap is filled during evaluation and then read by getResultFieldId, so the order of
        // these two calls matters.
        Map<String,Object> resultMap = dataGradeCalResult(uniqueCode, params, paramsMap);
        if (resultMap == null || resultMap.size() == 0) {
            return null;
        }

        String result = (String)resultMap.get("result");
        // "stopCal" is what the fail policy returns when matching must halt. The message
        // template's %s is filled with the grade name.
        if (SWCStringUtils.equals(result, "stopCal")) {
            String gradeName = (String)gradeData.get("name");
            String msg = ResManager.loadKDString("数据分级[%s]匹配失败，停止计算。", "FormulaParse_1", "swc-hscs-business", new Object[0]);
            msg = String.format(Locale.ROOT, msg, gradeName);
            throw new KDBizException(msg);
        }

        String resultFieldId = FormulaParseUtils.getResultFieldId(resultId, paramsMap);
        // The value is only looked up here; it is not cast to BigDecimal directly.
        BigDecimal resultVal = DataGradeCalculeUtil.getBigDecimalVal(resultMap.get(resultFieldId));
        return exrateGradeResultData(gradeData, resultVal, resultId);
    }

    /**
     * 数据分级结果汇率转换
     */
    private BigDecimal exrateGradeResultData(Map<String, Object> gradeData, BigDecimal resultVal, String resultId) {
        // Only amount-type results with a configured currency are converted; anything else passes
        // through.
        if (resultVal == null) {
            return resultVal;
        }
        List<Map<String, Object>> resultList = (List<Map<String, Object>>)gradeData.get("resultList");
        if (resultList == null || resultList.size() == 0) {
            return resultVal;
        }

        Map<String, Object> resultMap = getResultValByResultId(resultList, resultId);
        if (resultMap == null || resultMap.size() == 0) {
            return resultVal;
        }

        String resultValTypeNumber = (String)resultMap.get("resultValTypeNumber");
        if (!SWCStringUtils.equals(resultValTypeNumber, DataGradeValueTypeEnum.AMOUNT.getCode())) {
            // 非金额类型，不用转换
            return resultVal;
        }

        String resultCurrencyIdStr = (String)resultMap.get("resultCurrencyId");
        if (SWCStringUtils.isEmpty(resultCurrencyIdStr)) {
            return resultVal;
        }

        return getDataGradeResultExrateData(Long.parseLong(resultCurrencyIdStr), resultVal);
    }

    private Map<String, Object> getResultValByResultId(List<Map<String, Object>> resultList, String resultId) {
        // When resultIds repeat, the last entry wins. An unknown id returns null, so the result
        // stays unconverted.
        Map<String, Map<String, Object>> resultMap = new HashMap<>(resultList.size());
        for (Map<String, Object> map : resultList) {
            String id = (String)map.get("resultId");
            resultMap.put(id, map);
        }

        return resultMap.get(resultId);
    }

    /**
     * Same validation and evaluation as the BigDecimal variant, but the text result is returned
     * without currency conversion.
     */
    public String getDataGradeStringResult(String uniqueCode, String resultId, Object[] params) throws KDBizException {
        // 获取数据分级参数
        Map<String, Object> paramsMap = new HashMap<>(16);
        if (dmMap == null || dmMap.size() == 0) {
            String msg = ResManager.loadKDString("无法获取有效版本的数据分级。", "FormulaParse_2", "swc-hscs-business", new Object[0]);
            throw new KDBizException(msg);
        }
        Map<String, Object> gradeData = (Map<String, Object>)dmMap.get(uniqueCode);
        if (gradeData == null || gradeData.size() == 0) {
            String msg = ResManager.loadKDString("无法获取有效版本的数据分级。", "FormulaParse_2", "swc-hscs-business", new Object[0]);
            throw new KDBizException(msg);
        }

        // 数据分级条件金额换算，把换算值替换到params中
        exrateGradeConditionData(gradeData, params);

        Map<String,Object> resultMap = dataGradeCalResult(uniqueCode, params, paramsMap);
        if (resultMap == null || resultMap.size() == 0) {
            return null;
        }

        String result = (String)resultMap.get("result");
        if (SWCStringUtils.equals(result, "stopCal")) {
            String gradeName = (String)gradeData.get("name");
            String msg = ResManager.loadKDString("数据分级[%s]匹配失败，停止计算。", "FormulaParse_1", "swc-hscs-business", new Object[0]);
            msg = String.format(Locale.ROOT, msg, gradeName);
            throw new KDBizException(msg);
        }
        String resultFieldId = FormulaParseUtils.getResultFieldId(resultId, paramsMap);
        return (String)resultMap.get(resultFieldId);
    }

    /**
     * Same validation and evaluation flow, but returns the result field as a Date.
     */
    public Date getDataGradeDateResult(String uniqueCode, String resultId, Object[] params) throws KDBizException {
        // 获取数据分级参数
        Map<String, Object> paramsMap = new HashMap<>(16);
        if (dmMap == null || dmMap.size() == 0) {
            String msg = ResManager.loadKDString("无法获取有效版本的数据分级。", "FormulaParse_2", "swc-hscs-business", new Object[0]);
            throw new KDBizException(msg);
        }
        Map<String, Object> gradeData = (Map<String, Object>)dmMap.get(uniqueCode);
        if (gradeData == null || gradeData.size() == 0) {
            String msg = ResManager.loadKDString("无法获取有效版本的数据分级。", "FormulaParse_2", "swc-hscs-business", new Object[0]);
            throw new KDBizException(msg);
        }
        // 数据分级条件金额换算，把换算值替换到params中
        exrateGradeConditionData(gradeData, params);

        Map<String,Object> resultMap = dataGradeCalResult(uniqueCode, params, paramsMap);
        if (resultMap == null || resultMap.size() == 0) {
            return null;
        }

        String result = (String)resultMap.get("result");
        if (SWCStringUtils.equals(result, "stopCal")) {
            String gradeName = (String)gradeData.get("name");
            String msg = ResManager.loadKDString("数据分级[%s]匹配失败，停止计算。", "FormulaParse_1", "swc-hscs-business", new Object[0]);
            msg = String.format(Locale.ROOT, msg, gradeName);
            throw new KDBizException(msg);
        }
        String resultFieldId = FormulaParseUtils.getResultFieldId(resultId, paramsMap);
        Date parsedDate = null;
        try {
            Object resultDate = resultMap.get(resultFieldId);
            // A stored Date is returned as is, and anything else is parsed from its string form. A
            // ParseException is logged and null is returned.
            if (resultDate instanceof Date) {
                parsedDate = (Date) resultDate;
            } else {
                parsedDate = SWCDateTimeUtils.parseDate(resultMap.get(resultFieldId)+"");
            }

        } catch (ParseException exception) {
            logger.error("date parse error", exception);
        }
        return parsedDate;
    }

    /**
     * 条件金额类型，非基准币种的进行转换，
     * @param gradeCurrencyId 数据分级币种id
     * @param gradeCurrencyAmtp 数据分级币种精度
     */
    private BigDecimal getDataGradeConditionExrateData(Long gradeCurrencyId, Integer gradeCurrencyAmtp, BigDecimal value) {
        // Returns the input unchanged when task data, the grade currency, the task currency or a
        // rate is missing, or when both currencies match. Otherwise it converts and rounds half-up
        // to the condition's precision.
        logger.info("start getDataGradeConditionExrateData gradeCurrencyId is {}, gradeCurrencyAmtp is {}, value is {}",
                gradeCurrencyId, gradeCurrencyAmtp, value);
        if (calTaskDataMap == null || calTaskDataMap.size() == 0) {
            // 计算任务数据没有，不进行转换
            return value;
        }
        if (gradeCurrencyId == null) {
            // 数据分级币种没有，
            return value;
        }
        Long calCurrencyId = (Long)calTaskDataMap.get("calCurrencyId");
        if (calCurrencyId == null) {
            // 计算任务币种 没有，不进行转换
            return value;
        }
        Long exratetableId = (Long)calTaskDataMap.get("exratetableId");
        Date exratedate = (Date)calTaskDataMap.get("exratedate");
        if (gradeCurrencyId.longValue() == calCurrencyId.longValue()) {
            return value;
        }
        //汇率换算：数据分级币种转计算任务币种
        String key = calCurrencyId + "@" + gradeCurrencyId;
        // Key order matches the lookup's argument order, task currency then grade currency.
        ExchangeRateInfo info = exrateCacheMap.get(key);
        if (null == info) {
            info = ExchangeRateHelper.getExchangeRateInfo(calCurrencyId,gradeCurrencyId,exratetableId,exratedate);
            if (null != info) {
                exrateCacheMap.put(key, info);
            } else {
                logger.error("Formulaparse getDataGradeConditionExrateData null,calCurrencyId={},gradeCurrencyId={}",
                        calCurrencyId, gradeCurrencyId);
            }
        }
        if (null != info) {
            // For example, 100 with a direct rate of 7 gives 14.285714285714285714, and with
            // precision 2 that becomes 14.29.
            if (info.getQuoteType()) {
                //直接标价：除以汇率
                value = value.divide(info.getExchangeRate(),18,BigDecimal.ROUND_DOWN);
            }else {
                // Indirect quote: multiply by the rate. Example: 100 at rate 0.5 gives 50, then
                // scale applies.
                value = value.multiply(info.getExchangeRate());
            }
            //汇率金额精度
            value = value.setScale(gradeCurrencyAmtp, BigDecimal.ROUND_HALF_UP);
            logger.info("end getDataGradeConditionExrateData gradeCurrencyId is {}, gradeCurrencyAmtp is {}, value is {}",
                    gradeCurrencyId, gradeCurrencyAmtp, value);
        }
        return value;
    }

    /**
     * 汇率转换：数据分级结果币种转基准币种 本币*汇率 或者 本币/汇率
     * @param gradeCurrencyId 数据分级 结果子集币种id
     */
    private BigDecimal getDataGradeResultExrateData(Long gradeCurrencyId, BigDecimal value) {
        // Same guards as the condition conversion, but the result is not rounded. A direct quote
        // leaves up to 18 decimals, truncated.
        if (calTaskDataMap == null || calTaskDataMap.size() == 0) {
            // 计算任务数据没有，不进行转换
            logger.info("calTaskDataMap is null or empty");
            return value;
        }
        if (gradeCurrencyId == null) {
            // 数据分级结果子集币种id没有， 不进行转换
            logger.info("gradeCurrencyId is null");
            return value;
        }
        Long calCurrencyId = (Long)calTaskDataMap.get("calCurrencyId");
        if (calCurrencyId == null) {
            // 计算任务币种 没有，不进行转换
            logger.info("calCurrencyId is null");
            return value;
        }
        Long exratetableId = (Long)calTaskDataMap.get("exratetableId");
        Date exratedate = (Date)calTaskDataMap.get("exratedate");
        if (gradeCurrencyId.longValue() == calCurrencyId.longValue()) {
            // 基准币种跟任务币种，一样就不转换
            return value;
        }


        //汇率换算：数据分级结果币种转计算任务币种
        String key = gradeCurrencyId + "@" + calCurrencyId;
        // The key is grade currency then task currency, the reverse of the condition path, so the
        // two rate directions never share an entry.
        ExchangeRateInfo info = exrateCacheMap.get(key);
        if (null == info) {
            info = ExchangeRateHelper.getExchangeRateInfo(gradeCurrencyId,calCurrencyId,exratetableId,exratedate);
            if (null != info) {
                exrateCacheMap.put(key, info);
            } else {
                logger.error("Formulaparse getDataGradeResultExrateData null,calCurrencyId={},gradeCurrencyId={}",
                        calCurrencyId, gradeCurrencyId);
            }
        }
        if (null != info) {
            // Direct quote divides and truncates at 18 decimals; indirect quote multiplies with no
            // rounding.
            if (info.getQuoteType()) {
                //直接标价：除以汇率
                value = value.divide(info.getExchangeRate(),18,BigDecimal.ROUND_DOWN);
            }else {
                value = value.multiply(info.getExchangeRate());
            }
        }
        return value;
    }

    /**
     * 数据分级 转换条件金额
     * @param gradeData 数据分级数据
     * @param params 公式函数参数
     */
    private void exrateGradeConditionData(Map<String, Object> gradeData,Object[] params){
        // params[i] is matched to conditionList entry i, so params must have at least as many
        // entries as there are conditions.
        List<Map<String, Object>> conditionData = (List<Map<String, Object>>)gradeData.get("conditionList");
        if(conditionData == null || conditionData.size() <= 0){
            return;
        }
        // Only amount conditions whose argument is a BigDecimal and whose currency is configured
        // are replaced. Other arguments stay untouched.
        for (int i=0; i<conditionData.size(); i++) {
            Map<String, Object> conditionMap = conditionData.get(i);
            String conditionValType = (String)conditionMap.get("conditionValType");
            // 数据分级条件类型不是金额，直接跳过
            if (!SWCStringUtils.equals(conditionValType, DataGradeValueTypeEnum.AMOUNT.getCode())) {
                continue;
            }

            Object valueObj = params[i];
            // 非数字，跳过
            if (!(valueObj instanceof BigDecimal)) {
                continue;
            }
            // 获取数据分级条件设置中 金额类型所属币种id
            String conditionCurrencyIdStr = (String)conditionMap.get("conditionCurrencyId");
            if (SWCStringUtils.isEmpty(conditionCurrencyIdStr)) {
                // 没有配置币种
                continue;
            }
            // 获取条件金额精度
            Integer conditionCurrencyAmtp = (Integer)conditionMap.get("conditionCurrencyAmtp");
            // 汇率转换：数据分级条件币种转计算任务币种
            BigDecimal value = (BigDecimal)valueObj;
            BigDecimal exrateVal = getDataGradeConditionExrateData(Long.parseLong(conditionCurrencyIdStr),
                    conditionCurrencyAmtp,value);
            if (exrateVal != null) {
                // 把汇率转换结果替换到数据分级入参中
                params[i] = exrateVal;
            }
        }
    }

    private Map<String,Object> dataGradeCalResult(String uniqueCode, Object[] params,Map<String, Object> paramsMap) throws KDBizException{
        // The grade entry is assumed present, because every caller checks dmMap before calling.
        Map<String, Object> gradeData = (Map<String, Object>)dmMap.get(uniqueCode);
        Map<String, Object> resultMap = new HashMap<>(16);

        // 条件值有为null，就无法分级，直接执行匹配失败
        if (dataGradeConditionValIsNull(params)) {
            String failPolicy = (String)gradeData.get("failpolice");
            FormulaParseUtils.buildResultData(paramsMap,gradeData);
            List<Map<String, Object>> resultDatas = (List<Map<String, Object>>)paramsMap.get("resultDatas");
            DataGradeMatchFailUtil.matchFailAction(resultMap, failPolicy, resultDatas);
            return resultMap;
        }


        // Normal path: paramsMap is filled from params and the grade, then CalculationHelper
        // produces the result map.
        FormulaParseUtils.getDataGradeParams(params,paramsMap,gradeData);
        return CalculationHelper.calculation(paramsMap);
    }

    private boolean dataGradeConditionValIsNull(Object[] params) {
        // A single null argument is enough to force the fail policy.
        for (Object param : params) {
            if (param == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据数据提供项里配置的信息，去获取取数数据
     *
     * @param uniqueCode 项目编码
     * @param isSection  是否需要分段
     */
    public void invokeGetFetchItem(String uniqueCode, boolean isSection) {

        CalFetchConfigInfo fetchConfigInfo = fetchItemConfigMap.get(uniqueCode);
        // Nothing is fetched unless the item has a config that is marked for calculation fetch.
        if(fetchConfigInfo != null && fetchConfigInfo.getCalculationfetch() ){
            Set<String> fetchItemCodeSet = new HashSet<>(16);
            if (!SWCListUtils.isEmpty(ftItemCodeList)) {
                fetchItemCodeSet.addAll(ftItemCodeList);
            }

            Map<String, Object> dataMap = new HashMap<>(16);
            if (dataReaderDataMap != null) {
                // Reader data goes in first and params are added on top, so already computed item
                // values win on matching keys.
                dataMap.putAll(dataReaderDataMap);
            }
            // 存放已经计算完成的所有薪酬项目
            dataMap.putAll(params);

            try {
                // Passes both the merged map and the original maps, with the current section key
                // and sectioning flag, so the fetch works in the right section.
                DataReaderCalHelper.invokeDataFetch(dataMap, fetchItemCodeSet, uniqueCode, fetchItemConfigMap.get(uniqueCode),
                        params, spItemMap, calPersonId, calTaskId, dataReaderDataMap, currentSectionKey,
                        sectionParamMap, isSection, defaultSectionList.get(0));
            } catch (ParseException e) {
                logger.info("ftUnquecode = {},msg={}",uniqueCode,e.getMessage());
                // Only a ParseException is wrapped as a business error; other exceptions propagate
                // unchanged.
                throw new KDBizException(e, new ErrorCode("",ResManager.loadKDString("取数项目取数失败。", "FormulaParse_7", "swc-hscs-business", new Object[0])), new Object[0]);
            }
        }
    }

    /**
     * 判断项目是否不需要计算
     *
     * @param slUniqueCode 项目编码
     * @return 是否不需要计算
     */
    protected boolean isNotNeedHandled(String slUniqueCode) {
        // Must be called for each item before its formula runs. It starts the timer for
        // addFormulaConsumeTime and sets isGetSectionResult for addResultValue.
        formulaStartTime = System.currentTimeMillis();
        setIsGetSectionResultFlag(slUniqueCode);
        // An item already in resultMap is always processed.
        if (resultMap.containsKey(slUniqueCode)) {
            return false;
        }
        // In proration every item is processed. Otherwise an item is skipped unless
        // validUniqueCodeSet contains it.
        return !isCalProration && (validUniqueCodeSet == null || validUniqueCodeSet.size() == 0
                || !validUniqueCodeSet.contains(slUniqueCode));
    }

    /**
     * 返回分段开始时间（函数）
     */
    public Date getProrationStartDate() {
        // Outside proration the message needs the current item's name, so salaryItemUniqueCode
        // must be present in uniqueCodeMap.
        String msg = null;
        if (isCalProration) {
            msg = ResManager.loadKDString("获取分段开始日期失败。", "FormulaParse_5",
                    "swc-hscs-business", new Object[0]);
        } else {
            msg = ResManager.loadKDString("获取薪酬项目“{0}”的分段开始日期失败。", "FormulaParse_3",
                    "swc-hscs-business", new Object[]{uniqueCodeMap.get(salaryItemUniqueCode).getName()});
        }
        // An empty section key fails with the message chosen above.
        if (SWCStringUtils.isEmpty(this.currentSectionKey)) {
            logger.error("uniqueCode = {},currentSectionKey is empty", salaryItemUniqueCode);
            throw new KDBizException(msg);
        }
        // The part before "@" is the start date, parsed as yyyy-MM-dd. A malformed date is
        // rethrown as a business error with the same message.
        String[] sectionArray = this.currentSectionKey.split("@");
        try {
            return SWCDateTimeUtils.parseDate(sectionArray[0], "yyyy-MM-dd");
        } catch (ParseException ex) {
            logger.error("uniqueCode = {}", salaryItemUniqueCode);
            logger.error("parseDate error,", ex);
            throw new KDBizException(ex,
                    new ErrorCode("", msg), new Object[0]);
        }
    }

    /**
     * 返回分段结束时间（函数）
     */
    public Date getProrationEndDate() {
        // Mirrors getProrationStartDate, using the second part of the section key.
        String msg = null;
        if (isCalProration) {
            msg = ResManager.loadKDString("获取分段结束日期失败。", "FormulaParse_6",
                    "swc-hscs-business", new Object[0]);
        } else {
            msg = ResManager.loadKDString("获取薪酬项目“{0}”的分段结束日期失败。", "FormulaParse_4",
                    "swc-hscs-business", new Object[]{uniqueCodeMap.get(salaryItemUniqueCode).getName()});
        }
        if (SWCStringUtils.isEmpty(this.currentSectionKey)) {
            logger.error("uniqueCode = {},currentSectionKey is empty", salaryItemUniqueCode);
            throw new KDBizException(msg);
        }
        // A key without "@" has no second part, so the index access throws before the date is
        // parsed.
        String[] sectionArray = this.currentSectionKey.split("@");
        try {
            return SWCDateTimeUtils.parseDate(sectionArray[1], "yyyy-MM-dd");
        } catch (ParseException ex) {
            logger.error("uniqueCode = {}", salaryItemUniqueCode);
            logger.error("parseDate error,", ex);
            throw new KDBizException(ex,
                    new ErrorCode("", msg), new Object[0]);
        }
    }

    /**
     * 当前分段开始日期是否为计算任务开始日期
     */
    public String getFirstSection() {
        // Returns "Y" when the current section starts on the task's startDate, else "N". The
        // comparison uses the inherited isEqual.
        Date prorationStartDate = this.getProrationStartDate();
        Date startDate = (Date) calTaskDataMap.get("startDate");
        if (isEqual(startDate, prorationStartDate)) {
            return YES;
        }
        return NO;
    }

    /**
     * 当前分段结束日期是否为计算任务结束日期
     */
    public String getLastSection() {
        // Returns "Y" when the current section ends on the task's endDate, else "N".
        Date prorationEndDate = this.getProrationEndDate();
        Date endDate = (Date) calTaskDataMap.get("endDate");
        if (isEqual(endDate, prorationEndDate)) {
            return YES;
        }
        return NO;
    }

    public Map<String, CalFetchConfigInfo> getFetchItemConfigMap() {
        return fetchItemConfigMap;
    }

    public void setFetchItemConfigMap(Map<String, CalFetchConfigInfo> fetchItemConfigMap) {
        this.fetchItemConfigMap = fetchItemConfigMap;
    }

    public List<String> getFtItemCodeList() {
        return ftItemCodeList;
    }

    public void setFtItemCodeList(List<String> ftItemCodeList) {
        this.ftItemCodeList = ftItemCodeList;
    }

    public void setDmMap(Map<String, Object> dmMap) {
        this.dmMap = dmMap;
    }

    public void setSection(boolean section) {
        isSection = section;
    }

    @Override
    public void setCalProration(boolean calProration) {
        isCalProration = calProration;
    }

    public Map<String, SalaryItemVO> getUniqueCodeMap() {
        return uniqueCodeMap;
    }

    public void setUniqueCodeMap(Map<String, SalaryItemVO> uniqueCodeMap) {
        this.uniqueCodeMap = uniqueCodeMap;
    }

    public void setValidUniqueCodeSet(HashSet<String> validUniqueCodeSet) {
        this.validUniqueCodeSet = validUniqueCodeSet;
    }

    public void setSectionParamMap(Map<String, Map<String, Object>> sectionParamMap) {
        // A null argument becomes an empty map, so the sectioned getters can call get without a
        // null check.
        if (null == sectionParamMap) {
            sectionParamMap = new HashMap<>(16);
        }
        this.sectionParamMap = sectionParamMap;
    }

    public Map<String, Map<String, Object>> getSectionParamMap() {
        return sectionParamMap;
    }

    public void setSpItemList(List<String> spItemList) {
        // A null argument becomes an empty list, which makes addSPItemValue ignore every code.
        if (null == spItemList) {
            spItemList = new ArrayList<>();
        }
        this.spItemList = spItemList;
    }

    public Map<String, Map<String, BigDecimal>> getProportionMap() {
        return proportionMap;
    }

    public void setProportionMap(Map<String, Map<String, BigDecimal>> proportionMap) {
        // Unlike the other map setters, null is stored as given. convertItemValue would then fail
        // for sectioned items with a non-null value.
        this.proportionMap = proportionMap;
    }

    public Map<String, List<String>> getItemSectionMap() {
        return itemSectionMap;
    }

    public void setItemSectionMap(Map<String, List<String>> itemSectionMap) {
        // A null argument becomes an empty map, so every item reads as unsectioned.
        if (null == itemSectionMap) {
            itemSectionMap = new HashMap<>(16);
        }
        this.itemSectionMap = itemSectionMap;
    }

    public Map<String, Map<String, Object>> getItemSectionResultMap() {
        return itemSectionResultMap;
    }

    public Map<String,Object>  getSpItemMap() {
        return spItemMap;
    }

    public void setSpItemMap(Map<String, Object> assItemMap) {
        // A null argument becomes an empty map, so addSPItemValue can always put into it.
        if (null == assItemMap) {
            assItemMap = new HashMap<>(16);
        }
        spItemMap = assItemMap;
    }

    public Map<String, Object> getDataReaderDataMap() {
        return dataReaderDataMap;
    }

    public void setDataReaderDataMap(Map<String, Object> dataReaderDataMap) {
        this.dataReaderDataMap = dataReaderDataMap;
    }

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public Map<String, Object> getCalTaskDataMap() {
        return calTaskDataMap;
    }

    public void setCalTaskDataMap(Map<String, Object> calTaskDataMap) {
        this.calTaskDataMap = calTaskDataMap;
    }

    public Long getCalRecordId() {
        return calRecordId;
    }

    public void setCalRecordId(Long calRecordId) {
        this.calRecordId = calRecordId;
    }

    /**
     * Must hold at least one entry, because checkItemIsSection and invokeGetFetchItem read its
     * first element.
     */
    public void setDefaultSectionList(List<String> defaultSectionList) {
        this.defaultSectionList = defaultSectionList;
    }

    public void setSlItemRelMap(Map<String, List<String>> slItemRelMap) {
        // Needed whenever sectioned items are evaluated outside proration, because
        // setIsGetSectionResultFlag reads it without a null check.
        this.slItemRelMap = slItemRelMap;
    }

    public void setSpItemInfoMap(Map<String,ItemInfo> spItemInfoMap) {
        this.spItemInfoMap =spItemInfoMap;
    }

    public Map<String, Long> getFormulaConsumeTiemMap() {
        return formulaConsumeTiemMap;
    }

    public void setFormulaConsumeTiemMap(Map<String, Long> formulaConsumeTiemMap) {
        // Replaces the map that sumItemResultValue writes into, so the caller can collect timings
        // across instances.
        this.formulaConsumeTiemMap = formulaConsumeTiemMap;
    }
}
