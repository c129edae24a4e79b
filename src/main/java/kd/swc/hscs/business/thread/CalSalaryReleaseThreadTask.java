/*
 * Builds encrypted salary slips for one batch of calculation-person records on a worker thread,
 * sends them to the hspp microservice and posts the outcome through the shared application cache.
 * call() restores the submitting request context and loads the persons. For operation type "1" or
 * RECOVER it then gathers calculation-table rows, pay-detail flows and item results into a
 * ParamObject. One of three release methods turns each person's data into a StructureSalaryDTO,
 * serialises it, compresses and encrypts it, and sends the batch. Each success or failure is
 * stored as a CalSalarySlipRecordDTO under a random cache key and announced with a save message.
 */
package kd.swc.hscs.business.thread;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.sdk.swc.hsas.service.spi.CalResultQueryService;
import kd.swc.hsbp.business.encrypt.MultiEncryptNewService;
import kd.swc.hsbp.business.encrypt.util.CompressUtils;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipMSGDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipPersonRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hsbp.common.dto.salary.IssueFlowInfoDTO;
import kd.swc.hsbp.common.dto.salary.RepeatSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.SalaryCalTableDTO;
import kd.swc.hsbp.common.dto.salary.SalaryItemInfoDTO;
import kd.swc.hsbp.common.dto.salary.SalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.StructureSalaryDTO;
import kd.swc.hsbp.common.dto.salary.SummaryInfoDTO;
import kd.swc.hsbp.common.dto.salary.item.BaseItemInfoDTO;
import kd.swc.hsbp.common.dto.salary.item.BizItemInfoDTO;
import kd.swc.hsbp.common.dto.salary.item.FetchItemInfoDTO;
import kd.swc.hsbp.common.dto.salary.item.SupportItemInfoDTO;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.salaryslip.utils.CalSalarySlipUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Callable run once per batch; the String result is always null, and outcomes travel only through
 * the cache and save messages.
 */
public class CalSalaryReleaseThreadTask implements Callable<String> {
    private static final Log log = LogFactory.getLog(CalSalaryReleaseThreadTask.class);
    /**
     * Operation type that makes call() re-release slips that were already sent; compared with
     * operationType.
     */
    private static final String RECOVER = "3";
    /**
     * Task type compared with calTaskInfo.getTaskType(); when it matches, send times come from
     * getSendTime() instead of the current moment.
     */
    private static final String HIS_TAG = "2";
    /**
     * Slip issend value that keeps a slip's original send time and sets invalidNotEdit when the
     * calculation table has not changed since sending.
     */
    private static final String INVALID = "4";
    private RequestContext requestContext;
    /**
     * Calculation-person ids handled by this task; used as the query filter for persons and pay
     * details, and as the id list that salarySlipFail(List) reports as failed.
     */
    private List<Long> calList;
    private CalSalarySlipViewDTO salarySlipViewDTO;
    private String recordId;
    private CalTaskInfo calTaskInfo;
    /**
     * Encrypts each person's structure with a person-specific key list and the summary without
     * one, and supplies the encrypt and secret-key ids copied into every request DTO.
     */
    private MultiEncryptNewService service;
    private String calBatchId;
    private String operationType;
    /**
     * Maps data-precision ids to decimal scales for numeric item values; composeItem treats a
     * missing id as scale 0.
     */
    private Map<Long, Integer> dataprecisionMap;
    /**
     * Only consulted for RECOVER; true reuses each person's previously sent slip view and stored
     * slip data instead of the current view.
     */
    private Boolean isUseOldView;
    private Long userId;
    /**
     * Read from the shared cache under "cal_key_" plus the record id at the start of call().
     */
    private String key;
    /**
     * Current slip view, loaded only on the paths that use it and read by getStructureDTO there;
     * the old-view path passes each person's historical view instead.
     */
    private DynamicObject salarySlipView;
    /**
     * Persons whose encrypted structure came back empty; they are left out of the service call and
     * reported failed at the end of call() with no slip DTOs.
     */
    private List<Long> salaryFailList;

    /**
     * The user id is taken from the passed context here, at construction, so it is fixed before
     * call() runs on a pool thread; salaryFailList starts empty.
     */
    public CalSalaryReleaseThreadTask(RequestContext requestContext, List<Long> calList, CalSalarySlipViewDTO salarySlipViewDTO,
                                      MultiEncryptNewService service, String calBatchId, String recordId, String operationType,
                                      CalTaskInfo taskInfo, Map<Long, Integer> dataprecisionMap, Boolean isUseOldView) {
        this.requestContext = requestContext;
        this.calList = calList;
        this.salarySlipViewDTO = salarySlipViewDTO;
        this.calTaskInfo = taskInfo;
        this.calBatchId = calBatchId;
        this.recordId = recordId;
        this.operationType = operationType;
        this.dataprecisionMap = dataprecisionMap;
        this.isUseOldView = isUseOldView;
        this.userId = requestContext.getCurrUserId();
        this.service = service;
        this.salaryFailList = new ArrayList<>(10);
    }

    /**
     * Computes a result, or throws an exception if unable to do so.
     *
     * @return computed result
     * @throws Exception if unable to compute a result
     */
    @Override
    public String call() throws Exception {

        // Installs a copy of the submitting request's context on this worker thread before any
        // data-service query, so queries run under that request.
        RequestContext.copyAndSet(this.requestContext);
        String threadName = Thread.currentThread().getName();
        log.info("begin Release call,calBatchId={} ,thread name = {}", calBatchId, threadName);
        // Cache region keyed by the record id, shared with whoever dispatched the batch; it holds
        // the cal key, the cancel flag and every posted result.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
        // Without the cache region the whole calList goes to salarySlipFail and the task stops
        // before any query.
        if (null == appCache){
            log.error("get cache error,calBatchId={}", calBatchId);
            salarySlipFail(null);
            return null;
        }
        try {
            // ParamObject carries the per-person maps between the loading helpers and the release
            // methods; its maps start empty, so an unfilled map yields null lookups.
            CalSalaryReleaseThreadTask.ParamObject paramObject = new CalSalaryReleaseThreadTask.ParamObject();
            List<DynamicObject> calPersonInfoArray = getCalPersonData(calList);
            // Keyed by calculation-person id; its entries are the set every release method
            // iterates.
            Map<Long, DynamicObject> calPersonIdToCalPersonMap = findCalPersonByTaskId(calPersonInfoArray);
            paramObject.setCalPersonIdToCalPersonMap(calPersonIdToCalPersonMap);
            key = appCache.get(String.format(Locale.ROOT, "cal_key_%s", recordId), String.class);

            // First release: the current view must be loaded before getItemResultBySalaryView,
            // which reads the salarySlipView field to decide which item ids each person needs.
            if ("1".equals(operationType)) {
                salarySlipView = getSalarySlipView();
                getDataByCalTable(calTaskInfo.getTaskId(), calPersonInfoArray, paramObject);
                getItemResultBySalaryView(paramObject, calPersonInfoArray);
                firstRelease(paramObject);
            } else if (RECOVER.equals(operationType)) {
                // Old-view re-release: each person's previous slip and historical view drive the
                // rebuild, so the current view is never loaded.
                if (this.isUseOldView) {
                    getDataByUseOldView(calPersonInfoArray, calList, paramObject);
                    repeatReleaseUseOldView(paramObject);
                } else {
                    salarySlipView = getSalarySlipView();
                    getDataByCalTable(calTaskInfo.getTaskId(), calPersonInfoArray, paramObject);
                    getItemResultBySalaryView(paramObject, calPersonInfoArray);
                    repeatReleaseNotUseOldView(paramObject);
                }
            }
            // Persons dropped for an empty cipher get a separate failure record here, after the
            // batch result for the others has already been posted.
            if (salaryFailList.size() > 0) {
                salarySlipFail(salaryFailList, null);
            }
        }
        catch (Exception e) {
            // Any exception from loading, building or sending reports the whole calList as failed;
            // no slip DTOs are attached.
            log.error("Release call fail,calBatchId={},exception:{}", calBatchId, e);
            salarySlipFail(null);
        }
        return null;
    }

    /**
     * 通过主键获取计算表资料
     *
     * @param taskId 核算任务ID
     * @param calPersonInfoArray 核算人员数据集合
     */
    private void getDataByCalTable(Long taskId, List<DynamicObject> calPersonInfoArray, ParamObject paramObject) {
        // An empty person list leaves the ParamObject's default empty maps in place, so later
        // lookups for table rows and pay details return null.
        if (calPersonInfoArray.isEmpty()) {
            return;
        }
        // A calculation person's calresultid is the id of its calculation-table row, which is the
        // filter getCalTableData uses.
        List<Long> calResultIdList = new ArrayList<>(calPersonInfoArray.size());
        for (DynamicObject calPerson : calPersonInfoArray) {
            calResultIdList.add(calPerson.getLong("calresultid"));
        }
        // 计算表ID对应DynamicObject
        DynamicObject[] calTableInfos = getCalTableData(calResultIdList);
        // 计算表pkid-计算表DynamicObject
        Map<Long, DynamicObject> calPersonIdToCalTableMap = findCalTableByTaskId(calTableInfos);
        // 计算表pkid和DynamicObject流水
        Map<Long, List<DynamicObject>> calPersonIdToDetailMap = findDetailtByTaskId(taskId, calList);
        // The detail map comes from the calList field, not only the persons passed in, so on the
        // old-view path every person in the batch still gets a pay-detail list; both maps replace
        // the ParamObject defaults.
        paramObject.setCalPersonIdToCalTableMap(calPersonIdToCalTableMap);
        paramObject.setCalPersonIdToDetailMap(calPersonIdToDetailMap);
    }

