/*
 * Gathers everything a payroll calculation run needs before it starts, and stores it in the
 * calculation record's app cache. handleParamsBeforCal loads the payroll task, fills the task
 * dates and a map of task data, and passes the object on to HandleCalParamsHelper with the task's
 * rule version, version number, country and org. setCalRuleData walks the rule's item entries and
 * keeps the items of the current calculation block with their formulas. It collects every code the
 * formulas reference into one dependency map, and from that map loads fetch, support, business,
 * data-grade, insurance and accumulator settings. The cached object is stored under
 * CALPARAM_<recordId>_<calType> in region SWC_CAL_<recordId>, the region TaxPushHelper also reads.
 */
package kd.swc.hscs.business.cal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.helper.HandleCalParamsHelper;
import kd.swc.hscs.common.vo.CalConvertVO;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.FormulaVO;
import kd.swc.hscs.common.vo.InsuranceItemMapping;
import kd.swc.hscs.common.vo.ItemInfo;
import kd.swc.hscs.common.vo.SalaryItemVO;
import kd.swc.hscs.common.vo.acc.AccInfo;
import kd.swc.hscs.common.vo.acc.AccMemberInfo;
import kd.swc.hscs.common.vo.fetch.CalFetchConfigInfo;
import kd.swc.hscs.common.vo.fetch.CalResultMatchItemInfo;
import kd.swc.hscs.common.vo.fetch.FetchFieldInfo;

/**
 * 计算前参数处理：按计算任务的计算规则与计算类型，收集本次计算所需的任务、公式、项目、取数、数据分级、累计项等参数，
 * 并按计算记录与计算类型缓存
 */
public class HandleParamsBeforeCalService {
    private static final Log logger = LogFactory.getLog(HandleParamsBeforeCalService.class);

    // 公式中按类型列出所引用项目编码（逗号分隔）的字段
    private static final String SALARY_ITEMS = "salaryitems";
    private static final String BIZ_ITEMS = "bizitems";
    private static final String FETCH_ITEMS = "fetchitems";
    private static final String SUPPORT_ITEMS = "supportitems";
    private static final String DATA_GRADES = "datagrades";
    private static final String FUNCS = "funcs";
    private static final String ACC_ITEMS = "accitems";

    /**
     * Read for both item formulas and proration numerator and denominator formulas.
     * addFormulaDepends needs the six reference fields listed here.
     */
    private static final String FORMULA_FIELDS = "id,name,executecode,salaryitems,bizitems,fetchitems,supportitems,datagrades,funcs,accitems";

