/*
 * Runs the salary-item formula calculation for one calculation person at a time and appends what
 * it produces to a shared BatchCalResultParamVO. Callers first hand over per-person maps through
 * the setters, all keyed by calculation person id, then call salaryItemCal for each person. For
 * each person, salaryItemCal rejects a person with no valid salary items, optionally runs a
 * conversion formula pass that yields per-date-range proration ratios, loads the person's
 * parameters, constants and ratios into the main formula engine, and calculates. Results, fetched
 * values, constants, messages, business-item links and account details become value objects in the
 * batch, or a failure record is appended instead.
 */
package kd.swc.hscs.business.cal.helper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.salaryitem.filter.GetValidSalaryItemInSalaryFileService;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.business.cal.utils.CalReportUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;
import kd.swc.hscs.common.vo.CalMessage;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.CalResultItemRel;
import kd.swc.hscs.common.vo.CalResultVO;
import kd.swc.hscs.common.vo.ProrationRuleVO;
import kd.swc.hscs.common.vo.SalaryItemVO;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;

import org.apache.commons.collections.MapUtils;

/**
 * The instance keeps state across persons: per-person entries are looked up by person id on each
 * call, and formulaConsumeTimeMap gains one entry per successfully calculated person.
 */
public class SalaryCalServiceHelper {
    private static final Log logger = LogFactory.getLog(SalaryCalServiceHelper.class);

    /**
     * Batch-wide parameters; its CalParamCacheInfo supplies the period dates, constants, save
     * list, fetch-item metadata and record flags read by almost every method here.
     */
    private CalParamVO calParamVO;

    /**
     * Person id to fetched parameter values for the whole period; setCalValueToFormulaItemParam
     * removes keys from the map that the engine returns from getParams once it has used them.
     */
    private Map<Long, Map<String, Object>> itemParamMap;

    /**
     * Person id to date-range key to parameter values for that range. Range keys are split on "@"
     * into a start and an end date in yyyy-MM-dd form.
     */
    private Map<Long, Map<String, Map<String, Object>>> itemSectionParamMap;

    /**
     * Person id to the section map for the main engine. It has no null default and must be set,
     * because containsKey on it decides whether the main engine runs in section mode.
     */
    private Map<Long, Map<String, List<String>>> itemSectionMap;

    /**
     * Person id to salary item unique code to date-range key to sectioned result, handed to the
     * main engine as its item section result map.
     */
    private Map<Long, Map<String, Map<String, Object>>> slItemSectionResultMap;

    /**
     * Person id to salary item unique code to whole-period result, handed to the main engine as
     * its result map.
     */
    private Map<Long, Map<String, Object>> slItemResultMap;

    /**
     * Person id to constant-item values computed for that person; these override the cached
     * constant values of the same key before calculation.
     */
    private Map<Long, Map<String, Object>> spItemCalResultMap;

    /**
     * Person id to the data-reader values given to both engines. It has no null default, so it
     * must be set before any calculation.
     */
    private Map<Long, Map<String, Object>> allDataReaderDataMap;

    /**
     * Person id to date-range key to item key to the CalResultItem template that is filled with
     * the fetched value after calculation.
     */
    private Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap;

    /**
     * Person id to account details, handed to the main engine and later filtered by
     * cleanDataForAccDetails.
     */
    private Map<Long, Map<String, AccDetailsVO>> allAccDetailsMap;

    /**
     * 转换项目段
     */
    private Map<Long, Map<String, List<String>>> calConvertSectionMap;

    // 薪酬项目按照日期段的转换占比规则
    private Map<Long, Map<String, Map<String, ProrationRuleVO>>> slItemConvertRelMap;

    /**
     * Person id to salary item unique code to date-range key to the proration index stored on
     * results and business-item links; a missing entry falls back to index 0 or leaves the index
     * unset.
     */
    private Map<Long, Map<String, Map<String, Integer>>> slItemProrationIndexMap;

    /**
     * Person id to the engine's consume-time map, recorded only after a successful calculate.
     */
    private Map<Long, Map<String, Long>> formulaConsumeTimeMap;

    /**
     * Used only to tag the error log written when the main calculation fails.
     */
    private String traceId;

    /**
     * Only formulaConsumeTimeMap is created here. Every other map comes through a setter, and the
     * ones whose setters have no null default must be given before salaryItemCal runs.
     */
    public SalaryCalServiceHelper(CalParamVO calParamVO, String traceId) {
        this.calParamVO = calParamVO;
        this.traceId = traceId;
        formulaConsumeTimeMap = new HashMap<>(16);
    }

    /**
     * Every return path appends a CalRecordVO for calPersonId to batchResultVO: a failure record
     * when no valid items exist or proration fails, otherwise the record filled in by calculate.
     * calType only chooses the wording of the empty-items message.
     */
    public void salaryItemCal(FormulaParse formulaCalImpl, Long calPersonId,
        HashMap<Long, HashSet<String>> calPersonSLItemRelMap, String calType, FormulaParse convertFormulaCalImpl,
        BatchCalResultParamVO batchResultVO) {
        CalRecordVO calRecord = new CalRecordVO();
        calRecord.setCalPersonId(String.valueOf(calPersonId));

        // A person missing from calPersonSLItemRelMap is treated the same as one with an empty set
        // and is failed without running any formula.
        HashSet<String> validSLUniqueCodeSet = calPersonSLItemRelMap.get(calPersonId);
        if (null == validSLUniqueCodeSet || validSLUniqueCodeSet.isEmpty()) {
            String msg = getErrorMsg(calType);

            calRecord.setFailMsg(msg);
            // Status "2" marks a failure here and in the other failure paths; fail type "4" is
            // used only for this empty-intersection case, while formula errors use fail type "3".
            calRecord.setCalStatus("2");
            calRecord.setFailType("4");
            calRecord.setErrorElement("-");
            batchResultVO.getCalRecordList().add(calRecord);
            return;
        }

        CalParamCacheInfo calParamCacheInfo = calParamVO.getCalParamMap();

        // 计算转换项目
        Map<String, Map<String, BigDecimal>> proportionMap = new HashMap<>(16);
        // Proration runs first because the ratios it puts into proportionMap are handed to the
        // main engine. A false result means the failure record has already been added, so the
        // person is skipped.
        if (!calItemProrationValue(convertFormulaCalImpl, proportionMap, calPersonId, batchResultVO)) {
            return;
        }

        List<String> spItemUniqueCodeList = calParamCacheInfo.getSpUniqueCodeList();
        Map<String, Object> spItemMap = calParamCacheInfo.getSpMap();
        Map<String, CalResultItem> spItemResultMap = calParamCacheInfo.getSpResultMap();

        Map<String, Object> spItemTempMap = null;
        if (null != spItemMap) {
            // A new map is built so that this person's overrides do not change the cached constant
            // map shared by all persons. For example, if the cache holds SP_A=100 and this
            // person's computed SP_A is 120, the engine sees 120 and the cache keeps 100.
            spItemTempMap = new HashMap<>(spItemMap);

            // spItemCalResultMap must have been set by this point whenever the cache has
            // constants, since get is called on it without a null check.
            Map<String, Object> tempSpMap = spItemCalResultMap.get(calPersonId);
            if (null != tempSpMap) {
                // 本次计算的自算项目替换常量项目里面的值
                spItemTempMap.putAll(tempSpMap);
            }
        }

        // If the cache holds no constants, spItemTempMap stays null and the engine gets a null
        // constant map.
        setFormulaCalImplProp(formulaCalImpl, calPersonId, spItemUniqueCodeList, spItemTempMap, validSLUniqueCodeSet,
            proportionMap);

        calculate(formulaCalImpl, calPersonId, batchResultVO, calRecord, spItemResultMap);
    }