    /**
     * Every person gets the item ids of the one current view, grouped by item category; the
     * calresultid-to-person map routes results, which arrive keyed by calculation-table id, back
     * to their person.
     */
    private void getItemResultBySalaryView(ParamObject paramObject, List<DynamicObject> calPersonInfoArray) {
        Map<String, Map<Long, Set<Long>>> calPersonItemMap = new HashMap<>(16);
        Map<Long, Long> calTableCalPersonMap = new HashMap<>(calPersonInfoArray.size());
        for (DynamicObject calPerson : calPersonInfoArray) {
            getSalarySlipViewItemMap(salarySlipView, calPerson.getLong("id"), calPersonItemMap);
            calTableCalPersonMap.put(calPerson.getLong("calresultid"), calPerson.getLong("id"));
        }
        getItemResultDataMap(paramObject, calTableCalPersonMap, calPersonItemMap);
    }

    /**
     * Loads each person's latest slip and historical view, then reloads calculation-table data
     * only for persons whose record changed after the slip was sent; unchanged persons later reuse
     * the stored slip data.
     */
    private void getDataByUseOldView(List<DynamicObject> calPersonInfoArray, List<Long> calList, ParamObject paramObject) {
        List<DynamicObject> calPersonInfoList = new ArrayList<>(calPersonInfoArray.size());
        Map<Long, DynamicObject> calPersonIdToSalarySlipMap = findSalarySlipByTaskIdList(calList);
        Map<Long, Long> calTableCalPersonMap = new HashMap<>(calPersonInfoArray.size());
        for (DynamicObject calPerson : calPersonInfoArray) {
            DynamicObject salarySlipData = calPersonIdToSalarySlipMap.get(calPerson.getLong("id"));
            // Strictly after: a person whose modifytime equals the slip's sendtime is not reloaded
            // here and is handled by the fallback query in repeatReleaseUseOldView.
            if (calPerson.getDate("modifytime").after(salarySlipData.getDate("sendtime"))) {
                calPersonInfoList.add(calPerson);
                calTableCalPersonMap.put(calPerson.getLong("calresultid"), calPerson.getLong("id"));
            }
        }

        // The view version stored on each person's slip (salaryviewv) selects which historical
        // view row to load for that person.
        Map<Long, Long> calPersonIdToSalarySlipViewIdMap = new HashMap<>(calPersonIdToSalarySlipMap.size());
        calPersonIdToSalarySlipMap.forEach((calPersonId, salarySlip) -> {
            calPersonIdToSalarySlipViewIdMap.put(calPersonId, salarySlip.getLong("salaryviewv"));
        });
        Map<Long, Set<Long>> calPersonIdToSalaryItemIdMap = paramObject.getCalPersonIdToSalaryItemIdMap();
        // The ParamObject constructor always supplies a map, so a fresh one is made only if a
        // setter replaced it with null.
        if (calPersonIdToSalaryItemIdMap == null) {
            calPersonIdToSalaryItemIdMap = new HashMap<>(calPersonIdToSalarySlipViewIdMap.size());
        }
        Map<Long, DynamicObject> calPersonIdToSalaryViewMap = findSalaryViewHisByTaskIdList(calPersonIdToSalarySlipViewIdMap, calPersonIdToSalaryItemIdMap);
        paramObject.setCalPersonIdToSalaryViewMap(calPersonIdToSalaryViewMap);
        paramObject.setCalPersonIdToSalaryItemIdMap(calPersonIdToSalaryItemIdMap);
        paramObject.setCalPersonIdToSalarySlipMap(calPersonIdToSalarySlipMap);
        // Table rows are fetched only for the changed persons kept in calPersonInfoList.
        getDataByCalTable(calTaskInfo.getTaskId(), calPersonInfoList, paramObject);

        // Requested item ids now come from each changed person's own historical view, not from the
        // current view.
        Map<String, Map<Long, Set<Long>>> calPersonItemMap = new HashMap<>(16);
        calTableCalPersonMap.forEach((calTable, calPersonId) -> {
            DynamicObject salarySlipView = calPersonIdToSalaryViewMap.get(calPersonId);
            getSalarySlipViewItemMap(salarySlipView, calPersonId, calPersonItemMap);
        });

        getItemResultDataMap(paramObject, calTableCalPersonMap, calPersonItemMap);
    }

    /**
     * Returns the stored slip JSON when the calculation table has not changed since sending; a
     * null modify time counts as unchanged. For example, a table modified before the send time
     * yields the stored JSON, and one modified after it yields null, which forces a rebuild.
     */
    private String getNotEditRepeatData(DynamicObject salarySlipData, Date calTableModifyTime) {
        String structureSalary = null;
        Date sendTime = salarySlipData.getDate("sendtime");
        // 算薪表修改时间早于发放时间时沿用已发放的数据，否则返回空
        if (calTableModifyTime == null || calTableModifyTime.before(sendTime)) {
            structureSalary = salarySlipData.getString("salaryslipdata");
        }
        return structureSalary;
    }

    /**
     * For HIS_TAG tasks the send time always comes from the pay date. Otherwise the slip keeps its
     * original send time only when issend equals INVALID and the table is unchanged since then;
     * every other case gets the current moment.
     */
    private Date getInvalidRepeatDate(DynamicObject salarySlipData, Date calTableModifyTime) {
        if (HIS_TAG.equals(calTaskInfo.getTaskType())) {
            return getSendTime();
        }
        String issend = salarySlipData.getString("issend");
        Date sendTime = salarySlipData.getDate("sendtime");
        Date sendTimeInvalidData;
        if (INVALID.equals(issend)
                && (calTableModifyTime == null || calTableModifyTime.before(sendTime))) {
            sendTimeInvalidData = sendTime;
        } else {
            sendTimeInvalidData = new Date();
        }
        return sendTimeInvalidData;
    }

    /**
     * Compares pay date and now at month precision. A pay date in a later month than the current
     * one gives now; the same or an earlier month gives the pay date itself. A null pay date gives
     * now, and a parse failure gives the pay date.
     */
    private Date getSendTime() {
        Date payDate = calTaskInfo.getPayDate();
        Date date = new Date();
        if (payDate == null) {
            return date;
        }
        try {
            if (SWCDateTimeUtils.formatDateToDate(payDate, "yyyy-MM")
                    .after(SWCDateTimeUtils.formatDateToDate(date, "yyyy-MM"))) {
                return date;
            }
        } catch (ParseException e) {
            log.info("date error");
            return payDate;
        }
        return payDate;
    }

    /**
     * Returns the existing slip id when the table is unchanged since sending, so that slip is
     * updated in place; null means a new slip key is generated.
     */
    private Long getNotEditRepeatDataSalarySlip(DynamicObject salarySlipData, Date calTableModifyTime) {
        Date sendTime = salarySlipData.getDate("sendtime");
        if (calTableModifyTime == null || calTableModifyTime.before(sendTime)) {
            return salarySlipData.getLong("id");
        }
        return null;
    }

