/*
 * Turns attendance file rows into attendance business data under the mapping schemes configured in
 * the wtcinte salary parameter, and builds per-file, per-person and per-item integration logs.
 * init must run first and return true: it loads the schemes bound to admin orgs, the
 * attendance-item to business-item maps for the current data type, and the business items that are
 * still valid. handleData then groups the inherited rows by file, depemp and item, and checks each
 * file through checkIntegrateData, checkItemData and checkOverlap. Only after all files are
 * checked does it build the log entries. Results pass between these steps through the inherited
 * state maps, keyed with the "%d_%d" and "%d_%d_%d" templates, and a file's new data reaches the
 * inherited bizDataList only when the whole file passes.
 */
package kd.swc.hscs.business.attintegrate.handler;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.constants.WtcInteCfgConstants;
import kd.swc.hsbp.common.enums.AttDataTypeEnum;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.IgnoredStateEnum;
import kd.swc.hsbp.common.enums.IntegrationProcessStateEnum;
import kd.swc.hsbp.common.enums.ProcessResultEnum;
import kd.swc.hsbp.common.enums.WriteBackStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hscs.business.attintegrate.IntegrateState;

/**
 * 考勤业务数据映射集成处理器
 */
public class AttBizDataIntegrateHandler extends AbstractIntegrateHandler {
    private static final Log LOGGER = LogFactory.getLog(AttBizDataIntegrateHandler.class);
    // 集成映射-映射方案
    private SWCDataServiceHelper integMapScmService = new SWCDataServiceHelper("hsbs_attintegmapscmnew");

    /**
     * 方案id：映射集合
     * Map<Long, Map<Long, Long>> scmToItemMap;
     * key:attIteId
     * value:attBizItemId
     */
    private Map<Long, Map<Long, Long>> scmToItemMap;
    /**
     * 考勤业务项目 id：考勤业务项目
     */
    private Map<Long, DynamicObject> attBizItemMap;
    /**
     * 集成数据类型，汇总数据或明细数据
     */
    private String dataType;

    // key的格式：{考勤文件id}_{任职经历id}_{考勤项目id}
    private static final String THIRD_LONG_TPL = "%d_%d_%d";
    /**
     * Key for the file-person state map; file 1 and depemp 2 give "1_2". THIRD_LONG_TPL adds the
     * item id, giving "1_2_3".
     */
    private static final String TWO_LONG_TPL = "%d_%d";

    // 有序的行政组织层级列表
    // 按照Map的Key，即行政组织的longnumber进行排序
    private List<Map.Entry<String, Long>> adminOrgEntryList;

    /**
     * 所在组织 id：考勤集成映射方案
     */
    private Map<Long, DynamicObject> integrateSchemeMap;
    /**
     * Queried in handleData for each depemp's admin org id and employee number.
     */
    private SWCDataServiceHelper depEmpService = new SWCDataServiceHelper("hrpi_depemp");

    /**
     * All shared state (logs, rows, state maps, operator) lives in the base class; this class adds
     * only the scheme and item lookups built by init.
     */
    public AttBizDataIntegrateHandler(DynamicObject summaryLog, DynamicObject batchLog, Long operator) {
        super(summaryLog, batchLog, operator);
    }