    /**
     * Returns true when there is nothing to convert or all ratios were computed, and false after
     * appending a fail-type "3" record when any step throws. For every (item, date range) pair
     * that has a ProrationRuleVO, it divides the conversion engine's numerator result by its
     * denominator result for that range and stores the quotient in proportionMap[item][range].
     */
    private boolean calItemProrationValue(FormulaParse convertFormulaCalImpl,
        Map<String, Map<String, BigDecimal>> proportionMap, Long calPersonId, BatchCalResultParamVO batchResultVO) {
        // When a conversion engine is passed, calConvertSectionMap must be non-null. A person
        // without conversion sections skips the conversion pass and gets an empty proportionMap.
        if (null == convertFormulaCalImpl || calConvertSectionMap.get(calPersonId) == null) {
            return true;
        }
        try {
            setConvertFormulaCalImplProp(convertFormulaCalImpl, calPersonId);
            // Conversion results are read from getItemSectionResultMap below, keyed by the
            // numerator or denominator id as a string and then by date range.
            convertFormulaCalImpl.calculate();

            Map<String, Map<String, Object>> itemSectionResultMap = convertFormulaCalImpl.getItemSectionResultMap();
            Map<String, Map<String, ProrationRuleVO>> itemConvertRuleMap = slItemConvertRelMap.get(calPersonId);
            // 薪酬项目是否转换需要看itemConvertRuleMap是否有值
            if (null == itemConvertRuleMap || itemConvertRuleMap.size() == 0) {
                // The conversion formulas have still run at this point, but no ratios are produced
                // when the person has no proration rules.
                return true;
            }

            Map<String, SalaryItemVO> uniqueCodeMap = calParamVO.getUniqueCodeMap();
            ProrationRuleVO prorationRule;
            Map<String, Object> itemResultMap;
            BigDecimal numerator;
            BigDecimal denominator;
            BigDecimal value;
            Map<String, BigDecimal> dateRangeMap;
            // The outer key is the salary item unique code and the inner key is the date-range
            // key; both are reused as the keys of proportionMap.
            for (Map.Entry<String, Map<String, ProrationRuleVO>> entry : itemConvertRuleMap.entrySet()) {
                for (Map.Entry<String, ProrationRuleVO> temp : entry.getValue().entrySet()) {
                    prorationRule = temp.getValue();

                    // A formula with no sectioned result at all is reported by item name.
                    // uniqueCodeMap must contain the item's unique code, or building the message
                    // itself throws.
                    itemResultMap = itemSectionResultMap.get(prorationRule.getNumeratorId().toString());
                    if (null == itemResultMap) {
                        // 计算薪酬项目“{0}”的占比时，分子公式未算出值。
                        String noNumeratorMsg = ResManager.loadKDString("计算薪酬项目“{0}”的占比时，分子公式未算出值。",
                            "SalaryCalServiceHelper_3", "swc-hscs-business",
                            uniqueCodeMap.get(entry.getKey()).getName());
                        throw new KDBizException(noNumeratorMsg);
                    }
                    // The value is cast straight to BigDecimal, so the conversion formulas must
                    // produce BigDecimal section results.
                    numerator = (BigDecimal)itemResultMap.get(temp.getKey());
                    itemResultMap = itemSectionResultMap.get(prorationRule.getDenominatorId().toString());
                    if (null == itemResultMap) {
                        // 计算薪酬项目“{0}”的占比时，分母公式未计算出值。
                        String noDenominatorMsg = ResManager.loadKDString("计算薪酬项目“{0}”的占比时，分母公式未计算出值。",
                            "SalaryCalServiceHelper_4", "swc-hscs-business",
                            uniqueCodeMap.get(entry.getKey()).getName());
                        throw new KDBizException(noDenominatorMsg);
                    }
                    denominator = (BigDecimal)itemResultMap.get(temp.getKey());
                    // compareTo is used rather than equals so that zero at any scale, such as
                    // 0.00, is rejected before the division.
                    if (BigDecimal.ZERO.compareTo(denominator) == 0) {
                        // 计算薪酬项目“{0}”的占比时，分母公式计算值为0。
                        String noDenominatorMsg = ResManager.loadKDString("计算薪酬项目“{0}”的占比时，分母公式计算值为0。",
                            "SalaryCalServiceHelper_5", "swc-hscs-business",
                            uniqueCodeMap.get(entry.getKey()).getName());
                        throw new KDBizException(noDenominatorMsg);
                    }
                    // Scale and rounding come from the rule's precision and rounding ids through
                    // ItemDataUtils. For example, if they resolve to scale 4 with half-up
                    // rounding, a numerator of 10 and a denominator of 30 give 0.3333.
                    value = numerator.divide(denominator,
                        ItemDataUtils.getScal(prorationRule.getDataPrecisionId().longValue()),
                        ItemDataUtils.getRoundingMode(prorationRule.getDataRoundId().longValue()));

                    // getOrDefault followed by put makes sure a newly created inner map is stored,
                    // so later ranges of the same item add to it.
                    dateRangeMap = proportionMap.getOrDefault(entry.getKey(), new HashMap<>(16));
                    dateRangeMap.put(temp.getKey(), value);
                    proportionMap.put(entry.getKey(), dateRangeMap);
                }
            }

            return true;
        } catch (Exception ex) {
            // Any exception from configuring, calculating or dividing ends up here, including the
            // KDBizException messages built above, which then become the failure message.
            logger.error(
                "cal convert value error,calPersonId = {},calBatchId={},dateRange = {},uniqueCode={},errorMsg = {}",
                calPersonId, calParamVO.getCalBatchId(), convertFormulaCalImpl.getCurrentSectionKey(),
                convertFormulaCalImpl.getSalaryItemUniqueCode(), ex.getMessage());
            CalUtils.printLog("itemSectionParamMap =>", itemSectionParamMap.get(calPersonId));
            logger.error(ex);
            String msg = ex.getMessage();
            if (null == msg) {
                msg = ResManager.loadKDString("计算薪酬项目分段占比失败，未知异常。", "SalaryCalServiceHelper_0", "swc-hscs-business");
            }

            // A new record is built here because salaryItemCal's own record is not passed in.
            // Returning false makes salaryItemCal stop without adding another record.
            CalRecordVO calRecord = new CalRecordVO();
            calRecord.setCalPersonId(String.valueOf(calPersonId));
            calRecord.setFailMsg(msg);
            calRecord.setCalStatus("2");
            calRecord.setFailType("3");
            calRecord.setErrorElement("-");
            batchResultVO.getCalRecordList().add(calRecord);

            return false;
        }
    }

