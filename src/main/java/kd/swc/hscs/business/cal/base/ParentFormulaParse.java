/*
 * Evaluates payroll formulas at runtime: it reads input values from params and earlier results
 * from resultMap, stores new results, and offers arithmetic and comparison helpers that tolerate
 * null. Each numeric result it stores, and each BS_ parameter it reads, is pushed through the
 * member lists in accMemberMap into the matching AccDetailsVO accumulators. Each value is scaled
 * by the member percentage and then added or subtracted, and members the detail already marks as
 * used are skipped. Reads of BS_ values are also recorded per salary item and section in
 * slAndBsItemRelMap. clone gives a shallow copy, so a copy shares all these maps with the object
 * it came from.
 */
package kd.swc.hscs.business.cal.base;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;
import kd.swc.hscs.common.vo.acc.AccInfo;
import kd.swc.hscs.common.vo.acc.AccMemberInfo;

/**
 * 公式解析父类
 *
 */
public class ParentFormulaParse implements Cloneable {

    /**
     * Used by clone to log a failed copy and by outputErrorMessage to log the salary item code
     * before throwing.
     */
    private static final Log log = LogFactory.getLog(ParentFormulaParse.class);

    // 上下文参数
    protected Map<String, Object> params;
    // 公式计算结果
    protected Map<String, Object> resultMap;

    // 记录分区项目计算结果
    protected Map<String, Map<String, Object>> itemSectionResultMap;

    // 上下文 薪酬累计项明细
    protected Map<String, AccDetailsVO> accDetailsMap;
    // 上下文 薪酬累计项成员信息
    protected Map<String, List<AccMemberInfo>> accMemberMap;
    // 记录 本次计算过程中已经使用过的校勘值，防止重复
    protected Map<String, BigDecimal> usedBsItemMap;
    /**
     * Key under which slAndBsItemRelMap records references and messageMap collects prompts for the
     * item being evaluated.
     */
    protected String salaryItemUniqueCode;
    /**
     * Passed to AccDetailsVO.memberUsed so that each member application is tagged with this block.
     */
    protected String calBlock;
    // 是否分摊计算
    protected boolean isCalProration;
    // 当前计算区间
    protected String currentSectionKey;
    /**
     * When true, getResultValueAsBigDecimal reads itemSectionResultMap for currentSectionKey
     * instead of resultMap; it defaults to false.
     */
    protected boolean isGetSectionResult = false;
    //输出提示信息集合,key为指标唯一键,value为多个提示信息
    protected Map<String, List<String>> messageMap;
    // 存储本次计算流程中校勘项在薪酬项中的引用关系
    protected Map<String, Map<String, Set<String>>> slAndBsItemRelMap;

    /**
     * Object.clone copies fields shallowly, so the clone and the original share params, resultMap
     * and the accumulator maps; the catch only returns null if the copy fails, and this class
     * implements Cloneable.
     */
    @Override
    public Object clone() {
        Object object = null;
        try {
            object = super.clone();
        } catch (CloneNotSupportedException e) {
            log.error(e);
        }
        return object;
    }

    /**
     * Does nothing in this class.
     */
    public void calculate() {
    }
    public Map<String, Map<String, Set<String>>> getSlAndBsItemRelMap() {
        return slAndBsItemRelMap;
    }

    /**
     * Unlike most map setters here, the value is stored as given, null included;
     * addSlAndBsItemRelData and removeSlAndBsItemRelData read it directly, so it must be set
     * before a BS_ field is read or a result is written.
     */
    public void setSlAndBsItemRelMap(Map<String, Map<String, Set<String>>> slAndBsItemRelMap) {
        this.slAndBsItemRelMap = slAndBsItemRelMap;
    }

    public String getSalaryItemUniqueCode() {
        return salaryItemUniqueCode;
    }

