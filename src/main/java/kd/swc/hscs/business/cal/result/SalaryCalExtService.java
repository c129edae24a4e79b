/*
 * Default hook called after salary results are saved. It only writes a log line and changes no
 * data.
 */
package kd.swc.hscs.business.cal.result;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hscs.business.extpoint.ISalaryCalExtService;
import kd.sdk.swc.hscs.common.events.AfterSalaryCalEvent;

/**
 * 计算结果保存后扩展的默认实现
 */
public class SalaryCalExtService implements ISalaryCalExtService {
    private static final Log log = LogFactory.getLog(SalaryCalExtService.class);

    @Override
    public void afterSalaryCal(AfterSalaryCalEvent event) {
        log.info("SalaryCalExtService.afterSalaryCal");
    }
}
