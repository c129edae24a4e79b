/*
 * Keeps payroll calculation and rollback from running at once for the same person by holding one
 * row per person index in the "hsas_salarycalmutex" entity. Callers first pass the requested
 * persons through checkRepeatAndBuildMap, which collapses duplicates by person index id and
 * returns the map that later steps change. addSalaryCalMutexData then takes a distributed lock,
 * reads existing mutex rows through checkPersonHrIsCaling, and saves new rows for whoever is left.
 * Persons move out of personIndexMap into errorMap, keyed by the calculation person's id with a
 * message, or into existDataList, so after the call the map holds just the persons that got new
 * rows.
 */
package kd.swc.hscs.business.cal.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <h3> 薪酬档案计算互斥工具类</h3>
 * <p>
 * 设计思路： 1，薪酬档案任务计算中，薪酬档案发起计算或回滚之前，加锁，并记录已锁对象
 * 2，其他薪酬档案任务计算发起之前，校验已锁的薪酬档案，如果重复，计算或回滚失败
 */
public class SalaryCalMutexUtils {

    private final static Log LOGGER = LogFactory.getLog(SalaryCalMutexUtils.class);

    /**
     * 根据重复校验规则，校验薪酬档案是否重复，重复则不发起计算或计算回滚
     */
    public static void checkPersonHrIsCaling(Map<Long, DynamicObject> personIndexMap, Map<Long, String> errorMap,
                                             String calType, Long calTaskId, List<DynamicObject> existDataList) {

        // An empty map returns at once, which also avoids a query with an empty "in" filter.
        if (personIndexMap.size() == 0) {
            return;
        }

        // One query fetches the mutex rows for every person index still in the map.
        DynamicObjectCollection calMutexDataList = getSalaryCalMutexData(personIndexMap.keySet());
        DynamicObject calPerson = null;
        for (DynamicObject obj : calMutexDataList) {

            // Removing the person means the first row found decides for that person; later rows
            // for the same person index find null and are skipped.
            calPerson = personIndexMap.remove(obj.getLong("personindexid"));

            // 如果已经不存在这个人了,则代表校验通过，不用处理，进行下一次循环
            if (calPerson == null) {
                continue;
            }

            // 同一计算类型、同一任务且同一薪资档案
            if (SWCStringUtils.equals(calType, obj.getString("type")) && obj.getLong("caltask.id") == calTaskId
                    && calPerson.getLong("salaryfile.id") == obj.getLong("salaryfile.id")) {

                // 这个代表已锁定的人在同一个计算档案中，这种情况下，可以重复计算或回滚
                existDataList.add(calPerson);
                // A row with the same type, task and salary file belongs to this same run, so the
                // person goes to existDataList, stays blocked from no one, and gets no new row.
                continue;
            }

            // 记录此次发起人的互斥提示信息
            errorMap.put(calPerson.getLong("id"), getMsgByType(obj, calType));
        }

    }