    /**
     * Configures the conversion engine for one person. It reuses the person's parameters, section
     * parameters and data-reader values, but gives it fresh result, section result, proportion,
     * message and relation maps, so conversion output does not mix with the main calculation's
     * maps.
     */
    private void setConvertFormulaCalImplProp(FormulaParse convertFormulaCalImpl, Long calPersonId) {
        convertFormulaCalImpl.setParams(itemParamMap.get(calPersonId));
        convertFormulaCalImpl.setSectionParamMap(itemSectionParamMap.get(calPersonId));
        convertFormulaCalImpl.setResultMap(new HashMap<>(16));
        convertFormulaCalImpl.setItemSectionResultMap(new HashMap<>(16));
        convertFormulaCalImpl.setProportionMap(new HashMap<>(16));
        // The conversion engine evaluates the person's conversion sections instead of the main
        // item sections.
        convertFormulaCalImpl.setItemSectionMap(calConvertSectionMap.get(calPersonId));

        convertFormulaCalImpl.setDataReaderDataMap(allDataReaderDataMap.get(calPersonId));

        convertFormulaCalImpl.setCalPersonId(calPersonId);
        convertFormulaCalImpl.setCalTaskId(Long.valueOf(calParamVO.getCalTaskId()));
        convertFormulaCalImpl.setCalRecordId(Long.valueOf(calParamVO.getRecordId()));

        CalParamCacheInfo calParamInfo = calParamVO.getCalParamMap();
        Map<String, Object> dmCacheMap = calParamInfo.getDmMap();
        // The dimension map is set only when the cache has a non-empty one; otherwise whatever the
        // engine already holds is left in place.
        if (null != dmCacheMap && dmCacheMap.size() > 0) {
            convertFormulaCalImpl.setDmMap(dmCacheMap);
        }

        Map<String, Object> calTaskMap = calParamInfo.getCalTaskMap();
        if (null != calTaskMap && calTaskMap.size() > 0) {
            Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
            Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
            // A date string that cannot be parsed is logged and passed on as a null exratedate
            // instead of failing the person.
            Date exratedate = null;
            try {
                exratedate = SWCDateTimeUtils.parseDate((String)calTaskMap.get("exratedate"), "yyyy-MM-dd");
            } catch (ParseException e) {
                logger.error("exratedate formate error!");
            }
            Map<String, Object> calTaskDataMap = new HashMap<>(16);
            calTaskDataMap.put("calCurrencyId", calCurrencyId);
            calTaskDataMap.put("exratetableId", exratetableId);
            calTaskDataMap.put("exratedate", exratedate);
            calTaskDataMap.put("startDate", calParamInfo.getStartDate());
            calTaskDataMap.put("endDate", calParamInfo.getEndDate());
            convertFormulaCalImpl.setCalTaskDataMap(calTaskDataMap);
        }

        convertFormulaCalImpl.setFetchItemConfigMap(calParamInfo.getFetchItemConfigMap());
        convertFormulaCalImpl.setFtItemCodeList(calParamInfo.getFetchItemCodeList());
        // Section and proration modes are both switched on for the conversion pass, unlike the
        // main engine, where proration is off and section mode depends on itemSectionMap.
        convertFormulaCalImpl.setSection(true);
        convertFormulaCalImpl.setCalProration(true);
        convertFormulaCalImpl.setMessageMap(new LinkedHashMap<>(16));
        // The default section is the single date range spanning the whole period, built by
        // CalUtils.getDataRange from the cache's start and end dates.
        convertFormulaCalImpl.setDefaultSectionList(
            Collections.singletonList(CalUtils.getDataRange(calParamInfo.getStartDate(), calParamInfo.getEndDate())));
        convertFormulaCalImpl.setSlAndBsItemRelMap(new HashMap<>(16));
        convertFormulaCalImpl.setFormulaConsumeTiemMap(new HashMap<>(16));
    }

    /**
     * Only the exact calType "preTaxCal" selects the pre-tax/after-tax wording; any other value,
     * including null, selects the general message.
     */
    private String getErrorMsg(String calType) {
        String msg;
        if ("preTaxCal".equals(calType)) {
            // 适用资格组与计算规则中税前/税后的薪酬项目交集为空。
            msg = ResManager.loadKDString("适用资格组与计算规则中税前/税后的薪酬项目交集为空。", "SalaryCalServiceHelper_2",
                "swc-hscs-business");
        } else {
            // 适用资格组与计算规则中的薪酬项目交集为空。
            msg = ResManager.loadKDString("适用资格组与计算规则中的薪酬项目交集为空。", "SalaryCalServiceHelper_1",
                "swc-hscs-business");
        }
        return msg;
    }