    /**
     * 构造计算参数并放入计算记录的缓存（键 CALPARAM_记录id_计算类型）
     */
    public CalParamCacheInfo handleParamsBeforCal(Long calTaskId, Long calRecordId, String calType) {
        logger.info("handleParamsBeforCal begin,calTaskId = {},calRecordId = {},calType = {}", calTaskId, calRecordId, calType);
        DynamicObject calTask = getCalTaskInfo(calTaskId);
        // A missing task stops the run with a business exception before anything is cached.
        if (calTask == null) {
            throw new KDBizException(ResManager.loadKDString("计算任务不存在。", "HandleParamsBeforeCalService_0", "swc-hscs-business"));
        }
        CalParamCacheInfo calParamInfo = new CalParamCacheInfo();
        calParamInfo.setCalRecordId(calRecordId);
        calParamInfo.setCalType(calType);
        setCalTaskData(calParamInfo, calTask);
        // Task data is set first because the same object is passed on to the rule step and then
        // cached.
        HandleCalParamsHelper.dealCalRuleDataAndCacheCalParam(calParamInfo, calTask.getLong("calrulev.id"),
            calTask.getString("calversionno"), calTask.getLong("country.id"), calTask.getLong("org.id"));

        // The region is per record and the key includes calType, so pre-tax and after-tax runs of
        // one record keep separate parameter sets.
        SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId))
            .put(String.format(Locale.ROOT, "CALPARAM_%s_%s", calRecordId, calType), calParamInfo);
        logger.info("handleParamsBeforCal end,calRecordId = {},formula count = {},item count = {}", calRecordId,
            calParamInfo.getFormulaList().size(), calParamInfo.getItemCount());
        return calParamInfo;
    }

    /**
     * 计算任务（含计算规则、薪资核算组、期间类型等引用）
     */
    public static DynamicObject getCalTaskInfo(Long calTaskId) {
        // Loads the whole task row by id. This includes referenced fields read below, such as the
        // payroll group currency and the period type frequency.
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
    }

    /**
     * 任务期间、发薪日及任务数据（日期为 yyyy-MM-dd 文本）
     */
    private void setCalTaskData(CalParamCacheInfo calParamInfo, DynamicObject calTask) {
        // The raw dates go on the object. calTaskMap holds the dates as text, the period id as
        // text, and the currency, rate table and frequency ids as numbers. AccService reads
        // calCurrencyId through its text form, so it accepts either.
        calParamInfo.setStartDate(calTask.getDate("startdate"));
        calParamInfo.setEndDate(calTask.getDate("enddate"));
        calParamInfo.setPayrolldate(calTask.getDate("payrolldate"));

        Map<String, Object> calTaskMap = new HashMap<>(16);
        calTaskMap.put("number", calTask.getString("number"));
        calTaskMap.put("period", String.valueOf(calTask.getLong("period.id")));
        calTaskMap.put("startdate", SWCDateTimeUtils.formatDate(calTask.getDate("startdate")));
        calTaskMap.put("enddate", SWCDateTimeUtils.formatDate(calTask.getDate("enddate")));
        calTaskMap.put("attstartdate", SWCDateTimeUtils.formatDate(calTask.getDate("attstartdate")));
        calTaskMap.put("attenddate", SWCDateTimeUtils.formatDate(calTask.getDate("attenddate")));
        calTaskMap.put("exratedate", SWCDateTimeUtils.formatDate(calTask.getDate("exratedate")));
        calTaskMap.put("calCurrencyId", calTask.getLong("payrollgroupv.currency.id"));
        calTaskMap.put("exratetableId", calTask.getLong("payrollgroupv.exratetable.id"));
        calTaskMap.put("calfrequencyId", calTask.getLong("periodtype.calfrequency.id"));
        calTaskMap.put("coefficient", calTask.getInt("periodtype.calfrequency.coefficient"));
        calParamInfo.setCalTaskMap(calTaskMap);
    }

    /**
     * 计算规则：本次计算块的薪酬项目及其公式，公式引用的各类项目，分段折算公式，业务数据记录与计次设置
     */
    public void setCalRuleData(CalParamCacheInfo calParamInfo, DynamicObject calRule, String calType) {
        boolean isAfterTax = "afterTaxCal".equals(calType);
        String calBlock = getCalBlock(calType);
        // 薪酬项目id -> 公式id（按规则中的顺序）；分段折算规则的分子、分母公式id
        Map<Long, Long> itemFormulaMap = new LinkedHashMap<>(16);
        Set<Long> convertFormulaIdSet = new LinkedHashSet<>(16);
        for (DynamicObject entry : calRule.getDynamicObjectCollection("calruleitementry")) {
            // Entries without a salary item are skipped. A repeated item keeps its first position
            // but takes the formula of its last entry.
            if (entry.getLong("salaryitem.id") == 0L) {
                continue;
            }
            itemFormulaMap.put(entry.getLong("salaryitem.id"), entry.getLong("formula.id"));
            // Numerator and denominator ids are collected whenever a proration rule is set. They
            // are used only when prorationcal is "1".
            if (entry.getLong("prorationrule.id") != 0L) {
                convertFormulaIdSet.add(entry.getLong("prorationrule.numerator.id"));
                convertFormulaIdSet.add(entry.getLong("prorationrule.denominator.id"));
            }
        }
        // Both lookups are by id. Items or formulas with no row are simply missing from the maps
        // and are skipped below.
        Map<Long, DynamicObject> itemMap = queryMap("hsbs_salaryitem",
            "id,name,uniquecode,calblock,datatype,datalength,dataprecision,dataround", itemFormulaMap.keySet());
        Map<Long, DynamicObject> formulaMap = queryMap("hsas_formula", FORMULA_FIELDS, itemFormulaMap.values());

        Map<String, SalaryItemVO> itemUniqueCodeMap = new HashMap<>(16);
        List<String> calRuleItemIdList = new ArrayList<>(10);
        List<String> slUniqueCodeList = new ArrayList<>(10);
        List<String> needSaveSalaryItemList = new ArrayList<>(10);
        List<Long> calItemIdList = new ArrayList<>(10);
        List<Long> preTaxItemIdList = new ArrayList<>(10);
        List<FormulaVO> formulaList = new ArrayList<>(10);
        Map<String, Long> formulaItemRelMap = new HashMap<>(16);
        Map<String, List<String>> slItemRelMap = new HashMap<>(16);
        Map<String, List<String>> dependMap = new HashMap<>(16);
        // Every found item enters itemUniqueCodeMap and calRuleItemIdList whatever its block.
        // Codes of items computed in another block can therefore still be resolved.
        for (Map.Entry<Long, Long> entry : itemFormulaMap.entrySet()) {
            DynamicObject item = itemMap.get(entry.getKey());
            if (item == null) {
                continue;
            }
            String uniqueCode = item.getString("uniquecode");
            itemUniqueCodeMap.put(uniqueCode, toSalaryItemVO(item));
            calRuleItemIdList.add(String.valueOf(entry.getKey()));
            // An empty calblock counts as block "0". When calBlock is null, every item is in
            // scope.
            String itemBlock = SWCStringUtils.isEmpty(item.getString("calblock")) ? "0" : item.getString("calblock");
            // 不在本次计算块的项目不计算；税后计算时税前项目取其已有结果
            if (calBlock != null && !calBlock.equals(itemBlock)) {
                // In pre-tax runs, block "1" items are just skipped. In after-tax runs, block "0"
                // items are listed so their existing results are read, and their ids feed the
                // accumulator search.
                if (isAfterTax) {
                    slUniqueCodeList.add(uniqueCode);
                    preTaxItemIdList.add(entry.getKey());
                }
                continue;
            }
            // Items in scope are saved even without a formula. Only items with a formula get a
            // FormulaVO, a code-to-formula link and dependencies.
            needSaveSalaryItemList.add(uniqueCode);
            calItemIdList.add(entry.getKey());
            DynamicObject formula = formulaMap.get(entry.getValue());
            if (formula == null) {
                continue;
            }
            formulaList.add(toFormulaVO(formula));
            formulaItemRelMap.put(uniqueCode, formula.getLong("id"));
            List<String> dependItemList = new ArrayList<>(10);
            // Salary item references are kept per item in slItemRelMap rather than in dependMap.
            // They give the item-to-item dependencies.
            CalOperationHelper.addItemCodeToList(formula.getString(SALARY_ITEMS), dependItemList);
            slItemRelMap.put(uniqueCode, dependItemList);
            addFormulaDepends(formula, dependMap);
        }
        calParamInfo.setItemUniqueCodeMap(itemUniqueCodeMap);
        calParamInfo.setCalRuleItemIdList(calRuleItemIdList);
        calParamInfo.setSlUniqueCodeList(slUniqueCodeList);
        calParamInfo.setNeedSaveSalaryItemList(needSaveSalaryItemList);
        calParamInfo.setFormulaList(formulaList);
        calParamInfo.setFormulaItemRelMap(formulaItemRelMap);
        calParamInfo.setSlItemRelMap(slItemRelMap);
        // Functions from all item formulas form one map. Proration functions get their own map in
        // getCalConvert.
        calParamInfo.setFcMap(getFuncMap(dependMap.get(FUNCS)));

        String prorationCal = calRule.getString("prorationcal");
        calParamInfo.setProrationCal(prorationCal);
        // Only "1" builds the proration object. It runs before the data-grade and fetch steps
        // because it adds the proration formulas' references into dependMap.
        if ("1".equals(prorationCal)) {
            calParamInfo.setCalConvert(getCalConvert(convertFormulaIdSet, dependMap));
        }

        // Data-grade codes become ids and then a map. With no codes, the map is empty and no query
        // is made.
        List<String> dataGradeCodeList = dependMap.getOrDefault(DATA_GRADES, new ArrayList<>(0));
        calParamInfo.setDmMap(dataGradeCodeList.isEmpty() ? new HashMap<>(0)
            : CalOperationHelper.getDataGradeMap(getIdList("hsas_datagrade", dataGradeCodeList)));
        setFetchItemData(calParamInfo, dependMap.getOrDefault(FETCH_ITEMS, new ArrayList<>(0)));
        setSupportItemData(calParamInfo, dependMap.getOrDefault(SUPPORT_ITEMS, new ArrayList<>(0)));
        // Returns the found business item ids. setAccData needs them to find accumulators whose
        // members are business items, so this step must come first.
        List<Long> bizItemIdList = setBizItemData(calParamInfo, dependMap.getOrDefault(BIZ_ITEMS, new ArrayList<>(0)));
        // Insurance mappings are looked up only for items computed in this block.
        calParamInfo.setInsuranceItemMap(getInsuranceItemMap(calItemIdList));
        setAccData(calParamInfo, dependMap.getOrDefault(ACC_ITEMS, new ArrayList<>(0)), calItemIdList, bizItemIdList,
            preTaxItemIdList);

        calParamInfo.setRecordBizData(calRule.getBoolean("recordbizdata"));
        calParamInfo.setRecordAttBizData(calRule.getBoolean("recordattbizdata"));
        calParamInfo.setNoCountBizData(calRule.getBoolean("nocountbizdata"));
        calParamInfo.setNoCountAtt(calRule.getBoolean("nocountatt"));
        // The total is saved salary items plus found business items plus referenced fetch codes
        // plus referenced support codes. For example, 10 + 2 + 3 + 1 gives 16. The fetch and
        // support parts count referenced codes, not rows found.
        calParamInfo.setItemCount(needSaveSalaryItemList.size() + bizItemIdList.size()
            + calParamInfo.getFetchItemCodeList().size() + calParamInfo.getSpUniqueCodeList().size());
    }

    /**
     * 本次计算的计算块：税前（含仅税前）"0"，税后 "1"，其他计算全部计算块（null）
     */
    private String getCalBlock(String calType) {
        // Any other calculation type, including null, gives null, which puts every item in scope.
        if ("afterTaxCal".equals(calType)) {
            return "1";
        }
        if ("preTaxCal".equals(calType) || "onlyPreTaxCal".equals(calType)) {
            return "0";
        }
        return null;
    }

    /**
     * 分段折算：计算规则中各项目折算规则（calruleitementry.prorationrule）的分子、分母公式，
     * 计算结果以公式id为项目编码
     */
    private CalConvertVO getCalConvert(Set<Long> convertFormulaIdSet, Map<String, List<String>> dependMap) {
        // Ids without a row are dropped. If none is found, the proration object stays null even
        // though prorationcal is "1".
        Map<Long, DynamicObject> formulaMap = queryMap("hsas_formula", FORMULA_FIELDS, convertFormulaIdSet);
        if (formulaMap.isEmpty()) {
            return null;
        }
        List<FormulaVO> formulaList = new ArrayList<>(formulaMap.size());
        Map<String, List<String>> convertDependMap = new HashMap<>(16);
        for (DynamicObject formula : formulaMap.values()) {
            formulaList.add(toFormulaVO(formula));
            addFormulaDepends(formula, convertDependMap);
        }
        // 折算公式的函数单独生成，其他引用与发放公式一并取数
        for (Map.Entry<String, List<String>> entry : convertDependMap.entrySet()) {
            if (!FUNCS.equals(entry.getKey())) {
                // Codes are merged without duplicates, so a fetch code already used by an item
                // formula is not added twice. These are the same lists later handed to
                // setFetchItemData and the other steps.
                addCodes(entry.getValue(), dependMap.computeIfAbsent(entry.getKey(), key -> new ArrayList<>(10)));
            }
        }
        CalConvertVO calConvert = new CalConvertVO();
        calConvert.setFormulaList(formulaList);
        calConvert.setFcMap(getFuncMap(convertDependMap.get(FUNCS)));
        return calConvert;
    }

    /**
     * 读数项目：编码、id、数据类型，及提供这些项目的读数配置
     */
    private void setFetchItemData(CalParamCacheInfo calParamInfo, List<String> fetchItemCodeList) {
        Map<String, Long> fetchItemCodeIdMap = new HashMap<>(16);
        Map<String, String> fetchItemDataTypeMap = new HashMap<>(16);
        Map<String, CalFetchConfigInfo> fetchItemConfigMap = new HashMap<>(16);
        List<CalFetchConfigInfo> calFetchConfigList = new ArrayList<>(10);
        List<String> configIdList = new ArrayList<>(10);
        // With no fetch codes, nothing is queried, and all maps, the config list and the path are
        // empty.
        if (!fetchItemCodeList.isEmpty()) {
            DynamicObject[] fetchItems = new SWCDataServiceHelper("hsbs_fetchitem").query("id,uniquecode,datatype",
                new QFilter[]{new QFilter("uniquecode", "in", fetchItemCodeList)});
            for (DynamicObject fetchItem : fetchItems) {
                fetchItemCodeIdMap.put(fetchItem.getString("uniquecode"), fetchItem.getLong("id"));
                fetchItemDataTypeMap.put(fetchItem.getString("uniquecode"), fetchItem.getString("datatype.storagetype"));
            }
            // A config qualifies when any of its field entries or match entries uses one of the
            // codes. Configs come in ascending number order.
            QFilter filter = new QFilter("fieldentry.fetchitem.uniquecode", "in", fetchItemCodeList);
            filter.or("matchentry.fetchitem.uniquecode", "in", fetchItemCodeList);
            DynamicObject[] configs = new SWCDataServiceHelper("hsbs_fetchconfig").query("id,number,selecttype,"
                + "isproration,calculationfetch,cloudid,appid,servicename,methodname,hismonthcount,entityname,"
                + "personfield,datefield,fieldentry,matchentry", new QFilter[]{filter}, "number asc");
            for (DynamicObject config : configs) {
                CalFetchConfigInfo configInfo = toFetchConfigInfo(config);
                calFetchConfigList.add(configInfo);
                configIdList.add(String.valueOf(configInfo.getConfigId()));
                // A fetch code used by several configs ends up mapped to the config with the
                // highest number, because later configs overwrite. The map also gains codes of
                // these configs that no formula referenced.
                for (FetchFieldInfo field : configInfo.getFieldInfoList()) {
                    fetchItemConfigMap.put(field.getFetchItemCode(), configInfo);
                }
                for (CalResultMatchItemInfo matchItem : configInfo.getResultMatchItemInfo()) {
                    fetchItemConfigMap.put(matchItem.getMatchFetchItemCode(), configInfo);
                }
            }
        }
        calParamInfo.setFetchItemCodeList(fetchItemCodeList);
        calParamInfo.setFetchItemCodeIdMap(fetchItemCodeIdMap);
        calParamInfo.setFetchItemDataTypeMap(fetchItemDataTypeMap);
        calParamInfo.setFetchItemConfigMap(fetchItemConfigMap);
        calParamInfo.setCalFetchConfigList(calFetchConfigList);
        // 取数时按路径倒序处理，依次为编码从小到大的读数配置
        List<String> pathList = new ArrayList<>(configIdList.size());
        // For example, configs with ids 11, 12 and 13 in number order give the path "13#12#11".
        for (int i = configIdList.size() - 1; i >= 0; i--) {
            pathList.add(configIdList.get(i));
        }
        calParamInfo.setCalConfigPath(String.join("#", pathList));
    }

    private CalFetchConfigInfo toFetchConfigInfo(DynamicObject config) {
        CalFetchConfigInfo configInfo = new CalFetchConfigInfo();
        configInfo.setConfigId(config.getLong("id"));
        configInfo.setFetchNumber(config.getString("number"));
        configInfo.setSelectType(config.getString("selecttype"));
        configInfo.setProration(config.getBoolean("isproration"));
        configInfo.setCalculationfetch(config.getBoolean("calculationfetch"));
        configInfo.setCloudId(config.getString("cloudid"));
        configInfo.setAppId(config.getString("appid"));
        configInfo.setServiceName(config.getString("servicename"));
        configInfo.setMethodName(config.getString("methodname"));
        // History month count and person field are set only when positive or non-empty. Otherwise
        // the object keeps its own values.
        if (config.getInt("hismonthcount") > 0) {
            configInfo.setHisMonthCount(config.getInt("hismonthcount"));
        }
        configInfo.setEntityName(config.getString("entityname"));
        if (!SWCStringUtils.isEmpty(config.getString("personfield"))) {
            configInfo.setPersonField(config.getString("personfield"));
        }
        configInfo.setDateField(config.getString("datefield"));
        // Field and match entries are appended to lists obtained from the object, so those lists
        // must exist once the object is constructed.
        for (DynamicObject entry : config.getDynamicObjectCollection("fieldentry")) {
            FetchFieldInfo field = new FetchFieldInfo();
            field.setFieldNumber(entry.getString("fieldnumber"));
            field.setFetchItemCode(entry.getString("fetchitem.uniquecode"));
            configInfo.getFieldInfoList().add(field);
        }
        for (DynamicObject entry : config.getDynamicObjectCollection("matchentry")) {
            CalResultMatchItemInfo matchItem = new CalResultMatchItemInfo();
            matchItem.setMatchItemCode(entry.getString("salaryitem.uniquecode"));
            matchItem.setMatchFetchItemCode(entry.getString("fetchitem.uniquecode"));
            matchItem.setValueMethod(entry.getString("valuemethod"));
            configInfo.getResultMatchItemInfo().add(matchItem);
        }
        return configInfo;
    }

    /**
     * 支持项目：有默认值的作为常量项目，及结果保存用的计算项与数据类型、精度信息
     */
    private void setSupportItemData(CalParamCacheInfo calParamInfo, List<String> spUniqueCodeList) {
        Map<String, Object> spMap = new HashMap<>(16);
        Map<String, CalResultItem> spResultMap = new HashMap<>(16);
        Map<String, ItemInfo> spItemInfoMap = new HashMap<>(16);
        // Codes with no matching row stay in spUniqueCodeList but get no info, no result item and
        // no default.
        if (!spUniqueCodeList.isEmpty()) {
            DynamicObject[] spItems = new SWCDataServiceHelper("hsbs_supportitem").query(
                "id,name,uniquecode,datatype,datalength,dataprecision,dataround,defaultvalue",
                new QFilter[]{new QFilter("uniquecode", "in", spUniqueCodeList)});
            for (DynamicObject spItem : spItems) {
                String uniqueCode = spItem.getString("uniquecode");
                ItemInfo itemInfo = new ItemInfo();
                itemInfo.setName(spItem.getString("name"));
                itemInfo.setDataTypeId(spItem.getLong("datatype.id"));
                itemInfo.setDataLength(spItem.getInt("datalength"));
                itemInfo.setScale(ItemDataUtils.getScal(spItem.getLong("dataprecision.id")));
                itemInfo.setDataroundId(spItem.getLong("dataround.id"));
                spItemInfoMap.put(uniqueCode, itemInfo);

                // Support results use prorate type "0" and carry the task period as their start
                // and end dates.
                CalResultItem resultItem = new CalResultItem(CalResultItemEnum.SUPPORTITEM);
                resultItem.setItemId(spItem.getLong("id"));
                resultItem.setItemType("hsbs_supportitem");
                resultItem.setDataShowType(spItem.getString("datatype.storagetype"));
                resultItem.setProrateType("0");
                resultItem.setStartDate(calParamInfo.getStartDate());
                resultItem.setEndDate(calParamInfo.getEndDate());
                spResultMap.put(uniqueCode, resultItem);

                // Numeric support items turn their default into a BigDecimal, so "12.5" becomes
                // 12.5, and non-numeric text throws NumberFormatException. Other types keep the
                // string. Items without a default are absent from spMap.
                String defaultValue = spItem.getString("defaultvalue");
                if (!SWCStringUtils.isEmpty(defaultValue)) {
                    spMap.put(uniqueCode, DataTypeEnum.NUMBERIC.getDbId() == itemInfo.getDataTypeId()
                        ? new BigDecimal(defaultValue) : defaultValue);
                }
            }
        }
        calParamInfo.setSpUniqueCodeList(spUniqueCodeList);
        calParamInfo.setSpMap(spMap);
        calParamInfo.setSpResultMap(spResultMap);
        calParamInfo.setSpItemInfoMap(spItemInfoMap);
    }

    /**
     * 业务项目：bsMap 中 "2" 为项目id，"bsDataTypeKey" 为数据类型，"bizItemInfoMap" 为项目信息，
     * "bsItemPropRelMap"、"bsItemPropDataTypeMap" 为循环项目的属性及其数据类型
     */
    private List<Long> setBizItemData(CalParamCacheInfo calParamInfo, List<String> bizItemCodeList) {
        List<Long> bizItemIdList = new ArrayList<>(10);
        Map<String, String> bsDataTypeMap = new HashMap<>(16);
        Map<String, Map<String, Object>> bizItemInfoMap = new HashMap<>(16);
        Map<String, List<String>> bsItemPropRelMap = new HashMap<>(16);
        Map<String, String> bsItemPropDataTypeMap = new HashMap<>(16);
        if (!bizItemCodeList.isEmpty()) {
            DynamicObject[] bizItems = new SWCDataServiceHelper("hsbs_bizitem").query(
                "id,name,uniquecode,classification,cycle,datatype", new QFilter[]{new QFilter("uniquecode", "in", bizItemCodeList)});
            List<Long> cycleItemIdList = new ArrayList<>(10);
            for (DynamicObject bizItem : bizItems) {
                String uniqueCode = bizItem.getString("uniquecode");
                bizItemIdList.add(bizItem.getLong("id"));
                // Only cycle business items have their properties loaded.
                if (bizItem.getBoolean("cycle")) {
                    cycleItemIdList.add(bizItem.getLong("id"));
                }
                bsDataTypeMap.put(uniqueCode, bizItem.getString("datatype.storagetype"));
                Map<String, Object> infoMap = new HashMap<>(4);
                infoMap.put("id", String.valueOf(bizItem.getLong("id")));
                infoMap.put("name", bizItem.getString("name"));
                infoMap.put("classification", bizItem.getString("classification"));
                bizItemInfoMap.put(uniqueCode, infoMap);
            }
            if (!cycleItemIdList.isEmpty()) {
                DynamicObject[] props = new SWCDataServiceHelper("hsbs_bizitemprop").query("id,bizitem,propuniquecode,datatype",
                    new QFilter[]{new QFilter("bizitem.id", "in", cycleItemIdList)});
                for (DynamicObject prop : props) {
                    // Properties are grouped by business item code. A property code shared by
                    // several items keeps the data type id of the last row, stored as text.
                    bsItemPropRelMap.computeIfAbsent(prop.getString("bizitem.uniquecode"), key -> new ArrayList<>(10))
                        .add(prop.getString("propuniquecode"));
                    bsItemPropDataTypeMap.put(prop.getString("propuniquecode"), String.valueOf(prop.getLong("datatype.id")));
                }
            }
        }
        // bsMap is always set, holding empty collections when no business item is referenced.
        Map<String, Object> bsMap = new HashMap<>(8);
        bsMap.put("2", bizItemIdList);
        bsMap.put("bsDataTypeKey", bsDataTypeMap);
        bsMap.put("bizItemInfoMap", bizItemInfoMap);
        bsMap.put("bsItemPropRelMap", bsItemPropRelMap);
        bsMap.put("bsItemPropDataTypeMap", bsItemPropDataTypeMap);
        calParamInfo.setBsMap(bsMap);
        return bizItemIdList;
    }

    /**
     * 保险福利映射：本次计算的薪酬项目取哪个保险项目的数据，按薪酬项目编码
     */
    private Map<String, InsuranceItemMapping> getInsuranceItemMap(List<Long> calItemIdList) {
        Map<String, InsuranceItemMapping> insuranceItemMap = new HashMap<>(16);
        // With no computed item, no mapping query is made.
        if (calItemIdList.isEmpty()) {
            return insuranceItemMap;
        }
        DynamicObject[] mappings = new SWCDataServiceHelper("hsbs_insuranceitemmap").query(
            "id,salaryitem,insuranceitem,method,withholdtype", new QFilter[]{new QFilter("salaryitem.id", "in", calItemIdList)});
        for (DynamicObject mapping : mappings) {
            InsuranceItemMapping itemMapping = new InsuranceItemMapping();
            itemMapping.setSalaryItemId(mapping.getLong("salaryitem.id"));
            itemMapping.setInsuranceItemId(mapping.getLong("insuranceitem.id"));
            itemMapping.setMethod(mapping.getString("method"));
            // An empty withholdtype becomes "all".
            itemMapping.setWithholdtype(SWCStringUtils.isEmpty(mapping.getString("withholdtype")) ? "all"
                : mapping.getString("withholdtype"));
            // Keyed by salary item code, so when one item has several mappings only the last is
            // kept.
            insuranceItemMap.put(mapping.getString("salaryitem.uniquecode"), itemMapping);
        }
        return insuranceItemMap;
    }

    /**
     * 薪酬累计项：公式引用或成员为本次计算的薪酬项目、业务项目的累计项，及其成员（按成员项目编码）；
     * 税后计算时另取成员为税前项目的累计项
     */
    private void setAccData(CalParamCacheInfo calParamInfo, List<String> accCodeList, List<Long> calItemIdList,
                            List<Long> bizItemIdList, List<Long> preTaxItemIdList) {
        List<AccInfo> accInfoList = new ArrayList<>(10);
        Map<String, AccInfo> preTaxAccMap = new HashMap<>(16);
        Map<String, List<AccMemberInfo>> accMemberMap = new HashMap<>(16);
        // One query finds accumulators that formulas name by code, or whose members are computed
        // salary items, found business items or pre-tax items.
        QFilter filter = new QFilter("uniquecode", "in", accCodeList);
        filter.or("memberentry.salaryitem.id", "in", calItemIdList);
        filter.or("memberentry.bizitem.id", "in", bizItemIdList);
        filter.or("memberentry.salaryitem.id", "in", preTaxItemIdList);
        DynamicObject[] accs = new SWCDataServiceHelper("hsbs_acc").query(
            "id,uniquecode,datatype,dataprecision,dataround,updatestrategy,memberentry", new QFilter[]{filter});
        Set<Long> calItemIdSet = new HashSet<>(calItemIdList);
        Set<Long> bizItemIdSet = new HashSet<>(bizItemIdList);
        for (DynamicObject acc : accs) {
            String accCode = acc.getString("uniquecode");
            // An accumulator belongs to this run if a formula names it, or if any member is a
            // computed salary item or a found business item. Having pre-tax items as members is
            // not enough on its own.
            boolean isCalAcc = accCodeList.contains(accCode);
            AccInfo accInfo = new AccInfo();
            accInfo.setId(acc.getLong("id"));
            accInfo.setDataTypeId(acc.getLong("datatype.id"));
            accInfo.setDataPrecisionId(acc.getLong("dataprecision.id"));
            accInfo.setDataRoundId(acc.getLong("dataround.id"));
            accInfo.setUpdateStrategy(acc.getString("updatestrategy"));
            List<AccMemberInfo> memberInfoList = new ArrayList<>(10);
            for (DynamicObject member : acc.getDynamicObjectCollection("memberentry")) {
                AccMemberInfo memberInfo = new AccMemberInfo();
                // Member type "1" is a salary item. Any other type is read as a business item.
                boolean isSalaryItem = "1".equals(member.getString("membertype"));
                String memberCode = isSalaryItem ? member.getString("salaryitem.uniquecode") : member.getString("bizitem.uniquecode");
                isCalAcc = isCalAcc || (isSalaryItem ? calItemIdSet.contains(member.getLong("salaryitem.id"))
                    : bizItemIdSet.contains(member.getLong("bizitem.id")));
                // Each member keeps the accumulator code and the key accCode#memberCode, for
                // example A01#S02.
                memberInfo.setUniqueCode(accCode);
                memberInfo.setMemberKey(accCode + "#" + memberCode);
                memberInfo.setMemberType(member.getString("membertype"));
                memberInfo.setSlUniqueCode(member.getString("salaryitem.uniquecode"));
                memberInfo.setBsUniqueCode(member.getString("bizitem.uniquecode"));
                memberInfo.setPercentFixVal(member.getBigDecimal("percentfixval"));
                memberInfo.setOperator(member.getString("operator"));
                memberInfo.setUsed(true);
                memberInfoList.add(memberInfo);
            }
            accInfo.setMemberInfoList(memberInfoList);
            // Accumulators reached only through pre-tax items go to preTaxAccMap, which AccService
            // adds in after-tax runs. Their members are not put in accMemberMap.
            if (!isCalAcc) {
                preTaxAccMap.put(accCode, accInfo);
                continue;
            }
            accInfoList.add(accInfo);
            // Keyed by the member's own item code, so an item feeding two accumulators has two
            // entries in its list.
            for (AccMemberInfo memberInfo : memberInfoList) {
                String memberCode = "1".equals(memberInfo.getMemberType()) ? memberInfo.getSlUniqueCode() : memberInfo.getBsUniqueCode();
                accMemberMap.computeIfAbsent(memberCode, key -> new ArrayList<>(10)).add(memberInfo);
            }
        }
        calParamInfo.setAccInfoList(accInfoList);
        calParamInfo.setPreTaxAccMap(preTaxAccMap);
        calParamInfo.setAccMemberMap(accMemberMap);
    }

    /**
     * A null or empty function list skips the helper and gives an empty map.
     */
    private Map<String, String> getFuncMap(List<String> funcCodeList) {
        return funcCodeList == null || funcCodeList.isEmpty() ? new HashMap<>(0) : CalOperationHelper.getFuncMap(funcCodeList);
    }

    /**
     * Adds the six non-salary reference fields. Salary item references are handled by the caller
     * through slItemRelMap.
     */
    private void addFormulaDepends(DynamicObject formula, Map<String, List<String>> dependMap) {
        for (String field : new String[]{BIZ_ITEMS, FETCH_ITEMS, SUPPORT_ITEMS, DATA_GRADES, FUNCS, ACC_ITEMS}) {
            CalOperationHelper.addItemCodeToList(formula.getString(field),
                dependMap.computeIfAbsent(field, key -> new ArrayList<>(10)));
        }
    }

    /**
     * Keeps first-seen order and skips codes already present in the target list.
     */
    private void addCodes(List<String> codeList, List<String> targetList) {
        for (String code : codeList) {
            if (!targetList.contains(code)) {
                targetList.add(code);
            }
        }
    }

    /**
     * Only the name and executable code go into the cached formula. The formula id is kept in
     * formulaItemRelMap.
     */
    private FormulaVO toFormulaVO(DynamicObject formula) {
        FormulaVO formulaVO = new FormulaVO();
        formulaVO.setName(formula.getString("name"));
        formulaVO.setExecuteCode(formula.getString("executecode"));
        return formulaVO;
    }

    private SalaryItemVO toSalaryItemVO(DynamicObject item) {
        SalaryItemVO itemVO = new SalaryItemVO();
        itemVO.setId(item.getLong("id"));
        itemVO.setName(item.getString("name"));
        itemVO.setUniqueCode(item.getString("uniquecode"));
        itemVO.setShowType(item.getString("datatype.storagetype"));
        itemVO.setDataLength(item.getInt("datalength"));
        itemVO.setScale(ItemDataUtils.getScal(item.getLong("dataprecision.id")));
        itemVO.setDataroundId(item.getLong("dataround.id"));
        return itemVO;
    }

    /**
     * Ids come in query order, not in the order of the codes, and codes with no row are dropped.
     */
    private List<Long> getIdList(String entityName, List<String> uniqueCodeList) {
        List<Long> idList = new ArrayList<>(uniqueCodeList.size());
        for (DynamicObject row : new SWCDataServiceHelper(entityName).queryOriginalCollection("id",
            new QFilter[]{new QFilter("uniquecode", "in", uniqueCodeList)})) {
            idList.add(row.getLong("id"));
        }
        return idList;
    }

    /**
     * An empty id collection returns an empty map without a query. The LinkedHashMap keeps query
     * order, and a repeated id keeps only the last row.
     */
    private Map<Long, DynamicObject> queryMap(String entityName, String fields, Collection<Long> idCollection) {
        Map<Long, DynamicObject> rowMap = new LinkedHashMap<>(16);
        if (idCollection.isEmpty()) {
            return rowMap;
        }
        for (DynamicObject row : new SWCDataServiceHelper(entityName).query(fields, new QFilter[]{new QFilter("id", "in", idCollection)})) {
            rowMap.put(row.getLong("id"), row);
        }
        return rowMap;
    }
}
