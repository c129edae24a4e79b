/*
 * Implements the history data check extension point with a dataCheck that writes one info log line
 * and does nothing with the event.
 */
package kd.swc.hscs.business.hisdata.check;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hscs.business.extpoint.IHisDataCheckExtService;
import kd.sdk.swc.hscs.common.events.HisDataTaskCheckEvent;

/**
 * 历史数据校验的默认扩展：只记录调用，不增加校验失败
 */
public class HisDataCheckExtService implements IHisDataCheckExtService {

    private static final Log logger = LogFactory.getLog(HisDataCheckExtService.class);

    @Override
    public void dataCheck(HisDataTaskCheckEvent event) {
        logger.info("method dataCheck called");
    }
}