    @Override
    public boolean init() {
        // Decides both which scheme entries init reads and which itemscope value
        // checkIntegrateData rejects.
        dataType = summaryLog.getString("attdatatype");
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("wtcinte");
        Boolean enableWtcInte = (Boolean) paramMap.get("enableWtcInte");
        // When the parameter has no scheme, FIELD_SCHEME_THREE is used, which then fails the
        // scheme-one check below.
        Integer attScheme = (Integer) paramMap.getOrDefault("scheme", WtcInteCfgConstants.FIELD_SCHEME_THREE);
        // Each rule is read for attintegmapscm, adminorghr and containssub.
        List<Map<String, Object>> mapRuleList = (List<Map<String, Object>>) paramMap.get("mapRuleList");
        // 考勤集成是否开启，硬性规则为只处理方案1
        if (!enableWtcInte || !WtcInteCfgConstants.FIELD_SCHEME_ONE.equals(attScheme)) {
            LOGGER.warn("enableWtcInte is close or scheme is not one");
            return false;
        }

        // Loads every scheme named by any rule in one query, including entries of both data types,
        // and the itemscope, enable and status fields that are checked later per person.
        DynamicObject[] schemes = integMapScmService.query(
                "id,org.id,"
                        + "sumentryentity.sumattitem,sumentryentity.sumattbizitem,"
                        + "detailentryentity.detailattitem,detailentryentity.detailattbizitem,"
                        + "itemscope,enable,status",
                new QFilter[] {
                        new QFilter("id", "in", mapRuleList.stream().map(mapRule -> mapRule.get("attintegmapscm")).collect(Collectors.toSet()))
                }
        );
        if (schemes.length == 0) {
            LOGGER.warn("hsbs_attintegmapscmnew data is empty");
            return false;
        }
        // Scheme ids are primary keys, so toMap sees no repeated key here.
        Map<Long, DynamicObject> schemeMap = Arrays.stream(schemes).collect(Collectors.toMap(scheme -> scheme.getLong("id"), scheme -> scheme));
        this.integrateSchemeMap = new HashMap<>(schemes.length);
        // Orgs whose rule does not include sub-orgs; they are matched only by exact org id.
        Set<Long> unContainSubOrgIdSet = new HashSet<>(mapRuleList.size());
        // A rule whose scheme was not returned is skipped. When two rules bind the same org, the
        // later rule's scheme replaces the earlier one.
        for (Map<String, Object> mapRule : mapRuleList) {
            Object schemeIdObject = mapRule.get("attintegmapscm");
            Long schemeId;
            // The id may arrive as Integer or Long, so both are widened to Long; any other type
            // fails the cast.
            if (schemeIdObject instanceof Integer) {
                schemeId = ((Integer) schemeIdObject).longValue();
            } else {
                schemeId = (Long) schemeIdObject;
            }
            DynamicObject scheme = schemeMap.get(schemeId);
            if (scheme == null) {
                continue;
            }
            Object adminOrgIdObject = mapRule.get("adminorghr");
            Long adminOrgId;
            if (adminOrgIdObject instanceof Integer) {
                adminOrgId = ((Integer) adminOrgIdObject).longValue();
            } else {
                adminOrgId = (Long) adminOrgIdObject;
            }
            this.integrateSchemeMap.put(adminOrgId, scheme);
            // Any containssub value other than the string "1", including null, keeps the org out
            // of parent matching.
            if (!"1".equals(mapRule.get("containssub"))) {
                unContainSubOrgIdSet.add(adminOrgId);
            }
        }
        // 通过规则中的绑定组织构建 长编码-行政组织 的Map
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorghr");
        Map<String, Long> adminOrgLongNumberMap;
        Set<Long> adminOrgIdSet = new HashSet<>(this.integrateSchemeMap.size());
        adminOrgIdSet.addAll(this.integrateSchemeMap.keySet());
        // 包含下级组织的，由父子组织匹配机制来保证该规则的执行
        // 不包含下级组织的，只进行全匹配，不适用父子组织匹配机制
        adminOrgIdSet.removeAll(unContainSubOrgIdSet);
        // With no org eligible for parent matching, the list stays empty and
        // findParentOrgSchemeByLongNumber always returns null.
        if (CollectionUtils.isEmpty(adminOrgIdSet)) {
            adminOrgLongNumberMap = new HashMap<>(0);
        } else {
            DynamicObjectCollection adminOrgs = adminOrgHelper.queryOriginalCollection("id,structlongnumber", new QFilter[] {
                    new QFilter("id", "in", adminOrgIdSet)
            });
            adminOrgLongNumberMap = new HashMap<>(adminOrgs.size());
            for (DynamicObject adminOrg : adminOrgs) {
                // Keyed by long number, so two orgs sharing one long number leave only the last in
                // the map.
                adminOrgLongNumberMap.put(adminOrg.getString("structlongnumber"), adminOrg.getLong("id"));
            }
        }
        // 排序管理组织按层级，由其父到最底层子
        if (adminOrgLongNumberMap.size() > 0) {
            // Ascending string order puts a prefix before every number that extends it, e.g. "01"
            // < "0102" < "010203", so scanning the list from the end finds the deepest bound
            // ancestor first.
            this.adminOrgEntryList = adminOrgLongNumberMap.entrySet()
                    .stream()
                    .sorted(Map.Entry.comparingByKey())
                    .collect(Collectors.toList());
        } else {
            this.adminOrgEntryList = new ArrayList<>(0);
        }

        // 统计集成映射方案涉及的考勤业务项，过滤无效业务项
        Set<Long> attBizItemIdSet = new HashSet<>(16);
        // One map per scheme, from attendance item id to business item id, filled only from the
        // entries of the current data type.
        scmToItemMap = new HashMap<>(this.integrateSchemeMap.size());
        for (DynamicObject scheme : this.integrateSchemeMap.values()) {
            // Two orgs sharing one scheme reuse the same inner map, so its entries are only
            // written again with the same values.
            Map<Long, Long> itemMap = scmToItemMap.computeIfAbsent(scheme.getLong("id"), key -> new HashMap<>(16));
            if (AttDataTypeEnum.DETAIL.getCode().equals(dataType)) {
                DynamicObjectCollection detailEntry = scheme.getDynamicObjectCollection("detailentryentity");
                for (DynamicObject detailItem : detailEntry) {
                    // If one attendance item appears twice in an entry, the later row's business
                    // item wins.
                    itemMap.put(detailItem.getLong("detailattitem.id"), detailItem.getLong("detailattbizitem.id"));
                }
            } else {
                DynamicObjectCollection sumEntry = scheme.getDynamicObjectCollection("sumentryentity");
                for (DynamicObject sumItem : sumEntry) {
                    itemMap.put(sumItem.getLong("sumattitem.id"), sumItem.getLong("sumattbizitem.id"));
                }
            }
            // Gathers business item ids from all schemes so their validity can be checked in a
            // single query.
            attBizItemIdSet.addAll(itemMap.values());
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_attbizitem");
        QFilter filter = new QFilter("id", "in", attBizItemIdSet);
        // Only items with status "C" and enable "1" are loaded; an id that is mapped but absent
        // here makes checkItemData fail the item with FAILSTATUS_6002.
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        DynamicObjectCollection attBizItems = helper.queryOriginalCollection(
                "id,name,scalelimit,minvalue,isminvalnull,maxvalue,ismaxvalnull",
                new QFilter[] {
                        filter
                });
        // Holds the scale and min/max fields that checkBigDecimalValue reads for each item.
        this.attBizItemMap = attBizItems.stream().collect(Collectors.toMap(attBizItem -> attBizItem.getLong("id"), attBizItem -> attBizItem));
        return true;
    }

    @Override
    public void handleData() {
        // Timing is logged in three phases: collecting lookups, checking files, and building logs.
        long startTime = System.currentTimeMillis();
        LOGGER.info("start handleData");
        Set<Long> depEmpIdSet = new HashSet<>(rows.size());
        Set<String> tagNumberSet = new HashSet<>(rows.size());
        // The casts assume tagnumber is a String and depempid a Long in every row.
        for (Map<String, Object> row : rows) {
            tagNumberSet.add((String) row.get("tagnumber"));
            depEmpIdSet.add((Long) row.get("depempid"));
        }
        // 按 考勤文件id -> 任职经历id -> 考勤项目id 分组的原始数据
        Map<Long, Map<Long, Map<Long, Map<String, Object>>>> dataMap = groupByFileIdDepEmpIdAndSumItemId(rows);

        // One log object per file, keyed by attfileid; toMap throws IllegalStateException if two
        // logs share a file id.
        Map<Long, DynamicObject> fileLogMap = Arrays.stream(fileLogs).collect(Collectors.toMap(fileLog -> fileLog.getLong("attfileid"), Function.identity()));
        // 查询任职经历及其所在行政组织，供后续无效数据校验
        DynamicObjectCollection depEmps = depEmpService.queryOriginalCollection(
                "id,adminorg.id,employee.empnumber",
                new QFilter[] {
                        new QFilter("id", "in", depEmpIdSet)
                }
        );
        // Admin orgs of the persons in this batch; their long numbers feed parent-org scheme
        // lookup.
        Set<Long>  adminOrgIdSet = depEmps.stream().map(depEmp -> depEmp.getLong("adminorg.id")).collect(Collectors.toSet());
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorghr");
        DynamicObjectCollection adminOrgs = adminOrgHelper.queryOriginalCollection("id,structlongnumber", new QFilter[] {
                new QFilter("id", "in", adminOrgIdSet)
        });
        // Org id to structlongnumber; findParentOrgSchemeByLongNumber matches against these
        // strings.
        Map<Long, String> adminorgToLongNumberMap = adminOrgs.stream()
                .collect(Collectors.toMap(adminOrg -> adminOrg.getLong("id"), adminOrg -> adminOrg.getString("structlongnumber")));
        // Persons absent from this map fail with FAILSTATUS_6001 in checkIntegrateData.
        Map<Long, DynamicObject> depEmpMap = depEmps.stream().collect(Collectors.toMap(depEmp -> depEmp.getLong("id"), depEmp -> depEmp));

        // 预查询旧的考勤业务数据
        // 后续用考勤文件数据中包含的唯一标识识别是否存在旧数据，
        // 没有则执行插入操作，有数据的话不允许执行覆盖操作。
        DynamicObjectCollection oldAttBizDatas = bizDataService.queryOriginalCollection(
                "id,batchnumber,identifynumber",
                new QFilter[] {
                        new QFilter("identifynumber", "in", tagNumberSet)
                }
        );
        // Any row whose tagnumber is already stored as an identifynumber fails with
        // FAILSTATUS_1010 instead of being overwritten.
        Map<String, DynamicObject> oldAttBizDataMap = oldAttBizDatas.stream().collect(Collectors.toMap(oldAttBizData -> oldAttBizData.getString("identifynumber"), oldAttBizData -> oldAttBizData));

        // 开始循环校验数据合法性与唯一性，同时生成考勤业务数据
        long costTime = System.currentTimeMillis() - startTime;
        startTime = System.currentTimeMillis();
        LOGGER.info("collectData use time {} ms", costTime);
        // 考勤文件id_任职经历id_考勤项目id：考勤业务数据
        Map<String, DynamicObject> newAttBizDataMap = new HashMap<>(rows.size());
        // 业务唯一码：考勤业务数据key
        Map<String, String> uniqueCodeToBizDataKeyMap = new HashMap<>(rows.size());
        // 循环内校验无效数据
        for (Long attFileId : attFileIds) {
            // A file with no grouped rows gets no state, so batchCreateIntegrateLog skips it as
            // well.
            Map<Long, Map<Long, Map<String, Object>>> depEmpIdAndSumItemIdToDataMap = dataMap.get(attFileId);
            if (depEmpIdAndSumItemIdToDataMap == null || depEmpIdAndSumItemIdToDataMap.size() == 0) {
                LOGGER.warn(MessageFormat.format("attitem data error,attFileId={0}", attFileId));
                continue;
            }
            // Each file is checked independently; the business data map and the unique code map
            // are shared across all files of the batch.
            this.checkIntegrateData(attFileId, depEmpIdAndSumItemIdToDataMap,
                    this.fileStateMap,
                    this.fileDepEmpItemStateMap,
                    depEmpMap,
                    adminorgToLongNumberMap,
                    oldAttBizDataMap,
                    uniqueCodeToBizDataKeyMap,
                    newAttBizDataMap);
        }
        costTime = System.currentTimeMillis() - startTime;
        startTime = System.currentTimeMillis();
        LOGGER.info("checkAllData use time {} ms", costTime);
        // Runs only after every file is checked, because the log entries copy the final file,
        // person and item states.
        this.batchCreateIntegrateLog(attFileIds,
                fileLogMap,
                dataMap,
                depEmpMap,
                adminorgToLongNumberMap,
                this.detailLogCollection,
                this.itemDetailLogCollection);
        costTime = System.currentTimeMillis() - startTime;
        LOGGER.info("createAllIntegrateLog use time {} ms", costTime);
        // Dumps all three state maps so a failing batch can be traced per key.
        LOGGER.info("fileStateMap: {}", JSON.toJSONString(this.fileStateMap));
        LOGGER.info("fileDepEmpStateMap: {}", JSON.toJSONString(this.fileDepEmpStateMap));
        LOGGER.info("fileDepEmpItemStateMap: {}", JSON.toJSONString(this.fileDepEmpItemStateMap));
    }

    @Override
    public String getBizDataEntityKey() {
        // Reads the data type from summaryLog directly rather than from dataType, so the result
        // does not depend on init having run. Detail data goes to hsas_attbizdatadetail and
        // anything else to hsas_attbizdatasummary.
        return AttDataTypeEnum.DETAIL.getCode().equals(summaryLog.getString("attdatatype"))
                ? "hsas_attbizdatadetail"
                : "hsas_attbizdatasummary";
    }


    /**
     * 批量生成考勤集成日志明细
     */
    private void batchCreateIntegrateLog(List<Long> attFileIdOfProcessing,
                                         Map<Long, DynamicObject> fileLogMap,
                                         Map<Long, Map<Long, Map<Long, Map<String, Object>>>> dataMap,
                                         Map<Long, DynamicObject> depEmpMap,
                                         Map<Long, String> adminorgToLongNumberMap,
                                         List<DynamicObject> detailLogCollection,
                                         List<DynamicObject> itemDetailLogCollection) {
        // A file with no state was never checked, so it gets no log entries.
        for (Long attFileId : attFileIdOfProcessing) {
            IntegrateState attFileState = fileStateMap.get(attFileId);
            if (attFileState == null) {
                continue;
            }
            this.createIntegrateLog(attFileId,
                    attFileState,
                    fileLogMap,
                    dataMap,
                    depEmpMap,
                    adminorgToLongNumberMap,
                    detailLogCollection,
                    itemDetailLogCollection);
        }
    }

    /**
     * 构建单个考勤汇总表集成日志相关信息
     */
    private void createIntegrateLog(Long attFileId,
                                    IntegrateState attFileState,
                                    Map<Long, DynamicObject> fileLogMap,
                                    Map<Long, Map<Long, Map<Long, Map<String, Object>>>> dataMap,
                                    Map<Long, DynamicObject> depEmpMap,
                                    Map<Long, String> adminorgToLongNumberMap,
                                    List<DynamicObject> detailLogCollection,
                                    List<DynamicObject> itemDetailLogCollection) {
        // Every checked file is expected to have a log object here; its ignored state follows
        // attFileState.isIgnored().
        DynamicObject fileLogObj = fileLogMap.get(attFileId);
        // 忽略处理：整表数据都是忽略
        fileLogObj.set("ignoredstate", attFileState.isIgnored() ? IgnoredStateEnum.YES.getCode() : IgnoredStateEnum.NO.getCode());
        // A file fails as soon as any of its persons or items sets checkPass to false during
        // checking.
        fileLogObj.set("processresult", attFileState.isCheckPass() ? ProcessResultEnum.SUCCESS.getCode() : ProcessResultEnum.FAILURE.getCode());
        Map<Long, Map<Long, Map<String, Object>>> depEmpIdAndItemIdToDataMap = dataMap.get(attFileId);
        // Ids are generated in one call, one per person, and are consumed in the iteration order
        // of the loop below.
        long[] detailLogIds = DBServiceHelper.genLongIds("hsas_attintegdetaillog", depEmpIdAndItemIdToDataMap.size());
        int detailLogIdIndex = 0;
        for (Map.Entry<Long, Map<Long, Map<String, Object>>> depEmpEntry : depEmpIdAndItemIdToDataMap.entrySet()) {
            Long depEmpId = depEmpEntry.getKey();
            Map<Long, Map<String, Object>> itemDataMap = depEmpEntry.getValue();
            DynamicObject depEmp = depEmpMap.get(depEmpId);
            // 任职经历不存在时没有可匹配的方案
            DynamicObject scheme = depEmp == null ? null : integrateSchemeMap.get(depEmp.getLong("adminorg.id"));
            // This state always exists, because checkIntegrateData creates it for every person
            // before running any check.
            IntegrateState depEmpState = fileDepEmpStateMap.get(String.format(TWO_LONG_TPL, attFileId, depEmpId));
            // For a failed person, the person's items are passed with FAILSTATUS_3060 to
            // setReasonToItemOfCheckPass.
            if (!depEmpState.isCheckPass()) {
                setReasonToItemOfCheckPass(fileDepEmpItemStateMap, attFileId, depEmpId, itemDataMap, BizDataFailStatusEnum.FAILSTATUS_3060.getCode());
            }
            // Repeats the lookup order used during checking: the exact org first, then the nearest
            // bound ancestor org.
            if (scheme == null && depEmp != null) {
                scheme = this.findParentOrgSchemeByLongNumber(adminorgToLongNumberMap.get(depEmp.getLong("adminorg.id")));
            }
            Long schemeId;
            if (scheme == null) {
                // The log stores 0 when no scheme applies, for example when the depemp was not
                // found.
                schemeId = 0L;
                LOGGER.info("current file depemp has no scm,depEmpId={}", depEmpId);
            } else {
                schemeId = scheme.getLong("id");
            }
            long detailLogId = detailLogIds[detailLogIdIndex++];
            // Every person log is written as process COMPLETE and write-back INCOMPLETE; only the
            // ignored state and the result come from the check.
            DynamicObject detailLog = createDetailLog(detailLogId, summaryLog.getLong("id"),
                    attFileId,
                    depEmpId,
                    schemeId,
                    IntegrationProcessStateEnum.COMPLETE.getCode(),
                    WriteBackStateEnum.INCOMPLETE.getCode(),
                    depEmpState);
            detailLogCollection.add(detailLog);
            for (Map.Entry<Long, Map<String, Object>> itemEntry : itemDataMap.entrySet()) {
                Long sumAttItemId = itemEntry.getKey();
                Map<String, Object> itemData = itemEntry.getValue();
                String depEmpItemStateKey = String.format(THIRD_LONG_TPL,
                        attFileId,
                        depEmpId,
                        sumAttItemId);
                IntegrateState itemState = fileDepEmpItemStateMap.get(depEmpItemStateKey);
                // Item logs are written only for ignored items or for items in a failed file. In a
                // passing file with items A (mapped) and B (unmapped, ignored), only B gets a log.
                if (attFileState.isCheckPass() && !itemState.isIgnored()) {
                    continue;
                }
                DynamicObject itemDetailLog = createItemDetailLog(detailLogId, itemData, itemState, summaryLog.getLong("id"));
                itemDetailLogCollection.add(itemDetailLog);
            }
        }
    }

    /**
     * 校验考勤数据合法性，构建业务数据（如果合法的话，还需要考虑数据重复性的情况再入库）
     */
    private void checkIntegrateData(Long attFileId,
                                    Map<Long, Map<Long, Map<String, Object>>> depEmpIdAndSumItemIdToDataMap,
                                    Map<Long, IntegrateState> fileStateMap,
                                    Map<String, IntegrateState> fileDepEmpItemStateMap,
                                    Map<Long, DynamicObject> depEmpMap,
                                    Map<Long, String> adminorgToLongNumberMap,
                                    Map<String, DynamicObject> oldAttBizDataMap,
                                    Map<String, String> uniqueCodeToBizDataKeyMap,
                                    Map<String, DynamicObject> newAttBizDataMap) {
        // These collections receive only persons and items that produced business data;
        // checkOverlap uses them to bound its query.
        Set<Long> effectiveDepEmpIdSet = new HashSet<>(depEmpIdAndSumItemIdToDataMap.size());
        Map<Long, Long> effectiveAttItemToAttBizItemMap = new HashMap<>(depEmpIdAndSumItemIdToDataMap.size());
        Set<Date> effectiveAttStartDateSet = new HashSet<>(depEmpIdAndSumItemIdToDataMap.size());
        Set<Date> effectiveAttEndDateSet = new HashSet<>(depEmpIdAndSumItemIdToDataMap.size());
        // Starts at the default IntegrateState and is only ever lowered to failed by the checks
        // below.
        IntegrateState attFileState = fileStateMap.computeIfAbsent(attFileId, val -> new IntegrateState());
        // 统计被忽略的人员数，计算整表忽略情况
        int curFileDepEmpIgnoredSize = 0;
        // 本文件生成的考勤业务数据，整表校验通过才入库
        List<DynamicObject> newAttBizDataList = new ArrayList<>(10);
        for (Map.Entry<Long, Map<Long, Map<String, Object>>> entry : depEmpIdAndSumItemIdToDataMap.entrySet()) {
            long startTime = System.currentTimeMillis();
            Long depEmpId = entry.getKey();
            LOGGER.info("checkData for {}", depEmpId);
            String fileDepEmpStateKey = String.format(TWO_LONG_TPL, attFileId, depEmpId);
            // Created before any check, so later lookups by createIntegrateLog and checkOverlap
            // always find it.
            IntegrateState fileDepEmpState = fileDepEmpStateMap.computeIfAbsent(fileDepEmpStateKey, val -> new IntegrateState());
            Map<Long, Map<String, Object>> sumItemIdToDataMap = entry.getValue();
            // Every item of this person is given a state before any check, with no reason code and
            // true.
            setItemState(fileDepEmpItemStateMap, attFileId, depEmpId, sumItemIdToDataMap, null, true);
            DynamicObject depEmp = depEmpMap.get(depEmpId);
            // An unknown depemp fails all of its items and the whole file.
            if (depEmp == null) {
                setItemState(fileDepEmpItemStateMap, attFileId, depEmpId, sumItemIdToDataMap, BizDataFailStatusEnum.FAILSTATUS_6001, false);
                attFileState.setCheckPass(false);
                continue;
            }
            // Looks up the scheme bound to the person's own org, then the nearest bound ancestor
            // org.
            DynamicObject scheme = this.integrateSchemeMap.get(depEmp.getLong("adminorg.id"));
            if (scheme == null) {
                scheme = this.findParentOrgSchemeByLongNumber(adminorgToLongNumberMap.get(depEmp.getLong("adminorg.id")));
            }
            // 人员所在组织及其上级组织都没有对应的映射方案
            if (scheme == null) {
                setItemState(fileDepEmpItemStateMap, attFileId, depEmpId, sumItemIdToDataMap, BizDataFailStatusEnum.FAILSTATUS_6012, false);
                attFileState.setCheckPass(false);
                continue;
            }

            // Summary data rejects schemes with itemscope "1" (FAILSTATUS_6004), and detail data
            // rejects itemscope "0" (FAILSTATUS_6005).
            if (AttDataTypeEnum.SUM.getCode().equals(dataType)) {
                if (scheme.getString("itemscope").equals("1")) {
                    setItemState(fileDepEmpItemStateMap, attFileId, depEmpId, sumItemIdToDataMap, BizDataFailStatusEnum.FAILSTATUS_6004, false);
                    attFileState.setCheckPass(false);
                    continue;
                }
            } else {
                if (scheme.getString("itemscope").equals("0")) {
                    setItemState(fileDepEmpItemStateMap, attFileId, depEmpId, sumItemIdToDataMap, BizDataFailStatusEnum.FAILSTATUS_6005, false);
                    attFileState.setCheckPass(false);
                    continue;
                }
            }
            // 校验集成映射方案的数据状态与启用状态
            if (!"C".equals(scheme.getString("status")) || !"1".equals(scheme.getString("enable"))) {
                // A scheme that is not status "C" and enable "1" fails all of the person's items
                // and the file.
                setItemState(fileDepEmpItemStateMap, attFileId, depEmpId, sumItemIdToDataMap, BizDataFailStatusEnum.FAILSTATUS_6006, false);
                attFileState.setCheckPass(false);
                continue;
            }
            // Returns the number of the person's items that produced no data because they were
            // unmapped or their business item was missing.
            int curDepEmpIgnoredItemSize = this.checkItemData(newAttBizDataList,
                    sumItemIdToDataMap,
                    attFileId,
                    depEmpId,
                    fileDepEmpItemStateMap,
                    oldAttBizDataMap,
                    uniqueCodeToBizDataKeyMap,
                    newAttBizDataMap,
                    scheme,
                    attFileState,
                    fileDepEmpState,
                    depEmp,
                    effectiveAttItemToAttBizItemMap,
                    effectiveAttStartDateSet,
                    effectiveAttEndDateSet);
            // Added even when all of the person's items were skipped; checkOverlap then finds no
            // matching items for them.
            effectiveDepEmpIdSet.add(depEmpId);
            // With 3 items, 2 unmapped and 1 mapped to a missing business item, the count is 3,
            // which equals the size, so the person is marked ignored.
            if (curDepEmpIgnoredItemSize == sumItemIdToDataMap.size()) {
                fileDepEmpState.setIgnored(true);
                curFileDepEmpIgnoredSize++;
            }
            long costTime = System.currentTimeMillis() - startTime;
            LOGGER.info("checkData for {} use time {} ms", depEmpId, costTime);
        }
        // 校验是否与现存数据或本批数据在起止日期、人员、考勤业务项目上重复
        if (CollectionUtils.isNotEmpty(effectiveDepEmpIdSet) && effectiveAttItemToAttBizItemMap.size() > 0) {
            // Runs only when at least one item produced data, because otherwise the collections
            // used to bound the query are empty.
            this.checkOverlap(depEmpIdAndSumItemIdToDataMap,
                    effectiveDepEmpIdSet,
                    effectiveAttItemToAttBizItemMap,
                    effectiveAttStartDateSet,
                    effectiveAttEndDateSet,
                    attFileId,
                    attFileState,
                    fileDepEmpItemStateMap);
        }
        // Persons that failed before checkItemData are never counted, so a single such person
        // keeps the file from being ignored.
        if (curFileDepEmpIgnoredSize == depEmpIdAndSumItemIdToDataMap.size()) {
            attFileState.setIgnored(true);
        }
        // A failed file marks every person as failed and drops its new data, so business data is
        // written per file, all or nothing.
        if (!attFileState.isCheckPass()) {
            setDepEmpState(attFileId, depEmpIdAndSumItemIdToDataMap.keySet(), false);
        } else {
            if (CollectionUtils.isNotEmpty(newAttBizDataList)) {
                bizDataList.addAll(newAttBizDataList);
            }
        }
    }


    private int checkItemData(List<DynamicObject> newAttBizDataList,
                              Map<Long, Map<String, Object>> sumItemIdToDataMap,
                              Long attFileId,
                              Long depEmpId,
                              Map<String, IntegrateState> fileDepEmpItemStateMap,
                              Map<String, DynamicObject> oldAttBizDataMap,
                              Map<String, String> uniqueCodeToBizDataKeyMap,
                              Map<String, DynamicObject> newAttBizDataMap,
                              DynamicObject scheme,
                              IntegrateState attFileState,
                              IntegrateState fileDepEmpState,
                              DynamicObject depEmp,
                              Map<Long, Long> effectiveAttItemToAttBizItemMap,
                              Set<Date> effectiveAttStartDateSet,
                              Set<Date> effectiveAttEndDateSet) {
        // Counts both unmapped items and items whose business item is missing, though only the
        // unmapped ones are marked ignored.
        int curDepEmpIgnoredItemSize = 0;
        for (Map.Entry<Long, Map<String, Object>> itemEntry : sumItemIdToDataMap.entrySet()) {
            Long sumItemId = itemEntry.getKey();
            Map<String, Object> itemData = itemEntry.getValue();
            //考勤业务明细可以以tagnumber为key，查旧子表数据，判断是否存在
            String tagNumber = (String) itemData.get("tagnumber");
            Long attItemId = (Long) itemData.get("attitemid");
            // Reuses the state that setItemState created, so reason codes from these checks land
            // on the same object the logs read.
            IntegrateState itemState = fileDepEmpItemStateMap.computeIfAbsent(
                    String.format(THIRD_LONG_TPL, attFileId, depEmpId, sumItemId),
                    val -> new IntegrateState());
            // Any stored record with this tagnumber fails the item and the file, but not the
            // person's own state.
            if (oldAttBizDataMap.get(tagNumber) != null) {
                itemState.setCheckPass(false);
                itemState.setReasonCode(BizDataFailStatusEnum.FAILSTATUS_1010.getCode());
                attFileState.setCheckPass(false);
                continue;
            }
            // The inner map always exists for a scheme taken from integrateSchemeMap, since init
            // built one for each of them.
            Map<Long, Long> itemMap = scmToItemMap.get(scheme.getLong("id"));
            Long attBizItemId = itemMap.get(attItemId);
            // An attendance item without a mapping is ignored (FAILSTATUS_3050), which does not
            // fail the file.
            if (attBizItemId == null) {
                itemState.setIgnored(true);
                itemState.setReasonCode(BizDataFailStatusEnum.FAILSTATUS_3050.getCode());
                curDepEmpIgnoredItemSize++;
                continue;
            }
            DynamicObject attBizItem = attBizItemMap.get(attBizItemId);
            // A mapped business item that is not valid fails the item, the person and the file
            // with FAILSTATUS_6002.
            if (attBizItem == null) {
                itemState.setCheckPass(false);
                fileDepEmpState.setCheckPass(false);
                attFileState.setCheckPass(false);
                itemState.setReasonCode(BizDataFailStatusEnum.FAILSTATUS_6002.getCode());
                curDepEmpIgnoredItemSize++;
                continue;
            }
            // When the value fails against the business item's limits, the person and the file
            // fail; the item's own state is left to checkBigDecimalValue.
            if (!this.checkBigDecimalValue(itemState, attBizItem, (BigDecimal) itemData.get("value"))) {
                fileDepEmpState.setCheckPass(false);
                attFileState.setCheckPass(false);
                continue;
            }
            // The same key as the item state, so file 1, depemp 2, item 3 gives "1_2_3".
            String bizDataKey = String.format(THIRD_LONG_TPL, attFileId, depEmpId, sumItemId);
            DynamicObject newAttBizData = this.createAttBizData(depEmp, attBizItemId, itemData, attFileId);
            // The unique code is the tagnumber followed by the hex business item id, so one tag
            // mapped to two business items gives two codes.
            uniqueCodeToBizDataKeyMap.put(newAttBizData.getString("bizuniquecode"), bizDataKey);
            // If the key is already taken, the new object is only logged and not added to the
            // list.
            DynamicObject duplicateObj = newAttBizDataMap.putIfAbsent(bizDataKey, newAttBizData);
            if (duplicateObj != null) {
                LOGGER.error(MessageFormat.format("attbizdata is error , key is {0}", bizDataKey));
                continue;
            }
            // Only data actually added contributes its item mapping and dates to the overlap
            // check.
            newAttBizDataList.add(newAttBizData);
            effectiveAttItemToAttBizItemMap.put(attItemId, attBizItemId);
            effectiveAttStartDateSet.add(new Date((Long) itemData.get("datastartdate")));
            effectiveAttEndDateSet.add(new Date((Long) itemData.get("dataenddate")));
        }
        return curDepEmpIgnoredItemSize;
    }

    private void checkOverlap(Map<Long, Map<Long, Map<String, Object>>> depEmpIdAndSumItemIdToDataMap,
                              Set<Long> effectiveDepEmpIdSet,
                              Map<Long, Long> effectiveAttItemToAttBizItemMap,
                              Set<Date> effectiveAttStartDateSet,
                              Set<Date> effectiveAttEndDateSet,
                              Long attFileId,
                              IntegrateState attFileState,
                              Map<String, IntegrateState> fileDepEmpItemStateMap) {
        // 预查待插入的这批人是否存在同时间段的考勤业务数据
        Set<Long> effectiveAttItemIdSet = new HashSet<>(effectiveAttItemToAttBizItemMap.size());
        // The set holds the business item ids (the map's values), matching the attbizitem filter
        // in getExistAttBizDataInfo.
        effectiveAttItemIdSet.addAll(effectiveAttItemToAttBizItemMap.values());
        // 查询现存数据，判重
        Map<String, String> existAttBizDataInfoMap = getExistAttBizDataInfo(effectiveDepEmpIdSet,
                effectiveAttItemIdSet,
                effectiveAttStartDateSet,
                effectiveAttEndDateSet);
        // 判重存储Key：{起始日期_结束日期_人员工作经历id_考勤业务项目id}
        Set<String> currentAttBizDataInfoSet = new HashSet<>(depEmpIdAndSumItemIdToDataMap.size());
        // Each effective person's items are keyed by start day, end day, depemp id and business
        // item id.
        for (Long depEmpId : effectiveDepEmpIdSet) {
            Map<Long, Map<String, Object>> dataMap = depEmpIdAndSumItemIdToDataMap.get(depEmpId);
            if (dataMap == null || dataMap.size() == 0) {
                continue;
            }
            for (Map.Entry<Long, Map<String, Object>> itemDataEntry : dataMap.entrySet()) {
                Map<String, Object> itemData = itemDataEntry.getValue();
                Long attItemId = (Long) itemData.get("attitemid");
                // Skips items that produced no data anywhere in this file.
                if (!effectiveAttItemToAttBizItemMap.containsKey(attItemId)) {
                    continue;
                }
                Date attStartDate = new Date((Long) itemData.get("datastartdate"));
                Date attEndDate = new Date((Long) itemData.get("dataenddate"));
                String attBizDataKey = this.getAttBizDataKey(attStartDate,
                        attEndDate,
                        depEmpId,
                        effectiveAttItemToAttBizItemMap.get(attItemId));
                // The first item with a given key is kept; any later item with the same key, or
                // any key already stored, fails with FAILSTATUS_6014. Two items of one person that
                // map to the same business item over the same days collide here.
                if (!existAttBizDataInfoMap.containsKey(attBizDataKey)
                        && !currentAttBizDataInfoSet.contains(attBizDataKey)) {
                    currentAttBizDataInfoSet.add(attBizDataKey);
                } else {
                    attFileState.setCheckPass(false);
                    IntegrateState fileDepEmpState = fileDepEmpStateMap.get(String.format(TWO_LONG_TPL, attFileId, depEmpId));
                    fileDepEmpState.setCheckPass(false);
                    String depEmpItemStateKey = String.format(THIRD_LONG_TPL,
                            attFileId,
                            depEmpId,
                            itemDataEntry.getKey()
                    );
                    IntegrateState itemState = fileDepEmpItemStateMap.get(depEmpItemStateKey);
                    itemState.setCheckPass(false);
                    itemState.setReasonCode(BizDataFailStatusEnum.FAILSTATUS_6014.getCode());
                }
            }
        }
    }

    /**
     * 按长编码从最深层级向上查找绑定了映射方案的上级组织，返回其方案
     */
    private DynamicObject findParentOrgSchemeByLongNumber(String longNumber) {
        // Returns the scheme of the last, and therefore deepest, bound org whose long number is a
        // prefix of the given one. With bound "01" and "0102", the number "010203" matches "0102"
        // first; "0201" matches neither and gets null.
        for (int index = adminOrgEntryList.size() - 1; index >= 0; index--) {
            Map.Entry<String, Long> entry = adminOrgEntryList.get(index);
            if (longNumber.startsWith(entry.getKey())) {
                return integrateSchemeMap.get(entry.getValue());
            }
        }
        return null;
    }

    /**
     * 构建合法数据的考勤业务数据对象
     */
    private DynamicObject createAttBizData(DynamicObject depEmp, Long attBizItemId, Map<String, Object> itemData, Long attFileId) {
        // The new object is only built here and added to lists by the callers; nothing is saved in
        // this method.
        DynamicObject newAttBizData = bizDataService.generateEmptyDynamicObject();
        newAttBizData.set("batchnumber", batchVersionId);
        // Tag "T1" with business item id 255 gives the unique code "T1ff".
        newAttBizData.set("bizuniquecode", (String) itemData.get("tagnumber") + Long.toHexString(attBizItemId));
        newAttBizData.set("identifynumber", itemData.get("tagnumber"));
        newAttBizData.set("employee", itemData.get("employeeid"));
        newAttBizData.set("depemp", itemData.get("depempid"));
        newAttBizData.set("person", itemData.get("personid"));
        newAttBizData.set("adminorg", depEmp.getLong("adminorg.id"));
        newAttBizData.set("attbizitem", attBizItemId);
        newAttBizData.set("decimalvalue", itemData.get("value"));
        newAttBizData.set("amountvalue", 0L);
        // toPlainString avoids exponent form, so a value of 1.5E+1 is stored as the text "15".
        newAttBizData.set("textvalue", ((BigDecimal) itemData.get("value")).toPlainString());
        Date attStartDate = new Date((Long) itemData.get("datastartdate"));
        Date attEndDate = new Date((Long) itemData.get("dataenddate"));
        newAttBizData.set("attstartdate", attStartDate);
        newAttBizData.set("attenddate", attEndDate);
        newAttBizData.set("empnumber", depEmp.getString("employee.empnumber"));
        // Widens the inherited earliest and latest start and end dates over all data created in
        // this run, including data of files that later fail.
        if (this.earliestAttStartDate == null || this.earliestAttStartDate.after(attStartDate)) {
            this.earliestAttStartDate = attStartDate;
        }
        if (this.lastAttStartDate == null || this.lastAttStartDate.before(attStartDate)) {
            this.lastAttStartDate = attStartDate;
        }
        if (this.earliestAttEndDate == null || this.earliestAttEndDate.after(attEndDate)) {
            this.earliestAttEndDate = attEndDate;
        }
        if (this.lastAttEndDate == null || this.lastAttEndDate.before(attEndDate)) {
            this.lastAttEndDate = attEndDate;
        }
        newAttBizData.set("datasource", "0");
        newAttBizData.set("srcsystem", "0");
        // The file id as a string links each record back to its source file.
        newAttBizData.set("groupid", String.valueOf(attFileId));
        newAttBizData.set("creator", this.operator);
        newAttBizData.set("modifier", this.operator);
        newAttBizData.set("createtime", new Date());
        newAttBizData.set("modifytime", new Date());
        newAttBizData.set("billstatus", "C");
        newAttBizData.set("auditstatus", "C");
        return newAttBizData;
    }

    /**
     * 批量设置文件内人员的校验通过状态
     */
    private void setDepEmpState(Long attFileId, Set<Long> depEmpIdSet, boolean isCheckPass) {
        // Stops at the first person with no state and leaves the remaining persons unchanged.
        for (Long depEmpId : depEmpIdSet) {
            String fileDepEmpStateKey = String.format(TWO_LONG_TPL, attFileId, depEmpId);
            IntegrateState depEmpState = fileDepEmpStateMap.get(fileDepEmpStateKey);
            if (depEmpState == null) {
                LOGGER.warn("depEmpStateMap data error");
                return;
            }
            depEmpState.setCheckPass(isCheckPass);
        }
    }

    /**
     * 创建人员日志明细
     */
    private DynamicObject createDetailLog(long detailLogId,
                                          Long summaryLogId,
                                          Long attFileId,
                                          Long depEmpId,
                                          Long scmId,
                                          String processState,
                                          String writeBackState,
                                          IntegrateState depEmpState) {
        // Copies the person's final ignored and pass flags into the log, so it must be called
        // after all checks.
        DynamicObject dynamicObject = detailLogService.generateEmptyDynamicObject();
        dynamicObject.set("id", detailLogId);
        dynamicObject.set("attintegsumlog", summaryLogId);
        dynamicObject.set("attfile", attFileId);
        dynamicObject.set("depemp", depEmpId);
        dynamicObject.set("attintegmapscmnew", scmId);
        dynamicObject.set("processstate", processState);
        dynamicObject.set("writebackstate", writeBackState);
        dynamicObject.set("ignoredstate", depEmpState.isIgnored() ? IgnoredStateEnum.YES.getCode() : IgnoredStateEnum.NO.getCode());
        dynamicObject.set("processresult", depEmpState.isCheckPass() ? ProcessResultEnum.SUCCESS.getCode() : ProcessResultEnum.FAILURE.getCode());
        return dynamicObject;
    }

    /**
     * 查询是否存在重复的业务项数据
     */
    protected Map<String, String> getExistAttBizDataInfo(Set<Long> depEmpIdSet, Set<Long> attBizItemIdSet, Set<Date> attStartDateSet, Set<Date> attEndDateSet) {
        // Finds the earliest and latest start and end dates over the collected data to bound the
        // query below.
        Date earliestStartDate = null;
        Date lastStartDate = null;
        Date earliestEndDate = null;
        Date lastEndDate = null;
        for (Date attStartDate : attStartDateSet) {
            if (earliestStartDate == null || earliestStartDate.after(attStartDate)) {
                earliestStartDate = attStartDate;
            }
            if (lastStartDate == null || lastStartDate.before(attStartDate)) {
                lastStartDate = attStartDate;
            }
        }
        for (Date attEndDate : attEndDateSet) {
            if (earliestEndDate == null || earliestEndDate.after(attEndDate)) {
                earliestEndDate = attEndDate;
            }
            if (lastEndDate == null || lastEndDate.before(attEndDate)) {
                lastEndDate = attEndDate;
            }
        }
        // Queries the same entity that new data will go to, detail or summary.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(this.getBizDataEntityKey());
        QFilter filter = new QFilter("depemp", "in", depEmpIdSet);
        filter.and(new QFilter("attbizitem", "in", attBizItemIdSet));
        filter.and(new QFilter("attstartdate", ">=", earliestStartDate));
        filter.and(new QFilter("attstartdate", "<=", lastStartDate));
        filter.and(new QFilter("attenddate", ">=", earliestStartDate));
        filter.and(new QFilter("attenddate", "<=", lastEndDate));
        // Records with auditstatus "F" are never treated as existing, so they cannot cause an
        // overlap.
        filter.and(new QFilter("auditstatus", "!=", "F"));
        DynamicObjectCollection attBizDatas = helper.queryOriginalCollection(
                "depemp.id,attbizitem.id,attstartdate,attenddate,identifynumber",
                new QFilter[] {
                        filter
                }
        );
        // An empty result gives an empty map, so every key in checkOverlap counts as new.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(attBizDatas)) {
            return new HashMap<>(16);
        }
        // The map goes from duplicate key to the stored record's identifynumber; if several stored
        // records share a key, the last one is kept.
        Map<String, String> attBizDataKeyMap = new HashMap<>(attBizDatas.size() * 2);
        for (DynamicObject attBizData : attBizDatas) {
            String attBizDataKey = this.getAttBizDataKey(attBizData.getDate("attstartdate"),
                    attBizData.getDate("attenddate"),
                    attBizData.getLong("depemp.id"),
                    attBizData.getLong("attbizitem.id"));
            attBizDataKeyMap.put(attBizDataKey, attBizData.getString("identifynumber"));
        }
        return attBizDataKeyMap;
    }

