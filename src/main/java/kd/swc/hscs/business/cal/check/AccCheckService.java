/*
 * Blocks recalculation or cancellation for persons whose accumulation results from this task have
 * since been carried forward by another calculation task. checkAcc does the work with three
 * queries: this task's accumulation details for the persons, other tasks' details on the same
 * results, and then names for the messages. The two public entry points differ only in the message
 * text and in how failures are reported. The task and record ids passed to the constructor set the
 * scope of every check.
 */
package kd.swc.hscs.business.cal.check;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.rollback.helper.TaxPushHelper;

/**
 * 累计项校验：本任务累计过的累计结果已被其他计算任务继续累计时，不能重新计算或取消计算
 */
public class AccCheckService {
    private static final Log logger = LogFactory.getLog(AccCheckService.class);
    /**
     * The task whose own accumulation details are checked; details from every other task are
     * compared against it.
     */
    private final long calTaskId;
    /**
     * Calculation record that is stamped on the failure details created during cancellation.
     */
    private final long calRecordId;

    public AccCheckService(long calTaskId, long calRecordId) {
        this.calTaskId = calTaskId;
        this.calRecordId = calRecordId;
    }

    /**
     * 计算前校验累计项
     * @param calPersonIdList 计算人员id
     * @return 校验不通过的计算人员id与错误信息
     */
    public Map<Long, String> checkAccForCal(List<Long> calPersonIdList) {
        // Returns only the failing persons; an empty map means every person may be calculated.
        return checkAcc(calPersonIdList, ResManager.loadKDString("累计项“{0}”已被计算任务“{1}”继续累计，不能重新计算。", "AccCheckService_0", "swc-hscs-business"));
    }

    /**
     * 取消计算前校验累计项，校验不通过的人员写入失败明细
     * @return 校验通过的计算人员
     */
    public DynamicObject[] checkAccForCancelCal(DynamicObject[] calPersonArr, DynamicObjectCollection calDetailList) {
        List<Long> calPersonIdList = Arrays.stream(calPersonArr).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        Map<Long, String> errorMap = checkAcc(calPersonIdList, ResManager.loadKDString("累计项“{0}”已被计算任务“{1}”继续累计，不能取消计算。", "AccCheckService_1", "swc-hscs-business"));
        // Failure rows are built against the calculation detail entity type and appended to the
        // caller's collection rather than saved here.
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        List<DynamicObject> passList = new ArrayList<>(calPersonArr.length);
        for (DynamicObject calPerson : calPersonArr) {
            // Persons that are absent from errorMap pass the check.
            String msg = errorMap.get(calPerson.getLong("id"));
            if (msg == null) {
                passList.add(calPerson);
            } else {
                calDetailList.add(TaxPushHelper.createCalDetail(type, calPerson, msg, calRecordId,
                    FailureTypeEnum.CHECK_FAIL.getCode(), CalStatusEnum.FAIL.getCode()));
            }
        }
        // Passing persons keep their input order.
        return passList.toArray(new DynamicObject[0]);
    }

    /**
     * 本任务累计过、已被其他任务继续累计的人员，及按 msg 格式化的错误信息
     */
    private Map<Long, String> checkAcc(List<Long> calPersonIdList, String msg) {
        // Keys follow the order of this task's detail rows, and at most one message is kept per
        // person.
        Map<Long, String> errorMap = new LinkedHashMap<>(16);
        // Empty input, no own details, or no other-task details each end the check early with an
        // empty map and no further queries.
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return errorMap;
        }
        logger.info("checkAcc begin,calTaskId={},calRecordId={}", calTaskId, calRecordId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        // 本任务中这些人员已有的累计明细
        QFilter ownFilter = new QFilter("calpersonid", "in", calPersonIdList);
        ownFilter.and("caltask", "=", calTaskId);
        DynamicObjectCollection ownDetails = helper.queryOriginalCollection("calpersonid,accresult.id,index", new QFilter[]{ownFilter});
        if (ownDetails.isEmpty()) {
            return errorMap;
        }
        Set<Long> accResultIdSet = new HashSet<>(16);
        for (DynamicObject detail : ownDetails) {
            // The distinct accumulation results this task touched; they scope the second query.
            accResultIdSet.add(detail.getLong("accresult.id"));
        }
        // 其他任务在同一累计结果上的累计明细
        QFilter otherFilter = new QFilter("accresult.id", "in", accResultIdSet);
        otherFilter.and("caltask", "!=", calTaskId);
        DynamicObjectCollection otherDetails = helper.queryOriginalCollection("accresult.id,index,caltask", new QFilter[]{otherFilter});
        if (otherDetails.isEmpty()) {
            return errorMap;
        }
        // 累计结果id -> 该结果上其他任务的最大序号明细
        Map<Long, DynamicObject> lastOtherMap = new HashMap<>(16);
        for (DynamicObject detail : otherDetails) {
            DynamicObject last = lastOtherMap.get(detail.getLong("accresult.id"));
            // Keeps, for each result, the other-task detail with the highest index; when two
            // indexes are equal, the first one read stays.
            if (last == null || detail.getInt("index") > last.getInt("index")) {
                lastOtherMap.put(detail.getLong("accresult.id"), detail);
            }
        }
        Map<Long, String> accNameMap = getAccNameMap(lastOtherMap.keySet());
        Map<Long, String> taskNameMap = new HashMap<>(16);
        for (DynamicObject detail : ownDetails) {
            long calPersonId = detail.getLong("calpersonid");
            // A person with several results is reported once, using the first conflicting result
            // found.
            if (errorMap.containsKey(calPersonId)) {
                continue;
            }
            DynamicObject last = lastOtherMap.get(detail.getLong("accresult.id"));
            // 其他任务的累计序号在本任务之后，说明本任务的累计值已被后续累计引用
            if (last == null || last.getInt("index") <= detail.getInt("index")) {
                continue;
            }
            // Each task name is looked up once per task id and reused for every person.
            String taskName = taskNameMap.computeIfAbsent(last.getLong("caltask"), this::getTaskName);
            // Placeholder {0} receives the accumulation item name and {1} the later task's name.
            errorMap.put(calPersonId, MessageFormat.format(msg, accNameMap.get(detail.getLong("accresult.id")), taskName));
        }
        logger.info("checkAcc end,calTaskId={},errorCount={}", calTaskId, errorMap.size());
        return errorMap;
    }

    /**
     * Names are keyed by accumulation result id and read through the result's acc reference.
     */
    private Map<Long, String> getAccNameMap(Set<Long> accResultIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
        DynamicObjectCollection accResults = helper.queryOriginalCollection("id,acc.name", new QFilter[]{new QFilter("id", "in", accResultIdSet)});
        Map<Long, String> accNameMap = new HashMap<>(accResults.size());
        for (DynamicObject accResult : accResults) {
            accNameMap.put(accResult.getLong("id"), accResult.getString("acc.name"));
        }
        return accNameMap;
    }

    private String getTaskName(Long taskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("name", taskId);
        // Falls back to the id as text when the task record cannot be found.
        return task == null ? String.valueOf(taskId) : task.getString("name");
    }
}