    /**
     * One SalarySlipDTO header from the current view covers the batch. Each person contributes a
     * SalaryCalTableDTO for the service and a CalSalarySlipDTO for the result record, both built
     * from the same structure.
     */
    private void firstRelease(CalSalaryReleaseThreadTask.ParamObject paramObject) throws Exception {
        SalarySlipDTO mainSalarySlipDTO = initSalarySlipDTO();

        Map<Long, DynamicObject> calPersonIdToCalPersonMap = paramObject.getCalPersonIdToCalPersonMap();
        Map<Long, List<BizItemInfoDTO>> bizItemResultMap = paramObject.getCalPersonToBizItemResultMap();
        Map<Long, List<FetchItemInfoDTO>> fetchItemResultMap = paramObject.getCalPersonToFetchItemResultMap();
        Map<Long, List<SupportItemInfoDTO>> supportItemResultMap = paramObject.getCalPersonToSupportItemResultMap();
        List<SalaryCalTableDTO> salaryCalTableDTOList = new ArrayList<>(calPersonIdToCalPersonMap.size());
        List<CalSalarySlipDTO> calSalarySlipDTOList = new ArrayList<>(calPersonIdToCalPersonMap.size());

        for (Map.Entry<Long, DynamicObject> entry : calPersonIdToCalPersonMap.entrySet()) {
            Long calPersonId = entry.getKey();
            DynamicObject calPersonInfo = entry.getValue();
            // The table map is keyed by the row's calpersonid, so the person id finds it; with no
            // row, composeItem yields no items and a zero pay amount.
            DynamicObject calTableInfo = paramObject.getCalPersonIdToCalTableMap().get(calPersonInfo.getLong("id"));
            CalSalarySlipDTO salarySlipData = new CalSalarySlipDTO();
            SalaryCalTableDTO salaryCalTableDTO;
            Long salaryviewId = salarySlipViewDTO.getSalaryviewId();
            Long salaryviewvId = salarySlipViewDTO.getSalaryviewvId();
            String caption = salarySlipViewDTO.getCaption();
            String remark = salarySlipViewDTO.getRemark();
            // salarySlipData has no primary key yet, so setCalPersonValue generates a new slip key
            // and fills every header field.
            salaryCalTableDTO = setCalPersonValue(calPersonInfo, salaryviewId, salaryviewvId, caption, remark, salarySlipData);

            salarySlipData.setMsgdtos(salarySlipViewDTO.getMsgdtos());

            // Null when the task has no live pay details for any batch person (findDetailtByTaskId
            // then returns an empty map); getStructureDTO then omits pay flows.
            List<DynamicObject> subDetailList = paramObject.getCalPersonIdToDetailMap().get(calPersonId);

            StructureSalaryDTO structureDTO = getStructureDTO(calTableInfo, subDetailList, this.salarySlipView, bizItemResultMap.get(calPersonId),
                    fetchItemResultMap.get(calPersonId), supportItemResultMap.get(calPersonId));

            // The plain JSON goes on the slip DTO in the result record, while the compressed,
            // encrypted form goes to the service.
            String structureJsonString = JSON.toJSONString(structureDTO);

            long personId = calPersonInfo.getLong("employee.person.id");
            String encryptStructureStr = getEncryptString(personId, calPersonInfo.getLong("salaryfile.id"), structureJsonString);
            // An empty cipher drops the person from both lists, so the service never sees it;
            // call() reports it failed afterwards.
            if (SWCStringUtils.isEmpty(encryptStructureStr)) {
                salaryFailList.add(calPersonId);
                continue;
            }
            // The summary is encrypted without the person/file key list, unlike the full
            // structure.
            salaryCalTableDTO.setStructureSumSalary(getSysEncryptString(JSON.toJSONString(structureDTO.getSummaryInfoDTO())));
            salaryCalTableDTO.setStructureSalary(encryptStructureStr);
            salaryCalTableDTOList.add(salaryCalTableDTO);
            salarySlipData.setStructureJsonString(structureJsonString);
            salarySlipData.setIssend("0");
            calSalarySlipDTOList.add(salarySlipData);

        }
        // Cancellation is checked only after every structure is built and before ids are generated
        // or the service is called; isTerminateCal posts the failure itself, so this method just
        // returns.
        if (isTerminateCal()) {
            return;
        }
        // Calendar ids must be assigned before the DTO list is attached and sent.
        setSalarySlipId(salaryCalTableDTOList);
        mainSalarySlipDTO.setSalaryCalTableDTOList(salaryCalTableDTOList);
        String result = invokeMService(mainSalarySlipDTO);
        // The service result and slip list are passed on before branching; only the literal
        // "success" counts, and any other string, null included, reports the whole calList failed
        // with these slip DTOs attached.
        CalSalarySlipUtils.setCalSalarySlipList(result, calSalarySlipDTOList, "1");
        if ("success".equals(result)) {
            // 发放成功修改核算人员发薪状态
            salarySlipSuccess(calSalarySlipDTOList);
        } else {
            salarySlipFail(calSalarySlipDTOList);
        }

    }

    /**
     * Same flow as firstRelease, except the slip header values and message DTOs come from
     * getSalaryCalTableNotUseOldView; each person still gets a newly generated slip key.
     */
    private void repeatReleaseNotUseOldView(CalSalaryReleaseThreadTask.ParamObject paramObject) throws Exception {
        SalarySlipDTO mainSalarySlipDTO = initSalarySlipDTO();

        Map<Long, DynamicObject> calPersonIdToCalPersonMap = paramObject.getCalPersonIdToCalPersonMap();
        Map<Long, List<BizItemInfoDTO>> bizItemResultMap = paramObject.getCalPersonToBizItemResultMap();
        Map<Long, List<FetchItemInfoDTO>> fetchItemResultMap = paramObject.getCalPersonToFetchItemResultMap();
        Map<Long, List<SupportItemInfoDTO>> supportItemResultMap = paramObject.getCalPersonToSupportItemResultMap();
        List<SalaryCalTableDTO> salaryCalTableDTOList = new ArrayList<>(calPersonIdToCalPersonMap.size());
        List<CalSalarySlipDTO> calSalarySlipDTOList = new ArrayList<>(calPersonIdToCalPersonMap.size());

        for (Map.Entry<Long, DynamicObject> entry : calPersonIdToCalPersonMap.entrySet()) {
            Long calPersonId = entry.getKey();
            DynamicObject calPersonInfo = entry.getValue();
            DynamicObject calTableInfo = paramObject.getCalPersonIdToCalTableMap().get(calPersonInfo.getLong("id"));
            CalSalarySlipDTO salarySlipData = new CalSalarySlipDTO();
            SalaryCalTableDTO salaryCalTableDTO;
            // The person record is passed where that method names its parameter calTableInfo.
            salaryCalTableDTO = getSalaryCalTableNotUseOldView(calPersonInfo, salarySlipData);
            String structureJsonString = null;

            List<DynamicObject> subDetailList = paramObject.getCalPersonIdToDetailMap().get(calPersonId);

            StructureSalaryDTO structureDTO = getStructureDTO(calTableInfo, subDetailList, this.salarySlipView, bizItemResultMap.get(calPersonId),
                    fetchItemResultMap.get(calPersonId), supportItemResultMap.get(calPersonId));
            structureJsonString = JSON.toJSONString(structureDTO);

            long personId = calPersonInfo.getLong("employee.person.id");
            String encryptStructureStr = getEncryptString(personId, calPersonInfo.getLong("salaryfile.id"), structureJsonString);
            if (SWCStringUtils.isEmpty(encryptStructureStr)) {
                salaryFailList.add(calPersonId);
                continue;
            }
            salaryCalTableDTO.setStructureSumSalary(getSysEncryptString(JSON.toJSONString(structureDTO.getSummaryInfoDTO())));
            salaryCalTableDTO.setStructureSalary(encryptStructureStr);
            salaryCalTableDTOList.add(salaryCalTableDTO);
            salarySlipData.setStructureJsonString(structureJsonString);
            salarySlipData.setIssend("0");
            calSalarySlipDTOList.add(salarySlipData);
        }
        if (isTerminateCal()) {
            return;
        }
        setSalarySlipId(salaryCalTableDTOList);
        mainSalarySlipDTO.setSalaryCalTableDTOList(salaryCalTableDTOList);
        String result = invokeMService(mainSalarySlipDTO);
        CalSalarySlipUtils.setCalSalarySlipList(result, calSalarySlipDTOList, "1");
        if ("success".equals(result)) {
            // 发放成功修改核算人员发薪状态
            salarySlipSuccess(calSalarySlipDTOList);
        } else {
            salarySlipFail(calSalarySlipDTOList);
        }
    }

