/*
 * Cancels or stops calculation for a list of calculation people by splitting their ids into
 * batches of 500 and running one CancelCalThreadTask per batch on the cancel thread pool. For a
 * "stopcal" request, a distributed lock is held while a fresh random key is stored under
 * "stopLastOperateKey" in the record's cache, and that key is handed to every batch task. The
 * calling thread then waits on a latch sized to the batch count, which each task receives, before
 * it refreshes the payroll task status and deletes the task references.
 */
package kd.swc.hscs.business.schedule;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.service.HandleParamsBeforeCalService;
import kd.swc.hscs.business.thread.CancelCalThreadTask;

public class CancelCalAsyncTask {

    private static final Log log = LogFactory.getLog(CancelCalAsyncTask.class);

    /**
     * 默认批次大小
     */
    private static final int DEFAULT_SIZE = 500;

    /**
     * 默认线程数
     */
    private static final int THREAD_COUNT = 4;

	/**
	 * Reads the four entries of param with unchecked casts; a null or empty person list returns at
	 * once, so no lock is taken, no key is written and no task status is touched.
	 */
	public void execute(Map<String, Object> param) {
        Long calTaskId = (Long) param.get("calTaskId");
        String cancelType = (String) param.get("cancelType");
        List<Long> calPersonIdList = (List<Long>) param.get("calPersonIdList");
        Long calRecordId = (Long) param.get("calRecordId");
        log.info("CancelCal.execute start,calTaskId = {},calRecordId = {},cancelType = {}", calTaskId, calRecordId, cancelType);
        if (CollectionUtils.isEmpty(calPersonIdList)) {
            log.info("calPersonIdList is null");
            return;
        }
        batchCancelTask(calTaskId, calPersonIdList, calRecordId, cancelType);
        log.info("CancelCal.execute end,calTaskId = {},calRecordId = {},cancelType = {}", calTaskId, calRecordId, cancelType);
	}

    private void batchCancelTask(Long calTaskId, List<Long> calPersonIdList, Long calRecordId, String cancelType) {
        // Stays null unless the type is "stopcal" and the lock is acquired, so batch tasks can
        // receive a null key.
        String stopOperateKey = null;
        if ("stopcal".equals(cancelType)) {
            String lockKey = "_addStopOperateKey_" + calRecordId;
            // 所有计算任务都需要操作同一个stopOperateKey
            try (DLock lock = DLock.create(lockKey)) {
                // Waits up to 60 seconds; if the lock is not obtained, no key is written and
                // cancellation continues with a null key.
                if (lock.tryLock(60 * 1000)) {
                    // 获取取消标识
                    ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
                    // A new UUID on each stop request replaces any earlier key in the
                    // "SWC_CAL_<recordId>" cache, so the cache holds the latest one.
                    stopOperateKey = UUID.randomUUID().toString();
                    log.info("calRecordId = {},stopOperateKey = {}", calRecordId, stopOperateKey);
                    appCache.put("stopLastOperateKey", stopOperateKey);
                }
            } catch (Exception e) {
                // Lock or cache errors are only logged; the batches are still dispatched.
                log.error("batchCancelTask create dlock error", e);
            }
        }
        DynamicObject calTask = HandleParamsBeforeCalService.getCalTaskInfo(calTaskId);
        // For example, 1,203 ids give batches of 500, 500 and 203, so the latch starts at 3.
        List<List<Long>> splitList = SWCListUtils.split(calPersonIdList, DEFAULT_SIZE);
        CountDownLatch countDownLatch = new CountDownLatch(splitList.size());
        for (List<Long> tempIdList : splitList) {
            // 使用异步任务更新
            CancelCalThreadTask task = new CancelCalThreadTask(calTask, tempIdList, calRecordId, RequestContext.get(),
                    countDownLatch, cancelType, stopOperateKey);
            SWCThreadPoolFactory.getCalCancelThreadpool().execute(task);
        }
        try {
            // Status update and reference deletion happen only after every batch has counted down;
            // an interrupt skips both and restores the thread's interrupt flag.
            countDownLatch.await();
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
            PayrollTaskHelper.delTaskAndAccRef(calTaskId);
        } catch (InterruptedException e) {
            log.error(e);
            Thread.currentThread().interrupt();
        }
    }
}
