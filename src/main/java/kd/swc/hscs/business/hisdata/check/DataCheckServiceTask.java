/*
 * Validates staged payroll-import rows against employee and salary-file records, then saves the
 * outcome under one verification record. call() splits the rows by whether they carry a file
 * number. Rows without one are matched to employment records by employee number, name and start
 * date. Rows with one are matched to salary files, reduced to one row per file, and checked
 * against this task's people, other tasks in the same period and the file version valid for the
 * task's dates. Rows that pass then go through an extension check, and all rows, passed or failed,
 * are saved in one call. The helpers share three collections: verifyList gets one detail per
 * failure, noCheckPassList the failed rows and checkPassList the passed rows.
 */
package kd.swc.hscs.business.hisdata.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hscs.business.extpoint.IHisDataCheckExtService;
import kd.sdk.swc.hscs.common.events.HisDataTaskCheckEvent;
import kd.sdk.swc.hscs.common.hisdatacheck.DataCheckFailDTO;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.hisdata.utils.DataCheckUtils;

import org.jetbrains.annotations.NotNull;

/**
 * @description 数据校验异步任务
 */
public class DataCheckServiceTask implements Callable<String> {

    private static final Log logger = LogFactory.getLog(DataCheckServiceTask.class);
    /**
     * 请求上下文
     */
    private RequestContext requestContext;
    /**
     * 算薪导入暂存信息列表
     */
    private List<DynamicObject> temporaryList;
    /**
     * 算薪任务
     */
    private DynamicObject calTask;
    /**
     * 校验记录id
     */
    private Long verifyRecordId;
    /**
     * 作业任务类型
     */
    private String writeTaskType;
    /**
     * 名称与id的映射
     */
    private Map<String, Long> empGroupMap;
    /**
     * Maps an administrative-organisation name to its id. It is used only on the no-file-number
     * path, to turn an imported adminorgname into an adminorg reference.
     */
    private Map<String, Long> adminOrgMap;

    /**
     * Keeps references to the caller's objects without copying them. call() changes the rows in
     * temporaryList in place (status, modifier, resolved ids) before saving them.
     */
    public DataCheckServiceTask(RequestContext requestContext, List<DynamicObject> temporaryList, Long verifyRecordId, DynamicObject calTask, String writeTaskType, Map<String, Long> empGroupMap, Map<String, Long> adminOrgMap) {
        this.requestContext = requestContext;
        this.temporaryList = temporaryList;
        this.verifyRecordId = verifyRecordId;
        this.calTask = calTask;
        this.writeTaskType = writeTaskType;
        this.empGroupMap = empGroupMap;
        this.adminOrgMap = adminOrgMap;
    }


