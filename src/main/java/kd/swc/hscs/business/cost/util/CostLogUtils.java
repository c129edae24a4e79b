package kd.swc.hscs.business.cost.util;

import kd.hr.hbp.common.log.HRLog;

/**
 * 成本归集记录的业务日志
 */
public class CostLogUtils {
    /**
     * 记录成本归集记录的生成过程
     *
     * @param hrLog        业务日志
     * @param costRecordId 成本归集记录Id
     * @param message      内容
     */
    public static void info(HRLog hrLog, Long costRecordId, String message) {
        hrLog.info("costRecordId:{}\n{}", costRecordId, message);
    }
}