    /**
     * 用于相同考勤业务数据的判断：存在重复
     */
    protected String getAttBizDataKey(Date attStartDate, Date attEndDate, Long depEmpId, Long attBizItemId) {
        // A null part produces a key without dates or ids rather than throwing.
        if (attStartDate == null || attEndDate == null || depEmpId == null || attBizItemId == null) {
            return "";
        }
        StringBuilder keyBuilder = new StringBuilder();
        try {
            // Truncating to the day makes records that differ only in time of day compare equal.
            // If formatting fails, the error is logged and the original dates are used.
            attStartDate = SWCDateTimeUtils.formatDateToDate(attStartDate, "yyyy-MM-dd");
            attEndDate = SWCDateTimeUtils.formatDateToDate(attEndDate, "yyyy-MM-dd");
        } catch (Exception e) {
            LOGGER.error("format date error", e);
        }
        keyBuilder.append(SWCDateTimeUtils.format(attStartDate, "yyyy-MM-dd"));
        keyBuilder.append('_');
        keyBuilder.append(SWCDateTimeUtils.format(attEndDate, "yyyy-MM-dd"));
        keyBuilder.append('_');
        keyBuilder.append(depEmpId);
        keyBuilder.append('_');
        keyBuilder.append(attBizItemId);
        return keyBuilder.toString();
    }


    /**
     * The setters replace the maps outright, so callers must keep integrateSchemeMap keyed by
     * admin org id and scmToItemMap keyed by scheme id, with inner keys being attendance item ids.
     */
    public Map<Long, Map<Long, Long>> getScmToItemMap() {
        return scmToItemMap;
    }

    public void setScmToItemMap(Map<Long, Map<Long, Long>> scmToItemMap) {
        this.scmToItemMap = scmToItemMap;
    }

    public Map<Long, DynamicObject> getAttBizItemMap() {
        return attBizItemMap;
    }

    public void setAttBizItemMap(Map<Long, DynamicObject> attBizItemMap) {
        this.attBizItemMap = attBizItemMap;
    }

    public Map<Long, DynamicObject> getIntegrateSchemeMap() {
        return integrateSchemeMap;
    }

    public void setIntegrateSchemeMap(Map<Long, DynamicObject> integrateSchemeMap) {
        this.integrateSchemeMap = integrateSchemeMap;
    }
}