    /**
     * Runs the whole check and returns null on every path. Failures are written to the
     * verification record, not returned. Any exception inside the try block sends every original
     * row through the exception save path, so a half-finished check is never saved as a result.
     */
    @Override
    public String call() throws Exception {
        // Installs a copy of the given context on the running thread. The later
        // RequestContext.get() calls for the user id and trace id depend on this being done first.
        RequestContext.copyAndSet(requestContext);
        logger.info("dataCheckTask begin,importTaskId={},traceId={}", calTask.getLong("id"), RequestContext.get().getTraceId());
        try {
            // 校验是否终止
            if (DataCheckUtils.isCancelOperate(verifyRecordId)) {
                logger.info("cancelOperate");
                return null;
            }
            // 获取文件编号和工号
            Set<String> empNumberSet = new HashSet<>(16);
            Set<String> fileNumberSet = new HashSet<>(16);
            // A row with a blank filenumber is checked by employee number only. Its file number
            // never goes into fileNumberSet, so each row takes exactly one of the two lookup paths
            // below.
            for (DynamicObject obj : temporaryList) {
                if (SWCStringUtils.isEmpty(obj.getString("filenumber"))) {
                    empNumberSet.add(obj.getString("empnumber"));
                } else {
                    fileNumberSet.add(obj.getString("filenumber"));
                }
            }
            // 校验通过的集合
            DynamicObjectCollection checkPassList = new DynamicObjectCollection();
            // 查询人员任职数据
            Map<String, List<DynamicObject>> personMap = getPersonData(empNumberSet);
            // 查询薪资档案数据
            Map<String, DynamicObject> fileMap = getSalaryFileData(fileNumberSet);
            // 校验数据存储
            DynamicObjectCollection verifyList = new DynamicObjectCollection();
            // The detail entity type is loaded once and passed to every helper that builds a
            // verification detail.
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
            // 校验不通过的集合
            DynamicObjectCollection noCheckPassList = new DynamicObjectCollection();
            // 需要过滤的集合
            Map<Long, DynamicObject> temporaryMap = new HashMap<>(16);
            // Reused across iterations. It is reassigned before each read, so a value from an
            // earlier row never leaks into a later one.
            DynamicObject salaryFile = null;
            for (DynamicObject temporary : temporaryList) {
                if (SWCStringUtils.isEmpty(temporary.getString("filenumber"))) {
                    checkDataForNoFileNumber(checkPassList, personMap, verifyList, type, noCheckPassList, temporary);
                } else {
                    salaryFile = fileMap.get(temporary.getString("filenumber"));
                    if (salaryFile == null) {
                        // 薪资档案不存在
                        verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary, "0", ImportTaskFailMsgEnum.SALARYFILE_NOT_EXIST, verifyRecordId));
                        // 保存到不通过集合中
                        noCheckPassList.add(temporary);
                    } else {
                        // 判断薪资档案和任务薪资组是否一致
                        if (salaryFile.getLong("payrollgroup.id") != calTask.getLong("payrollgroup.id")) {
                            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary, "1", ImportTaskFailMsgEnum.SALARYFILE_AND_PAYROLLGROUP_NOT_MATCH, verifyRecordId));
                            // 保存到不通过集合中
                            noCheckPassList.add(temporary);
                        } else if (!salaryFile.getString("employee.empnumber").equals(temporary.getString("empnumber"))
                                || !salaryFile.getString("employee.person.name").equals(temporary.getString("empname"))) {
                            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary, "1", ImportTaskFailMsgEnum.SALARYFILE_AND_PERSON_NOT_EXIST, verifyRecordId));
                            // 保存到不通过集合中
                            noCheckPassList.add(temporary);
                        } else {
                            // Keyed by salary file id, so each file keeps one entry. A later row
                            // naming the same file replaces the earlier one here, and the earlier
                            // one is recorded as a repeat.
                            DynamicObject replaced = temporaryMap.put(salaryFile.getLong("id"), temporary);
                            // Example: rows r1 then r2 both name file 7. After r2, the map holds
                            // r2 for id 7, and r1 gets a detail with code "2" and
                            // SALARYFILE_HAS_EXIST and goes into noCheckPassList.
                            if (replaced != null) {
                                verifyList.add(DataCheckUtils.getVerifyDetailObj(type, replaced, "2", ImportTaskFailMsgEnum.SALARYFILE_HAS_EXIST, verifyRecordId));
                                // 保存到不通过集合中
                                noCheckPassList.add(replaced);
                            }
                        }
                    }
                }
            }
            // 结合薪资档案历史校验
            checkPassList.addAll(checkFileHasHisAndRepeat(verifyList, type, noCheckPassList, temporaryMap));
            // 调用扩展服务校验，无校验失败结果时原样返回
            checkPassList = invokeDataCheckExtService(checkPassList, noCheckPassList, verifyList);
            // 将未通过的校验状态改为校验不通过
            for (DynamicObject obj : noCheckPassList) {
                // Every failed row, from any stage, gets datastatus "2" and the current user and
                // time as modifier. Passed rows were stamped "3" when they were accepted.
                obj.set("datastatus", "2");
                obj.set("modifytime", new Date());
                obj.set("modifier", RequestContext.get().getCurrUserId());
            }
            // Each failed row adds exactly one detail, so the success count is the total minus the
            // detail count. Example: 10 rows with 3 details gives 7 successes and 3 failures.
            int failCount = verifyList.size();
            int successCount = temporaryList.size() - failCount;
            // 校验通过和校验不通过的保存
            checkPassList.addAll(noCheckPassList);
            // 校验是否终止
            if (DataCheckUtils.isCancelOperate(verifyRecordId)) {
                logger.info("cancelOperate");
                return null;
            }
            logger.info("successCount={}，failCount={}", successCount, failCount);
            DataCheckUtils.saveDataCheckResult(verifyList, checkPassList, successCount, failCount, verifyRecordId);
        } catch (Exception e) {
            logger.error("dataCheckServiceTask error", e);
            // The original temporaryList is used here, not the partly built collections, so every
            // row is saved through the exception path.
            DynamicObjectCollection tempList = new DynamicObjectCollection();
            tempList.addAll(temporaryList);
            // 数据保存
            DataCheckUtils.saveDataAfterException(tempList, verifyRecordId);
            // 更新校验记录进度
            DataCheckUtils.updateDataCheckProgress(0, tempList.size(), verifyRecordId);
        }
        logger.info("dataCheckTask end,importTaskId={},traceId={}", calTask.getLong("id"), RequestContext.get().getTraceId());
        return null;
    }

    /**
     * 通过扩展服务接口校验
     *
     * @param checkPassList
     * @param noCheckPassList
     * @param verifyList
     */
    private DynamicObjectCollection invokeDataCheckExtService(DynamicObjectCollection checkPassList, DynamicObjectCollection noCheckPassList, DynamicObjectCollection verifyList) {
        // Takes the rows that have passed so far and returns the rows the extension also accepts.
        // Rejected rows are appended to the two shared failure collections.
        logger.info("invokeDataCheckExtService start");
        // An empty input skips the extension call entirely and is returned as is.
        if (checkPassList.size() == 0) {
            return checkPassList;
        }
        // Rows are keyed by their id for the event. If two rows share an id, the merge function
        // keeps the first one.
        Map<Long, DynamicObject> dataMap = checkPassList.stream()
                .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj, (first, second) -> first));
        // The event starts with an empty, modifiable fail map. Failures are read back from
        // event.getCheckFailMap() after the call, keyed by row id.
        HisDataTaskCheckEvent event = new HisDataTaskCheckEvent(dataMap, new HashMap<>(16), writeTaskType);
        IHisDataCheckExtService hisDataCheckExtService = new HisDataCheckExtService();
        // The proxy is built around a HisDataCheckExtService instance and the dataCheck
        // extension-point key. The lambda calls dataCheck on whichever service the proxy passes to
        // it.
        HRPluginProxy<IHisDataCheckExtService> hrPluginProxy = HRPlugInProxyFactory.create(hisDataCheckExtService, IHisDataCheckExtService.class,
                "kd.sdk.swc.hscs.business.extpoint.IHisDataCheckExtService#dataCheck", null);
        hrPluginProxy.callReplaceIfPresent(service -> {
            service.dataCheck(event);
            return null;
        });
        Map<Long, DataCheckFailDTO> checkFailMap = event.getCheckFailMap();
        // A null or empty fail map returns the same checkPassList object, so the caller keeps
        // every row.
        if (checkFailMap == null || checkFailMap.size() == 0) {
            logger.info("no ext service check");
            return checkPassList;
        }
        CalUtils.printLog("checkFailMap =>", checkFailMap);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        DynamicObjectCollection resultList = new DynamicObjectCollection();
        DataCheckFailDTO checkFailDTO = null;
        DynamicObject verify = null;
        // Rows are visited in their original order. A row with no entry in the fail map goes into
        // the new result list; any other row is diverted to the failure collections.
        for (DynamicObject obj : checkPassList) {
            checkFailDTO = checkFailMap.get(obj.getLong("id"));
            if (checkFailDTO == null) {
                resultList.add(obj);
                continue;
            }
            // 扩展服务校验不通过
            verify = DataCheckUtils.getVerifyDetailObj(type, obj, checkFailDTO.getFailType(), ImportTaskFailMsgEnum.SALARYFILE_AND_PERSON_NOT_EXIST, verifyRecordId);
            verify.set("failmsg", checkFailDTO.getFailMsgValue());
            verify.set("errorelement", checkFailDTO.getErrorElement());
            // 保存到集合中
            verifyList.add(verify);
            // 保存到不通过集合中
            noCheckPassList.add(obj);
        }
        logger.info("invokeDataCheckExtService end");
        return resultList;
    }


    /**
     * @param checkPassList  校验通过集合
     * @param personMap      查询的人员任职信息
     * @param verifyList     校验数据存储集合
     * @param type           校验数据的类型对象
     * @param noCheckPassList 校验不通过集合
     * @param temporary      操作的暂存数据
     */
    private void checkDataForNoFileNumber(DynamicObjectCollection checkPassList, Map<String, List<DynamicObject>> personMap, DynamicObjectCollection verifyList, DynamicObjectType type, DynamicObjectCollection noCheckPassList, DynamicObject temporary) {
        // Checks a row that has no file number. On the first failure, it adds one detail and the
        // row to the failure collections and returns. If every check passes, the row is stamped
        // "3" and added to checkPassList.
        List<DynamicObject> empObjList = personMap.get(temporary.getString("empnumber"));
        Date workStartDate = temporary.getDate("workstartdate");
        // No employment record for the employee number means the person is missing. This includes
        // employee numbers the batch query did not return.
        if (SWCListUtils.isEmpty(empObjList)) {
            // 人员不存在
            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary, "0", ImportTaskFailMsgEnum.PERSON_NOT_EXIST, verifyRecordId));
            // 保存到不通过集合中
            noCheckPassList.add(temporary);
            return;
        }
        // With a start date, the row passes if any employment record for that employee number has
        // the same name and start date. Example: records (Li, Mar 1) and (Li, Jun 1) accept Li
        // with start date Jun 1. Without a start date, only the first record's name is compared.
        if (workStartDate != null) {
            boolean isMatch = false;
            // 有入职日期的情况需要遍历每条任职经历进行比较
            for (DynamicObject empObj : empObjList) {
                if (SWCStringUtils.equals(empObj.getString("person.name"), temporary.getString("empname")) &&
                        SWCDateUtils.isEqual(workStartDate, empObj.getDate("startdate"))) {
                    isMatch = true;
                    break;
                }
            }
            // 未匹配成功，则工号、姓名、入职日期不一致
            if (!isMatch) {
                // 工号、姓名、入职日期不一致
                verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary, "1", ImportTaskFailMsgEnum.EMPNUMBER_NAME_AND_WORKSTARTDATE_NOT_MATCH, verifyRecordId));
                // 保存到不通过集合中
                noCheckPassList.add(temporary);
                return;
            }
        } else {
            // 没有入职日期的情况下固定取第一条任职经历的姓名进行比较
            DynamicObject empObj = empObjList.get(0);
            if (!SWCStringUtils.equals(empObj.getString("person.name"), temporary.getString("empname"))) {
                // 工号和姓名不一致
                verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary, "1", ImportTaskFailMsgEnum.EMPNUMBER_AND_NAME_NOT_MATCH, verifyRecordId));
                // 保存到不通过集合中
                noCheckPassList.add(temporary);
                return;
            }
        }
        // 判断导入的薪酬组是否存在
        if (SWCStringUtils.isNotEmpty(temporary.getString("empgroupname"))) {
            Long empGroupId = empGroupMap.get(temporary.getString("empgroupname"));
            if (empGroupId == null) {
                // 薪酬组不存在
                verifyList.add(DataCheckUtils.getVerifyDetailObj(type,
                        temporary, "0", ImportTaskFailMsgEnum.EMPGROUP_NOT_EXIT, verifyRecordId));
                // 保存到不通过集合中
                noCheckPassList.add(temporary);
                return;
            } else {
                temporary.set("empgroup", empGroupId);
            }
        }
        // 判断导入的行政组织是否存在
        if (temporary.getDynamicObject("adminorg") == null && SWCStringUtils.isNotEmpty(temporary.getString("adminorgname"))) {
            Long adminOrgId = adminOrgMap.get(temporary.getString("adminorgname"));
            if (adminOrgId == null) {
                // 行政组织不存在
                verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary,
                        "0", ImportTaskFailMsgEnum.ADMINORG_NOT_EXIST, verifyRecordId));
                // 保存到不通过集合中
                noCheckPassList.add(temporary);
                return;
            } else {
                temporary.set("adminorg", adminOrgId);
            }
        }
        //保存到通过集合中
        temporary.set("datastatus", "3");
        temporary.set("modifytime", new Date());
        temporary.set("modifier", RequestContext.get().getCurrUserId());
        checkPassList.add(temporary);
    }

    /**
     * 查询人员数据
     *
     * @param empNumberSet ;
     */
    private Map<String, List<DynamicObject>> getPersonData(Set<String> empNumberSet) {
        // A null or empty set returns an empty map without running a query.
        if (empNumberSet == null || empNumberSet.size() == 0) {
            return new HashMap<>(0);
        }
        // 获取人员任职经历信息
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_employee");
        QFilter filter = new QFilter("empnumber", "in", empNumberSet);
        // The current-version filter is added to the employee number filter, so non-current
        // history rows are left out.
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObjectCollection result = helper.queryOriginalCollection("empnumber,person.name,startdate",
                new QFilter[]{filter});
        // Grouped by employee number, because one employee number can have several employment
        // records. The name and start-date match above depends on this list.
        return result.stream().collect(Collectors.groupingBy(obj -> obj.getString("empnumber")));
    }

    /**
     * Takes one row per salary file from temporaryMap and returns the rows that pass. Each file id
     * goes through three steps: repeat checks, a version lookup, then organisation and group
     * matching. Every failed row is added to verifyList and noCheckPassList.
     */
    @NotNull
    private DynamicObjectCollection checkFileHasHisAndRepeat(DynamicObjectCollection verifyList, DynamicObjectType type, DynamicObjectCollection noCheckPassList, Map<Long, DynamicObject> temporaryMap) {
        logger.info("checkFileHasHisAndRepeat start,importTaskId={}", calTask.getLong("id"));
        // With no file rows there is nothing to check, so an empty collection is returned without
        // any query.
        if (temporaryMap.size() == 0) {
            return new DynamicObjectCollection();
        }
        // 重复校验初步信息
        Map<Long, ImportTaskFailMsgEnum> repeatCheckErrorMap = new HashMap<>(temporaryMap.size());
        // 数据去重
        Set<Long> salaryFileIdSet = temporaryMap.keySet().stream().collect(Collectors.toSet());
        // 校验当前算薪任务下是否出现重复的薪资档案
        List<Long> salaryFileIdList = checkCurrentCalTaskFileRepeatData(calTask, salaryFileIdSet, repeatCheckErrorMap);
        // 非历史数据导入时，需要结合同一期间其他算薪任务的薪资档案进行重复校验
        if (!WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
            salaryFileIdList = checkCalTaskFileIdForCommon(calTask, salaryFileIdList, repeatCheckErrorMap);
        }
        // 查询薪资档案的历史
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(16);
        // 有算薪场景
        if (calTask.getLong("payrollscene.id") != 0L) {
            if (salaryFileIdList.size() > 0) {
                // 查询算薪任务
                CalPersonHelper.queryCalPayRollTask(calTask.getLong("id"), RequestContext.get().getCurrUserId());
                List<Long> salaryFileVidList = CalPersonHelper.getSalaryFileHisByRule(calTask.getLong("id"), new HashSet<>(salaryFileIdList));
                // 查找薪资档案历史
                salaryFileMap = getSalaryFileHisData(salaryFileVidList);
            }
        } else {
            salaryFileMap = matchSalaryFileHisData(salaryFileIdList);
        }
        // 校验通过的集合
        DynamicObjectCollection checkPassList = new DynamicObjectCollection();
        DynamicObject salaryFile = null;
        ImportTaskFailMsgEnum tempFail = null;
        DynamicObject temporary = null;
        // A file id with no version here was either dropped by a repeat check, and gets code "2"
        // with the recorded reason, or has no version valid for the period.
        for (Map.Entry<Long, DynamicObject> entry : temporaryMap.entrySet()) {
            salaryFile = salaryFileMap.get(entry.getKey());
            if (salaryFile == null) {
                // 薪资档案重复或没有有效版本
                tempFail = repeatCheckErrorMap.get(entry.getKey());
                if (tempFail != null) {
                    verifyList.add(DataCheckUtils.getVerifyDetailObj(type, entry.getValue(), "2", tempFail, verifyRecordId));
                } else {
                    // 算薪会计期间未生效
                    verifyList.add(DataCheckUtils.getVerifyDetailObj(type, entry.getValue(), "0", ImportTaskFailMsgEnum.CAPPERIOD_NOT_EFFECTIVE_VERSION, verifyRecordId));
                }
                // 保存到不通过集合中
                noCheckPassList.add(entry.getValue());
                continue;
            }
            // 判断行政组织与薪资档案是否一致
            temporary = entry.getValue();
            // When the row already has an adminorg reference, its id must equal the file version's
            // id. When it has no reference but has a name, the name must match, and the row then
            // takes the file's id. With neither, the check is skipped.
            DynamicObject adminOrg = temporary.getDynamicObject("adminorg");
            if (adminOrg == null) {
                if (SWCStringUtils.isNotEmpty(temporary.getString("adminorgname"))) {
                    if (!SWCStringUtils.equals(temporary.getString("adminorgname"), salaryFile.getString("adminorg.name"))) {
                        verifyList.add(DataCheckUtils.getVerifyDetailObj(type, entry.getValue(), "1", ImportTaskFailMsgEnum.SALARYFILE_AND_ADMINORG_NOT_MATCH, verifyRecordId));
                        // 保存到不通过集合中
                        noCheckPassList.add(entry.getValue());
                        continue;
                    } else {
                        temporary.set("adminorg", salaryFile.getLong("adminorg.id"));
                    }
                }
            } else if (adminOrg.getLong("id") != salaryFile.getLong("adminorg.id")) {
                verifyList.add(DataCheckUtils.getVerifyDetailObj(type, entry.getValue(), "1", ImportTaskFailMsgEnum.SALARYFILE_AND_ADMINORG_NOT_MATCH, verifyRecordId));
                // 保存到不通过集合中
                noCheckPassList.add(entry.getValue());
                continue;
            }
            // The group check runs only when a group name is given. A match copies the file
            // version's group id onto the row.
            if (SWCStringUtils.isNotEmpty(temporary.getString("empgroupname"))) {
                if (!SWCStringUtils.equals(temporary.getString("empgroupname"), salaryFile.getString("empgroup.name"))) {
                    verifyList.add(DataCheckUtils.getVerifyDetailObj(type, entry.getValue(), "1", ImportTaskFailMsgEnum.SALARYFILE_AND_EMPGROUP_NOT_MATCH, verifyRecordId));
                    // 保存到不通过集合中
                    noCheckPassList.add(entry.getValue());
                    continue;
                } else {
                    temporary.set("empgroup", salaryFile.getLong("empgroup.id"));
                }
            }
            // 保存到通过的集合中
            entry.getValue().set("datastatus", "3");
            entry.getValue().set("modifytime", new Date());
            entry.getValue().set("modifier", RequestContext.get().getCurrUserId());
            checkPassList.add(entry.getValue());
        }
        logger.info("checkFileHasHisAndRepeat end,importTaskId={}", calTask.getLong("id"));
        return checkPassList;
    }


    /**
     * Finds, for each file id, the file version whose effective range overlaps the task's dates,
     * limited to the current user's data-rule filters. The result is keyed by file id (boid).
     */
    private Map<Long, DynamicObject> matchSalaryFileHisData(List<Long> fileIdList) {
        // An empty or null list returns an empty map, so no file gets a version.
        if (SWCListUtils.isEmpty(fileIdList)) {
            return new HashMap<>(0);
        }
        Long currentUserId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("boid", "in", fileIdList);
        filter.and("paystatus", "=", "1");
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        // This pair of conditions selects versions that overlap the task's dates: a version must
        // start on or before the task's end date and end on or after its start date.
        filter.and("bsed", "<=", calTask.getDate("enddate"));
        filter.and("bsled", ">=", calTask.getDate("startdate"));
        List<QFilter> qFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(currentUserId, "/UHMBBGZQ65X", "hsas_salaryfile", "47150e89000000ac");
        // Each data-rule filter returned for the user is added with AND. A null list adds no
        // restriction.
        if (qFilterList != null) {
            qFilterList.stream().forEach(authFilter -> {
                filter.and(authFilter);
            });
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObjectCollection fileHisData = helper.queryOriginalCollection("id,boid,adminorg.id,adminorg.name,empgroup.id," +
                "empgroup.name", new QFilter[]{filter}, "number asc,bsed desc");
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(fileHisData.size());
        for (DynamicObject obj : fileHisData) {
            if (salaryFileMap.containsKey(obj.getLong("boid"))) {
                continue;
            }
            salaryFileMap.put(obj.getLong("boid"), obj);
        }
        return salaryFileMap;
    }

    /**
     * 查询薪资档案数据
     *
     * @param fileNumberSet ;
     */
    private Map<String, DynamicObject> getSalaryFileData(Set<String> fileNumberSet) {
        // Loads the current version of each file number, limited to status C, B or A, with the
        // fields the number, payroll-group and person checks need.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        String fields = "id,number,employee.empnumber,employee.person.name,payrollgroup.id";
        QFilter filter = new QFilter("number", "in", fileNumberSet);
        BaseDataHisHelper.addHisCurrFilter(filter);
        filter.and("status", "in", new String[]{"C", "B", "A"});
        DynamicObjectCollection list = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        // This toMap has no merge function. Two rows with the same number raise
        // IllegalStateException, which is handled by call()'s catch block.
        return list.stream().collect(Collectors.toMap(obj -> obj.getString("number"), obj -> obj));
    }

    /**
     * 查询薪资档案历史数据
     *
     * @param fileVIdList ;
     */
    public Map<Long, DynamicObject> getSalaryFileHisData(List<Long> fileVIdList) {
        // Loads file versions by version id and keys them by file id (boid). A null or empty list
        // returns an empty map without a query.
        if (SWCListUtils.isEmpty(fileVIdList)) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        String fields = "id,boid,adminorg.id,adminorg.name,empgroup.id," +
                "empgroup.name";
        QFilter filter = new QFilter("id", "in", fileVIdList);
        DynamicObjectCollection list = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        // This toMap has no merge function either. Two versions sharing a boid raise
        // IllegalStateException.
        return list.stream().collect(Collectors.toMap(obj -> obj.getLong("boid"), obj -> obj));
    }


    /**
     * 同个算薪任务下的重复数据的校验
     *
     * @param calTask;
     * @param salaryFileIdSet
     * @param repeatCheckErrorMap
     */
    private List<Long> checkCurrentCalTaskFileRepeatData(DynamicObject calTask, Set<Long> salaryFileIdSet, Map<Long, ImportTaskFailMsgEnum> repeatCheckErrorMap) {
        // Removes from salaryFileIdSet every file already present as a person of this task, and
        // records SALARYFILE_HAS_EXIST for each one. The set is changed in place, and the
        // remaining ids are returned as a new list.
        if (salaryFileIdSet.size() == 0) {
            return new ArrayList<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        String fields = "id,salaryfile.id";
        QFilter filter = new QFilter("caltask.id", "=", calTask.getLong("id"));
        filter.and("salaryfile.id", "in", salaryFileIdSet);
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        // Duplicates collapse into a set, so a file that appears twice among the task's people is
        // flagged once.
        Set<Long> repeatFileIdSet = result.stream().map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toSet());
        repeatFileIdSet.forEach(obj -> repeatCheckErrorMap.put(obj, ImportTaskFailMsgEnum.SALARYFILE_HAS_EXIST));
        salaryFileIdSet.removeAll(repeatFileIdSet);
        return salaryFileIdSet.stream().collect(Collectors.toList());
    }


    /**
     * 周期内其他算薪任务的重复数据校验
     *
     * @param calTask
     * @param salaryFileIdList;
     * @param repeatCheckErrorMap
     */
    private List<Long> checkCalTaskFileIdForCommon(DynamicObject calTask, List<Long> salaryFileIdList, Map<Long, ImportTaskFailMsgEnum> repeatCheckErrorMap) {
        // Compares the remaining files with other live tasks that share this task's payroll group,
        // scene and period and have tasktype "0". The current task's own tasktype decides whether
        // those tasks' files are rejected or required.
        if (salaryFileIdList.size() == 0) {
            return new ArrayList<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("payrollgroup.id", "=", calTask.getLong("payrollgroup.id"));
        // 算薪场景
        filter.and("payrollscene.id", "=", calTask.getLong("payrollscene.id"));
        // 算薪期间
        filter.and("period.id", "=", calTask.getLong("period.id"));
        // 任务类型
        filter.and("tasktype", "=", "0");
        // 排除已作废的算薪任务
        filter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        // 排除当前算薪任务
        filter.and("id", "!=", calTask.getLong("id"));
        DynamicObjectCollection calTaskList = helper.queryOriginalCollection("id", new QFilter[]{filter});
        Set<Long> calTaskIdSet = calTaskList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // When there are no other matching tasks, a task of type "0" keeps every file. Any other
        // type rejects every file with SALARYFILE_NOT_EXIST_IN_CALTASK and returns an empty list.
        if (calTaskIdSet.size() == 0) {
            if ("0".equals(calTask.getString("tasktype"))) {
                return salaryFileIdList;
            } else {
                salaryFileIdList.forEach(obj -> repeatCheckErrorMap.put(obj, ImportTaskFailMsgEnum.SALARYFILE_NOT_EXIST_IN_CALTASK));
                return new ArrayList<>(0);
            }
        }
        // The same helper is pointed at the person entity to find which of the remaining files
        // already belong to the other tasks.
        helper.setEntityName("hsas_calperson");
        QFilter qFilter = new QFilter("caltask.id", "in", calTaskIdSet);
        qFilter.and("salaryfile.id", "in", salaryFileIdList);
        DynamicObjectCollection result = helper.queryOriginalCollection("salaryfile.id", new QFilter[]{qFilter});
        List<Long> existFileIdList = result.stream().map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toList());
        // Example with files [A, B, C] where only B belongs to another task. For a type "0" task,
        // [A, C] is returned and B is flagged as existing. For any other type, [B] is returned and
        // A and C are flagged as not existing.
        if ("0".equals(calTask.getString("tasktype"))) {
            // 已存在于其他算薪任务中的薪资档案视为重复
            salaryFileIdList.removeAll(existFileIdList);
            existFileIdList.forEach(obj -> repeatCheckErrorMap.put(obj, ImportTaskFailMsgEnum.SALARYFILE_HAS_EXIST_IN_CALTASK));
            return salaryFileIdList;
        } else {
            // 只保留已存在于其他算薪任务中的薪资档案
            salaryFileIdList.removeAll(existFileIdList);
            salaryFileIdList.forEach(obj -> repeatCheckErrorMap.put(obj, ImportTaskFailMsgEnum.SALARYFILE_NOT_EXIST_IN_CALTASK));
            return existFileIdList;
        }
    }

}
