/*
 * Builds the error element shown in a calculation detail report from a failure type and the
 * formula parse object that was active when calculation stopped. Only calculation and fetch
 * failures with a known salary item unique code yield a named element. Every other case collapses
 * to the "-" placeholder.
 */
package kd.swc.hscs.business.cal.utils;

import java.util.Map;

import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.common.vo.SalaryItemVO;

/**
 * 计算明细报告工具类
 */
public class CalReportUtils {

    /** 无法定位到具体要素时的错误要素 */
    private static final String NO_ELEMENT = "-";

    /**
     * 获取计算失败的错误要素：公式计算或取数失败时为出错时正在计算的薪酬项目（分段时带上分段区间），其余为“-”
     * @param failType 失败类型
     * @param formulaParse 出错时的公式解析对象，可为空
     * @return 错误要素
     */
    public static String getErrorElement(String failType, FormulaParse formulaParse) {
        // A null parse object or an empty unique code means the failing item cannot be located, so
        // this check runs before the failure type test.
        if (formulaParse == null || SWCStringUtils.isEmpty(formulaParse.getSalaryItemUniqueCode())) {
            return NO_ELEMENT;
        }
        if (!SWCStringUtils.equals(failType, FailureTypeEnum.CAL_FAIL.getCode())
                && !SWCStringUtils.equals(failType, FailureTypeEnum.FETCHDATA_FAIL.getCode())) {
            return NO_ELEMENT;
        }
        String uniqueCode = formulaParse.getSalaryItemUniqueCode();
        String element = uniqueCode;
        Map<String, SalaryItemVO> uniqueCodeMap = formulaParse.getUniqueCodeMap();
        // Falls back to the raw unique code when the map is absent or has no named entry for it.
        SalaryItemVO item = uniqueCodeMap == null ? null : uniqueCodeMap.get(uniqueCode);
        if (item != null && SWCStringUtils.isNotEmpty(item.getName())) {
            element = item.getName();
        }
        // 分段计算的区间形如 2024-01-01@2024-01-15，不分段时的默认区间不是日期，不显示
        String sectionKey = formulaParse.getCurrentSectionKey();
        // Both "-" and "@" must appear. A key of the form start@end is appended to the name as
        // "(start~end)".
        if (SWCStringUtils.isNotEmpty(sectionKey) && sectionKey.contains("-") && sectionKey.contains("@")) {
            element = element + "(" + sectionKey.replace("@", "~") + ")";
        }
        return element;
    }
}