    /**
     * Each person is sent as its own RepeatSalarySlipDTO carrying the header, validity and send
     * time of its previous slip and view. Stored slip JSON is reused when the table is unchanged
     * and rebuilt otherwise.
     */
    private void repeatReleaseUseOldView(CalSalaryReleaseThreadTask.ParamObject paramObject) throws Exception {
        Map<Long, DynamicObject> calPersonIdToCalPersonMap = paramObject.getCalPersonIdToCalPersonMap();
        List<RepeatSalarySlipDTO> repeatSalarySlipDTOList = new ArrayList<>(calPersonIdToCalPersonMap.size());
        List<CalSalarySlipDTO> calSalarySlipDTOList = new ArrayList<>(calPersonIdToCalPersonMap.size());

        for (Map.Entry<Long, DynamicObject> entry : calPersonIdToCalPersonMap.entrySet()) {
            Long calPersonId = entry.getKey();
            DynamicObject calPersonInfo = entry.getValue();
            CalSalarySlipDTO salarySlipData = new CalSalarySlipDTO();
            // Both lookups use maps filled in getDataByUseOldView, keyed by calculation-person id.
            DynamicObject salarySlip = paramObject.getCalPersonIdToSalarySlipMap().get(calPersonId);
            DynamicObject viewObj = paramObject.getCalPersonIdToSalaryViewMap().get(calPersonId);
            // Also decides whether the previous slip is updated in place or replaced by a new key.
            SalaryCalTableDTO salaryCalTableDTO = getSalaryCalTableUseOldView(calPersonInfo, salarySlip, salarySlipData, viewObj);
            Long salaryviewvId = salarySlip.getLong("salaryviewv");
            // The same person modify time that selected the reload set decides whether the stored
            // JSON may be reused.
            String structureJsonString = getNotEditRepeatData(salarySlip, calPersonInfo.getDate("modifytime"));

            StructureSalaryDTO structureDTO;
            if (SWCStringUtils.isEmpty(structureJsonString)) {
                // 无可沿用的工资条数据时重新获取算薪表数据
                DynamicObject calTableInfo = paramObject.getCalPersonIdToCalTableMap().get(calPersonInfo.getLong("id"));
                List<DynamicObject> subDetailList = paramObject.getCalPersonIdToDetailMap().get(calPersonId);
                // The table map holds only persons reloaded in getDataByUseOldView. A person whose
                // modifytime equals sendtime, or whose stored JSON is empty, lands here, so its
                // single row is queried now; no row reports it failed.
                if (calTableInfo == null) {
                    Long calResultId = calPersonInfo.getLong("calresultid");
                    DynamicObject[] calTableData = getCalTableData(Collections.singletonList(calResultId));
                    if (calTableData == null || calTableData.length == 0) {
                        salaryFailList.add(calPersonId);
                        continue;
                    }
                    calTableInfo = calTableData[0];
                    // Pay details are refetched only in this fallback branch and only when none
                    // were loaded for the person.
                    if (subDetailList == null) {
                        // 核算人员ID-核算流水
                        Map<Long, List<DynamicObject>> calPersonIdToDetailMap = findDetailtByTaskId(calTaskInfo.getTaskId(), Collections.singletonList(calPersonId));
                        subDetailList = calPersonIdToDetailMap.get(calPersonId);
                    }
                }
                Map<Long, List<BizItemInfoDTO>> bizItemResultMap = paramObject.getCalPersonToBizItemResultMap();
                Map<Long, List<FetchItemInfoDTO>> fetchItemResultMap = paramObject.getCalPersonToFetchItemResultMap();
                Map<Long, List<SupportItemInfoDTO>> supportItemResultMap = paramObject.getCalPersonToSupportItemResultMap();
                structureDTO = getStructureDTO(calTableInfo, subDetailList, viewObj, bizItemResultMap.get(calPersonId),
                        fetchItemResultMap.get(calPersonId), supportItemResultMap.get(calPersonId));
                structureJsonString = JSON.toJSONString(structureDTO);
            } else {
                // JSON转换为薪酬结构对象
                structureDTO = JSON.parseObject(structureJsonString, StructureSalaryDTO.class);
            }

            long personId = calPersonInfo.getLong("employee.person.id");
            String encryptStructureStr = getEncryptString(personId, calPersonInfo.getLong("salaryfile.id"), structureJsonString);
            if (SWCStringUtils.isEmpty(encryptStructureStr)) {
                salaryFailList.add(calPersonId);
                continue;
            }
            salaryCalTableDTO.setStructureSumSalary(getSysEncryptString(JSON.toJSONString(structureDTO.getSummaryInfoDTO())));
            salaryCalTableDTO.setStructureSalary(encryptStructureStr);

            // Validity and view header come from the person's own slip and historical view.
            RepeatSalarySlipDTO repeatSalarySlipDTO = getRepeatSalarySlipDTO(salarySlip, viewObj);
            repeatSalarySlipDTO.setSalaryCalTableDTO(salaryCalTableDTO);
            repeatSalarySlipDTO.setSendTime(getInvalidRepeatDate(salarySlip, calPersonInfo.getDate("modifytime")));
            repeatSalarySlipDTOList.add(repeatSalarySlipDTO);

            salarySlipData.setStructureJsonString(structureJsonString);
            salarySlipData.setIssend("0");
            calSalarySlipDTOList.add(salarySlipData);
        }
        if (isTerminateCal()) {
            return;
        }
        // Calendar ids go onto the DTOs nested in each repeat DTO.
        setRepeatSalarySlipId(repeatSalarySlipDTOList);
        String result = invokeRepeatService(repeatSalarySlipDTOList);
        CalSalarySlipUtils.setCalSalarySlipList(result, calSalarySlipDTOList, "1");
        if ("success".equals(result)) {
            // 发放成功修改核算人员发薪状态
            salarySlipSuccess(calSalarySlipDTOList);
        } else {
            salarySlipFail(calSalarySlipDTOList);
        }
    }

    /**
     * DB.genLongIds reserves one id per DTO for hspp_salarycalendar, and the DTO at index i
     * receives id i; an empty list asks for zero ids.
     */
    private void setSalarySlipId(List<SalaryCalTableDTO> salaryCalTableList) {
        long[] calendarIds = DB.genLongIds("hspp_salarycalendar", salaryCalTableList.size());
        for (int index = 0; index < salaryCalTableList.size(); index++) {
            SalaryCalTableDTO salaryCalTable = salaryCalTableList.get(index);
            salaryCalTable.setSalarySlipCalendarId(calendarIds[index]);
        }
    }

    private void setRepeatSalarySlipId(List<RepeatSalarySlipDTO> repeatSalarySlipDTOList) {
        long[] calendarIds = DB.genLongIds("hspp_salarycalendar", repeatSalarySlipDTOList.size());
        for (int index = 0; index < repeatSalarySlipDTOList.size(); index++) {
            RepeatSalarySlipDTO salaryCalTable = repeatSalarySlipDTOList.get(index);
            salaryCalTable.getSalaryCalTableDTO().setSalarySlipCalendarId(calendarIds[index]);
        }
    }

    /**
     * Items and the pay total come from the calculation table, and pay flows from the details when
     * the view shows them; the three categorised item lists are attached as given and may be null
     * when no results exist for the person.
     */
    private StructureSalaryDTO getStructureDTO(DynamicObject calTableInfo,
                                               List<DynamicObject> subDetailList, DynamicObject salarySlipView,
                                               List<BizItemInfoDTO> bizItemInfoList, List<FetchItemInfoDTO> fetchItemInfoList, List<SupportItemInfoDTO> supportItemInfoList) {
        List<SalaryItemInfoDTO> salaryItemInfoDTOList = new ArrayList<>();
        SummaryInfoDTO summaryInfoDTO = new SummaryInfoDTO();
        List<IssueFlowInfoDTO> issueFlowInfoDTOList = new ArrayList<>();
        Long calCurrencyId = calTaskInfo.getCalCurrencyId();
        BigDecimal allCalAmount = composeItem(salaryItemInfoDTOList, calTableInfo, summaryInfoDTO);

        summaryInfoDTO.setPayAmount(allCalAmount.toString()).setCalCurrencyId(calCurrencyId);

        // The view must be non-null here; on the old-view path it is the person's historical view.
        if (subDetailList != null && salarySlipView.getBoolean("isshowpayflow")) {

            for (DynamicObject subDetailObject : subDetailList) {
                // A detail that needs a bank card but has no card id clears all flows gathered so
                // far and stops. For example, details A and B where B needs a card with id 0 leave
                // an empty flow list, not just A.
                if (subDetailObject.getBoolean("ismustbankcard")
                        && subDetailObject.getLong("perbankcard.id") == 0) {
                    issueFlowInfoDTOList.clear();
                    break;
                }
                setPayDetailValue(issueFlowInfoDTOList, subDetailObject);
            }
        }

        StructureSalaryDTO structureSalaryDTO = new StructureSalaryDTO();

        structureSalaryDTO.setSalaryItemInfoDTOList(salaryItemInfoDTOList).setSummaryInfoDTO(summaryInfoDTO).setIssueFlowInfoDTOList(issueFlowInfoDTOList);
        structureSalaryDTO.setBizItemInfoDTOList(bizItemInfoList);
        structureSalaryDTO.setFetchItemInfoDTOList(fetchItemInfoList);
        structureSalaryDTO.setSupportItemInfoDTOList(supportItemInfoList);
        return structureSalaryDTO;
    }

    /**
     * Header values come from the current view DTO; salarySlipData has no primary key, so
     * setCalPersonValue always generates a new one.
     */
    private SalaryCalTableDTO getSalaryCalTableNotUseOldView(DynamicObject calTableInfo, CalSalarySlipDTO salarySlipData) {
        Long salaryviewId = salarySlipViewDTO.getSalaryviewId();
        Long salaryviewvId = salarySlipViewDTO.getSalaryviewvId();
        String caption = salarySlipViewDTO.getCaption();
        String remark = salarySlipViewDTO.getRemark();

        salarySlipData.setMsgdtos(this.salarySlipViewDTO.getMsgdtos());
        return setCalPersonValue(calTableInfo, salaryviewId, salaryviewvId, caption, remark, salarySlipData);
    }

    /**
     * The calTableInfo parameter receives the calculation-person record, whose modifytime is
     * compared with the slip's send time.
     */
    private SalaryCalTableDTO getSalaryCalTableUseOldView(DynamicObject calTableInfo, DynamicObject salarySlip,
                                                          CalSalarySlipDTO salarySlipData, DynamicObject viewObj) {
        Long salaryviewId = salarySlip.getLong("salaryview.id");
        Long salaryviewvId = salarySlip.getLong("salaryviewv");
        String caption = salarySlip.getString("caption");
        String remark = salarySlip.getString("remark");

        salarySlipData.setMsgdtos(getMsgdtos(viewObj));


        // When unchanged since sending, the stored slip id is reused and update is set, which
        // makes setCalPersonValue keep the stored header fields instead of overwriting them.
        Long id = getNotEditRepeatDataSalarySlip(salarySlip, calTableInfo.getDate("modifytime"));
        if (id != null) {
            salarySlipData.setPrimaryKey(id);
            salarySlipData.setUpdate(Boolean.TRUE);
            String issend = salarySlip.getString("issend");
            if (INVALID.equals(issend)) {
                salarySlipData.setInvalidNotEdit(Boolean.TRUE);
            }
        }

        // Caption, remark and view ids from the stored slip are copied only when update was not
        // set above.
        SalaryCalTableDTO salaryCalTableDTO = setCalPersonValue(calTableInfo, salaryviewId, salaryviewvId, caption, remark, salarySlipData);

        return salaryCalTableDTO;
    }

