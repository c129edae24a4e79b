/*
 * Publishes calculation-result save parameters to the hscs_datasave queue through
 * CalUtils.publish.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.swc.hscs.business.cal.utils.CalUtils;

/**
 * 保存计算结果消息发布，由 DataSaveConsumer 消费
 */
public class DataSavePublisher {

    public static void publishSaveCalResultMsg(Map<String, Object> params) {
        CalUtils.publish("hscs_datasave", params);
    }
}
