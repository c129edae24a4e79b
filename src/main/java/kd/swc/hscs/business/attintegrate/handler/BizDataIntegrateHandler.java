/*
 * Turns summarized attendance rows into non-recurring payroll business data, and writes
 * integration logs for each attendance file, each file entry (depemp) and each summarized item.
 * init caches every enabled attendance integration scheme and its pay period types, and it must
 * succeed before handleData runs, because the checks read those caches. handleData matches salary
 * files, builds business data per item in checkIntegrateData, validates the values, pushes
 * failures upward in cleanStatus and finally writes logs and queues accepted data. The passes
 * share IntegrateState objects held in maps keyed "file", "file_depemp" and "file_depemp_sumitem".
 */
package kd.swc.hscs.business.attintegrate.handler;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.attinteg.IAttIntegrateExtPlugin;
import kd.sdk.swc.hsas.common.events.attinteg.AfterCreateBizDataEvent;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataSrcSystemEnum;
import kd.swc.hsbp.common.enums.IgnoredStateEnum;
import kd.swc.hsbp.common.enums.IntegrationProcessStateEnum;
import kd.swc.hsbp.common.enums.ProcessResultEnum;
import kd.swc.hsbp.common.enums.WriteBackStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hscs.business.attintegrate.DefaultAttIntegrateExtPlugin;
import kd.swc.hscs.business.attintegrate.IntegrateState;
import kd.swc.hscs.business.bizdata.BizDataServiceHelper;
import kd.swc.hscs.business.salaryfile.SalaryFileServiceHelper;

/**
 * Works on rows, fileLogs, attFileIds, the three state maps, bizDataList and the log collections,
 * which are not declared here and so come from AbstractIntegrateHandler; handleData fills the
 * state maps and the output collections in place.
 */
public class BizDataIntegrateHandler extends AbstractIntegrateHandler {

    private static final Log LOGGER = LogFactory.getLog(BizDataIntegrateHandler.class);

    /*
     * 薪资档案服务helper
     */
    private SWCDataServiceHelper salaryFileService = new SWCDataServiceHelper("hsas_salaryfile");
    /*
     * 计薪周期服务helper
     */
    private SWCDataServiceHelper calPeriodTypeService = new SWCDataServiceHelper("hsbs_calperiodtype");
    /*
     * 考勤集成 方案 服务helper
     */
    private SWCDataServiceHelper integMapScmService = new SWCDataServiceHelper("hsbs_attintegmapscm");
    /*
     * 业务数据 服务helper
     */
    private BizDataServiceHelper bizDataServiceHelper = new BizDataServiceHelper();

    /*
     * key->(工资核算组织_数据源国家) value->下面的有效考勤集成方案id
     */
    private Map<String, Long> orgCountToScmMap;
    /*
     * key->考勤集成方案id value->整个考勤集成方案
     */
    private Map<Long, DynamicObject> scmMap;
    /*
     * key->计薪周期类型id  value->该 计薪周期类型下的所有计薪周期数据
     */
    private Map<Long, DynamicObject> periodTypeMap;

    /*
     * key->考勤集成方案id  value->
     *  key->考勤项目id
     *  value->薪酬福利项目id
     */
    private Map<Long, Map<Long, Long>> scmToItemMap;

    /**
     * Extension point proxy for afterCreateBizData, with DefaultAttIntegrateExtPlugin as its
     * default implementation; checkIntegrateData calls it once for every business data object it
     * builds, before the object is stored.
     */
    private HRPluginProxy<IAttIntegrateExtPlugin> extProxy = HRPlugInProxyFactory.create(new DefaultAttIntegrateExtPlugin(), IAttIntegrateExtPlugin.class,
        "kd.sdk.swc.hsas.business.extpoint.attinteg.IAttIntegrateExtPlugin#afterCreateBizData", null);

    public BizDataIntegrateHandler(DynamicObject summaryLog, DynamicObject batchLog, Long operator) {
        super(summaryLog, batchLog, operator);
    }

    /**
     * Builds the four caches that checkIntegrateData reads: org_country to scheme id, scheme id to
     * scheme, scheme id to attendance-item/pay-item pairs, and pay period type id to period type.
     * It returns false and leaves the caches unset when no enabled scheme exists.
     */
    @Override
    public boolean init() {
        // 只查询有效的考勤集成方案
        DynamicObject[] result = this.integMapScmService.query("org,country,attperiod,calperiodtype,matchtype,attitem,bizitem",
                new QFilter[] { new QFilter("enable", "=", "1") });
        if (result.length == 0) {
            LOGGER.warn("hsbs_attintegmapscm data is empty");
            return false;
        }
        // Collectors.toMap throws IllegalStateException if two rows share an id, and it yields a
        // HashMap, so the iteration order below follows hashing, not query order.
        this.scmMap = Arrays.stream(result).collect(Collectors.toMap(
                scheme -> scheme.getLong("id"),
                scheme -> scheme));
        this.orgCountToScmMap = new HashMap<>(scmMap.size());
        this.scmToItemMap = new HashMap<>(scmMap.size());
        this.periodTypeMap = new HashMap<>(scmMap.size());
        Set<Long> periodTypeIdSet = new HashSet<>(scmMap.size());
        for (DynamicObject dynamicObject : scmMap.values()) {
            long salaryCalcOrg = dynamicObject.getLong("org.id");
            long country = dynamicObject.getLong("country.id");
            // Key joins salary calc org id and country id, e.g. org 10 and country 86 give
            // "10_86". checkIntegrateData builds the same shape from a salary file's org and
            // payroll region.
            String key = String.format("%d_%d", salaryCalcOrg, country);
            // Only the first scheme met for an org/country pair is used. Later duplicates are
            // skipped entirely, so their item pairs and pay period types are not cached.
            if (this.orgCountToScmMap.containsKey(key)) {
                LOGGER.warn("hsbs_attintegmapscm data is duplicated, salaryCalcOrgId= {} ,countryId= {} ", salaryCalcOrg, country);
                continue;
            }
            long scmId = dynamicObject.getLong("id");
            orgCountToScmMap.put(key, scmId);
            periodTypeIdSet.add(dynamicObject.getLong("calperiodtype.id"));
            // 工资项目集成关系
            Map<Long, Long> pairs = this.scmToItemMap.computeIfAbsent(scmId, value -> new HashMap<>());
            // Each entry row pairs one attendance item with one pay item; if an attendance item
            // repeats within a scheme, the later row overwrites the earlier pay item.
            DynamicObjectCollection entryRows = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entryRows) {
                long attItemId = entryRow.getLong("attitem.id");
                long bizItemId = entryRow.getLong("bizitem.id");
                pairs.put(attItemId, bizItemId);
            }
        }

