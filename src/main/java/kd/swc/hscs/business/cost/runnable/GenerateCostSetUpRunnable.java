/*
 * Worker task that generates cost setups for one batch of salary files under the submitter's
 * request context. It then folds its outcome into a progress entry in the app cache that holds the
 * remaining salary file count and the failure count. Each batch subtracts its size under a lock
 * keyed by the record id. The batch that drives the remaining count to zero or below removes the
 * entry and writes the finished or failed status to both the record and its cost allocation.
 */
package kd.swc.hscs.business.cost.runnable;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper;
import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;

/**
 * 生成一批薪资档案的成本设置，最后一批结束时更新成本归集记录与成本归集的状态
 */
public class GenerateCostSetUpRunnable implements Runnable {
    private static final Log LOGGER = LogFactory.getLog(GenerateCostSetUpRunnable.class);

    /**
     * 生成进度：成本归集记录Id -> 未完成的薪资档案数 restcount、失败数 failcount
     */
    public static final String PROGRESS_CACHE = "generateCostSetUp_progress";

    /**
     * 成本归集状态：已完成
     */
    private static final String STATUS_FINISHED = "2";

    /**
     * 成本归集状态：失败
     */
    private static final String STATUS_FAILED = "3";

    private final SetUpCommonInfo setUpCommonInfo;
    private final List<Long> salaryFileIdList;
    private final RequestContext requestContext;

    public GenerateCostSetUpRunnable(SetUpCommonInfo setUpCommonInfo, List<Long> salaryFileIdList,
                                     RequestContext requestContext) {
        this.setUpCommonInfo = setUpCommonInfo;
        this.salaryFileIdList = salaryFileIdList;
        this.requestContext = requestContext;
    }

    @Override
    public void run() {
        // The task runs on another thread, so the submitting request's context is copied in before
        // any service call.
        RequestContext.copyAndSet(requestContext);
        GenerateCostSetUpService service = new GenerateCostSetUpService(setUpCommonInfo, salaryFileIdList);
        int result = service.generateCostSetUp(setUpCommonInfo.getGenerateStrategy());
        // A nonzero result counts the whole batch as failed; for example, a batch of 50 files
        // whose result is 1 adds 50 to failcount.
        updateProgress(result == 0 ? 0 : salaryFileIdList.size());
    }

    /**
     * 累计本批次的结果，加锁确保同步
     *
     * @param failCount 本批次失败的薪资档案数
     */
    private void updateProgress(int failCount) {
        Long recordId = setUpCommonInfo.getCostAllocationRecordId();
        DLock lock = DLock.create("_generateCostSetUpProgress_" + recordId);
        try {
            // Waits up to 1000*60*2 ms, which is two minutes. On timeout the method logs and
            // returns without touching the cache.
            if (!lock.tryLock(1000 * 60 * 2)) {
                LOGGER.error("updateProgress tryLock fail,recordId={}", recordId);
                return;
            }
            ISWCAppCache appCache = SWCAppCache.get(PROGRESS_CACHE);
            Map<String, Integer> progress = appCache.get(recordId.toString(), Map.class);
            int restCount = progress.get("restcount") - salaryFileIdList.size();
            int totalFailCount = progress.get("failcount") + failCount;
            // Example: restcount is 120 with batches of 50. After two batches 20 remain and are
            // stored; the third batch yields -30, so the final branch runs.
            if (restCount > 0) {
                progress.put("restcount", restCount);
                progress.put("failcount", totalFailCount);
                appCache.put(recordId.toString(), progress);
                return;
            }
            appCache.remove(recordId.toString());
            // Any failure at all marks both the record and the cost allocation "3"; only zero
            // failures give "2".
            String status = totalFailCount == 0 ? STATUS_FINISHED : STATUS_FAILED;
            GenerateCostSetUpHelper.updateCostAllocationRecordInfo(recordId, status, totalFailCount);
            GenerateCostSetUpHelper.updateCostAllocationStatus(setUpCommonInfo.getCostAllocationId(), status);
        } finally {
            lock.unlock();
        }
    }
}
