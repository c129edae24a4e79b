/*
 * Consumes batch calculation messages. It reads the task, record, batch and calculation type from
 * the message map. It then narrows the listed person ids to those the hsas_calperson query still
 * returns under the type's filter, and hands only those to CalService.cal. The message is
 * acknowledged after consumenMessage returns, including the early return when no person qualifies.
 */
package kd.swc.hscs.business.mq;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.service.CalService;
import kd.swc.hscs.business.cal.utils.CalUtils;

/**
 * 批量核算消费者
 *
 */
public class BatchCalConsumer implements MessageConsumer {

    private  static  final Log log = LogFactory.getLog(BatchCalConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        log.info("BatchCalConsumer.onMessage start,messageId = {},resend = {}", messageId, resend);
        consumenMessage((Map<String, Object>) message);
        // An exception thrown anywhere in consumenMessage skips this ack.
        messageAcker.ack(messageId); // 正常执行完后，ACK
        log.info("BatchCalConsumer.onMessage end,messageId = {}", messageId);
    }

    private void consumenMessage(Map<String, Object> params) {
        String calTaskId = (String) params.get("calTaskId");
        String recordId = (String) params.get("calRecordId");
        String calBatchId = (String) params.get("calBatchId");
        String calType = (String) params.get("calType");
        // Unboxing into a primitive means a missing resultcheck entry throws NullPointerException.
        boolean resultCheck = (Boolean) params.get("resultcheck");
        List<Long> calPersonIdList = (List<Long>) params.get("calPersonIdList");
        Long mqSendTime = (Long) params.get("mqSendTime");
        Long mqReceiveTime = System.currentTimeMillis();
        // Milliseconds the message waited in the queue. For example, sent at 1000 and received at
        // 1350 gives 350. It is only logged, and a missing mqSendTime throws on unboxing.
        Long mqWaitConsumeTime = mqReceiveTime - mqSendTime;
        log.info("BatchCalConsumer.consumenMessage begin,record = {},calBatchId = {},mqWaitConsumeTime = {},calType = {}", recordId, calBatchId, mqWaitConsumeTime, calType);
        // 过滤实际可计算的核算人员id
        List<Long> canCalIdList = filterCalPersonData(calPersonIdList, calType);
        log.info("calBatchId={},total size is {},can deal data size is {}", calBatchId, calPersonIdList.size(), canCalIdList.size());
        // When no listed person passes the filter, nothing is calculated and the caller still
        // acknowledges the message.
        if (SWCListUtils.isEmpty(canCalIdList)) {
            log.info("canCalIdList is emptry,calBatchId = {}", calBatchId);
            return;
        }
        CalService calService = new CalService(calTaskId, recordId, calBatchId);
        calService.cal(canCalIdList, calType, resultCheck, true);
        log.info("BatchCalConsumer.consumenMessage end,record = {},calBatchId = {},calType = {}", recordId, calBatchId,calType);
    }

    // 过滤实际可以计算的核算人员对象
    private List<Long> filterCalPersonData(List<Long> calPersonIdList, String calType) {
        SWCDataServiceHelper calPersonServiceHelper = new SWCDataServiceHelper("hsas_calperson");
        String fields = "id";
        // Restricts the query to the ids from the message, then ANDs the calculation-type filter,
        // so the result is a subset of the input ids. Ids no longer present in the table are
        // dropped too.
        QFilter qFilter = new QFilter("id", "in", calPersonIdList);
        qFilter.and(CalUtils.getFilterByCalType(calType));
        DynamicObjectCollection dataList = calPersonServiceHelper.queryOriginalCollection(fields, new QFilter[] {qFilter});
        // Order follows the query result, not the input list.
        return dataList.stream().map(obj->obj.getLong("id")).collect(Collectors.toList());
    }

}
