/*
 * Submits a prepared serverless JobRequest for a calculation batch from a worker thread. run()
 * restores the captured request context, reads calRecordId and calBatchId from the job parameters,
 * and calls submit with a timeout of 3600. When submit reports failure, the full parameter map
 * goes to CalUtils.sendBatchCalMessage. The flow matches the salary-release variant except for
 * this failure handler.
 */
package kd.swc.hscs.business.thread;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.serverless.api.JobRequest;
import kd.bos.serverless.api.ServerlessFactory;
import kd.swc.hscs.business.cal.utils.CalUtils;

public class ServerlessJobThreadTask implements Runnable{

    private static final Log log = LogFactory.getLog(ServerlessJobThreadTask.class);

    private RequestContext requestContext;

    private JobRequest jobTask;

    public ServerlessJobThreadTask(JobRequest jobTask, RequestContext requestContext) {
        this.jobTask = jobTask;
        this.requestContext = requestContext;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(this.requestContext);
        Map<String, Object> params = (Map<String, Object>) jobTask.getParam();
        // Both parameters must be stored as String, or the cast throws.
        String recordId = (String) params.get("calRecordId");
        String calBatchId = (String) params.get("calBatchId");
        log.info("submit serverless job begin,jobId={},calbatchId={}", jobTask.getJobid(), calBatchId);
        int timeout = 3600;
        // 提交扩容任务
        boolean isSucess = submit(calBatchId, recordId, timeout);

        if (!isSucess) {
            CalUtils.sendBatchCalMessage(params);
        }
    }

    /**
     * Returns true unless creating the submitter or submitting throws. Such an exception is
     * caught, logged as the exception and as formatted text, and becomes false.
     */
    private boolean submit(String batchId, String recordId, int timeout) {
        boolean isSucess = true;
        String msg = null;
        try {
            ServerlessFactory.createSubmitter().submit(jobTask, timeout);
            msg = ResManager.loadKDString("批次为“{0}”提交扩容成功，扩容任务ID为{1}。", "SalaryCalculateAsyncTask_1",
                    "swc-hscs-business", new Object[0]);
            // Fills {0} with the batch id and {1} with the job id from the loaded pattern.
            log.info(MessageFormat.format(msg, batchId, jobTask.getJobid()));
        } catch (Exception e) {
            log.error(e);
            msg = ResManager.loadKDString("批次为“{0}”提交扩容失败：扩容任务ID为{1}，错误信息为{2}。",
                    "SalaryCalculateAsyncTask_0", "swc-hscs-business", new Object[0]);
            // The failure pattern takes a third argument, the exception message, as {2}.
            log.error(MessageFormat.format(msg, batchId, jobTask.getJobid(), e.getMessage()));
            isSucess = false;
        }
        return isSucess;
    }
}