    /**
     * Returns one message DTO per template found in msg_template for the view, each with that
     * template's channel and a fixed scene code; a view without push notification yields an empty
     * list.
     */
    private List<CalSalarySlipMSGDTO> getMsgdtos(DynamicObject viewObj) {
        List<CalSalarySlipMSGDTO> msgdtos = new ArrayList<>(10);
        boolean ispushnotify = viewObj.getBoolean("ispushnotify");
        if (ispushnotify) {
            List<Long> msgIds = new ArrayList<>();
            DynamicObjectCollection msgs = viewObj.getDynamicObjectCollection("msgtemplate");
            for (DynamicObject msg : msgs) {
                Long id = msg.getLong("fbasedataid_id");
                msgIds.add(id);
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("msg_template");
            QFilter filter = new QFilter("id", QCP.in, msgIds);
            DynamicObject[] query = helper.query("msgchannel,msgscenevalue", new QFilter[]{filter});
            for (DynamicObject msg : query) {
                String channel = msg.getString("msgchannel");
                String msgscene = "hsas_releasesalaryslip";
                CalSalarySlipMSGDTO msgdto = new CalSalarySlipMSGDTO();
                msgdto.setNotifyType(channel);
                msgdto.setTplScenel(msgscene);
                msgdtos.add(msgdto);
            }
        }
        return msgdtos;
    }

    /**
     * Validity is validduration days from now, or a fixed date when isunlimited is set (mapped to
     * -1 for getInvalidDate); for example, validduration 30 gives now plus 30 days. Encryption
     * level and type come from the current view DTO, not from the stored slip.
     */
    private RepeatSalarySlipDTO getRepeatSalarySlipDTO(DynamicObject salarySlip, DynamicObject viewObj) {
        RepeatSalarySlipDTO salarySlipDTO = new RepeatSalarySlipDTO();
        Long salaryviewId = salarySlip.getLong("salaryview.id");
        Long salaryviewvId = salarySlip.getLong("salaryviewv");
        String caption = salarySlip.getString("caption");
        String remark = salarySlip.getString("remark");
        int invalidDay = viewObj.getInt("validduration");
        if (viewObj.getBoolean("isunlimited"))
            invalidDay = -1;

        Date invalidTime = getInvalidDate(invalidDay);
        salarySlipDTO.setSalaryViewId(salaryviewId)
                .setSalaryViewVId(salaryviewvId)
                .setCaption(caption)
                .setRemark(remark)
                .setEncryptLevel(salarySlipViewDTO.getEncryptLevel().getCode())
                .setEncryptType(salarySlipViewDTO.getEncryptType().getCode())
                .setInvalidTime(invalidTime)
                .setCurrUserId(userId)
                .setSalarySlipSumViewList(calTaskInfo.getSalarySlipSumViewList())
                .setEncryptId(service.getEncryptId())
                .setSecretkeyId(service.getSecretKeyId());
        return salarySlipDTO;
    }

    /**
     * Ids are calculation-table ids (the persons' calresultid values); the selected entry fields
     * are the ones composeItem reads.
     */
    private DynamicObject[] getCalTableData(List<Long> calList) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", QCP.in, calList);
        DynamicObject[] dynamicObjects = calTableHelper.query("id,calpersonid,hsas_caltableentry.salaryitem,hsas_caltableentry.calamountvalue," +
                        "hsas_caltableentry.textvalue,hsas_caltableentry.numvalue,hsas_caltableentry.datevalue,hsas_caltableentry.isnull,hsas_caltableentry.slprorationindex",
                new QFilter[]{filter});
        return dynamicObjects;
    }

    /**
     * Looks up the current view by its version id from salarySlipViewDTO.
     */
    private DynamicObject getSalarySlipView() {
        QFilter filter = new QFilter("id", QCP.in, salarySlipViewDTO.getSalaryviewvId());
        SWCDataServiceHelper viewHisHelper = new SWCDataServiceHelper("hsbs_salaryslipview");
        return viewHisHelper.queryOne("id,isshowpayflow,itemcategory,item.id", new QFilter[]{filter});
    }

    /**
     * Adds each view item id to a set grouped first by item category and then by calculation
     * person; computeIfAbsent lets repeated calls accumulate into one map, duplicates collapse,
     * and entries without subentries add nothing.
     */
    private void getSalarySlipViewItemMap(
            DynamicObject salarySlipView, Long calPersonId, Map<String, Map<Long, Set<Long>>> itemMap) {
        DynamicObjectCollection entryEntity = salarySlipView.getDynamicObjectCollection("entryentity");
        entryEntity.forEach(entry -> {
            DynamicObjectCollection subEntryCol = entry.getDynamicObjectCollection("subentryentity");
            if (!CollectionUtils.isEmpty(subEntryCol)) {
                subEntryCol.forEach(obj -> {
                    String itemCategory = obj.getString("itemcategory");
                    Map<Long, Set<Long>> calPersonItemMap = itemMap.computeIfAbsent(itemCategory, key -> new HashMap<>(16));
                    Set<Long> itemIdSet = calPersonItemMap.computeIfAbsent(calPersonId, key -> new HashSet<>(16));
                    itemIdSet.add(obj.getLong("item.id"));
                });
            }
        });
    }