    /**
     * Configures the main engine for one person. Unlike the conversion setup, its result and
     * section result maps are the map objects held in slItemResultMap and slItemSectionResultMap
     * for the person, not new maps. The proportions come from calItemProrationValue, and the
     * constants come from the merged copy built in salaryItemCal.
     */
    private void setFormulaCalImplProp(FormulaParse formulaCalImpl, Long calPersonId,
        List<String> spItemUniqueCodeList, Map<String, Object> spItemMap, HashSet<String> uniqueCodeSet,
        Map<String, Map<String, BigDecimal>> proportionMap) {
        CalParamCacheInfo calParamInfo = calParamVO.getCalParamMap();
        formulaCalImpl.setParams(itemParamMap.get(calPersonId));
        formulaCalImpl.setSectionParamMap(itemSectionParamMap.get(calPersonId));
        formulaCalImpl.setResultMap(slItemResultMap.get(calPersonId));
        formulaCalImpl.setItemSectionResultMap(slItemSectionResultMap.get(calPersonId));
        formulaCalImpl.setProportionMap(proportionMap);
        formulaCalImpl.setItemSectionMap(itemSectionMap.get(calPersonId));
        formulaCalImpl.setUniqueCodeMap(calParamVO.getUniqueCodeMap());

        // 本次使用到的常量薪酬项目
        formulaCalImpl.setSpItemList(spItemUniqueCodeList);
        formulaCalImpl.setSpItemMap(spItemMap);
        formulaCalImpl.setSpItemInfoMap(calParamInfo.getSpItemInfoMap());
        formulaCalImpl.setValidUniqueCodeSet(uniqueCodeSet);

        formulaCalImpl.setDataReaderDataMap(allDataReaderDataMap.get(calPersonId));

        formulaCalImpl.setCalPersonId(calPersonId);
        formulaCalImpl.setCalTaskId(Long.valueOf(calParamVO.getCalTaskId()));
        formulaCalImpl.setCalRecordId(Long.valueOf(calParamVO.getRecordId()));

        formulaCalImpl.setAccDetailsMap(allAccDetailsMap.get(calPersonId));
        formulaCalImpl.setAccMemberMap(calParamVO.getAccMemberMap());
        // The used business-item map is explicitly cleared to null on every call, so nothing set
        // by a previous person carries over.
        formulaCalImpl.setUsedBsItemMap(null);
        formulaCalImpl.setSlItemRelMap(calParamInfo.getSlItemRelMap());
        Map<String, Object> dmCacheMap = calParamInfo.getDmMap();
        if (null != dmCacheMap && dmCacheMap.size() > 0) {
            formulaCalImpl.setDmMap(dmCacheMap);
        }

        Map<String, Object> calTaskMap = calParamInfo.getCalTaskMap();
        if (null != calTaskMap && calTaskMap.size() > 0) {
            Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
            Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
            Date exratedate = null;
            try {
                exratedate = SWCDateTimeUtils.parseDate((String)calTaskMap.get("exratedate"), "yyyy-MM-dd");
            } catch (ParseException e) {
                logger.error("setFormulaCalImplProp exratedate formate error!");
            }
            Map<String, Object> calTaskDataMap = new HashMap<>(16);
            calTaskDataMap.put("calCurrencyId", calCurrencyId);
            calTaskDataMap.put("exratetableId", exratetableId);
            calTaskDataMap.put("exratedate", exratedate);
            calTaskDataMap.put("startDate", calParamInfo.getStartDate());
            calTaskDataMap.put("endDate", calParamInfo.getEndDate());
            formulaCalImpl.setCalTaskDataMap(calTaskDataMap);
        }

        formulaCalImpl.setFetchItemConfigMap(calParamInfo.getFetchItemConfigMap());
        formulaCalImpl.setFtItemCodeList(calParamInfo.getFetchItemCodeList());
        // Section mode is on only when the person has an entry in itemSectionMap, even if that
        // entry is empty.
        if (itemSectionMap.containsKey(calPersonId)) {
            formulaCalImpl.setSection(true);
        } else {
            formulaCalImpl.setSection(false);
        }
        // Proration formulas are not evaluated in the main pass; the ratios already computed are
        // supplied through setProportionMap instead.
        formulaCalImpl.setCalProration(false);
        formulaCalImpl.setMessageMap(new LinkedHashMap<>(16));
        formulaCalImpl.setDefaultSectionList(
            Collections.singletonList(CalUtils.getDataRange(calParamInfo.getStartDate(), calParamInfo.getEndDate())));
        formulaCalImpl.setSlAndBsItemRelMap(new HashMap<>(16));
        formulaCalImpl.setFormulaConsumeTiemMap(new HashMap<>(16));
    }

    /**
     * Makes a two-level copy of the section results: new outer and inner maps holding the same
     * value objects. calculate takes this copy before the engine runs so it can later tell which
     * (item, date range) results existed beforehand.
     */
    private Map<String, Map<String, Object>> copyItemSectionResultMap(
        Map<String, Map<String, Object>> itemSectionResultMap) {
        // A null input is not handled here and would throw, which calculate's catch turns into a
        // failure record.
        Map<String, Map<String, Object>> resultCoverMap = new HashMap<>(itemSectionResultMap.size());
        if (itemSectionResultMap.size() == 0) {
            return resultCoverMap;
        }
        Map<String, Object> tempMap = null;
        for (Map.Entry<String, Map<String, Object>> itemEntry : itemSectionResultMap.entrySet()) {
            tempMap = resultCoverMap.getOrDefault(itemEntry.getKey(), new HashMap<>(16));
            for (Map.Entry<String, Object> entry : itemEntry.getValue().entrySet()) {
                tempMap.put(entry.getKey(), entry.getValue());
            }
            resultCoverMap.put(itemEntry.getKey(), tempMap);
        }

        return resultCoverMap;
    }

    /**
     * Runs the main engine and, if it succeeds, converts its outputs into batch entries and marks
     * the record with status "1". Any exception appends the record as a fail-type "3" failure with
     * an error element from CalReportUtils. Everything is collected into local lists first, so an
     * exception raised before the batch lists are filled leaves only the failure record in the
     * batch.
     */
    private void calculate(FormulaParse formulaCalImpl, Long calPersonId, BatchCalResultParamVO batchResultVO,
        CalRecordVO calRecord, Map<String, CalResultItem> spItemResultMap) {
        List<String> needSaveSalaryItemList = calParamVO.getCalParamMap().getNeedSaveSalaryItemList();
        try {
            // The copy must be taken before calculate, because the engine writes into the same
            // section result map it was given.
            Map<String, Map<String, Object>> resultCoverMap = copyItemSectionResultMap(
                formulaCalImpl.getItemSectionResultMap());

            formulaCalImpl.calculate();

            CalResultVO calResult;
            SalaryItemVO tempSalaryItem;
            List<CalResultVO> calResultList = new ArrayList<>(10);
            Map<String, SalaryItemVO> uniqueCodeMap = calParamVO.getUniqueCodeMap();

            Map<String, Object> calResultMap = formulaCalImpl.getResultMap();
            // Whole-period results become CalResultVOs covering the full period with proration
            // index 0. Items missing from uniqueCodeMap or from the save list are dropped.
            for (Map.Entry<String, Object> entry : calResultMap.entrySet()) {
                tempSalaryItem = uniqueCodeMap.get(entry.getKey());
                // 根据参数设置过滤掉不需要保存的薪酬项目
                if (null != tempSalaryItem && needSaveSalaryItemList.contains(tempSalaryItem.getUniqueCode())) {
                    calResult = new CalResultVO();
                    calResult.setCalPersonId(calPersonId);
                    calResult.setSalaryItemId(tempSalaryItem.getId());
                    calResult.setDataShowType(tempSalaryItem.getShowType());
                    calResult.setStartDate(calParamVO.getCalParamMap().getStartDate());// 计算期间
                    calResult.setEndDate(calParamVO.getCalParamMap().getEndDate());

                    calResult.setProrationIndex(0);
                    dealDataScal(tempSalaryItem, entry.getValue(), calResult);
                    calResultList.add(calResult);
                }
            }
            // Section results are added after the whole-period ones, each with its own date range,
            // proration ratio and result-cover flag.
            calResultList.addAll(getItemSectionResultList(formulaCalImpl, calPersonId, resultCoverMap));
            Map<String, Object> params = formulaCalImpl.getParams();
            Map<String, Object> spItemMap = formulaCalImpl.getSpItemMap();
            Map<String, Map<String, Object>> sectionParamMap = formulaCalImpl.getSectionParamMap();

            // This call removes used keys from the parameter and section-parameter maps returned
            // by the engine, so it must run after every other read of those maps.
            List<CalResultItem> calResultItemList =
                setCalValueToFormulaItemParam(calPersonId, params, spItemMap, spItemResultMap, sectionParamMap);
            calRecord.setCalStatus("1");

            List<CalMessage> calMessageList = getCalMessageList(formulaCalImpl.getMessageMap(), calPersonId);
            List<CalResultItemRel> calResultItemRelList =
                getCalResultItemRelList(formulaCalImpl.getSlAndBsItemRelMap(), calPersonId);

            // 计算结果
            batchResultVO.getCalRecordList().add(calRecord);
            batchResultVO.getCalResultItemList().addAll(calResultItemList);
            batchResultVO.getCalResultList().addAll(calResultList);
            batchResultVO.getCalMessageList().addAll(calMessageList);
            batchResultVO.getCalResultItemRelList().addAll(calResultItemRelList);
            batchResultVO.getAccDetailsList().addAll(cleanDataForAccDetails(formulaCalImpl.getAccDetailsMap()));

            // Only successful persons get a consume-time entry; a failed person keeps any earlier
            // entry.
            formulaConsumeTimeMap.put(calPersonId, formulaCalImpl.getFormulaConsumeTiemMap());
        } catch (Exception ex) {
            logger.error(ex);
            logger.error("cal error,traceId = {},calPersonId = {},errorMsg = {}", traceId, calPersonId, ex.getMessage());
            String msg = ex.getMessage();
            if (null == msg) {
                msg = ResManager.loadKDString("计算失败：未知异常。", "CalculationService_4", "swc-hscs-business");
            }
            // The "3" passed here matches the fail type set on the record below.
            String errorElement = CalReportUtils.getErrorElement("3", formulaCalImpl);

            calRecord.setFailMsg(msg);
            calRecord.setCalStatus("2");
            calRecord.setFailType("3");
            calRecord.setErrorElement(errorElement);

            batchResultVO.getCalRecordList().add(calRecord);
        }
    }

