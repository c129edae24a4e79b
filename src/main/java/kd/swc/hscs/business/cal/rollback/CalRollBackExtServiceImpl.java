/*
 * Implements the calculation rollback extension point with a method that only writes an info log
 * line and changes no data.
 */
package kd.swc.hscs.business.cal.rollback;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hscs.business.extpoint.ICalRollBackExtService;
import kd.sdk.swc.hscs.common.events.CalRollBackEvent;

/**
 * description: 回算回滚实现
 */
public class CalRollBackExtServiceImpl implements ICalRollBackExtService {
    private static Log log = LogFactory.getLog(CalRollBackExtServiceImpl.class);

    @Override
    public void calRollBack(CalRollBackEvent event) {
        log.info("start rollbackextservice calrollback");
    }
}