    /**
     * Loads the person fields used later: person and salary file ids for keys, modifytime for
     * change checks and calresultid for table lookups.
     */
    private List<DynamicObject> getCalPersonData(List<Long> calList) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", QCP.in, calList);
        DynamicObject[] dynamicObjects = calTableHelper.query("id,employee.person.id,salarystatus,salaryfile.id,salaryfilev.id,modifytime,calresultid",
                new QFilter[]{filter});
        return Arrays.asList(dynamicObjects);
    }

    /**
     * Runs the lookup once for each of the three item categories; a category with no requested
     * items passes null, so its result map stays empty and later gets return null lists.
     */
    private void getItemResultDataMap(ParamObject paramObject, Map<Long, Long> calTableCalPersonMap,
                                      Map<String, Map<Long, Set<Long>>> calPersonItemMap) {
        Map<Long, List<BizItemInfoDTO>> bizItemResultMap = paramObject.getCalPersonToBizItemResultMap();
        this.getCalItemResultMap(
                calTableCalPersonMap, "hsbs_bizitem", calPersonItemMap.get("hsbs_bizitem"), bizItemResultMap);
        Map<Long, List<FetchItemInfoDTO>> fetchItemResultMap = paramObject.getCalPersonToFetchItemResultMap();
        this.getCalItemResultMap(
                calTableCalPersonMap, "hsbs_fetchitem", calPersonItemMap.get("hsbs_fetchitem"), fetchItemResultMap);
        Map<Long, List<SupportItemInfoDTO>> supportItemResultMap = paramObject.getCalPersonToSupportItemResultMap();
        this.getCalItemResultMap(
                calTableCalPersonMap, "hsbs_supportitem", calPersonItemMap.get("hsbs_supportitem"), supportItemResultMap);
    }

    /**
     * Flattens every person's requested item ids, fetches item metadata and results for all batch
     * table ids, then routes each table's results to its person, keeping only items that person
     * requested; table ids with no person are ignored.
     */
    private <T extends BaseItemInfoDTO> void getCalItemResultMap(Map<Long, Long> calTableCalPersonMap,
                                                                 String entityCode, Map<Long, Set<Long>> calPersonItemIdMap, Map<Long, List<T>> calItemResult) {
        if (CollectionUtils.isEmpty(calPersonItemIdMap)) {
            return;
        }
        String code = SalaryItemTypeEnum.getCodeByEntityCode(entityCode);

        List<Long> itemIds = calPersonItemIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        // A category code not found or no item ids means nothing is queried and the result map is
        // left untouched.
        if (SWCStringUtils.isNotEmpty(code) && !CollectionUtils.isEmpty(itemIds)) {
            CalResultQueryService calResultQueryService = CalResultQueryService.get();
            Map<Long, Map<String, Object>> calItemMap = calResultQueryService.getCalItemMap(code, itemIds);
            Map<Long, Map<Long, Object>> itemResultDataMap = calResultQueryService.getCalResultByCalTableId(
                    new ArrayList<>(calTableCalPersonMap.keySet()), code, calItemMap);
            itemResultDataMap.forEach((calTableId, itemResult) -> {
                Long calPersonId = calTableCalPersonMap.get(calTableId);
                if (calPersonId != null) {
                    // The list is created before filtering, so a person with results but no
                    // requested items still gets an empty list rather than null.
                    List<T> itemInfoResult = calItemResult.computeIfAbsent(calPersonId, key -> new ArrayList<>(itemResult.size()));
                    Set<Long> itemNeedSet = calPersonItemIdMap.getOrDefault(calPersonId, new HashSet<>(16));
                    itemResult.forEach((itemId, result) -> {
                        if (itemNeedSet.contains(itemId)) {
                            T itemInfo = buildItemInfo(entityCode, calItemMap, itemId, result);
                            itemInfoResult.add(itemInfo);
                        }
                    });
                }
            });
        }
    }

    /**
     * Picks the DTO subclass by entity code; the unchecked cast to T holds only while callers pair
     * each entity code with its matching map type, as getItemResultDataMap does.
     */
    private <T extends BaseItemInfoDTO> T buildItemInfo(
            String entityCode, Map<Long, Map<String, Object>> calItemMap, Long itemId, Object value) {
        Map<String, Object> itemDataMap = calItemMap.get(itemId);
        Object itemInfo;
        switch (entityCode) {
            case "hsbs_bizitem":
                itemInfo = new BizItemInfoDTO();
                break;
            case "hsbs_fetchitem":
                itemInfo = new FetchItemInfoDTO();
                break;
            case "hsbs_supportitem":
                itemInfo = new SupportItemInfoDTO();
                break;
            default:
                itemInfo = new BaseItemInfoDTO();
        }
        ((BaseItemInfoDTO) itemInfo).setItemId(itemId);
        this.getItemValue(itemDataMap, value, (BaseItemInfoDTO) itemInfo);
        return (T) ((BaseItemInfoDTO) itemInfo);
    }

    /**
     * Formats the raw value by the item's storageType. Text uses String.valueOf; a date becomes
     * yyyy-MM-dd; num uses the item's scale and rounding id with 1010L as default; amount uses the
     * task currency scale and also sets the currency id. A value of the wrong type or an unknown
     * type gives an empty string.
     */
    private void getItemValue(
            Map<String, Object> itemDataMap, Object value, BaseItemInfoDTO itemInfoDTO) {
        String storageType = MapUtils.getString(itemDataMap, "storageType");
        itemInfoDTO.setShowType(storageType);
        String itemValue;
        switch (storageType) {
            case "text":
                itemValue = String.valueOf(value);
                break;
            case "date":
                itemValue = value instanceof Date ? SWCDateTimeUtils.format((Date) value, "yyyy-MM-dd") : "";
                break;
            case "num":
                int scale = MapUtils.getIntValue(itemDataMap, "scale");
                Long dataRoundId = MapUtils.getLong(itemDataMap, "dataround", 1010L);
                itemValue = value instanceof BigDecimal ? setBigDecimalScale((BigDecimal) value, scale, dataRoundId) : "";
                break;
            case "amount":
                Integer calCurrencyScale = calTaskInfo.getCalCurrencyScale();
                itemValue = value instanceof BigDecimal ? setBigDecimalScale((BigDecimal) value, calCurrencyScale, 1010L) : "";
                itemInfoDTO.setCalCurrencyId(calTaskInfo.getCalCurrencyId());
                break;
            default:
                itemValue = "";
        }
        itemInfoDTO.setValue(itemValue);
    }

    /**
     * One header for the whole batch taken from the current view DTO; the send time is
     * getSendTime() for HIS_TAG tasks and the current moment otherwise.
     */
    private SalarySlipDTO initSalarySlipDTO() {
        long salaryviewId = salarySlipViewDTO.getSalaryviewId();
        long salaryviewvId = salarySlipViewDTO.getSalaryviewvId();
        String caption = salarySlipViewDTO.getCaption();
        String remark = salarySlipViewDTO.getRemark();
        String encryptLevel = salarySlipViewDTO.getEncryptLevel().getCode();
        String encryptType = salarySlipViewDTO.getEncryptType().getCode();
        Date invalidTime = salarySlipViewDTO.getInvalidTime();
        Long currUserId = userId;
        Date sendTime = HIS_TAG.equals(calTaskInfo.getTaskType()) ? getSendTime() : new Date();
        SalarySlipDTO mainSalarySlipDTO = new SalarySlipDTO();
        mainSalarySlipDTO.setSalaryViewId(salaryviewId)
                .setSalaryViewVId(salaryviewvId)
                .setCaption(caption)
                .setRemark(remark)
                .setEncryptLevel(encryptLevel)
                .setEncryptType(encryptType)
                .setInvalidTime(invalidTime)
                .setSendTime(sendTime)
                .setCurrUserId(currUserId)
                .setSalarySlipSumViewList(calTaskInfo.getSalarySlipSumViewList())
                .setEncryptId(service.getEncryptId())
                .setSecretkeyId(service.getSecretKeyId());

        return mainSalarySlipDTO;
    }

    /**
     * Keys table rows by their calpersonid; if two rows share one, the later row in the array
     * replaces the earlier.
     */
    private Map<Long, DynamicObject> findCalTableByTaskId(DynamicObject[] calList) {
        Map<Long, DynamicObject> resultMap = new HashMap<>(calList.length);
        for (DynamicObject dynamicObject : calList) {
            Long calPersonId = dynamicObject.getLong("calpersonid");
            resultMap.put(calPersonId, dynamicObject);
        }
        return resultMap;
    }

    private Map<Long, DynamicObject> findCalPersonByTaskId(List<DynamicObject> calList) {
        Map<Long, DynamicObject> resultMap = new HashMap<>(calList.size());
        for (DynamicObject dynamicObject : calList) {
            Long calPersonId = dynamicObject.getLong("id");
            resultMap.put(calPersonId, dynamicObject);
        }
        return resultMap;
    }

    /**
     * 获取核算流水数据
     *
     * @param taskId 核算任务ID
     */
    private Map<Long, List<DynamicObject>> findDetailtByTaskId(Long taskId, List<Long> calList) {
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("caltask.id", QCP.equals, taskId);
        filter.and(new QFilter("calpersonid", QCP.in, calList));
        filter.and(new QFilter("abandonedstatus", QCP.equals, false));
        DynamicObject[] detailObjects = detailHelper.query("calpersonid,salaryitem.id,calcurrency.id,calamount,paytype,payamount,paycurrency.id,paycurrency.amtprecision,ismustbankcard," +
                "salaryitem.dataprecision,perbankcard", new QFilter[]{filter});
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(calList.size());
        if (detailObjects.length > 0) {
            Map<Long, List<DynamicObject>> detailsMap = new HashMap<>(detailObjects.length);
            // CalPersonPK-DynamicObject
            for (DynamicObject detail : detailObjects) {
                Long calPersonId = detail.getLong("calpersonid");
                // getOrDefault builds a new list the first time a person is seen, and put stores
                // it so later details append to the same list.
                List<DynamicObject> list = detailsMap.getOrDefault(calPersonId, new ArrayList<>(10));
                list.add(detail);
                detailsMap.put(calPersonId, list);
            }
            // CalPersonPK-List<DynamicObject>
            for (Long calPersonId : calList) {
                List<DynamicObject> detailObjct = detailsMap.get(calPersonId);
                List<DynamicObject> detailList;
                if (detailObjct != null) {
                    detailList = detailObjct;
                } else {
                    detailList = new ArrayList<>(10);
                }
                resultMap.put(calPersonId, detailList);
            }
        }
        return resultMap;
    }

    /**
     * Keeps one latest-version slip per person; rows come sorted by person then send time
     * ascending, so a later put wins and the slip with the latest send time remains.
     */
    private Map<Long, DynamicObject> findSalarySlipByTaskIdList(List<Long> calIdList) {
        Map<Long, DynamicObject> calPersonIdToSalarySlipMap = new HashMap<>(calIdList.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryslip");
        QFilter filter = new QFilter("calpersonid", QCP.in, calIdList);
        filter.and(new QFilter("islastversion", QCP.equals, "1"));
        DynamicObject[] arrays = helper.query("id,calpersonid,salaryview,salaryviewv," +
                        "caption,remark,sendtime,encryptlevel,encrypttype,issend,salaryslipdata,modifier,modifytime",
                new QFilter[]{filter}, "calpersonid asc,sendtime asc");

        for (DynamicObject dynamicObject : arrays) {
            Long calPersonId = dynamicObject.getLong("calpersonid");
            calPersonIdToSalarySlipMap.put(calPersonId, dynamicObject);
        }
        return calPersonIdToSalarySlipMap;
    }

    /**
     * Queries each distinct view version once, then maps every person to its view row; a version
     * id with no row maps the person to null.
     */
    private Map<Long, DynamicObject> findSalaryViewHisByTaskIdList(Map<Long, Long> calPersonIdToSalarySlipViewIdMap,
                                                                   Map<Long, Set<Long>> calPersonIdToSalaryItemIdMap) {
        Map<Long, DynamicObject> calPersonIdToSalaryViewMap = new HashMap<>(calPersonIdToSalarySlipViewIdMap.size());
        QFilter filter = new QFilter("id", QCP.in, calPersonIdToSalarySlipViewIdMap.values());
        SWCDataServiceHelper viewHisHelper = new SWCDataServiceHelper("hsbs_salaryslipview");
        DynamicObject[] arrays = viewHisHelper.query("id,validduration,isunlimited,ispushnotify,msgtemplate," +
                "isshowpayflow,itemcategory,item.id", new QFilter[]{filter});
        Map<Long, DynamicObject> salaryViewMap = new HashMap<>(calPersonIdToSalarySlipViewIdMap.size());
        for (DynamicObject dynamicObject : arrays) {
            Long salaryViewId = dynamicObject.getLong("id");
            salaryViewMap.put(salaryViewId, dynamicObject);
        }
        calPersonIdToSalarySlipViewIdMap.forEach((calPersonId, salarySlipViewId) -> {
            calPersonIdToSalaryViewMap.put(calPersonId, salaryViewMap.get(salarySlipViewId));
        });
        return calPersonIdToSalaryViewMap;
    }

    /**
     * The slip key is the existing one or a new id from the hsas_salaryslip generator. Person ids
     * are always set; the other slip fields only when update is not true, so in-place updates keep
     * stored values. The returned DTO always gets the slip key and task dates.
     */
    private SalaryCalTableDTO setCalPersonValue(DynamicObject calPersonObject, Long salaryviewId, Long salaryviewvId,
                                                String caption, String remark, CalSalarySlipDTO salarySlipData) {
        SalaryCalTableDTO salaryCalTableDTO = new SalaryCalTableDTO();
        long primaryKey = salarySlipData.getPrimaryKey() == null ? getEntityPrimaryKey("hsas_salaryslip") : salarySlipData.getPrimaryKey();
        long personId = calPersonObject.getLong("employee.person.id");
        long salaryfileId = calPersonObject.getLong("salaryfile.id");
        long salaryfilevId = calPersonObject.getLong("salaryfilev.id");
        Date payrolldate = calTaskInfo.getPayrollDate();
        long calcount = calTaskInfo.getCalCount();
        Date startdate = calTaskInfo.getStartDate();
        Date enddate = calTaskInfo.getEndDate();
        Date payDate = calTaskInfo.getPayDate();

        salarySlipData.setPersonId(personId);
        salarySlipData.setCalpersonId(calPersonObject.getLong("id"));

        if (salarySlipData.getUpdate() == null || !salarySlipData.getUpdate()) {
            salarySlipData.setUpdate(Boolean.FALSE);
            salarySlipData.setPrimaryKey(primaryKey);
            salarySlipData.setSalaryfileId(salaryfileId);
            salarySlipData.setSalaryfilevId(salaryfilevId);
            salarySlipData.setPayrolldate(payrolldate);
            salarySlipData.setCalcount(calcount);
            salarySlipData.setStartdate(startdate);
            salarySlipData.setEnddate(enddate);
            salarySlipData.setCaption(caption);
            salarySlipData.setRemark(remark);
            salarySlipData.setSalaryviewId(salaryviewId);
            salarySlipData.setSalaryviewvId(salaryviewvId);
            salarySlipData.setEncryptLevel(salarySlipViewDTO.getEncryptLevel().getCode());
            salarySlipData.setEncryptType(salarySlipViewDTO.getEncryptType().getCode());
            salarySlipData.setCaltableId(calPersonObject.getLong("calresultid"));
            salarySlipData.setLastVersion(Boolean.TRUE);
        }

        salaryCalTableDTO.setSlipId(primaryKey)
                .setPersonId(personId)
                .setSalaryFileId(salaryfileId)
                .setSalaryFileVId(salaryfilevId)
                .setPayRollDate(payrolldate)
                .setCalCount(calcount)
                .setStartDate(startdate)
                .setEndDate(enddate)
                .setPayrollgroupId(calTaskInfo.getPayrollgroupId())
                .setPayDate(payDate);
        return salaryCalTableDTO;
    }

    private long getEntityPrimaryKey(String entityName) {
        return ORM.create().genLongId(entityName);
    }

    /**
     * Turns every entry with slprorationindex 0 into a SalaryItemInfoDTO and sums the unrounded
     * amounts of pay items. Total and net salary are floored to the currency scale; for example,
     * 1234.567 at scale 2 becomes 1234.56. A null table gives no items and zero.
     */
    private BigDecimal composeItem(List<SalaryItemInfoDTO> salaryItemInfoDTOList, DynamicObject calTableObject, SummaryInfoDTO summaryInfoDTO) {
        BigDecimal allCalAmount = BigDecimal.ZERO;
        if (calTableObject == null) {
            return allCalAmount;
        }

        DynamicObjectCollection calTableEntryColl = calTableObject.getDynamicObjectCollection("hsas_caltableentry");

        for (DynamicObject dynamicObject : calTableEntryColl) {
            if (dynamicObject.getInt("slprorationindex") != 0)
                continue;

            Integer scaleInteger = dataprecisionMap.get(dynamicObject.getLong("salaryitem.dataprecision.id"));
            Long dataRoundId = dynamicObject.getLong("salaryitem.dataround.id");
            // A precision id missing from dataprecisionMap rounds numeric values to 0 decimals.
            int scale = scaleInteger == null ? 0 : scaleInteger;
            Integer calCurrencyScale = calTaskInfo.getCalCurrencyScale();
            long salaryItemId = dynamicObject.getLong("salaryitem.id");
            BigDecimal calamount = dynamicObject.getBigDecimal("calamountvalue");

            SalaryItemInfoDTO salaryItemInfoDTO = new SalaryItemInfoDTO();
            salaryItemInfoDTO.setSalaryItemId(salaryItemId)
                    .setCalCurrencyId(calTaskInfo.getCalCurrencyId())
                    .setCalAmount(setBigDecimalScale(calamount, calCurrencyScale, 1010L))
                    .setTextValue(dynamicObject.getString("textvalue"))
                    .setNumValue(setBigDecimalScale(dynamicObject.getBigDecimal("numvalue"), scale, dataRoundId))
                    .setDateValue(dynamicObject.getDate("datevalue") == null ? "" : SWCDateTimeUtils.format(dynamicObject.getDate("datevalue"), "yyyy-MM-dd"))
                    .setBoolValue(dynamicObject.getString("textvalue"))
                    .setNull(dynamicObject.getBoolean("isnull"));
            salaryItemInfoDTOList.add(salaryItemInfoDTO);

            // Only items in the task's pay-item set add to the pay amount that getStructureDTO
            // stores in the summary.
            if (calTaskInfo.getPayItemIdSet().contains(salaryItemId)) {
                allCalAmount = allCalAmount.add(calamount);
            }
            if (calTaskInfo.getTotalSalaryItemId().equals(salaryItemId)) {
                summaryInfoDTO.setTotalSalary(calamount.setScale(calCurrencyScale, BigDecimal.ROUND_FLOOR));
            }

            if (calTaskInfo.getNetSalaryItemId().equals(salaryItemId)) {
                summaryInfoDTO.setNetSalary(calamount.setScale(calCurrencyScale, BigDecimal.ROUND_FLOOR));
            }
        }
        return allCalAmount;
    }


    private Map<Long, Set<Long>> getNeedShowSalaryItems() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryslipview");
        Long salaryviewvId = salarySlipViewDTO.getSalaryviewvId();
        DynamicObject slipViewv = helper.queryOne(salaryviewvId);
        Set<Long> salaryItems = getNeedShowSalaryItems(slipViewv);
        Map<Long, Set<Long>> map = new HashMap<>(1);
        map.put(salaryviewvId, salaryItems);
        return map;
    }

    private Set<Long> getNeedShowSalaryItems(DynamicObject slipViewv) {
        Set<Long> salaryItems = new HashSet<>(16);
        DynamicObjectCollection entryEntitys = slipViewv.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryEntity : entryEntitys) {
            DynamicObjectCollection subEntryEntitys = entryEntity.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subEntryEntity : subEntryEntitys) {
                Long itemId = subEntryEntity.getLong("salaryitem.id");
                salaryItems.add(itemId);
            }
        }
        return salaryItems;
    }

    private boolean checkSalaryItemIsNeedShow(Set<Long> salaryItemIds, Long salaryItemId) {
        return salaryItemIds.contains(salaryItemId);
    }


    /**
     * Calls releaseSalary on the hspp IHSPPService with the header DTO as the sole argument and
     * returns its status string, which callers compare with "success".
     */
    private String invokeMService(SalarySlipDTO mainSalarySlipDTO) {
        Object[] params = new Object[]{mainSalarySlipDTO};
        String resultString = (String) SWCMServiceUtils.invokeSWCService("hspp", "IHSPPService", "releaseSalary", params);
        log.error("batch：{} hspp status:{}", calBatchId, resultString);
        return resultString;
    }

    /**
     * Calls repeatReleaseSalary on the same service with the whole repeat list as one argument.
     */
    private String invokeRepeatService(List<RepeatSalarySlipDTO> repeatSalarySlipDTOList) {
        Object[] params = new Object[]{repeatSalarySlipDTOList};
        String resultString = (String) SWCMServiceUtils.invokeSWCService("hspp", "IHSPPService", "repeatReleaseSalary", params);
        log.error("batch：{},hspp status:{}", calBatchId, resultString);
        return resultString;
    }

    /**
     * The rounding mode comes from ItemDataUtils for the given rounding id; toPlainString avoids
     * exponent notation, so 1E+3 at scale 2 gives "1000.00".
     */
    private String setBigDecimalScale(BigDecimal bigDecimal, int scale, Long dataRoundId) {
        return bigDecimal.setScale(scale, ItemDataUtils.getRoundingMode(dataRoundId)).toPlainString();
    }

    /**
     * Pay amounts are scaled to the pay currency's amount precision; bank account fields come from
     * the detail's personal bank card.
     */
    private void setPayDetailValue(List<IssueFlowInfoDTO> issueFlowInfoDTOList, DynamicObject subDetailObject) {
        int scale = subDetailObject.getInt("paycurrency.amtprecision");
        IssueFlowInfoDTO issueFlowInfoDTO = new IssueFlowInfoDTO();
        issueFlowInfoDTO.setPayType(subDetailObject.getLong("paytype.id"))
                .setMustBankCard(subDetailObject.getBoolean("ismustbankcard"))
                .setPayAmount(setBigDecimalScale(subDetailObject.getBigDecimal("payamount"), scale, 1010L))
                .setPayCurrencyId(subDetailObject.getLong("paycurrency.id"))
                .setPayRollacrelId(subDetailObject.getLong("perbankcard.accountrelation.id"))
                .setBeBankId(subDetailObject.getLong("perbankcard.bankdeposit.id"))
                .setBankAccount(subDetailObject.getString("perbankcard.bankcardnum"))
                .setReceiverName(subDetailObject.getString("perbankcard.username"));
        issueFlowInfoDTOList.add(issueFlowInfoDTO);
    }

    private String getEncryptString(long personId, long salaryfileId, String structureJson) throws Exception {
        // 密钥：人员ID、薪资档案ID
        List<String> secretKeyList = new ArrayList<>(10);
        // Key order is person id then salary file id, both as decimal strings; callers treat an
        // empty result as a failed person.
        secretKeyList.add(String.valueOf(personId));
        secretKeyList.add(String.valueOf(salaryfileId));
        // 先压缩再加密
        String compress = CompressUtils.compress(structureJson);
        return service.encode(secretKeyList, compress);
    }

    private String getSysEncryptString(String content) {
        return service.encode(content);
    }

    /**
     * -1 selects a fixed date parsed from a string; any other value is added to the current moment
     * as days. A parse failure reports the batch failed.
     */
    private Date getInvalidDate(int invalidDay) {
        if (invalidDay == -1) {
            String dataString = "2099-12-31 23:59:59";
            try {
                return SWCDateTimeUtils.parseDate(dataString);
            } catch (ParseException e) {
                log.error("datetime convert error");
                salarySlipFail(null);
            }
        }
        return SWCDateTimeUtils.addDay(new Date(), invalidDay);
    }

    /**
     * Reads the cancel flag that the dispatcher may set in the shared cache; only an explicit true
     * cancels, and the failure record is posted here so callers only need to return.
     */
    private boolean isTerminateCal() {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
        Boolean isCancel = appCache.get(String.format(Locale.ROOT, "isCancel_%s", recordId), Boolean.class);
        if (isCancel != null && isCancel) {
            salarySlipFail(null);
            return true;
        }
        return false;
    }

    private void salarySlipFail(List<CalSalarySlipDTO> calSalarySlipDTOList) {
        salarySlipFail(calList, calSalarySlipDTOList);
    }

    /**
     * Builds RELEASEFAILED person records for the given ids plus any slip DTOs, stores them under
     * a fresh random key and sends a save message naming the record and key; the random key keeps
     * concurrent batch threads from overwriting each other's results.
     */
    private void salarySlipFail(List<Long> calList, List<CalSalarySlipDTO> calSalarySlipDTOList) {
        log.info("exception calSalary,calBatchId = {}", calBatchId);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
        List<CalSalarySlipPersonRecordDTO> list = CalSalarySlipUtils.getCalTableRecordList(ReleaseStateEnum.RELEASEFAILED.getCode(), calList);
        CalSalarySlipRecordDTO recordDTO = new CalSalarySlipRecordDTO(recordId, calTaskInfo.getTaskId(), calBatchId, operationType, list, calSalarySlipDTOList);
        String resultKey = String.format(Locale.ROOT, "calbatch_result_%s", UUID.randomUUID().toString());
        appCache.put(resultKey, recordDTO);
        CalSalarySlipUtils.sendSaveMessage(recordId, resultKey);
    }

    /**
     * An empty slip list posts nothing. Otherwise RELEASED records cover only persons whose slips
     * were sent, not the whole calList.
     */
    private void salarySlipSuccess(List<CalSalarySlipDTO> calSalarySlipList) {
        log.info("success calSalary,calBatchId = {}", calBatchId);
        if (calSalarySlipList.isEmpty()) {
            return;
        }
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
        List<CalSalarySlipPersonRecordDTO> list = CalSalarySlipUtils.getCalTableRecordList(ReleaseStateEnum.RELEASED.getCode(), calSalarySlipList.stream().map(CalSalarySlipDTO::getCalpersonId).collect(Collectors.toList()));
        CalSalarySlipRecordDTO recordDTO = new CalSalarySlipRecordDTO(recordId, calTaskInfo.getTaskId(), calBatchId, operationType, list, calSalarySlipList);
        String resultKey = String.format(Locale.ROOT, "calbatch_result_%s", UUID.randomUUID().toString());
        appCache.put(resultKey, recordDTO);
        CalSalarySlipUtils.sendSaveMessage(recordId, resultKey);
    }

    /**
     * Per-batch maps, all keyed by calculation-person id and non-null at construction; setters
     * replace a whole map rather than merging into it.
     */
    static class ParamObject {

        private Map<Long, DynamicObject> calPersonIdToCalPersonMap;
        private Map<Long, DynamicObject> calPersonIdToCalTableMap;
        private Map<Long, List<DynamicObject>> calPersonIdToDetailMap;
        private Map<Long, DynamicObject> calPersonIdToSalarySlipMap;
        private Map<Long, DynamicObject> calPersonIdToSalaryViewMap;
        private Map<Long, Set<Long>> calPersonIdToSalaryItemIdMap;
        private Map<Long, List<BizItemInfoDTO>> calPersonToBizItemResultMap;
        private Map<Long, List<FetchItemInfoDTO>> calPersonToFetchItemResultMap;
        private Map<Long, List<SupportItemInfoDTO>> calPersonToSupportItemResultMap;

        public ParamObject(){
            calPersonIdToCalPersonMap = new HashMap<>(16);
            calPersonIdToCalTableMap = new HashMap<>(16);
            calPersonIdToDetailMap = new HashMap<>(16);
            calPersonIdToSalarySlipMap = new HashMap<>(16);
            calPersonIdToSalaryViewMap = new HashMap<>(16);
            calPersonIdToSalaryItemIdMap = new HashMap<>(16);

            calPersonToBizItemResultMap = new HashMap<>(16);
            calPersonToFetchItemResultMap = new HashMap<>(16);
            calPersonToSupportItemResultMap = new HashMap<>(16);
        }

        public Map<Long, DynamicObject> getCalPersonIdToCalPersonMap() {
            return calPersonIdToCalPersonMap;
        }

        public void setCalPersonIdToCalPersonMap(Map<Long, DynamicObject> calPersonIdToCalPersonMap) {
            this.calPersonIdToCalPersonMap = calPersonIdToCalPersonMap;
        }

        private Map<Long, DynamicObject> getCalPersonIdToCalTableMap() {
            return calPersonIdToCalTableMap;
        }

        private void setCalPersonIdToCalTableMap(Map<Long, DynamicObject> calPersonIdToCalTableMap) {
            this.calPersonIdToCalTableMap = calPersonIdToCalTableMap;
        }

        private Map<Long, List<DynamicObject>> getCalPersonIdToDetailMap() {
            return calPersonIdToDetailMap;
        }

        private void setCalPersonIdToDetailMap(Map<Long, List<DynamicObject>> calPersonIdToDetailMap) {
            this.calPersonIdToDetailMap = calPersonIdToDetailMap;
        }

        private Map<Long, DynamicObject> getCalPersonIdToSalarySlipMap() {
            return calPersonIdToSalarySlipMap;
        }

        private void setCalPersonIdToSalarySlipMap(Map<Long, DynamicObject> calPersonIdToSalarySlipMap) {
            this.calPersonIdToSalarySlipMap = calPersonIdToSalarySlipMap;
        }

        private Map<Long, DynamicObject> getCalPersonIdToSalaryViewMap() {
            return calPersonIdToSalaryViewMap;
        }

        private void setCalPersonIdToSalaryViewMap(Map<Long, DynamicObject> calPersonIdToSalaryViewMap) {
            this.calPersonIdToSalaryViewMap = calPersonIdToSalaryViewMap;
        }

        public Map<Long, Set<Long>> getCalPersonIdToSalaryItemIdMap() {
            return calPersonIdToSalaryItemIdMap;
        }

        public void setCalPersonIdToSalaryItemIdMap(Map<Long, Set<Long>> calPersonIdToSalaryItemIdMap) {
            this.calPersonIdToSalaryItemIdMap = calPersonIdToSalaryItemIdMap;
        }

        public Map<Long, List<BizItemInfoDTO>> getCalPersonToBizItemResultMap() {
            return calPersonToBizItemResultMap;
        }

        public void setCalPersonToBizItemResultMap(Map<Long, List<BizItemInfoDTO>> calPersonToBizItemResultMap) {
            this.calPersonToBizItemResultMap = calPersonToBizItemResultMap;
        }

        public Map<Long, List<FetchItemInfoDTO>> getCalPersonToFetchItemResultMap() {
            return calPersonToFetchItemResultMap;
        }

        public void setCalPersonToFetchItemResultMap(Map<Long, List<FetchItemInfoDTO>> calPersonToFetchItemResultMap) {
            this.calPersonToFetchItemResultMap = calPersonToFetchItemResultMap;
        }

        public Map<Long, List<SupportItemInfoDTO>> getCalPersonToSupportItemResultMap() {
            return calPersonToSupportItemResultMap;
        }

        public void setCalPersonToSupportItemResultMap(Map<Long, List<SupportItemInfoDTO>> calPersonToSupportItemResultMap) {
            this.calPersonToSupportItemResultMap = calPersonToSupportItemResultMap;
        }
    }
}
