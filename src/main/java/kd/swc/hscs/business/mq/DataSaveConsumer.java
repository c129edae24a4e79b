/*
 * Consumes messages that ask for calculated results to be saved. It parses the record, batch and
 * task ids from strings and builds a FormulaCalRecord stamped with the current time and the
 * request trace id. It then passes the cache key, calculation type, result-check flag and person
 * ids to saveCalResultData. The ack follows only a normal return.
 */
package kd.swc.hscs.business.mq;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hscs.business.cal.result.FormulaCalRecord;

/**
 * 计算结果数据保存队列
 */
public class DataSaveConsumer implements MessageConsumer {

    private static final Log log = LogFactory.getLog(DataSaveConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        log.info("DataSaveConsumer.onMessage start,messageId = {},resend = {}", messageId, resend);
        consumenMessage((Map<String, Object>) message, messageId);
        acker.ack(messageId); // 正常执行完后，ACK
        log.info("DataSaveConsumer.onMessage end,messageId = {}", messageId);
    }

    private void consumenMessage(Map<String, Object> messageMap, String messageId) {
        // The ids arrive as strings; a non-numeric or missing value makes parseLong throw, so the
        // message is not acknowledged.
        Long recordId = Long.parseLong((String) messageMap.get("calRecordId"));
        Long calBatchId = Long.parseLong((String) messageMap.get("calBatchId"));
        Long calTaskId = Long.parseLong((String) messageMap.get("calTaskId"));
        String cacheKey = (String) messageMap.get("result_cache_key");
        String calType = (String) messageMap.get("calType");
        boolean resultCheck = (Boolean) messageMap.get("resultcheck");
        List<Long> calPersonIdList = (List<Long>) messageMap.get("calPersonIdList");
        Long mqSendTime = (Long)messageMap.get("mqSendTime");
        Long mqReceiveTime = System.currentTimeMillis();
        // Queue wait in milliseconds, used only for the log line; for example, sent at 2000 and
        // received at 2040 gives 40.
        Long mqWaitConsumeTime = mqReceiveTime - mqSendTime;
        // Trace id of the current request context, passed to the record.
        String traceId=RequestContext.get().getTraceId();

        log.info("consumenMessage begin,recordId={},calBatchId={},mqWaitConsumeTime={},messageId={},cacheKey={}", recordId, calBatchId, mqWaitConsumeTime, messageId,cacheKey);
        FormulaCalRecord formulaCalRecord = new FormulaCalRecord(calTaskId, recordId, calBatchId, new Date(), traceId);
        formulaCalRecord.saveCalResultData(cacheKey, calType, resultCheck, calPersonIdList);
        log.info("consumenMessage end,recordId={},calBatchId={},mqEndTime={}", recordId, calBatchId, System.currentTimeMillis());
    }
}
