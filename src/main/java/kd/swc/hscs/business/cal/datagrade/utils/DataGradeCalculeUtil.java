/*
 * Normalizes grading input to BigDecimal: null and BigDecimal pass through unchanged, blank text
 * becomes null, and any other value is parsed from its trimmed text, so " 12.50 " gives 12.50.
 */
package kd.swc.hscs.business.cal.datagrade.utils;

import java.math.BigDecimal;

import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 数据分级取值工具
 */
public class DataGradeCalculeUtil {

    /**
     * 数值或数字文本转为BigDecimal，空值返回null
     */
    public static BigDecimal getBigDecimalVal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString();
        return SWCStringUtils.isEmpty(text.trim()) ? null : new BigDecimal(text.trim());
    }
}