    private static String getMsgByType(DynamicObject obj, String calType) {
        String msg = "";

        // calType "1" picks the messages for starting a calculation, any other value those for a
        // rollback; within each, an existing row of type "1" names its task as calculating, "2" as
        // rolling back, and any other type names the modifier user as working on accumulated
        // results.
        if ("1".equals(calType)) {
            switch (obj.getString("type")) {
                case "1":
                    msg = ResManager.loadKDString("该人员已有薪资档案在{0}任务中计算，需要在其计算完成后，再发起本薪资档案的计算。", "SalaryCalMutexUtils_0", "swc-hscs-business",
                            obj.getString("caltask.number"));
                    break;
                case "2":
                    msg = ResManager.loadKDString("该人员已有薪资档案在{0}任务中计算回滚，需要在其计算回滚完成后，再发起本薪资档案的计算。", "SalaryCalMutexUtils_2", "swc-hscs-business",
                            obj.getString("caltask.number"));
                    break;
                default:
                    msg = ResManager.loadKDString("该人员的累加结果正在被{0}{1}用户操作，请等待其他用户操作完成后，再发起本薪资档案的计算。", "SalaryCalMutexUtils_3", "swc-hscs-business",
                            obj.getString("modifier.number"), obj.getString("modifier.name"));
                    break;
            }
        } else {
            switch (obj.getString("type")) {
                case "1":
                    msg = ResManager.loadKDString("该人员已有薪资档案在{0}任务中计算，需要在其计算完成后，再发起本薪资档案的计算回滚。", "SalaryCalMutexUtils_4", "swc-hscs-business",
                            obj.getString("caltask.number"));
                    break;
                case "2":
                    msg = ResManager.loadKDString("该人员已有薪资档案在{0}任务中计算回滚，需要在其计算回滚完成后，再发起本薪资档案的计算回滚。", "SalaryCalMutexUtils_1", "swc-hscs-business",
                            obj.getString("caltask.number"));
                    break;
                default:
                    msg = ResManager.loadKDString("该人员的累加结果正在被{0}{1}用户操作，请等待其他用户操作完成后，再发起本薪资档案的计算回滚。", "SalaryCalMutexUtils_5", "swc-hscs-business",
                            obj.getString("modifier.number"), obj.getString("modifier.name"));
                    break;
            }

        }
        return msg;
    }

    /**
     * 计算薪酬档案记录，没有互斥，新增互斥值
     */
    public static void addSalaryCalMutexData(Map<Long, DynamicObject> personIndexMap, Map<Long, String> errorMap,
                                             String type, long calTaskId, List<DynamicObject> existDataList) {

        // 加分布式锁
        String lockKey = "_swc_hscs_salarycal";

        // The lock key is fixed, so all addSalaryCalMutexData calls run one at a time, and check
        // and save act as one step against other callers.
        try (DLock lock = DLock.create(lockKey)) {
            LOGGER.info("start try lock...");
            // This waits up to 30000 ms, which is 30 s. On timeout nothing is checked or saved and
            // every remaining person moves to errorMap.
            if (lock.tryLock(30000)) {
                LOGGER.info(" get locked...");

                // 二次校验
                checkPersonHrIsCaling(personIndexMap, errorMap, type, calTaskId, existDataList);

                // 如果还存在数据,则新增行数据
                if (personIndexMap.size() > 0) {
                    // Only persons with no existing row remain here, and each gets one new row.
                    saveSalaryCalMutexData(personIndexMap, calTaskId, type);
                }
            } else {
                LOGGER.error("addSalaryCalmutex_tryLock fail");
                putLockFailMsg(personIndexMap, errorMap);
            }
        } catch (Exception ex) {
            // Exceptions are logged and not rethrown; every remaining person moves to errorMap.
            LOGGER.error("addSalaryCalMutex error.", ex);
            putLockFailMsg(personIndexMap, errorMap);
        }
    }

    private static void putLockFailMsg(Map<Long, DynamicObject> personIndexMap, Map<Long, String> errorMap) {
        // Every still-pending person gets the same busy message; clearing the map afterwards
        // leaves the caller with no locked persons.
        String msg = ResManager.loadKDString("系统繁忙，未能锁定该人员，请稍后再发起。", "SalaryCalMutexUtils_6", "swc-hscs-business");
        for (DynamicObject calPerson : personIndexMap.values()) {
            errorMap.put(calPerson.getLong("id"), msg);
        }
        personIndexMap.clear();
    }