        //缓存计薪周期
        DynamicObject[] periodTypeResult = this.calPeriodTypeService.query("id,startdate,enddate",
                new QFilter[] { new QFilter("id", "in", periodTypeIdSet) });
        this.periodTypeMap = new HashMap<>(periodTypeResult.length);

        for (DynamicObject periodTypeObj : periodTypeResult) {

            DynamicObjectCollection periodEntry = periodTypeObj.getDynamicObjectCollection("entryentity");
            long id = periodTypeObj.getLong("id");
            for (DynamicObject periodRow : periodEntry) {
                if (periodRow.get("startdate") == null || periodRow.get("enddate") == null) {
                    LOGGER.warn("periodType data error");
                }
            }

            // Rows missing a start or end date are removed from the cached collection, so
            // matchPeriod can read both dates of every remaining row without a null check.
            Iterator<DynamicObject> iterator = periodEntry.iterator();
            while (iterator.hasNext()) {
                DynamicObject periodRow = iterator.next();
                if (periodRow.get("startdate") == null || periodRow.get("enddate") == null) {
                    LOGGER.warn("periodType data error");
                    iterator.remove();
                }
            }
            // Ascending start-date order makes index i+1 the next period, which match types 2 and
            // 4 in matchPeriod rely on. Where two periods share a boundary day, the earlier one is
            // found first.
            periodEntry.sort(Comparator.comparing(object -> object.getDate("startdate")));
            this.periodTypeMap.putIfAbsent(id, periodTypeObj);
        }