    /**
     * Builds one CalResultItemRel per (salary item, date range, business item code) kept by the
     * record flags. It returns an empty list when there are no links or when neither business nor
     * attendance data is to be recorded.
     */
    private List<CalResultItemRel> getCalResultItemRelList(Map<String, Map<String, Set<String>>> slAndBsItemRelMap,
        long calPersonId) {
        if (null == slAndBsItemRelMap || slAndBsItemRelMap.size() == 0) {
            return new ArrayList<>(0);
        }
        CalParamCacheInfo calParamInfo = calParamVO.getCalParamMap();
        // 如果没有设置记录业务数据与假勤数据，那么直接返回
        if (!calParamInfo.isRecordAttBizData() && !calParamInfo.isRecordBizData()) {
            return new ArrayList<>(0);
        }

        Map<String, Object> bsDataMap = calParamInfo.getBsMap();
        // bizItemInfoMap must contain every business code the engine reports, because its entry's
        // classification and id are read without a null check.
        Map<String, Map<String, Object>> bizItemInfoMap =
            (Map<String, Map<String, Object>>)bsDataMap.get("bizItemInfoMap");

        Map<String, SalaryItemVO> uniqueCodeMap = calParamVO.getUniqueCodeMap();
        Map<String, Map<String, Integer>> prorationIndexMap = slItemProrationIndexMap.get(calPersonId);
        Map<String, Integer> dateRangeMap = null;
        SalaryItemVO tempItem = null;
        CalResultItemRel rel = null;
        int prorationIndex = 0;
        Map<String, Object> tempBsMap = null;

        List<CalResultItemRel> calResultItemRelList = new ArrayList<>(10);
        for (Map.Entry<String, Map<String, Set<String>>> slItemEntry : slAndBsItemRelMap.entrySet()) {
            // dateRangeMap is reset for each item so that indexes from the previous item are never
            // reused.
            if (null != prorationIndexMap) {
                dateRangeMap = prorationIndexMap.get(slItemEntry.getKey());
            } else {
                dateRangeMap = null;
            }

            tempItem = uniqueCodeMap.get(slItemEntry.getKey());
            for (Map.Entry<String, Set<String>> dateRangeEntry : slItemEntry.getValue().entrySet()) {
                // A date range with no stored index is linked with proration index 0.
                if (null != dateRangeMap && dateRangeMap.containsKey(dateRangeEntry.getKey())) {
                    prorationIndex = dateRangeMap.get(dateRangeEntry.getKey());
                } else {
                    prorationIndex = 0;
                }
                for (String bsCode : dateRangeEntry.getValue()) {
                    tempBsMap = bizItemInfoMap.get(bsCode);
                    // Classification "0" is kept only when business data is recorded, "1" only
                    // when attendance data is recorded, and any other classification always. For
                    // example, with business on and attendance off, codes classed "0" and "2" are
                    // kept and "1" is dropped.
                    if ((calParamInfo.isRecordBizData() || !"0".equals(tempBsMap.get("classification")))
                        && (calParamInfo.isRecordAttBizData() || !"1".equals(tempBsMap.get("classification")))) {
                        // The business item id is stored as a String in the info map and parsed to
                        // Long here, so a non-numeric id throws.
                        Long bsItemId = Long.valueOf((String)tempBsMap.get("id"));
                        rel = new CalResultItemRel();
                        rel.setCalPersonId(calPersonId);
                        // tempItem comes from uniqueCodeMap by the salary item key, so every
                        // linked item must be present there.
                        rel.setSalaryItemId(tempItem.getId());
                        rel.setProrationIndex(prorationIndex);
                        rel.setBizItemId(bsItemId);
                        calResultItemRelList.add(rel);
                    }
                }
            }
        }
        return calResultItemRelList;
    }

    /**
     * Turns each message of each formula key into its own CalMessage. The formula id comes from
     * formulaItemRelMap and is null for a key missing there. A null or empty message map gives an
     * empty list.
     */
    private List<CalMessage> getCalMessageList(Map<String, List<String>> messageMap, Long calPersonId) {
        List<CalMessage> calMessageList = new ArrayList<>(10);
        if (null != messageMap && messageMap.size() != 0) {
            CalParamCacheInfo calParamCacheInfo = calParamVO.getCalParamMap();
            Map<String, Long> formulaItemRelMap = calParamCacheInfo.getFormulaItemRelMap();
            CalMessage messageObj = null;
            Long formulaId = null;
            for (Map.Entry<String, List<String>> entry : messageMap.entrySet()) {
                formulaId = formulaItemRelMap.get(entry.getKey());
                for (String msg : entry.getValue()) {
                    messageObj = new CalMessage();
                    messageObj.setCalPersonId(calPersonId);
                    messageObj.setFormulaId(formulaId);
                    messageObj.setMessage(msg);

                    calMessageList.add(messageObj);
                }
            }
            return calMessageList;
        }
        return calMessageList;
    }