    /**
     * 校验人员是否重复，并组装互斥信息
     */
    public static Map<Long, DynamicObject> checkRepeatAndBuildMap(DynamicObject[] calPersonArr,
                                                                  Map<Long, String> errorMap, String type) {

        LOGGER.info("checkRepeatAndBuildMap-start,errorMap size is {}", errorMap.size());
        Map<Long, DynamicObject> personIndexMap = new HashMap<>(16);
        // Null or empty input gives an empty map, which checkPersonHrIsCaling then returns on at
        // once and which makes addSalaryCalMutexData save nothing.
        if (calPersonArr == null || calPersonArr.length == 0) {
            return personIndexMap;
        }

        // 校验人员是否重复
        for (DynamicObject obj : calPersonArr) {
            // The first object per person index wins; later ones with the same index go to
            // errorMap under their own id, with a message naming their own task number.
            if (personIndexMap.containsKey(obj.getLong("personhrv.personindexid"))) {

                // 如果已存在表示前面校验已经存在，则重复
                errorMap.put(obj.getLong("id"), getRepeatMsgByType(type, obj.getString("caltask.number")));
            } else {
                personIndexMap.put(obj.getLong("personhrv.personindexid"), obj);
            }
        }
        LOGGER.info("checkRepeatAndBuildMap-end,errorMap size is {}", errorMap.size());
        return personIndexMap;
    }

    private static String getRepeatMsgByType(String type, String calTaskNumber) {
        String msg = "";
        // type "1" reuses the calculation message key SalaryCalMutexUtils_0, any other value the
        // rollback key SalaryCalMutexUtils_1, both also used by getMsgByType.
        if ("1".equals(type)) {
            msg = ResManager.loadKDString("该人员已有薪资档案在{0}任务中计算，需要在其计算完成后，再发起本薪资档案的计算。", "SalaryCalMutexUtils_0", "swc-hscs-business",
                    calTaskNumber);
        } else {
            msg = ResManager.loadKDString("该人员已有薪资档案在{0}任务中计算回滚，需要在其计算回滚完成后，再发起本薪资档案的计算回滚。", "SalaryCalMutexUtils_1", "swc-hscs-business",
                    calTaskNumber);
        }
        return msg;
    }

    /**
     * 获取薪酬档案已存在数据
     */
    private static DynamicObjectCollection getSalaryCalMutexData(Set<Long> personIndexIdSet) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalmutex");
        QFilter filter = new QFilter("personindexid", "in", personIndexIdSet);
        // The selected fields are the ones read by checkPersonHrIsCaling and getMsgByType; a new
        // field read there must be added to this list.
        return helper.queryOriginalCollection("caltask.number,caltask.id,personindexid,type,salaryfile.id,modifier.number,modifier.name", new QFilter[]{filter});

    }

    private static void saveSalaryCalMutexData(Map<Long, DynamicObject> personIndexMap, long calTaskId, String type) {
        LOGGER.info("saveSalaryCalMutexData start");
        DynamicObjectCollection calMutexCollection = new DynamicObjectCollection();
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("hsas_salarycalmutex");
        DynamicObject calMutex = null;

        for (Map.Entry<Long, DynamicObject> entry : personIndexMap.entrySet()) {
            // Each row records the task, person index, employee and salary file of the calculation
            // person, the values that checkPersonHrIsCaling compares later.
            calMutex = (DynamicObject) entityType.createInstance();
            calMutex.set("caltask", calTaskId);
            calMutex.set("personindexid", entry.getKey());
            calMutex.set("employee", entry.getValue().getLong("employee.id"));
            calMutex.set("salaryfile", entry.getValue().getLong("salaryfile.id"));
            calMutex.set("createtime", new Date());
            calMutex.set("modifytime", new Date());
            calMutex.set("type", type);
            // Creator and modifier are the current user, whose number and name show in the message
            // for rows whose type is neither "1" nor "2".
            calMutex.set("creator", RequestContext.get().getCurrUserId());
            calMutex.set("modifier", RequestContext.get().getCurrUserId());
            calMutexCollection.add(calMutex);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalmutex");
        // All new rows are saved in one call.
        helper.save(calMutexCollection);
        LOGGER.info("saveSalaryCalMutexData end");
    }

}
