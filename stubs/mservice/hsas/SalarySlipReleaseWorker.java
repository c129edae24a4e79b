// Stand-in for the salary accounting application's salary slip release worker: runs a release batch (queue or serverless job) through the release task.
package mservice.hsas;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hsbp.business.encrypt.MultiEncryptNewService;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hscs.business.thread.CalSalaryReleaseThreadTask;

/**
 * A batch is {calRecordId, calBatchId, calPersonIdList, operationType, isUseOldView, salarySlipView, encryptService,
 * calTaskInfo, dataPrecisionMap}: what the release service hands each CalSalaryReleaseThreadTask.
 */
public class SalarySlipReleaseWorker implements MessageConsumer {
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        Map<?, ?> batch = (Map<?, ?>) message;
        try {
            new CalSalaryReleaseThreadTask(RequestContext.get(),
                    as(batch.get("calPersonIdList"), new TypeReference<List<Long>>() {}.getType()),
                    as(batch.get("salarySlipView"), CalSalarySlipViewDTO.class),
                    as(batch.get("encryptService"), MultiEncryptNewService.class),
                    (String) batch.get("calBatchId"), (String) batch.get("calRecordId"), (String) batch.get("operationType"),
                    as(batch.get("calTaskInfo"), CalTaskInfo.class),
                    as(batch.get("dataPrecisionMap"), new TypeReference<Map<Long, Integer>>() {}.getType()),
                    (Boolean) batch.get("isUseOldView")).call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        acker.ack(messageId);
    }

    private static <T> T as(Object value, Type type) {
        return JSON.parseObject(JSON.toJSONString(value), type);
    }
}
