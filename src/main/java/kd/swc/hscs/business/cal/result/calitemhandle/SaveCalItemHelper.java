/*
 * Static conversions shared by the result handlers: they turn raw formula results into the rounded
 * number, string or date a column stores, and map a calculation type to a block code.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;

/**
 * 结果辅助方法
 *
 */
public class SaveCalItemHelper {
	public static final Log logger = LogFactory.getLog(SaveCalItemHelper.class);
	/**
	 * 获取公式结果，按照公共配置的小数位数处理
	 * 
	 * @param itemResult
	 *            公式返回结果
	 * @return 按系统默认精度四舍五入后的结果，空值返回0
	 */
	public static BigDecimal getItemBigDecimalResult(Object itemResult) {
		// valueOf(null) gives "null", which the null test short-circuits before parsing; a
		// non-numeric string makes new BigDecimal throw NumberFormatException.
		String value = String.valueOf(itemResult);
		if (itemResult == null || "".equals(value)) {
			return BigDecimal.ZERO;
		}
		BigDecimal bigDecimal = new BigDecimal(value);
		// Rounds HALF_UP: with a scale of 2, 1.005 becomes 1.01 and 1.004 becomes 1.00.
		return bigDecimal.setScale(CalUtils.getSystemDefaultScal(), RoundingMode.HALF_UP);
	}

	public static String getCalBlock(String calType) {
		// 算薪分段
		if ("afterTaxCal".equals(calType)) {
			return "1";
		} else if ("onlyPreTaxCal".equals(calType) || "preTaxCal".equals(calType)) {
			return "0";
		} else {
			// Any other or null calculation type yields a single space.
			return " ";
		}
	}
	
	public static String getItemStringResult(Object itemResult) {
		if (itemResult == null) {
			return "";
		}
		return String.valueOf(itemResult);
	}
	
	public static Date getItemDateResult(Object itemResult) {
		try {
			if ( itemResult == null) {
				return null;
			} else if (itemResult instanceof Date) {
				return (Date) itemResult;
			} else if (itemResult instanceof Long) {
				// A Long is read as epoch milliseconds in the system time zone.
				Calendar cal = Calendar.getInstance(KDDateUtils.getSysTimeZone());
				cal.setTimeInMillis((Long) itemResult);
				return cal.getTime();
			} else {
				// Other values are parsed as yyyy-MM-dd in the system time zone; a parse failure
				// is logged and yields null.
				return SWCDateTimeUtils.parseDate(String.valueOf(itemResult), "yyyy-MM-dd", KDDateUtils.getSysTimeZone());
			}
		} catch (ParseException e) {
			logger.info("parse date error :",e.getMessage());
			return null;
		}
	}
}
