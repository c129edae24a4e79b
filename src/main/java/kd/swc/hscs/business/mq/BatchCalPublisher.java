/*
 * Publishes batch calculation parameters to the hscs_batchcal queue through CalUtils.publish.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.swc.hscs.business.cal.utils.CalUtils;

/**
 * 批量核算消息发布，由 BatchCalConsumer 消费
 */
public class BatchCalPublisher {

    public static void publishBatchCalMsg(Map<String, Object> params) {
        CalUtils.publish("hscs_batchcal", params);
    }
}
