package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.mq.MessagePublisher;
import kd.swc.hscs.business.cal.utils.CalUtils;

/**
 * 批量核算消息发布，由 BatchCalConsumer 消费
 */
public class BatchCalPublisher {

    public static void publishBatchCalMsg(Map<String, Object> params) {
        MessagePublisher publisher = CalUtils.createAndGetPublisher("swc", "hscs_batchcal");
        try {
            publisher.publish(params);
        } finally {
            publisher.close();
        }
    }
}