    /**
     * 清洗不要保存的数据
     */
    private List<AccDetailsVO> cleanDataForAccDetails(Map<String, AccDetailsVO> accDetailsMap) {
        if (null == accDetailsMap || accDetailsMap.size() == 0) {
            return new ArrayList<>(0);
        }
        List<AccDetailsVO> accDetailsList = new ArrayList<>(accDetailsMap.size());
        AccDetailsVO temp = null;
        for (Map.Entry<String, AccDetailsVO> entry : accDetailsMap.entrySet()) {
            temp = entry.getValue();
            // Details used only inside formulas are not saved. The kept ones are the same objects
            // held in the per-person map, so clearing accInfo also changes what allAccDetailsMap
            // holds.
            if (temp.isOnlyFormulaUse()) {
                continue;
            }
            // 清除账户信息
            temp.setAccInfo(null);
            accDetailsList.add(temp);
        }
        return accDetailsList;
    }

    /**
     * Builds one CalResultVO per date range of each saved item from the engine's section results.
     * Start and end dates are parsed from the range key, and each result gets its proration index,
     * proration ratio and result-cover flag. ParseException from a badly formed key propagates to
     * calculate.
     */
    private List<CalResultVO> getItemSectionResultList(FormulaParse formulaCalImpl, Long calPersonId,
        Map<String, Map<String, Object>> resultCoverMap) throws Exception {
        Map<String, Map<String, Object>> itemSectionResultMap = formulaCalImpl.getItemSectionResultMap();
        if (null == itemSectionResultMap || itemSectionResultMap.size() == 0) {
            return new ArrayList<>(0);
        }
        Map<String, SalaryItemVO> uniqueCodeMap = calParamVO.getUniqueCodeMap();
        List<String> needSaveSalaryItemList = calParamVO.getCalParamMap().getNeedSaveSalaryItemList();
        Map<String, Map<String, BigDecimal>> proportionMap = formulaCalImpl.getProportionMap();
        // slItemProrationIndexMap must have been set; the null check guards only a person missing
        // from it.
        Map<String, Map<String, Integer>> prorationIndexMap = slItemProrationIndexMap.get(calPersonId);

        List<CalResultVO> calResultList = new ArrayList<>(10);
        Map<String, Integer> tempDateRangeIndexMap = null;
        CalResultVO calResult = null;
        SalaryItemVO tempSalaryItem = null;
        Map<String, BigDecimal> itemRangeProrationMap = null;
        String[] dateRange = null;
        for (Map.Entry<String, Map<String, Object>> itemEntry : itemSectionResultMap.entrySet()) {
            tempSalaryItem = uniqueCodeMap.get(itemEntry.getKey());
            // 根据参数设置过滤掉不需要保存的薪酬项目
            if (null != tempSalaryItem && needSaveSalaryItemList.contains(tempSalaryItem.getUniqueCode())) {
                // 获取转换项目的占比结果
                itemRangeProrationMap = proportionMap.get(itemEntry.getKey());
                tempDateRangeIndexMap = null == prorationIndexMap ? null : prorationIndexMap.get(itemEntry.getKey());
                // An item absent from the pre-calculation copy gets an empty map, so all its
                // ranges are flagged as not covered.
                Map<String, Object> tempMap = resultCoverMap.getOrDefault(itemEntry.getKey(), new HashMap<>(16));
                for (Map.Entry<String, Object> dateRangeEntry : itemEntry.getValue().entrySet()) {
                    // The key must hold a start and an end part separated by "@", in yyyy-MM-dd
                    // form, or indexing or parsing fails.
                    dateRange = dateRangeEntry.getKey().split("@");
                    calResult = new CalResultVO();
                    calResult.setCalPersonId(calPersonId);
                    calResult.setSalaryItemId(tempSalaryItem.getId());
                    calResult.setDataShowType(tempSalaryItem.getShowType());
                    calResult.setStartDate(SWCDateTimeUtils.parseDate(dateRange[0], "yyyy-MM-dd"));
                    calResult.setEndDate(SWCDateTimeUtils.parseDate(dateRange[1], "yyyy-MM-dd"));

                    // When no index is found the missing range is only logged, and the result
                    // keeps CalResultVO's default proration index instead of 0.
                    if (null != tempDateRangeIndexMap && tempDateRangeIndexMap.get(dateRangeEntry.getKey()) != null) {
                        calResult.setProrationIndex(tempDateRangeIndexMap.get(dateRangeEntry.getKey()));
                    } else {
                        logger.info("calpersonid={},sluniquecode = {},dateRange = {}, no index", calPersonId,
                            itemEntry.getKey(), dateRangeEntry.getKey());
                    }
                    // Result cover is true when the range already had a result before this
                    // calculation, as recorded by copyItemSectionResultMap.
                    if (tempMap.containsKey(dateRangeEntry.getKey())) {
                        calResult.setResultCover(true);
                    } else {
                        calResult.setResultCover(false);
                    }
                    dealDataScal(tempSalaryItem, dateRangeEntry.getValue(), calResult);
                    // Items without computed ratios still get a proration of zero instead of null.
                    setProrationValue(dateRangeEntry.getKey(), calResult, itemRangeProrationMap);

                    calResultList.add(calResult);
                }
            }
        }

        return calResultList;
    }

    /**
     * Stores the value on calResult according to the item's show type and leaves it untouched when
     * the value is null. Amount sets both the amount and the result, num sets only the result,
     * text is length-checked, date is stored as epoch milliseconds, and any other type is stored
     * as is.
     */
    private void dealDataScal(SalaryItemVO item, Object value, CalResultVO calResult) throws KDBizException {
        if (null == value) {
            return;
        }
        if (SWCStringUtils.equals("amount", item.getShowType())) {
            // Going through String.valueOf keeps the decimal text; for a Double 0.1 this gives
            // exactly 0.1 instead of the binary expansion that new BigDecimal(double) would
            // produce. Non-numeric text throws NumberFormatException.
            BigDecimal calAmountValue = new BigDecimal(String.valueOf(value));
            calResult.setCalAmountValue(calAmountValue);
            calResult.setCalResultValue(calAmountValue);
        } else if (SWCStringUtils.equals("num", item.getShowType())) {
            // 数量取原金额数值
            BigDecimal oriAmountValue = new BigDecimal(String.valueOf(value));
            calResult.setCalResultValue(oriAmountValue);
        } else if (SWCStringUtils.equals("text", item.getShowType())) {
            // The length is measured on String.valueOf(value). With a data length of 5, "abcdef"
            // (6 characters) throws, while "abcde" passes.
            if (String.valueOf(value).length() > item.getDataLength()) {
                String msg = ResManager.loadKDString("薪酬项目“{0}”的计算结果数据长度过长，已超出设定的数据长度“{1}”。", "CalculationService_2",
                    "swc-hscs-business");
                throw new KDBizException(MessageFormat.format(msg, item.getName(), item.getDataLength()));
            }
            calResult.setCalResultValue(value);
        } else if (SWCStringUtils.equals("date", item.getShowType())) {
            // The value must be a java.util.Date for date items, or the cast throws.
            long itemValue = ((Date)value).getTime();
            calResult.setCalResultValue(itemValue);
        } else {
            calResult.setCalResultValue(value);
        }
    }

