/*
 * Submits a prepared serverless JobRequest for a calculation batch from a worker thread. run()
 * restores the captured request context and reads calRecordId and calBatchId from the job
 * parameters. It then calls submit with a timeout of 3600. submit logs success or failure with
 * localized text and returns false on failure. In that case run passes the whole parameter map to
 * CalSalarySlipUtils.sendBatchCalMessage.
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
import kd.swc.hscs.business.salaryslip.utils.CalSalarySlipUtils;

public class CalSalaryReleaseServerlessJobThreadTask implements Runnable{

    private static final Log log = LogFactory.getLog(CalSalaryReleaseServerlessJobThreadTask.class);

    private RequestContext requestContext;

    private JobRequest jobTask;

    public CalSalaryReleaseServerlessJobThreadTask(JobRequest jobTask, RequestContext requestContext) {
        this.jobTask = jobTask;
        this.requestContext = requestContext;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(this.requestContext);
        Map<String, Object> params = (Map<String, Object>) jobTask.getParam();
        // Both ids must be stored as String in the parameter map, or the cast throws.
        String recordId = (String) params.get("calRecordId");
        String calBatchId = (String) params.get("calBatchId");
        log.info("submit serverless job begin,jobId={},calbatchId={}", jobTask.getJobid(), calBatchId);
        int timeout = 3600;
        // 提交扩容任务
        boolean isSucess = submit(calBatchId, recordId, timeout);

        if (!isSucess) {
            CalSalarySlipUtils.sendBatchCalMessage(params);
        }
    }

    /**
     * Any exception from creating the submitter or submitting the job is caught here. It is logged
     * twice, once as the exception and once as formatted text, and becomes a false result, so run
     * never sees it.
     */
    private boolean submit(String batchId, String recordId, int timeout) {
        boolean isSucess = true;
        String msg = null;
        try {
            ServerlessFactory.createSubmitter().submit(jobTask, timeout);
            msg = ResManager.loadKDString("批次为“{0}”提交扩容成功，扩容任务ID为{1}。", "SalaryCalculateAsyncTask_1",
                    "swc-hscs-business", new Object[0]);
            // The loaded pattern is filled here: {0} takes the batch id and {1} takes the job id.
            log.info(MessageFormat.format(msg, batchId, jobTask.getJobid()));
        } catch (Exception e) {
            log.error(e);
            msg = ResManager.loadKDString("批次为“{0}”提交扩容失败：扩容任务ID为{1}，错误信息为{2}。",
                    "SalaryCalculateAsyncTask_0", "swc-hscs-business", new Object[0]);
            // Formatting the failure text also adds the exception message as {2}.
            log.error(MessageFormat.format(msg, batchId, jobTask.getJobid(), e.getMessage()));
            isSucess = false;
        }
        return isSucess;
    }
}
