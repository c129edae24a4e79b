// Stand-in for the host platform's message centre: each message sent is kept in the store, one row per recipient.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** A message is a bos_message row per user (receiver), with its entity, business data id, scene, channel and texts. */
public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo message) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_message");
        Long messageId = null;
        for (Long userId : message.getUserIds()) {
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("receiver", userId);
            row.set("type", message.getType());
            row.set("entitynumber", message.getEntityNumber());
            row.set("bizdataid", message.getBizDataId());
            row.set("tplscene", message.getTplScene());
            row.set("notifytype", message.getNotifyType());
            row.set("tag", message.getTag());
            row.set("title", message.getTitle());
            row.set("content", message.getContent());
            helper.saveOne(row);
            messageId = row.getLong("id");
        }
        return messageId;
    }
}
