/*
 * Rolls back one slice of a calculation run's persons on a worker thread, as one of several tasks
 * sharing a CountDownLatch. For a stopcal request it first sets a cancel flag in the application
 * cache for the calculation record, then calls RollBackCalFilterService for its persons. Other
 * cancel types skip the flag and go straight to the rollback.
 */
package kd.swc.hscs.business.thread;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.cal.rollback.helper.RollBackCalFilterService;

/**
 * 取消计算、停止计算多线程任务：回滚一批计算人员
 */
public class CancelCalThreadTask implements Runnable {

    private static final Log log = LogFactory.getLog(CancelCalThreadTask.class);

    private DynamicObject calTask;

    private List<Long> calPersonIdList;

    private Long calRecordId;

    private RequestContext requestContext;

    private CountDownLatch countDownLatch;

    private String cancelType;

    private String stopOperateKey;

    public CancelCalThreadTask(DynamicObject calTask, List<Long> calPersonIdList, Long calRecordId, RequestContext requestContext,
                               CountDownLatch countDownLatch, String cancelType, String stopOperateKey) {
        this.calTask = calTask;
        this.calPersonIdList = calPersonIdList;
        this.calRecordId = calRecordId;
        this.requestContext = requestContext;
        this.countDownLatch = countDownLatch;
        this.cancelType = cancelType;
        this.stopOperateKey = stopOperateKey;
    }

    @Override
    public void run() {
        try {
            // Inside the try, so a failure while installing the context still reaches the finally
            // and counts down.
            RequestContext.copyAndSet(this.requestContext);
            if ("stopcal".equals(cancelType)) {
                // 停止计算：设置终止标识，计算中的批次读取后不再计算、保存
                SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId))
                    .put(String.format(Locale.ROOT, "isCancel_%s", calRecordId), Boolean.TRUE);
            }
            // The cancel type and stop operation key are passed through unchanged, so the rollback
            // service can tell stop from cancel.
            new RollBackCalFilterService().rollBackCal(calTask, calPersonIdList, calRecordId, cancelType, stopOperateKey);
        } catch (Exception e) {
            log.error("CancelCalThreadTask error,calRecordId = {}", calRecordId, e);
        } finally {
            // 无论成功失败都计数，等待的取消任务才能结束
            countDownLatch.countDown();
        }
    }
}
