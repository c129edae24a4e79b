/*
 * Builds calculation-detail rows for persons whose calculation is cancelled or stopped, and moves
 * the calculation record's progress forward afterwards. createCalDetail only fills a new object
 * from the person row and the current user, and it saves nothing. updateProgress takes one of two
 * paths chosen by cancelType. Any type other than "stopcal" adds the batch counts to the record.
 * "stopcal" closes the record only when the batch's operate key equals the key stored in the
 * record's SWC_CAL_<recordId> app cache region.
 */
package kd.swc.hscs.business.cal.rollback.helper;

import java.util.Date;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;

/**
 * 取消、停止计算的明细与进度
 */
public class TaxPushHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxPushHelper.class);

    /**
     * 按计算人员生成计算明细，失败信息截取前900个字符
     */
    public static DynamicObject createCalDetail(MainEntityType type, DynamicObject calPerson, String msg, Long calRecordId,
            String failType, String calStatus) {
        // The caller supplies the entity type. The row exists only in memory, and saving it is up
        // to the caller.
        DynamicObject calDetail = (DynamicObject) type.createInstance();
        calDetail.set("calpersonid", calPerson.getLong("id"));
        calDetail.set("salaryfile", calPerson.getLong("salaryfile.id"));
        calDetail.set("caltask", calPerson.getLong("caltask.id"));
        calDetail.set("record", calRecordId);
        calDetail.set("calstatus", calStatus);
        calDetail.set("failtype", failType);
        // Failure text longer than 900 characters keeps only its first 900, so a 1200-character
        // message is cut to 900. Null or shorter text is stored as it is.
        calDetail.set("failmsg", msg != null && msg.length() > 900 ? msg.substring(0, 900) : msg);
        // Creator and modifier get the same user and the same instant, so a new row shows no later
        // change.
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        calDetail.set("creator", userId);
        calDetail.set("createtime", date);
        calDetail.set("modifier", userId);
        calDetail.set("modifytime", date);
        return calDetail;
    }

    /**
     * 更新进度：取消计算累加取消记录的成功、失败人数，人数齐时记录完成；
     * 停止计算时计算已终止，只有最后一次停止请求（stopLastOperateKey）的批次结束计算记录
     */
    public static void updateProgress(Long calTaskId, Long calRecordId, int successCount, int failCount, String cancelType,
            String stopOperateKey) {
        LOGGER.info("updateProgress,calTaskId = {},calRecordId = {},successCount = {},failCount = {},cancelType = {}",
            calTaskId, calRecordId, successCount, failCount, cancelType);
        // Any cancel type other than "stopcal", including null, only adds the success and fail
        // counts to the record and returns.
        if (!"stopcal".equals(cancelType)) {
            CalUtils.updateCalRecord(successCount, failCount, calRecordId);
            return;
        }
        String lastOperateKey = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId))
            .get("stopLastOperateKey", String.class);
        // Only the batch whose key equals the one stored under stopLastOperateKey may close the
        // record. Every other stop batch returns without touching the record or the request.
        if (!SWCStringUtils.equals(stopOperateKey, lastOperateKey)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        DynamicObject record = helper.queryOne("id,calstatus,endtime,modifytime", calRecordId);
        // Status "2" with an end time marks the record as ended. The calculation request is then
        // set to FINISHED so the two stay in step.
        record.set("calstatus", "2");
        record.set("endtime", new Date());
        record.set("modifytime", new Date());
        helper.updateOne(record);
        CalRequestHelper.updateCalRequest(calRecordId, CalRequestStatusEnum.FINISHED.getCode());
    }
}
