/*
 * Receives a queue message carrying a batch log id and a creator id and runs the attendance data
 * integration for that batch, acknowledging the message only after the integration returns.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hscs.business.attintegrate.AttIntegrateService;

/**
 * <p>
 * 考勤数据聚合消息消费
 * </p>
 */
public class AttDataIntegrateConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(AttDataIntegrateConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        LOGGER.info("AttDataIntegrateConsumer.onMessage start,messageId = {},resend = {}", messageId, resend);
        consumenMessage((Map<String, Object>) message);
        // Reached only if the integration returned normally; an exception from it skips the ack
        // and leaves the message unacknowledged.
        messageAcker.ack(messageId); // 正常执行完后，ACK
        LOGGER.info("AttDataIntegrateConsumer.onMessage end,messageId = {}", messageId);
    }

    private void consumenMessage(Map<String, Object> params) {
        // Both values must be Long in the map; a value of another type makes the cast throw.
        Long batchLogId = (Long) params.get("batchLogId");
        Long creatorId = (Long) params.get("creatorId");
        LOGGER.info("AttDataIntegrateConsumer.consumenMessage begin,batchLogId = {},creatorId = {}", batchLogId, creatorId);
        new AttIntegrateService(batchLogId, creatorId).integrate();
        LOGGER.info("AttDataIntegrateConsumer.consumenMessage end,batchLogId = {},creatorId = {}", batchLogId, creatorId);
    }
}