    /**
     * Sets the ratio stored for this exact range key, or zero when the item has no ratios or none
     * for this range.
     */
    private void setProrationValue(String dateRange, CalResultVO calResult,
        Map<String, BigDecimal> itemProrationMap) {
        if (null == itemProrationMap || itemProrationMap.size() == 0) {
            // 没有占比结果时默认设置为0
            calResult.setProration(BigDecimal.ZERO);
            return;
        }
        BigDecimal tempProrationValue = itemProrationMap.get(dateRange);
        if (null == tempProrationValue) {
            calResult.setProration(BigDecimal.ZERO);
        } else {
            calResult.setProration(tempProrationValue);
        }
    }

    /*
     * 给多个计算环节调用里面获取核算项目结果与获取薪酬项目计算结果的数据重新组装成一个List
     */
    private List<CalResultItem> setCalValueToFormulaItemParam(Long calPersonId, Map<String, Object> paramMap,
        Map<String, Object> spItemMap, Map<String, CalResultItem> spItemResultMap,
        Map<String, Map<String, Object>> sectionParamMap) throws ParseException {
        // Turns the fetched values and constants into CalResultItems. Each stored template for the
        // whole period is filled from the parameter map with prorate type "0", and each template
        // for another range is filled from that range's section parameters with type "1". Leftover
        // fetched values are stored as system items, and the constants are added as clones with
        // proration index 0.
        Map<String, String> fetchItemDataTypeMap = calParamVO.getCalParamMap().getFetchItemDataTypeMap();
        Map<String, Long> fetchItemCodeIdMap = calParamVO.getCalParamMap().getFetchItemCodeIdMap();

        // dateRange----itemKey==>CalResultItem
        Map<String, Map<String, CalResultItem>> dateFormulaItemParamMap =
            calResultDataMap.getOrDefault(calPersonId, new HashMap<>(16));
        CalParamCacheInfo calParamMap = calParamVO.getCalParamMap();
        String calTaskDateRange = CalUtils.getDataRange(calParamMap.getStartDate(), calParamMap.getEndDate());
        List<CalResultItem> calTableCalItemList = new ArrayList<>(10);

        // The whole-period range is recognised by comparing its key with the range string built
        // from the cache's start and end dates, so keys must use the same format as
        // CalUtils.getDataRange.
        for (Map.Entry<String, Map<String, CalResultItem>> dateEntry : dateFormulaItemParamMap.entrySet()) {
            if (calTaskDateRange.equals(dateEntry.getKey())) {
                setCalItemProp(calPersonId, paramMap, calTableCalItemList, dateEntry, "0");
            } else {
                // 存在有此期间段取不到值的情况，新建一个自找数据
                Map<String, Object> tempMap = sectionParamMap.getOrDefault(dateEntry.getKey(), new HashMap<>(16));
                // When the range has no section parameters, a throwaway empty map is used and the
                // templates get null results.
                setCalItemProp(calPersonId, tempMap, calTableCalItemList, dateEntry, "1");
                // A section left empty after its values were taken is removed, so it yields no
                // leftover system items below.
                if (tempMap.size() == 0) {
                    sectionParamMap.remove(dateEntry.getKey());
                }
            }
        }

        // 剩余未与核算项目对应的取数结果也需要保存
        if (paramMap.size() > 0) {
            // Only keys not consumed by setCalItemProp remain here, so each fetched value is saved
            // once, either on its template or as a system item.
            buildFtCalItemResult(calPersonId, paramMap, fetchItemDataTypeMap, fetchItemCodeIdMap,
                calParamMap.getStartDate(), calParamMap.getEndDate(), "0", calTableCalItemList);
        }

        // Each remaining section's leftovers are saved with the section's own start and end dates
        // and prorate type "1".
        if (sectionParamMap.size() > 0) {
            String[] dateArr = null;
            Date prorationStart = null;
            Date prorationEnd = null;
            for (Map.Entry<String, Map<String, Object>> entry : sectionParamMap.entrySet()) {
                dateArr = entry.getKey().split("@");
                prorationStart = SWCDateTimeUtils.parseDate(dateArr[0], "yyyy-MM-dd");
                prorationEnd = SWCDateTimeUtils.parseDate(dateArr[1], "yyyy-MM-dd");
                buildFtCalItemResult(calPersonId, entry.getValue(), fetchItemDataTypeMap, fetchItemCodeIdMap,
                    prorationStart, prorationEnd, "1", calTableCalItemList);
            }
        }

        // 常量项目的值也加入结果列表
        if (null != spItemMap) {
            for (Map.Entry<String, Object> entry : spItemMap.entrySet()) {
                String itemKey = entry.getKey();
                Object value = entry.getValue();
                // Constants without a template in the cache are not saved.
                CalResultItem itemParam = spItemResultMap.get(itemKey);
                if (null == itemParam) {
                    continue;
                }
                // Each person gets its own clone, so setting the person and value does not
                // overwrite the shared template in spItemResultMap.
                CalResultItem itemParamClone = (CalResultItem)itemParam.clone();
                itemParamClone.setCalPersonId(calPersonId);
                itemParamClone.setItemResult(value);
                itemParamClone.setProrationIndex(0);
                calTableCalItemList.add(itemParamClone);
            }
        }
        return calTableCalItemList;
    }

