/*
 * Sends salary-slip notifications through the message center on a worker thread. run() first
 * restores the captured request context. releaseSendMsg then resolves every slip's person id to a
 * user id with one batched service call and stores that id on the DTO. It then builds one
 * MessageInfo per message DTO on each slip and sends them one at a time. The slip DTOs in the
 * caller's list are modified in place by setUserId.
 */
package kd.swc.hscs.business.thread;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipMSGDTO;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

public class CalSalaryReleaseMsgThreadTask implements Runnable {
    private static final Log log = LogFactory.getLog(CalSalaryReleaseMsgThreadTask.class);

    private RequestContext requestContext;
    private List<CalSalarySlipDTO> calSalarySlipList;

    public CalSalaryReleaseMsgThreadTask(RequestContext requestContext, List<CalSalarySlipDTO> calSalarySlipList){
        this.requestContext = requestContext;
        this.calSalarySlipList = calSalarySlipList;
    }


    @Override
    public void run() {
        // Must come before the service and message calls below so that they run under the captured
        // context.
        RequestContext.copyAndSet(this.requestContext);
        releaseSendMsg(calSalarySlipList);
    }

    private void releaseSendMsg(List<CalSalarySlipDTO> calSalarySlipList){
        //根据 person ids 获取用户
        List<Long> personIds = calSalarySlipList.stream()
                .map(CalSalarySlipDTO::getPersonId)
                .collect(Collectors.toList());
        // One lookup covers the whole list instead of one per slip. If the service reports no
        // success, the map is empty and every slip ends up with a null user id.
        Map<Long, Long> userIdMapByPersonId = getUserIdMapByPersonIds(personIds);
        calSalarySlipList.forEach(calSalarySlipDTO -> {
            // A person with no entry in the map gets null, and that null becomes the single
            // recipient entry of each of its messages.
            calSalarySlipDTO.setUserId(userIdMapByPersonId.get(calSalarySlipDTO.getPersonId()));
        });

        for(CalSalarySlipDTO calSalarySlipDTO : calSalarySlipList){
            //初始化数据并发送消息
            List<MessageInfo> messageInfos = initMessageInfo(calSalarySlipDTO);
            for(MessageInfo messageInfo : messageInfos){
                // Sent one by one. An exception from any send ends run(), and the remaining
                // messages and slips are not sent.
                MessageCenterServiceHelper.sendMessage(messageInfo);
            }
        }
    }

    /**
     * Each message DTO yields one message. All of them share the slip's recipient, business id,
     * tag, title and content; only the template scene and notify type differ. An empty msgdtos
     * list gives an empty result, and nothing is sent for that slip.
     */
    private List<MessageInfo> initMessageInfo(CalSalarySlipDTO calSalarySlipDTO){
        List<CalSalarySlipMSGDTO> msgdtos = calSalarySlipDTO.getMsgdtos();

        List<MessageInfo> messageInfos = new ArrayList<>(msgdtos.size());
        for(CalSalarySlipMSGDTO msgdto : msgdtos){
            MessageInfo messageInfo = new MessageInfo();

            List<Long> userId = Collections.singletonList(calSalarySlipDTO.getUserId());
            messageInfo.setUserIds(userId);
            messageInfo.setType("message");
            messageInfo.setEntityNumber("hsas_salaryslip");
            messageInfo.setBizDataId(calSalarySlipDTO.getPrimaryKey());
            messageInfo.setTplScene(msgdto.getTplScenel());
            messageInfo.setNotifyType(msgdto.getNotifyType());
            String tag = ResManager.loadKDString("工资条查询通知", "CalSalaryReleaseMsgThreadTask_0", "swc-hscs-business");
            messageInfo.setTag(tag);
            // Same resource key as the tag, so the title and tag text are identical.
            String title = ResManager.loadKDString("工资条查询通知", "CalSalaryReleaseMsgThreadTask_0", "swc-hscs-business");
            messageInfo.setTitle(title);
            // A missing date becomes an empty string so the content still formats. For example, a
            // null start date with an end date present gives text that begins with "-" followed by
            // the end date.
            String startDate = calSalarySlipDTO.getStartdate() == null ? "" :
                    SWCDateTimeUtils.format(calSalarySlipDTO.getStartdate(), "yyyy-MM-dd");
            String endDate = calSalarySlipDTO.getEnddate() == null ? "" :
                    SWCDateTimeUtils.format(calSalarySlipDTO.getEnddate(), "yyyy-MM-dd");
            // {0} takes the formatted start date and {1} takes the end date.
            String content = MessageFormat.format(
                    ResManager.loadKDString("{0}-{1}的薪资数据已发至移动端工资条应用中，可前往查询，谢谢。",
                            "CalSalaryReleaseMsgThreadTask_1", "swc-hscs-business"), startDate, endDate);
            messageInfo.setContent(content);
            messageInfos.add(messageInfo);
        }
        return messageInfos;
    }


    /**
     * The result maps person id to user id. When the service reports no success,
     * the map stays empty.
     */
    private Map<Long, Long> getUserIdMapByPersonIds(List<Long> personIds) {
        Map<Long, Long> personUserRelMap = new HashMap<>(16);

        Map<String, List<Long>> idMaps = new HashMap<>(16);
        idMaps.put("person",personIds);
        // The person ids go under the key "person". The reply carries a success flag and, under
        // "data", a map keyed by person id.
        Map<String, Object> resultMap = (Map<String, Object>) SWCMServiceUtils.invokeHRMPService("hrpi",
                "IHRPIPersonService","getUserIdByPersonInfo",new Object[]{idMaps});

        Boolean success = (Boolean) resultMap.get("success");
        if (success){
            Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) resultMap.get("data");
            data.forEach((personId, userInfo) -> {
                // Each person's "user" value is cast to Long, so the result has one entry per
                // person the service returned.
                personUserRelMap.put(personId, (Long)userInfo.get("user"));
            });
        }
        return personUserRelMap;
    }
}