    public void setSalaryItemUniqueCode(String salaryItemUniqueCode) {
        this.salaryItemUniqueCode = salaryItemUniqueCode;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * A null argument is replaced by an empty map, so later lookups return null rather than
     * throwing.
     */
    public void setParams(Map<String, Object> params) {
        if (null == params) {
            params = new HashMap<>(16);
        }
        this.params = params;
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<String, Object> resultMap) {
        if (null == resultMap) {
            resultMap = new HashMap<>(16);
        }
        this.resultMap = resultMap;
    }

    /**
     * 获取元素值
     *
     * @param uniqueCode 薪酬累计项编码
     * @return 元素值
     */
    public BigDecimal getAccValueAsBigDecimal(String uniqueCode) {
        // Value rules: a missing detail gives zero, and otherwise the value is initValue plus
        // currentValue. Example: init 100 and current 20 give 120, but under strategy "2" the
        // result is 100.
        if (accDetailsMap != null) {
            AccDetailsVO accDetails = accDetailsMap.get(uniqueCode);
            if (accDetails == null) {
                return BigDecimal.ZERO;
            }
            // 如果只用于公式使用，则直接返回初始值加当前值
            if (accDetails.isOnlyFormulaUse()) {
                return accDetails.getInitValue().add(accDetails.getCurrentValue());
            }
            // 没有薪酬累计项信息时，直接返回初始值加当前值
            if (accDetails.getAccInfo() == null) {
                return accDetails.getInitValue().add(accDetails.getCurrentValue());
            }
            // 更新策略为3时，遍历成员重新累加当前值
            if (SWCStringUtils.equals("3", accDetails.getAccInfo().getUpdateStrategy())) {
                // Strategy "3" first folds every used member's current value into currentValue;
                // dealItemValue skips members the detail already marks as used, so repeated reads
                // do not add them twice.
                this.sumAccMemberValue(accDetails);
            }

            // 更新策略为2时，只返回初始值
            if (SWCStringUtils.equals("2", accDetails.getAccInfo().getUpdateStrategy())) {
                return accDetails.getInitValue();
            }
            return accDetails.getInitValue().add(accDetails.getCurrentValue());
        }
        return BigDecimal.ZERO;
    }

    /**
     * Member type "1" takes its value from the stored formula results, and any other type takes it
     * from the BS_ values already consumed; a member with no value yet is ignored by
     * dealItemValue.
     */
    private void sumAccMemberValue(AccDetailsVO accDetails) {
        AccInfo accInfo = accDetails.getAccInfo();
        if (SWCListUtils.isEmpty(accInfo.getMemberInfoList())) {
            return;
        }
        for (AccMemberInfo info : accInfo.getMemberInfoList()) {
            if (!info.isUsed()) {
                continue;
            }
            BigDecimal itemValue;
            if (SWCStringUtils.equals(info.getMemberType(), "1")) {
                itemValue = (BigDecimal) resultMap.get(info.getSlUniqueCode());
            } else {
                itemValue = usedBsItemMap.get(info.getBsUniqueCode());
            }
            dealItemValue(info, accDetails, itemValue, calBlock);
        }
    }

    /**
     * Applies one member's share to an accumulator. Null values, a missing detail, and members
     * that are unused or already marked used leave it unchanged.
     */
    public static void dealItemValue(AccMemberInfo info, AccDetailsVO accDetails, BigDecimal itemValue, String calBlock) {
        if (itemValue == null || accDetails == null || !info.isUsed()) {
            return;
        }

        if (accDetails.isMemberUsed(info.getMemberKey())) {
            return;
        }
        // 按成员比例折算
        itemValue = itemValue.multiply(info.getPercentFixVal()).multiply(new BigDecimal("0.01"));
        if (SWCStringUtils.equals(info.getOperator(), "1")) {

            accDetails.setCurrentValue(accDetails.getCurrentValue().add(itemValue));
        } else {
            accDetails.setCurrentValue(accDetails.getCurrentValue().subtract(itemValue));
        }
        // 记录成员在本区间已使用
        accDetails.memberUsed(info.getMemberKey(), calBlock);

    }

    /**
     * Routes a freshly known item value to every accumulator that lists the item as a member.
     * itemType "BS" marks a checked value, which is consumed at most once.
     */
    protected void sumItemValueForMemberIsUpdate(String uniqueCode, BigDecimal itemValue, String itemType) {
        if (isCalProration) {
            // 分摊计算时不更新薪酬累计项
            return;
        }
        // 校勘值只累计一次
        if (SWCStringUtils.equals(itemType, "BS")) {
            if (usedBsItemMap.containsKey(uniqueCode)) {
                return;
            }

            // 记录成员已经使用过的校勘值
            usedBsItemMap.put(uniqueCode, itemValue);
        }

        List<AccMemberInfo> memberList = getAccMemberMap().get(uniqueCode);
        // A zero value would change nothing, so it returns early; accMemberMap and accDetailsMap
        // must have been set, since both are read without null checks.
        if (memberList == null || memberList.size() == 0 ||
                itemValue == null || BigDecimal.ZERO.compareTo(itemValue) == 0 ||
                accDetailsMap.size() == 0) {
            return;
        }

        for (AccMemberInfo info : memberList) {
            ParentFormulaParse.dealItemValue(info, accDetailsMap.get(info.getUniqueCode()), itemValue, calBlock);
        }

    }

    /**
     * 返回字符串类型元素值
     **/
    public String getFieldValueAsString(String uniqueCode) {
        if (params != null) {
            Object obj = params.get(uniqueCode);
            if (obj == null) {
                return null;
            }
            // A reference is recorded only when a value exists, so absent parameters do not appear
            // in slAndBsItemRelMap.
            this.addSlAndBsItemRelData(uniqueCode, currentSectionKey);
            return obj.toString();
        }
        return null;
    }

    /**
     * 记录本次计算过程中 各个计算区间 薪酬项对于校勘项的引用关系
     *
     * @param bsUniqueCode        校勘项唯一编码
     * @param currentSectionKey   分段计算区间
     */
    protected void addSlAndBsItemRelData(String bsUniqueCode, String currentSectionKey) {
        // Builds the nested map salary item → section key → set of BS_ codes. The set removes
        // duplicates, so reading the same code twice in one section stores it once.
        if (!bsUniqueCode.startsWith("BS_") || isCalProration) {
            // 非校勘项或分摊计算时不记录引用关系
            return;
        }
        Map<String, Set<String>> sectionRelMap = this.slAndBsItemRelMap.get(this.salaryItemUniqueCode);
        if (sectionRelMap == null) {
            sectionRelMap = new HashMap<>(16);
            this.slAndBsItemRelMap.put(this.salaryItemUniqueCode, sectionRelMap);
        }

        Set<String> bsItemSet = sectionRelMap.get(currentSectionKey);
        if (bsItemSet == null) {
            bsItemSet = new HashSet<>(16);
            sectionRelMap.put(currentSectionKey, bsItemSet);
        }
        bsItemSet.add(bsUniqueCode);
    }

    /**
     * 移除薪酬项在指定区间的引用关系 用于 薪酬项的值覆写
     *
     * @param salaryItemUniqueCode  薪酬项编码
     * @param currentSectionKey     时段分类
     */
    protected void removeSlAndBsItemRelData(String salaryItemUniqueCode, String currentSectionKey) {

        // Dropping only the given section keeps references made in other sections; the outer entry
        // is removed once it has no sections, so empty inner maps do not linger.
        Map<String, Set<String>> sectionRelMap = this.slAndBsItemRelMap.get(salaryItemUniqueCode);
        if (sectionRelMap == null) {
            return;
        }
        sectionRelMap.remove(currentSectionKey);
        if (sectionRelMap.size() == 0) {
            this.slAndBsItemRelMap.remove(salaryItemUniqueCode);
        }
    }

    /**
     * 返回BigDecimal类型元素值
     **/
    public BigDecimal getFieldValueAsBigDecimal(String uniqueCode) {
        // With no params, a BS_ code is still consumed with value zero, which marks it used in
        // usedBsItemMap, and the method returns null.
        if (params == null) {
            this.dealBsParamData(uniqueCode, BigDecimal.ZERO);
            return null;
        }
        Object obj = params.get(uniqueCode);
        // An absent value returns null without consuming the BS_ code, so a later read that finds
        // a value can still update the accumulators.
        if (obj == null) {
            return null;
        }
        this.addSlAndBsItemRelData(uniqueCode, currentSectionKey);
        // Parsed from toString, so a stored value that is not numeric makes the BigDecimal
        // constructor throw NumberFormatException.
        BigDecimal itemValue = new BigDecimal(obj.toString());
        this.dealBsParamData(uniqueCode, itemValue);
        return itemValue;
    }

    private void dealBsParamData(String uniqueCode, BigDecimal itemValue) {
        if (isCalProration || !uniqueCode.startsWith("BS_")) {
            // 分摊计算或非校勘项时不需要处理
            return;
        }
        // 校勘值参与薪酬累计项的累加
        this.sumItemValueForMemberIsUpdate(uniqueCode, itemValue, "BS");
    }

    /**
     * 返回Date类元素值
     **/
    public Date getFieldValueAsDate(String uniqueCode) {
        if (params != null) {
            Object obj = params.get(uniqueCode);
            if (obj == null) {
                return null;
            }
            // Only Date values are returned and recorded as references; other types give null.
            if (obj instanceof Date) {
                this.addSlAndBsItemRelData(uniqueCode, currentSectionKey);
                return (Date) obj;
            }
        }
        return null;
    }

    /**
     * 获取公式结果中的字符串类型值
     **/
    public String getResultValueAsString(String uniqueCode) {
        if (resultMap != null) {
            Object obj = resultMap.get(uniqueCode);
            return obj == null ? null : obj.toString();
        }
        return null;
    }

    /**
     * 获取公式结果中的BigDecimal类型值
     **/
    public BigDecimal getResultValueAsBigDecimal(String uniqueCode) {
        Object value = null;
        // Section mode looks up itemSectionResultMap[code][currentSectionKey]. Values that are not
        // BigDecimal are parsed from toString in both modes.
        if (isGetSectionResult) {
            if (itemSectionResultMap == null || itemSectionResultMap.get(uniqueCode) == null) {
                return null;
            }
            Map<String, Object> rangeValueMap = itemSectionResultMap.get(uniqueCode);
            value = rangeValueMap.get(currentSectionKey);
            if (value == null) {
                return null;
            }
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
            return new BigDecimal(value.toString());

        } else {
            if (resultMap == null || resultMap.get(uniqueCode) == null) {
                return null;
            }
            value = resultMap.get(uniqueCode);
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
            return new BigDecimal(value.toString());
        }
    }

    /**
     * 获取公式结果中的日期类型值
     **/
    public Date getResultValueAsDate(String uniqueCode) {
        if (resultMap != null) {
            Object obj = resultMap.get(uniqueCode);
            if (obj == null) {
                return null;
            }
            if (obj instanceof Date) {
                return (Date) obj;
            }
        }
        return null;
    }

    /**
     * 添加数值结果值
     **/
    public void addResultValue(String uniqueCode, BigDecimal value) {
        // The first write wins. A repeat write discards the current section's BS_ references under
        // this code and re-sends the value already stored to the accumulators, where members
        // already marked used are skipped; the new value is ignored.
        if (resultMap.containsKey(uniqueCode)) {
            this.removeSlAndBsItemRelData(uniqueCode, currentSectionKey);
            // 按已有结果更新薪酬累计项
            this.sumItemValueForMemberIsUpdate(uniqueCode, this.getResultValueAsBigDecimal(uniqueCode), "SL");
            // 如果存在，就不需要单独的计算了
            return;
        }

        // Null values are neither stored nor sent to the accumulators, so a later non-null write
        // for this code is still accepted.
        if (value == null) {
            // 如果值为空，就不需要存储了
            return;
        }
        resultMap.put(uniqueCode, value);

        // 更新薪酬累计项
        this.sumItemValueForMemberIsUpdate(uniqueCode, value, "SL");
    }

    /**
     * 结果覆盖时按已有结果更新薪酬累计项
     **/
    public void updateAccValueForResultCover(String uniqueCode) {
        // Re-sends the existing result to the accumulators without touching references; an absent
        // code does nothing.
        if (resultMap.containsKey(uniqueCode)) {
            this.sumItemValueForMemberIsUpdate(uniqueCode, this.getResultValueAsBigDecimal(uniqueCode), "SL");
            return;
        }
    }

    /**
     * 添加时间类型结果值
     **/
    public void addResultValue(String uniqueCode, Date value) {
        // Unlike the numeric version, a null value is stored here, so the key then exists and
        // blocks later writes.
        if (resultMap.containsKey(uniqueCode)) {
            this.removeSlAndBsItemRelData(uniqueCode, currentSectionKey);
            // 如果存在，就不需要单独的计算了
            return;
        }

        resultMap.put(uniqueCode, value);
    }

    /**
     * 添加字符串结果值
     **/
    public void addResultValue(String uniqueCode, String value) {
        // Same first-write-wins rule as the Date version, and null values are stored as well.
        if (resultMap.containsKey(uniqueCode)) {
            this.removeSlAndBsItemRelData(uniqueCode, currentSectionKey);
            // 如果存在，就不需要单独的计算了
            return;
        }

        resultMap.put(uniqueCode, value);
    }

    /**
     * 输出异常信息
     **/
    public void outputErrorMessage(String message) {
        // Always throws, and callers do not continue after it. Messages are cut to 255 characters;
        // for example, a 300-character message keeps its first 255.
        log.info("formula output error message,salaryItem uniquecode is {}", this.salaryItemUniqueCode);
        if (SWCStringUtils.isNotEmpty(message)
                && message.length() > 255) {
            message = message.substring(0, 255);
        }
        throw new KDBizException(message);
    }

    /**
     * Prompts collect per salary item in insertion order, and null or empty text is dropped;
     * messageMap must be set before use because it is read without a null check.
     */
    public void outputPromptMessage(String message) {
        if (SWCStringUtils.isEmpty(message)) {
            return;
        }
        List<String> tempList = messageMap.get(this.salaryItemUniqueCode);
        if (null == tempList) {
            tempList = new ArrayList<>(10);
            messageMap.put(this.salaryItemUniqueCode, tempList);
        }
        tempList.add(message);
    }

    /**
     * 加法,等与空的时候也正常计算
     *
     * @param first  被操作人
     * @param second 操作数
     * @return 结果
     */
    public BigDecimal plus(BigDecimal first, BigDecimal second) {
        // Null counts as zero, for example plus(null, 5) gives 5; subtract and multiply follow the
        // same rule.
        first = first == null ? BigDecimal.ZERO : first;
        second = second == null ? BigDecimal.ZERO : second;
        return first.add(second);
    }

    /**
     * 减法,等与空的时候也正常计算
     *
     * @param first  被操作人
     * @param second 操作数
     * @return 结果
     */
    public BigDecimal subtract(BigDecimal first, BigDecimal second) {
        first = first == null ? BigDecimal.ZERO : first;
        second = second == null ? BigDecimal.ZERO : second;

        return first.subtract(second);
    }

    /**
     * 乘法,等与空的时候也正常计算
     *
     * @param first  被操作人
     * @param second 操作数
     * @return 结果
     */
    public BigDecimal multiply(BigDecimal first, BigDecimal second) {
        first = first == null ? BigDecimal.ZERO : first;
        second = second == null ? BigDecimal.ZERO : second;

        return first.multiply(second);
    }

    /**
     * 除法,等与空的时候也正常计算
     *
     * @param first  被操作人
     * @param second 操作数
     * @return 结果
     */
    public BigDecimal divide(BigDecimal first, BigDecimal second) throws Exception {
        // A null divisor becomes zero and so raises the checked exception below, whose text is
        // loaded from resources by key.
        first = first == null ? BigDecimal.ZERO : first;
        second = second == null ? BigDecimal.ZERO : second;
        if (second.compareTo(BigDecimal.ZERO) == 0) {
            throw new Exception(ResManager.loadKDString("\u516c\u5f0f\u4e2d\u5b58\u5728\u4f7f\u7528\u9664\u6cd5\u7684\u8868\u8fbe\u5f0f\uff0c\u4e14\u672c\u6b21\u8ba1\u7b97\u4e2d\u9664\u6570\u4e3a0\uff0c\u65e0\u6570\u5b66\u610f\u4e49\uff0c\u8bf7\u68c0\u67e5\u8c03\u6574\u6570\u636e\u540e\u91cd\u65b0\u8ba1\u7b97\u3002", "ParentFormulaParse_0", "swc-hscs-business", new Object[0]));
        }

        // The quotient is truncated toward zero at 18 decimal places. For example, 1 / 3 gives
        // 0.333333333333333333, and -1 / 3 gives the same digits with a minus sign.
        return first.divide(second, 18, RoundingMode.DOWN);
    }

    /**
     * 保留小数点
     *
     * @param value 操作数
     * @return 结果
     */
    public BigDecimal rounding(BigDecimal value, Integer scale) {
        value = value == null ? BigDecimal.ZERO : value;
        // HALF_UP rounding: 2.345 at scale 2 gives 2.35, and null becomes zero at the requested
        // scale.
        return value.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * 字符串相等判断 ==
     *
     * @param first  被操作人
     * @param second 操作数
     * @return 结果
     */
    public boolean isEqual(String first, String second) {
        // Two nulls are equal, and a null and a non-null string are not.
        if (first != null) {
            return first.equals(second);
        } else if (second != null) {
            return second.equals(first);
        } else {
            return true;
        }

    }

    /**
     * 数据的相等判断
     *
     * @param first  被操作人
     * @param second 操作数
     * @return 结果
     */
    public boolean isEqual(BigDecimal first, BigDecimal second) {
        return this.isEqual(first, second, true);
    }

    /**
     * compareTo ignores scale, so 1.0 equals 1.00. With isSetDefault false, null compared with
     * zero is unequal, and two nulls are equal.
     */
    public boolean isEqual(BigDecimal first, BigDecimal second, boolean isSetDefault) {
        // 数据的相等判断 0与null是相等的
        if (isSetDefault) {
            first = first == null ? BigDecimal.ZERO : first;
            second = second == null ? BigDecimal.ZERO : second;
        }

        if (first == null && second == null) {
            return true;
        }
        if (first != null && second != null) {
            return first.compareTo(second) == 0;
        }
        return false;


    }

    /**
     * 日期相等判断
     *
     * @param first  被操作人
     * @param second 操作数
     * @return 结果
     */
    public boolean isEqual(Date first, Date second) {
        return SWCDateUtils.isEqual(first, second);
    }

    /**
     * 布尔与对象相等判断
     *
     * @param first  被操作人
     * @param second 操作数
     * @return 结果
     */
    public boolean isEqual(boolean first, Object second) {
        // Returns false for every input; the second argument is never read.
        return false;
    }

    /**
     * 布尔相等判断
     *
     * @param first  被操作人
     * @param second 操作数
     * @return 结果
     */
    public boolean isEqual(boolean first, boolean second) {

        return first == second;
    }

    /**
     * 数据的不相等判断
     *
     * @param first  被操作人
     * @param second 操作数
     * @return 结果
     */
    public boolean unEqual(BigDecimal first, BigDecimal second) {
        // 数据的不相等判断 0与null也判定为相等
        return !this.isEqual(first, second);
    }

    /**
     * 字符串的不相等判断
     *
     * @param first  被操作人
     * @param second 操作数
     * @return 结果
     */
    public boolean unEqual(String first, String second) {

        return !this.isEqual(first, second);
    }

    /**
     * Null handling follows the flag, so the result is always the negation of isEqual(first,
     * second, isSetDefault).
     */
    public boolean unEqual(BigDecimal first, BigDecimal second, boolean isSetDefault) {
        if (isSetDefault) {
            // 数据的不相等判断 0与null也判定为相等
            first = first == null ? BigDecimal.ZERO : first;
            second = second == null ? BigDecimal.ZERO : second;
        }
        return !this.isEqual(first, second, false);

    }

    /**
     * 日期的不相等判断
     *
     * @param first  被操作人
     * @param second 操作数
     * @return 结果
     */
    public boolean unEqual(Date first, Date second) {
        return !SWCDateUtils.isEqual(first, second);
    }

    /**
     * 包含判断
     *
     * @param first  字符串
     * @param second 包括字符
     * @return 结果
     */
    public boolean contains(String first, String second) {
        // A null on either side gives false, even when both are null.
        if (first == null || second == null) {
            return false;
        }

        return first.contains(second);
    }

    /**
     * 布尔的不相等判断
     *
     * @param first  被操作人
     * @param second 操作数
     * @return 结果
     */
    public boolean unEqual(boolean first, boolean second) {
        return !this.isEqual(first, second);
    }

    /**
     * 布尔 与对象 不相等判断
     *
     * @param first  被操作人
     * @param second 操作数
     * @return 结果
     */
    public boolean unEqual(boolean first, Object second) {
        // Returns true for every input, mirroring isEqual(boolean, Object).
        return true;
    }


    /***************************************************************
     * 大于，小于比较判断
     */

    /**
     * 判断第一个日期是否比第二个日期晚，返回bool值
     */
    public boolean gt(Calendar first, Calendar second) {
        // Either side null gives false, so a missing date never compares as later.
        if (first == null || second == null) {
            return false;
        }

        return first.compareTo(second) > 0;
    }

    /**
     * 判断第一个数字是否比第二个数字大，返回bool值
     */
    public boolean gt(BigDecimal first, BigDecimal second) {
        // Nulls count as zero, so gt(5, null) is true and gt(null, null) is false; lt, gtOrEqual
        // and ltOrEqual use the same substitution.
        if (first == null) {
            first = BigDecimal.ZERO;
        }
        if (second == null) {
            second = BigDecimal.ZERO;
        }
        return first.compareTo(second) > 0;
    }

    public boolean gt(Date first, Date second) {
        return SWCDateUtils.after(first, second);
    }

    /**
     * 判断第一个数字是否比第二个数字小，返回bool值
     */
    public boolean lt(BigDecimal first, BigDecimal second) {
        if (first == null) {
            first = BigDecimal.ZERO;
        }
        if (second == null) {
            second = BigDecimal.ZERO;
        }
        return first.compareTo(second) < 0;
    }

    /**
     * 判断第一个日期是否比第二个日期早，返回bool值
     */
    public boolean lt(Date first, Date second) {
        return SWCDateUtils.before(first, second);
    }

    /**
     * 判断第一个数字是否大于等于第二个数字，返回bool值
     */
    public boolean gtOrEqual(BigDecimal first, BigDecimal second) {
        if (first == null) {
            first = BigDecimal.ZERO;
        }
        if (second == null) {
            second = BigDecimal.ZERO;
        }

        return first.compareTo(second) >= 0;
    }

    /**
     * 判断第一个日期是否大于等于第二个日期，返回bool值
     */
    public boolean gtOrEqual(Date first, Date second) {
        // Null on either side gives false; otherwise the result is the negation of
        // SWCDateUtils.before.
        if (first == null || second == null) {
            return false;
        }
        return !SWCDateUtils.before(first, second);
    }

    /**
     * 判断第一个数字是否小于等于第二个数字，返回bool值
     */
    public boolean ltOrEqual(BigDecimal first, BigDecimal second) {
        if (first == null) {
            first = BigDecimal.ZERO;
        }
        if (second == null) {
            second = BigDecimal.ZERO;
        }

        return first.compareTo(second) <= 0;
    }

    /**
     * 判断第一个日期是否小于等于第二个日期，返回bool值
     */
    public boolean ltOrEqual(Calendar first, Calendar second) {
        if (first == null || second == null) {
            return false;
        }
        return first.compareTo(second) <= 0;
    }

    /**
     * 判断第一个日期是否小于等于第二个日期，返回bool值
     */
    public boolean ltOrEqual(Date first, Date second) {
        // Null on either side gives false; otherwise the result is the negation of
        // SWCDateUtils.after.
        if (first == null || second == null) {
            return false;
        }
        return !SWCDateUtils.after(first, second);
    }

    public Map<String, AccDetailsVO> getAccDetailsMap() {
        return accDetailsMap;
    }

    public void setAccDetailsMap(Map<String, AccDetailsVO> accDetailsMap) {
        if (null == accDetailsMap) {
            accDetailsMap = new HashMap<>(16);
        }
        this.accDetailsMap = accDetailsMap;
    }

    public Map<String, List<AccMemberInfo>> getAccMemberMap() {
        return accMemberMap;
    }

    public void setAccMemberMap(Map<String, List<AccMemberInfo>> accMemberMap) {
        if (null == accMemberMap) {
            accMemberMap = new HashMap<>(16);
        }
        this.accMemberMap = accMemberMap;
    }

    /**
     * A null argument becomes an empty map, because sumItemValueForMemberIsUpdate calls
     * containsKey and put on it without a check.
     */
    public void setUsedBsItemMap(Map<String, BigDecimal> usedBsItemMap) {
        if (null == usedBsItemMap) {
            usedBsItemMap = new HashMap<>(16);
        }
        this.usedBsItemMap = usedBsItemMap;
    }

    public void setCalBlock(String calBlock) {
        this.calBlock = calBlock;
    }

    /**
     * When true, the class neither updates accumulators nor records BS_ references.
     */
    public void setCalProration(boolean isCalProration) {
        this.isCalProration = isCalProration;
    }

    /**
     * A null argument becomes an empty map, so section-mode lookups return null instead of
     * throwing.
     */
    public void setItemSectionResultMap(Map<String, Map<String, Object>> itemSectionResultMap) {
        if (null == itemSectionResultMap) {
            itemSectionResultMap = new HashMap<>(16);
        }
        this.itemSectionResultMap = itemSectionResultMap;
    }

    public String getCurrentSectionKey() {
        return currentSectionKey;
    }

    public Map<String, List<String>> getMessageMap() {
        return messageMap;
    }

    public void setMessageMap(Map<String, List<String>> messageMap) {
        this.messageMap = messageMap;
    }
}