    /**
     * Adds one system CalResultItem per parameter key for the given dates. Keys starting with
     * "BS_" are skipped, and null or empty maps add nothing.
     */
    private void buildFtCalItemResult(Long calPersonId, Map<String, Object> paramMap,
        Map<String, String> fetchItemDataTypeMap, Map<String, Long> fetchItemCodeIdMap, Date startDate, Date endDate,
        String prorateType, List<CalResultItem> calTableCalItemList) {
        if (null == paramMap || paramMap.size() == 0) {
            return;
        }
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            if (entry.getKey().startsWith("BS_")) {
                continue;
            }
            calTableCalItemList.add(assembleFtCalResultItem(calPersonId, entry, fetchItemDataTypeMap, fetchItemCodeIdMap,
                startDate, endDate, prorateType));
        }
    }

    /**
     * Fills each template of the range in place, taking the value out of paramMap. A key absent
     * from paramMap gives a null result, and the removal keeps the value from being saved again as
     * a leftover.
     */
    private void setCalItemProp(Long calPersonId, Map<String, Object> paramMap,
        List<CalResultItem> calTableCalItemList, Map.Entry<String, Map<String, CalResultItem>> dateEntry,
        String prorateType) {
        for (Map.Entry<String, CalResultItem> entry : dateEntry.getValue().entrySet()) {
            String itemKey = entry.getKey();
            CalResultItem itemParam = entry.getValue();
            itemParam.setItemResult(paramMap.remove(itemKey));
            itemParam.setCalPersonId(calPersonId);
            itemParam.setProrateType(prorateType);
            calTableCalItemList.add(itemParam);
        }
    }

    /**
     * The item id and data type are looked up by the parameter key and are null for a key absent
     * from the fetch-item maps.
     */
    private CalResultItem assembleFtCalResultItem(Long calPersonId, Map.Entry<String, Object> entry,
        Map<String, String> fetchItemDataTypeMap, Map<String, Long> fetchItemCodeIdMap, Date startDate, Date endDate,
        String prorateType) {
        CalResultItem calResultItem = new CalResultItem(CalResultItemEnum.SYSITEM);
        calResultItem.setCalPersonId(calPersonId);
        calResultItem.setItemId(fetchItemCodeIdMap.get(entry.getKey()));
        calResultItem.setDataShowType(fetchItemDataTypeMap.get(entry.getKey()));
        calResultItem.setItemResult(entry.getValue());
        calResultItem.setProrateType(prorateType);
        calResultItem.setStartDate(startDate);
        calResultItem.setEndDate(endDate);
        return calResultItem;
    }

    /**
     * A null argument is replaced by an empty map, so later get calls return null instead of
     * throwing; setSlItemResultMap, setItemParamMap, setItemSectionParamMap and
     * setSpItemCalResultMap follow the same rule.
     */
    public void setSlItemSectionResultMap(Map<Long, Map<String, Map<String, Object>>> slItemSectionResultMap) {
        if (null == slItemSectionResultMap) {
            slItemSectionResultMap = new HashMap<>(16);
        }
        this.slItemSectionResultMap = slItemSectionResultMap;
    }

    public void setSlItemResultMap(Map<Long, Map<String, Object>> slItemResultMap) {
        if (null == slItemResultMap) {
            slItemResultMap = new HashMap<>(16);
        }
        this.slItemResultMap = slItemResultMap;
    }

    /**
     * Same null-to-empty rule as the other defaulting setters, written with the field assignment
     * in both branches.
     */
    public void setAllAccDetailsMap(Map<Long, Map<String, AccDetailsVO>> allAccDetailsMap) {
        if (null == allAccDetailsMap) {
            this.allAccDetailsMap = new HashMap<>(16);
        } else {
            this.allAccDetailsMap = allAccDetailsMap;
        }
    }

    public void setItemParamMap(Map<Long, Map<String, Object>> itemParamMap) {
        if (null == itemParamMap) {
            itemParamMap = new HashMap<>(16);
        }
        this.itemParamMap = itemParamMap;
    }

    /**
     * Converts the period's start and end dates through the yyyy-MM-dd pattern and the rule's item
     * ids from String to Long. It then returns the map produced by
     * GetValidSalaryItemInSalaryFileService for the given salary file ids, period and item ids.
     */
    public static Map<Long, HashSet<Long>> getFileSalaryItemMap(CalParamCacheInfo calParamInfo,
        List<Long> salaryFileIdList) throws ParseException {
        Date startDate = SWCDateTimeUtils.formatDateToDate(calParamInfo.getStartDate(), "yyyy-MM-dd");
        Date endDate = SWCDateTimeUtils.formatDateToDate(calParamInfo.getEndDate(), "yyyy-MM-dd");
        // 薪酬项目
        List<String> calRuleItemIdList = calParamInfo.getCalRuleItemIdList();
        GetValidSalaryItemInSalaryFileService validSalaryItemInSalaryFileService =
            GetValidSalaryItemInSalaryFileService.createInstance();
        // The cast requires CalUtils.listStringToSetLong to return a HashSet, or a
        // ClassCastException is thrown.
        return validSalaryItemInSalaryFileService.getValidSalaryItemMap(salaryFileIdList, startDate, endDate,
            (HashSet<Long>)CalUtils.listStringToSetLong(calRuleItemIdList));
    }

    public void setItemSectionParamMap(Map<Long, Map<String, Map<String, Object>>> itemSectionParamMap) {
        if (null == itemSectionParamMap) {
            itemSectionParamMap = new HashMap<>(16);
        }
        this.itemSectionParamMap = itemSectionParamMap;
    }

    /**
     * This setter and the ones below store the argument as given, so a null here is kept and makes
     * the calculation fail wherever the map is used without a check.
     */
    public void setItemSectionMap(Map<Long, Map<String, List<String>>> itemSectionMap) {
        this.itemSectionMap = itemSectionMap;
    }

    public void setAllDataReaderDataMap(Map<Long, Map<String, Object>> allDataReaderDataMap) {
        this.allDataReaderDataMap = allDataReaderDataMap;
    }

    public void setCalResultDataMap(Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap) {
        this.calResultDataMap = calResultDataMap;
    }

    /**
     * Must be non-null whenever a conversion engine is passed to salaryItemCal, since it is read
     * before any other check.
     */
    public void setCalConvertSectionMap(Map<Long, Map<String, List<String>>> calConvertSectionMap) {
        this.calConvertSectionMap = calConvertSectionMap;
    }

    /**
     * Read only after conversion has run; a null map or a missing person means no ratios for that
     * person.
     */
    public void setSlItemConvertRelMap(Map<Long, Map<String, Map<String, ProrationRuleVO>>> slItemConvertRelMap) {
        this.slItemConvertRelMap = slItemConvertRelMap;
    }

    public void setSlItemProrationIndexMap(Map<Long, Map<String, Map<String, Integer>>> slItemProrationIndexMap) {
        this.slItemProrationIndexMap = slItemProrationIndexMap;
    }

    /**
     * Returns the field itself, so changes through the returned map affect later calculations.
     */
    public Map<Long, Map<String, Object>> getSpItemCalResultMap() {
        return spItemCalResultMap;
    }

    public void setSpItemCalResultMap(Map<Long, Map<String, Object>> spItemCalResultMap) {
        if (null == spItemCalResultMap) {
            spItemCalResultMap = new HashMap<>(16);
        }
        this.spItemCalResultMap = spItemCalResultMap;
    }

    /**
     * Returns the live map filled in by calculate for each successful person.
     */
    public Map<Long, Map<String, Long>> getFormulaConsumeTimeMap() {
        return formulaConsumeTimeMap;
    }

    public void setFormulaConsumeTimeMap(Map<Long, Map<String, Long>> formulaConsumeTimeMap) {
        this.formulaConsumeTimeMap = formulaConsumeTimeMap;
    }

}
