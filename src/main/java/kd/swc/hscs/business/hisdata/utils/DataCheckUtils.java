/*
 * Persistence helpers for history data verification batches. A worker builds a detail row for each
 * temporary data record, then saves the details and the temporary data together. It adds its
 * success and failure counts to the verification record under a distributed lock. Cancellation is
 * read from the record's iscancel flag, and on an exception a whole batch of temporary data is
 * marked as failing.
 */
package kd.swc.hscs.business.hisdata.utils;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;

/**
 * 历史数据校验工具：校验记录 hsas_verifyrecord，校验明细 hsas_verifydetail，暂存数据 hsas_temporarydata
 */
public class DataCheckUtils {

    private static final Log logger = LogFactory.getLog(DataCheckUtils.class);

    /**
     * 校验记录是否已终止
     */
    public static boolean isCancelOperate(Long verifyRecordId) {
        DynamicObject verifyRecord = new SWCDataServiceHelper("hsas_verifyrecord").queryOne("id,iscancel", verifyRecordId);
        // A missing record counts as not cancelled.
        return verifyRecord != null && verifyRecord.getBoolean("iscancel");
    }

    /**
     * 生成暂存数据的校验明细
     *
     * @param failType 0 不存在，1 不一致，2 重复
     */
    public static DynamicObject getVerifyDetailObj(DynamicObjectType type, DynamicObject temporary, String failType,
                                                   ImportTaskFailMsgEnum failMsg, Long verifyRecordId) {
        // The detail links back to the verification record and to the temporary data row by id. It
        // also copies the file number, employee number and employee name onto the detail.
        DynamicObject verify = new DynamicObject(type);
        verify.set("verifyrecord", verifyRecordId);
        verify.set("temporarydata", temporary.getLong("id"));
        verify.set("filenumber", temporary.getString("filenumber"));
        verify.set("empnumber", temporary.getString("empnumber"));
        verify.set("empname", temporary.getString("empname"));
        verify.set("failtype", failType);
        // Stores the message text from the enum, not the enum itself.
        verify.set("failmsg", failMsg.getMsg());
        return verify;
    }

    /**
     * 保存校验明细和暂存数据，累加校验记录的进度
     */
    public static void saveDataCheckResult(DynamicObjectCollection verifyList, DynamicObjectCollection temporaryList,
                                           int successCount, int failCount, Long verifyRecordId) {
        new SWCDataServiceHelper("hsas_verifydetail").save(verifyList);
        new SWCDataServiceHelper("hsas_temporarydata").save(temporaryList);
        // Passes successCount + failCount as the checked count; with 8 passed and 2 failed, the
        // record gains 8 successes and 10 - 8 = 2 failures.
        updateDataCheckProgress(successCount, successCount + failCount, verifyRecordId);
    }

    /**
     * 校验异常时暂存数据全部置为校验不通过
     */
    public static void saveDataAfterException(DynamicObjectCollection temporaryList, Long verifyRecordId) {
        for (DynamicObject temporary : temporaryList) {
            // Every row in the batch gets status "2", whatever its earlier status. The modifier is
            // the current request's user.
            temporary.set("datastatus", "2");
            temporary.set("modifytime", new Date());
            temporary.set("modifier", RequestContext.get().getCurrUserId());
        }
        new SWCDataServiceHelper("hsas_temporarydata").save(temporaryList);
        logger.info("saveDataAfterException,verifyRecordId={},count={}", verifyRecordId, temporaryList.size());
    }

    /**
     * 累加校验记录的进度：通过数和已校验数
     */
    public static void updateDataCheckProgress(int successCount, int checkedCount, Long verifyRecordId) {
        addCount("hsas_verifyrecord", verifyRecordId, Map.of("successcount", successCount, "failcount", checkedCount - successCount));
    }

    /**
     * 累加计数字段，各批并行执行，加锁确保同步
     *
     * @param counts 字段与本批的数量
     */
    public static void addCount(String entityName, Long id, Map<String, Integer> counts) {
        // The lock name includes the entity and the id, so batches for different records do not
        // block each other.
        DLock lock = DLock.create("_hisDataCount_" + entityName + "_" + id);
        try {
            // Waits up to two minutes. On timeout the error is logged and this batch's counts are
            // not added.
            if (lock.tryLock(1000 * 60 * 2)) {
                SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
                DynamicObject obj = helper.queryOne("id," + String.join(",", counts.keySet()), id);
                // Each field is incremented from its stored value rather than overwritten, so
                // parallel batches add up; for example, a stored successcount of 30 plus a batch
                // of 8 becomes 38.
                counts.forEach((countField, count) -> obj.set(countField, obj.getInt(countField) + count));
                obj.set("modifytime", new Date());
                helper.updateOne(obj);
            } else {
                logger.error("addCount tryLock fail,entityName={},id={}", entityName, id);
            }
        } finally {
            lock.unlock();
        }
    }
}
