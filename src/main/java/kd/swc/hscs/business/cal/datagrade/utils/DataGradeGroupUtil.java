/*
 * Splits grading cells into rows by their rownum value, keeping the order in which rows first
 * appear and the order of cells within them; cells need not be adjacent, so rownums 1, 2, 1 give
 * [[first, third], [second]].
 */
package kd.swc.hscs.business.cal.datagrade.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据分级明细分组工具
 */
public class DataGradeGroupUtil {

    /**
     * 按行号分组，每组为一行的全部单元格，行与单元格均保持原顺序
     */
    public static List<List<Map<String, Object>>> groupCollection(List<Map<String, Object>> gradeList) {
        Map<Object, List<Map<String, Object>>> rowMap = new LinkedHashMap<>(16);
        for (Map<String, Object> cell : gradeList) {
            rowMap.computeIfAbsent(cell.get("rownum"), key -> new ArrayList<>(10)).add(cell);
        }
        return new ArrayList<>(rowMap.values());
    }
}