        return true;
    }

    /**
     * 1. 一次性查询，拉取数据单记录体量小，匹配考勤集成方案 ，查询计薪周期
     * 2. 查询后，进行规则校验，校验失败会记录日志
     * 3. 将校验成功的数据记入集合，来保持保存
     * 4. 分拆成一对一的关系，考勤集成方案->考勤项目->薪酬项目福利（更新集成日志的考勤数据类型、是否忽略标识）
     */
    @Override
    public void handleData() {
        // 工作台日志分录数据
        Map<Long, DynamicObject> fileLogMap = Arrays.stream(fileLogs).collect(Collectors.toMap(obj -> obj.getLong("attfileid"), Function.identity()));
        // 按组号、分组明细号、汇总后的考勤项目id进行分组
        Map<Long, Map<Long, Map<Long, Map<String, Object>>>> dataMap = groupByFileIdDepEmpIdAndSumItemId(rows);

        // 考勤表号
        Set<String> tagNumberSet = new HashSet<>(rows.size());
        // Tag numbers of all rows feed one query for business data already saved under this batch
        // version, so repeats can be rejected item by item.
        for (Map<String, Object> row : rows) {
            tagNumberSet.add((String) row.get("tagnumber"));
        }

        // 考勤档案分录与考勤方案映射
        Map<String, Long> fileDepEmpToScmMap = new HashMap<>();
        // 根据条件匹配薪资档案
        SalaryFileServiceHelper fileServiceHelper = new SalaryFileServiceHelper();
        // The parameters hold one entry per distinct depemp, employee and end date, so repeated
        // rows for the same person and period trigger a single salary file match.
        List<Map<String, Object>> queryParam = fetchParamForSalaryFileQuery(rows);
        List<Map<String, Object>> result = fileServiceHelper.matchSalaryFileAndValidate(queryParam);
        // 处理薪资档案数据
        // key->分组明细号_业务日期 value->薪资档案id
        Map<String, Long> depEmpToFileMap = groupByDepEmpAndDate(result);
        //批量查薪资档案出集合，缓存起来
        DynamicObject[] fileResult = this.salaryFileService.query("id,org,payrollregion,payrollgroup,adminorg,empgroup",
                new QFilter[] { new QFilter("id", "in", depEmpToFileMap.values()) });
        // Salary files are indexed by id. checkIntegrateData reads org and payroll region from
        // them to choose a scheme, and createBizData copies their grouping fields.
        Map<Long, DynamicObject> fileMap = Arrays.stream(fileResult)
                .collect(Collectors.toMap(file -> file.getLong("id"), Function.identity()));
        // 直接查询出该批次下定的所有业务数据
        DynamicObject[] oldBizResult = this.bizDataService.query("id,batchnumber,identifynumber",
                new QFilter[] { new QFilter("batchnumber", "=", this.batchVersionId), new QFilter("identifynumber", "in", tagNumberSet) });
        // Keyed by tag number, and putIfAbsent keeps the first object per tag. Any item whose tag
        // appears here fails with code 1010 in checkIntegrateData.
        HashMap<String, DynamicObject> oldBizMap = new HashMap<>(oldBizResult.length);
        for (DynamicObject dynamicObject : oldBizResult) {
            // 理论上不会有重复的key
            oldBizMap.putIfAbsent(dynamicObject.getString("identifynumber"), dynamicObject);
        }
        // 保持集合
        // key-> 考勤档案id_分组明细号_汇总考勤项目id
        Map<String, DynamicObject> newBizDataCollection = new HashMap<>(rows.size());
        // 校验规则
        batchCheckIntegrateData(attFileIds, dataMap, fileMap, fileStateMap,
                fileDepEmpStateMap, fileDepEmpToScmMap, fileDepEmpItemStateMap, depEmpToFileMap, oldBizMap, newBizDataCollection);

        // 校验业务数据
        List<Map<String, Object>> params = transBizObjsToValidateParam(newBizDataCollection);
        // The validation params carry each newBizDataCollection key as bizdatacode, so returned
        // error codes map straight onto item-state keys in cleanStatus. The order matters:
        // validation needs the collection filled by batchCheckIntegrateData, and cleanStatus must
        // finish before batchCreateIntegrateLog reads the final states.
        LOGGER.info("validateDataValue before,param={}", params);
        Map<Long, DynamicObject> bizItemPropMap = bizDataServiceHelper.getBizItemProp(params);
        Map<String, Object> validateResult = bizDataServiceHelper.validateDataValue(params, bizItemPropMap);
        // Only failed records produce a code here; items absent from this map are treated as
        // valid.
        Map<String, String> validateErrorCode = fetchErrorCode(validateResult);
        LOGGER.info("validateDataValue after,validateResult={}", validateResult);

        // 根据校验状态，清除无效的业务数据，会有连带清除
        cleanStatus(attFileIds, validateErrorCode, fileStateMap, dataMap, fileDepEmpStateMap, fileDepEmpItemStateMap);

        // 构造集成日志
        batchCreateIntegrateLog(fileDepEmpStateMap, fileStateMap, fileLogMap, dataMap, fileDepEmpToScmMap, fileDepEmpItemStateMap, newBizDataCollection);
        LOGGER.info("fileStateMap: {}", fileStateMap);
        LOGGER.info("fileDepEmpStateMap: {}", fileDepEmpStateMap);
        LOGGER.info("fileDepEmpItemStateMap: {}", fileDepEmpItemStateMap);
    }

    @Override
    public String getBizDataEntityKey() {
        return "hsas_nonrecurbizdata";
    }

    /**
     * 批量构造考勤日志数据
     *
     * @param fileDepEmpStateMap       考勤档案分录级
     * @param fileStateMap             考勤档案级
     * @param fileLogMap               工作台考勤档案日志
     * @param dataMap                  考勤集成汇总明细数据
     * @param fileDepEmpToScmMap       考勤档案分录与考勤方案映射
     * @param newBizDataCollection     存放待插入业务数据
     * @param fileDepEmpItemStateMap   考勤档案分录项目级
     */
    private void batchCreateIntegrateLog(Map<String, IntegrateState> fileDepEmpStateMap, Map<Long, IntegrateState> fileStateMap,
                                         Map<Long, DynamicObject> fileLogMap, Map<Long, Map<Long, Map<Long, Map<String, Object>>>> dataMap,
                                         Map<String, Long> fileDepEmpToScmMap, Map<String, IntegrateState> fileDepEmpItemStateMap,
                                         Map<String, DynamicObject> newBizDataCollection) {
        // For each file, the workbench log is marked complete, with the result and ignored flags
        // taken from the file's final state, and then entry and item logs are built. Both
        // fileLogMap and fileStateMap are dereferenced, so each processed file id needs an entry
        // in both.
        for (Long attFileId : attFileIds) {
            IntegrateState attFileState = fileStateMap.get(attFileId);
            // 更新工作台考勤档案日志数据
            DynamicObject fileLogObj = fileLogMap.get(attFileId);
            fileLogObj.set("processstate", IntegrationProcessStateEnum.COMPLETE.getCode());
            fileLogObj.set("processresult", attFileState.isCheckPass() ? ProcessResultEnum.SUCCESS.getCode() : ProcessResultEnum.FAILURE.getCode());
            fileLogObj.set("ignoredstate", attFileState.isIgnored() ? IgnoredStateEnum.YES.getCode() : IgnoredStateEnum.NO.getCode());

            // 构造集成日志
            Map<Long, Map<Long, Map<String, Object>>> depEmpIdAndItemIdToDataMap = dataMap.get(attFileId);
            createIntegrateLog(attFileId, fileDepEmpStateMap, depEmpIdAndItemIdToDataMap, fileDepEmpToScmMap, fileDepEmpItemStateMap, newBizDataCollection, attFileState);
        }
    }

    /**
     * 创建考勤集成汇总明细、明细日志
     *
     * @param attFileId                考勤档案id
     * @param fileDepEmpStateMap       考勤档案分录级
     * @param depEmpIdAndItemIdToDataMap 该考勤档案下的汇总明细数据
     * @param fileDepEmpToScmMap       考勤档案分录与考勤方案映射
     * @param fileDepEmpItemStateMap   考勤档案分录项目级
     * @param newBizDataCollection     存放待插入业务数据
     * @param attFileState             考勤档案级
     */
    private void createIntegrateLog(Long attFileId, Map<String, IntegrateState> fileDepEmpStateMap,
                                    Map<Long, Map<Long, Map<String, Object>>> depEmpIdAndItemIdToDataMap,
                                    Map<String, Long> fileDepEmpToScmMap,
                                    Map<String, IntegrateState> fileDepEmpItemStateMap,
                                    Map<String, DynamicObject> newBizDataCollection,
                                    IntegrateState attFileState) {

        //获取明细id
        long[] detailLogIds = DBServiceHelper.genLongIds("hsas_attintegdetaillog", depEmpIdAndItemIdToDataMap.size());

        //记录下标处理第n个id的信息
        int detailLogIdIndex = 0;

        // One detail log id was generated per depemp of this file, and detailLogIdIndex advances
        // once per entry, so ids and entries pair one to one.
        for (Map.Entry<Long, Map<Long, Map<String, Object>>> depEmpEntry : depEmpIdAndItemIdToDataMap.entrySet()) {
            Long depEmpId = depEmpEntry.getKey();
            Map<Long, Map<String, Object>> itemDataMap = depEmpEntry.getValue();
            String fileDepEmpKey = String.format("%d_%d", attFileId, depEmpId);
            Long scmId = fileDepEmpToScmMap.get(fileDepEmpKey);
            IntegrateState fileDepEmpState = fileDepEmpStateMap.get(fileDepEmpKey);

            // An entry that failed, whether on its own checks or because its file failed, passes
            // code 3060 for its items.
            if (!fileDepEmpState.isCheckPass()) {
                // 档案分录校验未通过的，统一设置项目的原因码
                setReasonToItemOfCheckPass(fileDepEmpItemStateMap, attFileId, depEmpId, itemDataMap, BizDataFailStatusEnum.FAILSTATUS_3060.getCode());
            }

            // scmId is null when the entry failed before a scheme was chosen, i.e. for a missing
            // salary file or a missing org/region scheme. The detail log is still written with an
            // empty scheme reference.
            if (scmId == null) {
                LOGGER.info("current file depemp has no scm,fileDepEmpKey={}", fileDepEmpKey);
            }

            // 构造 日志明细，根据考勤档案分录粒度
            long detailLogId = detailLogIds[detailLogIdIndex++];
            // Writes one detail log per entry, whatever its result, carrying the entry's ignored
            // and pass flags.
            DynamicObject detailLog = createDetailLog(detailLogId, this.summaryLogId, attFileId, depEmpId, scmId,
                    IntegrationProcessStateEnum.COMPLETE, WriteBackStateEnum.INCOMPLETE,
                    fileDepEmpState);
            this.detailLogCollection.add(detailLog);
            // 构造该档案下的明细日志
            for (Map.Entry<Long, Map<String, Object>> itemEntry : itemDataMap.entrySet()) {
                Long sumAttItemId = itemEntry.getKey();
                // 汇总后的汇总考勤数据类型id
                Map<String, Object> itemData = itemEntry.getValue();

                String fileDepEmpItemStateKey = String.format("%d_%d_%d", attFileId, depEmpId, sumAttItemId);
                IntegrateState itemState = fileDepEmpItemStateMap.get(fileDepEmpItemStateKey);
                // 档案是成功的并且不是忽略的，则需要去处理业务数据
                if (!(attFileState.isCheckPass() && !itemState.isIgnored())) {
                    // This path covers items in a failed file and ignored items. They get an item
                    // detail log with their reason code and never produce business data.
                    DynamicObject itemDetailLog = createItemDetailLog(detailLogId, itemData, itemState, this.summaryLogId);
                    this.itemDetailLogCollection.add(itemDetailLog);
                } else {
                    // 根据实际情况放入批插集合
                    if (!attFileState.isIgnored() && fileDepEmpState.isCheckPass() && !fileDepEmpState.isIgnored() && itemState.isCheckPass() && !itemState.isIgnored()) {
                        // 把对应的业务数据塞进去
                        String bizDataKey = String.format("%d_%d_%d", attFileId, depEmpId, sumAttItemId);
                        // This path covers a passed file and a non-ignored item. Data is queued
                        // only when file, entry and item all passed and none is ignored, and no
                        // item detail log is written here.
                        DynamicObject bizData = newBizDataCollection.get(bizDataKey);
                        this.bizDataList.add(bizData);
                    }
                }
            }
        }
    }

    /**
     * 业务数据校验后，向前看。我的上级是有问题的
     *
     * @param validateErrorCode      业务数据校验结果
     * @param dataMap                考勤集成汇总明细
     * @param fileStateMap           考勤档案级
     * @param fileDepEmpStateMap     考勤档案分录级
     * @param fileDepEmpItemStateMap 考勤档案分录项目级
     */
    private void cleanStatus(List<Long> attFileIdOfProcessing, Map<String, String> validateErrorCode,
                             Map<Long, IntegrateState> fileStateMap,
                             Map<Long, Map<Long, Map<Long, Map<String, Object>>>> dataMap,
                             Map<String, IntegrateState> fileDepEmpStateMap,
                             Map<String, IntegrateState> fileDepEmpItemStateMap) {
        // 批量处理
        for (Long attFileId : attFileIdOfProcessing) {
            // Files that already failed or are fully ignored are skipped, because none of their
            // business data will be queued, so validation errors cannot change their outcome.
            IntegrateState attFileState = fileStateMap.get(attFileId);
            if (!(attFileState.isCheckPass() && !attFileState.isIgnored())) {
                // 不通过或者忽略的时候，不需要处理
                continue;
            }
            // 档案校验通过的，档号、分录号作为键
            Map<Long, Map<Long, Map<String, Object>>> depEmpIdAndSumItemIdToDataMap = dataMap.get(attFileId);
            for (Map.Entry<Long, Map<Long, Map<String, Object>>> entry : depEmpIdAndSumItemIdToDataMap.entrySet()) {
                Long depEmpId = entry.getKey();
                // 获取档案分录级别的数据
                IntegrateState fileDepEmpState = fileDepEmpStateMap.get(String.format("%d_%d", attFileId, depEmpId));
                // An ignored entry had every item unmapped, so it holds no business data that
                // validation could have rejected.
                if (fileDepEmpState.isIgnored()) {
                    // 档案分录如果是忽略，不支持写入业务数据
                    continue;
                }
                Map<Long, Map<String, Object>> sumItemIdToDataMap = entry.getValue();
                // A single rejected item turns the file to failed. The check that follows then
                // marks every entry of the file as failed, including entries whose own items all
                // passed.
                doCleanStatus(sumItemIdToDataMap, attFileId, depEmpId, validateErrorCode, attFileState, fileDepEmpState, fileDepEmpItemStateMap);
            }
            // 重置所有档案分录都是校验不通过的
            if (!attFileState.isCheckPass()) {
                // 不需要做重复的校验，对所有分录都修改为失败状态
                setDepEmpState(fileDepEmpStateMap, attFileId, depEmpIdAndSumItemIdToDataMap.keySet(), false);
            }

        }
    }

    /**
     * Applies validation error codes to the items of one entry and propagates each failure to the
     * entry and the file; items without an error code keep their state.
     */
    private void doCleanStatus(Map<Long, Map<String, Object>> sumItemIdToDataMap, Long attFileId, Long depEmpId, Map<String, String> validateErrorCode, IntegrateState attFileState, IntegrateState fileDepEmpState, Map<String, IntegrateState> fileDepEmpItemStateMap) {
        for (Map.Entry<Long, Map<String, Object>> itemEntry : sumItemIdToDataMap.entrySet()) {
            // 汇总考勤项目id
            Long sumAttItemId = itemEntry.getKey();
            String itemKey = String.format("%d_%d_%d", attFileId, depEmpId, sumAttItemId);
            IntegrateState itemState = fileDepEmpItemStateMap.get(itemKey);
            // Ignored items never had business data built, so no validation result can exist for
            // them.
            if (itemState.isIgnored()) {
                // 已经是忽略的数据，不需要做处理
                continue;
            }
            // Same key format as the bizdatacode sent for validation, e.g. file 5, depemp 7 and
            // summed item 9 give "5_7_9".
            String errorCode = validateErrorCode.get(itemKey);
            if (errorCode == null) {
                // 无错误，不需要做处理
                continue;
            }
            // 自己被设置为不通过
            itemState.setCheckPass(false);
            itemState.setReasonCode(errorCode);
            // 向上走一路
            fileDepEmpState.setCheckPass(false);
            attFileState.setCheckPass(false);
            // code = item(业务数据校验错误)->档案分录->档案
        }
    }

    /**
     * 批量处理考勤集成数据
     *
     * @param attFileIdOfProcessing 考勤档案id
     * @param dataMap               考勤集成汇总明细数据
     * @param fileMap               key->薪资档案id value->薪资档案
     * @param fileStateMap          考勤档案级
     * @param fileDepEmpStateMap    考勤档案分录级
     * @param fileDepEmpToScmMap    考勤档案分录与考勤方案映射
     * @param fileDepEmpItemStateMap 考勤档案分录项目级
     * @param depEmpToFileMap       key->分组明细_业务日期 value->薪资档案id
     * @param oldBizMap             key->考勤表号  校验后已存在业务数据
     * @param newBizDataCollection  key->上面生成的key
     */
    private void batchCheckIntegrateData(List<Long> attFileIdOfProcessing,
                                         Map<Long, Map<Long, Map<Long, Map<String, Object>>>> dataMap,
                                         Map<Long, DynamicObject> fileMap, Map<Long, IntegrateState> fileStateMap,
                                         Map<String, IntegrateState> fileDepEmpStateMap, Map<String, Long> fileDepEmpToScmMap,
                                         Map<String, IntegrateState> fileDepEmpItemStateMap, Map<String, Long> depEmpToFileMap,
                                         HashMap<String, DynamicObject> oldBizMap, Map<String, DynamicObject> newBizDataCollection) {
        // 批量处理
        for (Long attFileId : attFileIdOfProcessing) {
            // A file with no summarized rows gets no state from this pass and is only logged.
            Map<Long, Map<Long, Map<String, Object>>> depEmpIdAndSumItemIdToDataMap = dataMap.get(attFileId);
            if (depEmpIdAndSumItemIdToDataMap == null || depEmpIdAndSumItemIdToDataMap.size() == 0) {
                LOGGER.info(MessageFormat.format("attitem data error,attFileId={0}", attFileId));
                continue;
            }
            checkIntegrateData(attFileId, fileMap, fileStateMap, fileDepEmpStateMap, fileDepEmpToScmMap, fileDepEmpItemStateMap, depEmpToFileMap, oldBizMap, newBizDataCollection, depEmpIdAndSumItemIdToDataMap);
        }
    }

    /**
     * 考勤集成数据，按照考勤档案粒度进行校验
     *
     * @param attFileId                考勤档案id
     * @param fileMap                  key->薪资档案id value->薪资档案
     * @param fileStateMap             考勤档案级
     * @param fileDepEmpStateMap       考勤档案分录级
     * @param fileDepEmpToScmMap       考勤档案分录与考勤方案映射
     * @param fileDepEmpItemStateMap   考勤档案分录项目级
     * @param depEmpToFileMap          key->分组明细_业务日期 value->薪资档案id
     * @param oldBizMap                key->考勤表号  校验后已存在业务数据
     * @param newBizDataCollection     key->上面生成的key
     * @param depEmpIdAndSumItemIdToDataMap 考勤汇总明细数据
     */

    private void checkIntegrateData(Long attFileId,
                                    Map<Long, DynamicObject> fileMap, Map<Long, IntegrateState> fileStateMap,
                                    Map<String, IntegrateState> fileDepEmpStateMap, Map<String, Long> fileDepEmpToScmMap,
                                    Map<String, IntegrateState> fileDepEmpItemStateMap, Map<String, Long> depEmpToFileMap,
                                    HashMap<String, DynamicObject> oldBizMap,
                                    Map<String, DynamicObject> newBizDataCollection,
                                    Map<Long, Map<Long, Map<String, Object>>> depEmpIdAndSumItemIdToDataMap) {

        // Validates one file entry by entry: salary file, then scheme, then attendance period,
        // then pay period, then each item. A failing entry marks only the file during the loop;
        // entry flags are reset together at the end. States are created on demand, so later passes
        // can read them by key.
        IntegrateState attFileState = fileStateMap.computeIfAbsent(attFileId, k -> new IntegrateState());
        // 本次档案下忽略的档案分录
        int curFileDepEmpIgnoredSize = 0;

        //然后循环处理，某个分录是否正常

        for (Map.Entry<Long, Map<Long, Map<String, Object>>> entry : depEmpIdAndSumItemIdToDataMap.entrySet()) {
            // 分组明细值
            Long depEmpId = entry.getKey();
            String fileDepEmpKey = String.format("%d_%d", attFileId, depEmpId);
            IntegrateState fileDepEmpState = fileDepEmpStateMap.computeIfAbsent(fileDepEmpKey, k -> new IntegrateState());

            Map<Long, Map<String, Object>> sumItemIdToDataMap = entry.getValue();
            //2.校验,某个分录名下的工资项目是否有效
            // 将其更新至items
            setItemState(fileDepEmpItemStateMap, attFileId, depEmpId, sumItemIdToDataMap, null, true);

            // The first item's start date, end date and attendance period id are used for the
            // whole entry. Which item comes first follows the map's iteration order.
            Map<String, Object> firstDataOfCurrentFileDepEmp =  new ArrayList<>(sumItemIdToDataMap.values()).get(0);

            Long startDate = (Long) firstDataOfCurrentFileDepEmp.get("startdate");
            Long endDate = (Long) firstDataOfCurrentFileDepEmp.get("enddate");
            Long attPeriodIdOfData = (Long) firstDataOfCurrentFileDepEmp.get("attperiodid");

            // Key is depemp id and end date in milliseconds, the same shape groupByDepEmpAndDate
            // builds, e.g. depemp 7 with end date 500 gives "7_500". No key means no single salary
            // file matched, and every item gets code 3010.
            Long salaryFileId = depEmpToFileMap.get(String.format("%d_%d", depEmpId, endDate));
            if (salaryFileId == null) {
                // 未查到该对应的薪资档案
                setItemState(fileDepEmpItemStateMap, attFileId, depEmpId, sumItemIdToDataMap, BizDataFailStatusEnum.FAILSTATUS_3010, false);
                // The entry's own state is left passing here; setDepEmpState fails it at the end,
                // because the file now fails.
                attFileState.setCheckPass(false);
                continue;
            }
            // 查询到了
            DynamicObject salaryFileObj = fileMap.get(salaryFileId);
            long orgId = salaryFileObj.getLong("org.id");
            long payRollRegionId = salaryFileObj.getLong("payrollregion.id");
            // The scheme is chosen by the salary file's org and payroll region against the
            // org_country keys cached in init; no match gives code 3020 for every item of the
            // entry.
            Long scmId = orgCountToScmMap.get(String.format("%d_%d", orgId, payRollRegionId));
            if (scmId == null) {
                setItemState(fileDepEmpItemStateMap, attFileId, depEmpId, sumItemIdToDataMap, BizDataFailStatusEnum.FAILSTATUS_3020, false);
                attFileState.setCheckPass(false);
                continue;
            }
            // 存在满足规则的集成方案
            fileDepEmpToScmMap.put(fileDepEmpKey, scmId);

            // 查出考勤集成方案
            DynamicObject scmObj = scmMap.get(scmId);
            long attPeriodTypeId = scmObj.getLong("attperiod.id");
            String matchType = scmObj.getString("matchtype");
            // The data's attendance period id must equal the scheme's attendance period, otherwise
            // every item of the entry gets code 3030.
            if (attPeriodTypeId != attPeriodIdOfData) {
                // 考勤周期类型不匹配
                LOGGER.info("FAILSTATUS_3030 ,attperiod = {} ,attPeriodIdOfData = {}", attPeriodTypeId, attPeriodIdOfData);
                setItemState(fileDepEmpItemStateMap, attFileId, depEmpId, sumItemIdToDataMap, BizDataFailStatusEnum.FAILSTATUS_3030, false);
                attFileState.setCheckPass(false);
                continue;
            }
            // 满足考勤周期类型了
            long calPeriodTypeId = scmObj.getLong("calperiodtype.id");
            // Only period types of schemes kept in init are cached, and this scheme was kept, so
            // its period type is looked up from that cache.
            DynamicObject periodTypeObj = periodTypeMap.get(calPeriodTypeId);
            DynamicObjectCollection periodEntry = periodTypeObj.getDynamicObjectCollection("entryentity");

            // 匹配对应的计薪周期
            DynamicObject periodObj = matchPeriod(matchType, startDate, endDate, periodEntry);
            // No matching pay period, which also covers a match type other than 1 to 4, gives code
            // 3030 as well.
            if (periodObj == null) {
                LOGGER.info("FAILSTATUS_3030 ,matchType={} ,startDate = {} ,endDate = {} ,calPeriodTypeId={} ,periodEntry.size = {}",
                        matchType, startDate, endDate, calPeriodTypeId, periodEntry.size());
                setItemState(fileDepEmpItemStateMap, attFileId, depEmpId, sumItemIdToDataMap, BizDataFailStatusEnum.FAILSTATUS_3030, false);
                attFileState.setCheckPass(false);
                continue;
            }
            // 满足条件了，继续处理
            int curDepEmpIgnoredItemSize = 0;
            // Each item of a valid entry ends in one of three ways: it fails if its tag already
            // has business data, it is ignored if its attendance item has no pay item in the
            // scheme, or new business data is built for it.
            for (Map.Entry<Long, Map<String, Object>> itemEntry : sumItemIdToDataMap.entrySet()) {
                Long sumItemId = itemEntry.getKey();
                Map<String, Object> itemData = itemEntry.getValue();
                String tagNumber = (String) itemData.get("tagnumber");
                Long attItemId = (Long) itemData.get("attitemid");  // 获取考勤项目id，非必定
                DynamicObject oldBizData = oldBizMap.get(tagNumber);
                IntegrateState itemState = fileDepEmpItemStateMap.computeIfAbsent(String.format("%d_%d_%d", attFileId, depEmpId, sumItemId), k -> new IntegrateState());

                if (oldBizData != null) {
                    // 该考勤表号已存在业务数据
                    itemState.setCheckPass(false);
                    itemState.setReasonCode(BizDataFailStatusEnum.FAILSTATUS_1010.getCode());
                    // The item failure fails the file, but the loop goes on, so the other items of
                    // this entry still get their states and objects.
                    attFileState.setCheckPass(false);
                    continue;
                }
                // 匹配薪酬项目
                Map<Long, Long> pairs = scmToItemMap.get(scmId);
                Long bizItemId = pairs.get(attItemId);
                // An unmapped attendance item fails nothing. It only counts toward the entry being
                // ignored.
                if (bizItemId == null) {
                    // 集成方案中未维护该关系的时候，就忽略该数据
                    itemState.setIgnored(true);
                    itemState.setReasonCode(BizDataFailStatusEnum.FAILSTATUS_3050.getCode());
                    curDepEmpIgnoredItemSize++;
                    continue;
                }
                // 创建新的业务数据对象,可以放入批更新中
                DynamicObject newBizData = createBizData(batchVersionId, salaryFileObj, bizItemId, itemData, periodObj, periodTypeObj);
                // The event carries the inputs and the built object. If a plugin leaves a non-null
                // business data on the event, that object replaces the built one.
                AfterCreateBizDataEvent event = new AfterCreateBizDataEvent(this);
                event.setSalaryFileId(salaryFileId);
                event.setBizItemId(bizItemId);
                event.setItemData(itemData);
                event.setPeriodTypeObj(periodTypeObj);
                event.setPeriodObj(periodObj);
                event.setBizData(newBizData);
                extProxy.callAfter(plugin ->  {
                    plugin.afterCreateBizData(event);
                    return null;
                });
                if (event.getBizData() != null){
                    newBizData = event.getBizData();
                }

                String bizDataKey = String.format("%d_%d_%d", attFileId, depEmpId, sumItemId);
                // Uses the same key as the item state, so a validation error on this object lands
                // on the matching item; putIfAbsent keeps the first object if a key repeats.
                DynamicObject duplicateObj = newBizDataCollection.putIfAbsent(bizDataKey, newBizData);
                if (duplicateObj != null) {
                    // 不会存在bizDataKey相同的，理论上是
                    LOGGER.error(MessageFormat.format("attbizdata is error , key is {0}", bizDataKey));
                }
            }
            // Only ignored items are counted. With 3 items all unmapped, the entry is ignored;
            // with 2 unmapped and 1 rejected for an existing tag, it is not.
            if (curDepEmpIgnoredItemSize == sumItemIdToDataMap.size()) {
                // 该分录下所有项目都被忽略
                fileDepEmpState.setIgnored(true);
                curFileDepEmpIgnoredSize++;
            }
        }

        //每个批次下,该 考勤档案 的 忽略标识
        if (curFileDepEmpIgnoredSize == depEmpIdAndSumItemIdToDataMap.size()) {
            // The file is ignored only when every entry was ignored. Entries that failed before
            // the item loop never add to the count, so a file holding one is never ignored.
            attFileState.setIgnored(true);
        }

        // Any failure inside the file fails all its entries, even those that passed, so the logs
        // report them as failed.
        if (!attFileState.isCheckPass()) {
            // 不需要做重复的校验，对所有分录都修改为失败状态
            setDepEmpState(fileDepEmpStateMap, attFileId, depEmpIdAndSumItemIdToDataMap.keySet(), false);
        }
    }

    /**
     * 设置档案分录状态
     *
     * @param fileDepEmpStateMap     考勤档案分录级
     * @param attFileId              考勤档案
     * @param depEmpIdSet            分组明细id
     * @param isCheckPass            是否通过
     */
    private void setDepEmpState(Map<String, IntegrateState> fileDepEmpStateMap, Long attFileId,
                                Set<Long> depEmpIdSet, boolean isCheckPass) {
        // An entry without a state is logged and skipped rather than created.
        for (Long depEmpId : depEmpIdSet) {
            String fileDepEmpStateKey = String.format("%d_%d", attFileId, depEmpId);
            IntegrateState depEmpState = fileDepEmpStateMap.get(fileDepEmpStateKey);
            if (depEmpState == null) {
                LOGGER.info("fileDepEmpStateMap data error");
                continue;
            }
            depEmpState.setCheckPass(isCheckPass);
        }
    }

    /**
     * Builds the entry-level detail log linked to the summary log and the chosen scheme. The
     * ignored and result flags mirror the entry state at call time, so it must run after
     * cleanStatus.
     */
    private DynamicObject createDetailLog(long detailLogId, Long summaryLogId, Long attFileId, Long depEmpId, Long scmId,
                                          IntegrationProcessStateEnum processState, WriteBackStateEnum writeBackStateEnum,
                                          IntegrateState fileDepEmpState) {
        DynamicObject dynamicObject = this.detailLogService.generateEmptyDynamicObject();
        dynamicObject.set("id", detailLogId);
        dynamicObject.set("attintegsumlog", summaryLogId);
        dynamicObject.set("attfile", attFileId);
        dynamicObject.set("depemp", depEmpId);
        dynamicObject.set("attintegmapscm", scmId);
        dynamicObject.set("processstate", processState.getCode());
        dynamicObject.set("writebackstate", writeBackStateEnum.getCode());
        dynamicObject.set("ignoredstate", fileDepEmpState.isIgnored() ? IgnoredStateEnum.YES.getCode() : IgnoredStateEnum.NO.getCode());
        dynamicObject.set("processresult", fileDepEmpState.isCheckPass() ? ProcessResultEnum.SUCCESS.getCode() : ProcessResultEnum.FAILURE.getCode());
        return dynamicObject;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> fetchErrorCode(Map<String, Object> validateResult) {
        // The validation result keeps its records under "result". Status 0 marks a failed record,
        // and putIfAbsent keeps only the first error code per bizdatacode.
        List<Map<String, Object>> result = (List<Map<String, Object>>) validateResult.get("result");
        Map<String, String> resultMap = new HashMap<>(result.size());
        for (Map<String, Object> oneData : result) {
            int status = (int) oneData.get("status");
            if (status == 0) {
                // 校验失败的数据，记录错误码
                String bizDataCode = (String) oneData.get("bizdatacode");
                String errorCode = (String) oneData.get("errorcode");
                resultMap.putIfAbsent(bizDataCode, errorCode);
            }
        }
        return resultMap;
    }

    /**
     * 将待创建业务数据，转业务数据校验的实体结构
     * @param newBizDataCollection                    key->上面生成的key  value-> 待创建的业务数据
     * @return  业务模型，用于校验业务数据
     */
    private List<Map<String, Object>> transBizObjsToValidateParam(Map<String, DynamicObject> newBizDataCollection) {
        // Each queued object becomes one validation parameter with its collection key as
        // bizdatacode, its pay item id and its value as a string.
        List<Map<String, Object>> result = new ArrayList<>(newBizDataCollection.size());
        for (Map.Entry<String, DynamicObject> entry : newBizDataCollection.entrySet()) {
            String key = entry.getKey();
            DynamicObject itemData = entry.getValue();
            Map<String, Object> hashMap = new HashMap<>();
            hashMap.put("bizdatacode", key);
            hashMap.put("bizitemid", itemData.getLong("bizitem"));
            hashMap.put("value", itemData.getString("datavalue"));
            result.add(hashMap);
        }
        return result;
    }

    /**
     * @param batchVersionId                  业务数据版本id
     * @param salaryFileObj                   薪资档案
     * @param bizItemId                       业务数据项id
     * @param itemData                        考勤集成汇总数据
     * @param periodObj                       计薪周期
     * @param periodTypeObj                   计薪周期类型
     * @return 业务数据对象
     */
    private DynamicObject createBizData(String batchVersionId, DynamicObject salaryFileObj, Long bizItemId,
                                        Map<String, Object> itemData, DynamicObject periodObj, DynamicObject periodTypeObj) {
        // Fills a new non-recurring business data object from the salary file, the summarized item
        // and the matched pay period. Audit and bill status are both set to "C", and creator and
        // modifier are the operator passed to the constructor.
        DynamicObject dynamicObject = this.bizDataService.generateEmptyDynamicObject();
        dynamicObject.set("batchnumber", batchVersionId);
        dynamicObject.set("salaryfile", salaryFileObj.getLong("id"));
        dynamicObject.set("groupid", itemData.get("attfileid")); // 分组设置为考勤档案
        dynamicObject.set("depemp", itemData.get("depempid")); // 分组分录设置为分组明细
        dynamicObject.set("employee", itemData.get("employeeid"));
        dynamicObject.set("bizitem", bizItemId);

        // The value must be a BigDecimal. toPlainString avoids exponent form, e.g. 1E+2 is stored
        // as "100".
        dynamicObject.set("datavalue", ((BigDecimal) itemData.get("value")).toPlainString());
        // The period dates come from the matched pay period, not from the attendance start and end
        // dates.
        dynamicObject.set("bsed", periodObj.getDate("startdate"));
        dynamicObject.set("bsled", periodObj.getDate("enddate"));
        dynamicObject.set("calperiodtype", periodTypeObj.get("id"));
        dynamicObject.set("calperiod", periodObj.get("id"));
        dynamicObject.set("identifynumber", itemData.get("tagnumber"));
        dynamicObject.set("srcsystem", BizDataSrcSystemEnum.WTC.getCode());  // 数据来源
        dynamicObject.set("auditstatus", "C");
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("datasources", "2");  // 设置业务来源

        // The unique code is the tag number followed by the pay item id in hexadecimal, e.g. tag
        // "T1" with pay item 255 gives "T1ff".
        dynamicObject.set("bizuniquecode", (String) itemData.get("tagnumber") + Long.toHexString(bizItemId));
        // 薪资档案变化了，随着变化
        dynamicObject.set("org", salaryFileObj.get("org"));
        dynamicObject.set("payrollregion", salaryFileObj.get("payrollregion"));
        dynamicObject.set("payrollgroup", salaryFileObj.get("payrollgroup"));
        dynamicObject.set("adminorg", salaryFileObj.get("adminorg"));
        dynamicObject.set("empgroup", salaryFileObj.get("empgroup"));
        dynamicObject.set("creator", this.operator);
        dynamicObject.set("modifier", this.operator);
        return dynamicObject;
    }

    /**
     * Scans the sorted periods in order with inclusive bounds and returns the first hit, or null
     * when nothing matches. For example, with periods [0,9], [10,19] and [20,29] and startDate 12,
     * type 1 returns the second period and type 2 the third.
     */
    private DynamicObject matchPeriod(String matchType, Long startDate, Long endDate, DynamicObjectCollection periodEntry) {
        int lastIndex = periodEntry.size() - 1;
        for (int i = 0; i < periodEntry.size(); i++) {
            DynamicObject periodRow = periodEntry.get(i);
            long periodStartDate = periodRow.getDate("startdate").getTime();
            long periodEndDate = periodRow.getDate("enddate").getTime();
            switch (matchType) {
                // 1起始日期落在的计薪周期，2起始日期落在的计薪周期的下一周期，3结束日期落在的计薪周期，4结束日期落在的计薪周期的下一周期
                case "1":
                    if (startDate >= periodStartDate && startDate <= periodEndDate) {
                        return periodRow;
                    }
                    break;
                case "2":
                    // The successor must exist. With startDate 25, type 2 finds the last period,
                    // has no next one and keeps scanning, so it returns null unless a later row
                    // also covers 25.
                    if (startDate >= periodStartDate && startDate <= periodEndDate && (i + 1 <= lastIndex)) {
                        return periodEntry.get(i + 1);
                    }
                    break;
                case "3":
                    // Types 3 and 4 apply the same tests to endDate; e.g. endDate 9 gives the
                    // first period for type 3 and the second for type 4.
                    if (endDate >= periodStartDate && endDate <= periodEndDate) {
                        return periodRow;
                    }
                    break;
                case "4":
                    if (endDate >= periodStartDate && endDate <= periodEndDate && (i + 1 <= lastIndex)) {
                        return periodEntry.get(i + 1);
                    }
                    break;
                default:
                    break;
            }
        }
        // A null result fails the whole entry with code 3030 in checkIntegrateData.
        return null;
    }


    /**
     * @param result 薪资档案匹配结果
     * @return key->分组明细_业务日期 value->薪资档案id
     */
    private Map<String, Long> groupByDepEmpAndDate(List<Map<String, Object>> result) {
        // Keeps only depemps whose match returned exactly one salary file. Zero or several matches
        // are logged and left out, which later fails the entry with code 3010.
        Map<String, Long> resultMap = new HashMap<>(result.size());
        String keyTpl = "%d_%d";
        for (Map<String, Object> map : result) {
            int queryRowCount = (int) map.get("queryRowCount");
            Long matchSalaryFileId = (Long) map.get("matchSalaryFileId");
            Long depEmpId = (Long) map.get("depEmpId");
            Date date = (Date) map.get("endDate");
            if (queryRowCount == 0) {
                LOGGER.info("queryRowCount = 0,current result is ->{}", JSON.toJSONString(map));
            } else if (queryRowCount > 1) {
                LOGGER.info(MessageFormat.format("current depemp has more than one file,depempid = {0},date = {1}", depEmpId, SWCDateTimeUtils.format(date)));
            } else if (queryRowCount == 1) {
                // The key uses end date milliseconds, so it matches the key checkIntegrateData
                // builds from the row's end date; putIfAbsent keeps the first file if a key
                // repeats.
                String key = String.format(keyTpl, depEmpId, date.getTime());
                resultMap.putIfAbsent(key, matchSalaryFileId);
            }
        }
        return resultMap;
    }

    /**
     * 构造查询薪资档案的参数
     *
     * @param rows 考勤集成汇总明细
     * @return 薪资档案查询参数
     */
    private List<Map<String, Object>> fetchParamForSalaryFileQuery(List<Map<String, Object>> rows) {
        // Rows are de-duplicated on depemp, employee and end date, e.g. five item rows for depemp
        // 7, employee 3 and end date 500 produce one parameter.
        List<Map<String, Object>> result = new ArrayList<>(rows.size());
        HashSet<String> keySet = new HashSet<>();
        String keyTpl = "%d_%d_%d";
        for (Map<String, Object> row : rows) {
            Long depEmpId = (Long) row.get("depempid");
            Long employeeId = (Long) row.get("employeeid");
            Long endDate = (Long) row.get("enddate");

            String key = String.format(keyTpl, depEmpId, employeeId, endDate);
            if (keySet.add(key)) {

                Map<String, Object> subParam = new HashMap<>(3);
                subParam.put("employeeId", employeeId);
                subParam.put("depEmpId", depEmpId);
                // The row's end date is stored as epoch milliseconds and converted to a Date for
                // the salary file query.
                subParam.put("endDate", new Date(endDate));
                result.add(subParam);
            }
        }
        return result;
    }

    /**
     * Accessors for the caches built by init; replacing one through a setter changes what
     * checkIntegrateData matches against in later calls.
     */
    public Map<String, Long> getOrgCountToScmMap() {
        return orgCountToScmMap;
    }

    public void setOrgCountToScmMap(Map<String, Long> orgCountToScmMap) {
        this.orgCountToScmMap = orgCountToScmMap;
    }

    public Map<Long, DynamicObject> getScmMap() {
        return scmMap;
    }

    public void setScmMap(Map<Long, DynamicObject> scmMap) {
        this.scmMap = scmMap;
    }

    public Map<Long, DynamicObject> getPeriodTypeMap() {
        return periodTypeMap;
    }

    public void setPeriodTypeMap(Map<Long, DynamicObject> periodTypeMap) {
        this.periodTypeMap = periodTypeMap;
    }

    public Map<Long, Map<Long, Long>> getScmToItemMap() {
        return scmToItemMap;
    }

    public void setScmToItemMap(Map<Long, Map<Long, Long>> scmToItemMap) {
        this.scmToItemMap = scmToItemMap;
    }
}
