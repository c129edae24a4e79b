/*
 * Computes proration sections for a batch of calculation persons and stores which events and
 * sections were used. dealProration must run before the getters are read; until then they return
 * empty maps. It loads the rule items that have a proration rule and each person's salary-file
 * events inside the period. It splits the period at the event dates, fills the per-person maps,
 * and then rewrites the reference and section-record rows. For one person, the same section list
 * object is shared by all items, formulas and range entries.
 */
package kd.swc.hscs.business.cal.helper;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.ProrationRuleVO;

/**
 * 分段处理：薪资档案在计算期间内生效的分段事件把期间切成日期段（yyyy-MM-dd@yyyy-MM-dd），计算规则中设置了
 * 折算规则的薪酬项目按日期段计算。得到各计算对象分段项目的日期段、折算规则与分段索引、折算公式的日期段，
 * 以及需按日期段取数的业务项目与读数项目，并记录计算对象引用的分段事件与分段明细。
 */
public class HandleCalProrationHelper {
    private static final Log logger = LogFactory.getLog(HandleCalProrationHelper.class);

    /** 分段事件已被引用 */
    private static final String REFERENCED = "2";

    /** 分段事件未被引用 */
    private static final String NOT_REFERENCED = "1";

    /**
     * Supplies the task id, the batch id and the cache info: period dates, proration flag,
     * business item map and fetch item codes.
     */
    private CalParamVO calParamVO;

    /**
     * Persons in this batch. This list also sets the scope for deleting old reference and section
     * rows.
     */
    private List<Long> calPersonIdList;

    /** 计算对象 -> 分段薪酬项目编码 -> 日期段 */
    private Map<Long, Map<String, List<String>>> itemSectionMap = new HashMap<>(16);

    /** 计算对象 -> 折算公式id -> 日期段 */
    private Map<Long, Map<String, List<String>>> calConvertSectionMap = new HashMap<>(16);

    /** 计算对象 -> 薪酬项目编码 -> 日期段 -> 折算规则 */
    private Map<Long, Map<String, Map<String, ProrationRuleVO>>> slItemConvertRelMap = new HashMap<>(16);

    /** 计算对象 -> 薪酬项目编码 -> 日期段 -> 分段索引（从1起，0为整个期间） */
    private Map<Long, Map<String, Map<String, Integer>>> slItemProrationIndexMap = new HashMap<>(16);

    /** 计算对象 -> 读数项目编码 -> 日期段 */
    private Map<Long, Map<String, List<String>>> ftItemProrateRangeQueryMap = new HashMap<>(16);

    /** 计算对象 -> 业务项目编码 -> 日期段 */
    private Map<Long, Map<String, List<String>>> bsItemProrateRangeQueryMap = new HashMap<>(16);

    public HandleCalProrationHelper(CalParamVO calParamVO, List<Long> calPersonIdList) {
        this.calParamVO = calParamVO;
        this.calPersonIdList = calPersonIdList;
    }

    /**
     * 只在计算参数开启分段计算（prorationCal 为 "1"）时分段。每个计算对象都有分段索引的map，没有分段的为空map。
     */
    public void dealProration() {
        // Filled first, so putPersonSections can fetch and fill each person's index map without a
        // null check.
        for (Long calPersonId : calPersonIdList) {
            slItemProrationIndexMap.put(calPersonId, new HashMap<>(16));
        }
        CalParamCacheInfo calParamInfo = calParamVO.getCalParamMap();
        // Any value other than "1", null included, returns here before saveProrationData. Earlier
        // reference rows and records are then left untouched.
        if (!"1".equals(calParamInfo.getProrationCal()) || calPersonIdList.isEmpty()) {
            return;
        }
        // 薪酬项目编码 -> 折算规则，及其薪酬项目id
        Map<String, ProrationRuleVO> itemRuleMap = new LinkedHashMap<>(16);
        Map<String, Long> itemIdMap = new HashMap<>(16);
        // The LinkedHashMap keeps the rule's item order, and putPersonSections iterates in that
        // order.
        loadItemRules(itemRuleMap, itemIdMap);
        // If no item has a proration rule, nothing is sectioned and stored data stays unchanged.
        if (itemRuleMap.isEmpty()) {
            return;
        }

        Map<Long, Long> calPersonFileMap = new HashMap<>(calPersonIdList.size());
        for (DynamicObject calPerson : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection(
            "id,salaryfile.id", new QFilter[] {new QFilter("id", "in", calPersonIdList)})) {
            calPersonFileMap.put(calPerson.getLong("id"), calPerson.getLong("salaryfile.id"));
        }
        // The date passes through its formatted string, which LocalDate.parse reads as ISO
        // yyyy-MM-dd, so only the day counts in later comparisons.
        LocalDate startDate = toLocalDate(calParamInfo.getStartDate());
        LocalDate endDate = toLocalDate(calParamInfo.getEndDate());
        // 薪资档案 -> 生效日期 -> 分段事件；期间第一天生效的事件不切分期间
        Map<Long, TreeMap<LocalDate, List<DynamicObject>>> fileEventMap = new HashMap<>(16);
        for (DynamicObject event : new SWCDataServiceHelper("hsas_prorationevent").query("id,salaryfile,effectivedate,referencestatus",
            new QFilter[] {new QFilter("salaryfile.id", "in", new HashSet<>(calPersonFileMap.values()))})) {
            if (event.getDate("effectivedate") == null) {
                continue;
            }
            LocalDate effectiveDate = toLocalDate(event.getDate("effectivedate"));
            // Keeps events with start < effective date <= end. For a period from day 1 to day 30,
            // an event on day 1 or day 31 is ignored, and one on day 15 splits the period.
            if (effectiveDate.isAfter(startDate) && !effectiveDate.isAfter(endDate)) {
                // The TreeMap keeps split dates sorted, so sections come out in order. Events on
                // the same date share one split point.
                fileEventMap.computeIfAbsent(event.getLong("salaryfile.id"), k -> new TreeMap<>())
                    .computeIfAbsent(effectiveDate, k -> new ArrayList<>(1)).add(event);
            }
        }

        Map<Long, List<DynamicObject>> calPersonEventMap = new HashMap<>(16);
        List<DynamicObject> recordList = new ArrayList<>(10);
        for (Long calPersonId : calPersonIdList) {
            // A person whose file has no event in range gets no section, rule or range entries,
            // keeps an empty index map, and gets no records.
            TreeMap<LocalDate, List<DynamicObject>> dateEventMap = fileEventMap.get(calPersonFileMap.get(calPersonId));
            if (dateEventMap == null) {
                continue;
            }
            List<String> sectionList = getSectionList(startDate, endDate, dateEventMap.keySet());
            putPersonSections(calPersonId, sectionList, itemRuleMap);
            List<DynamicObject> eventList = new ArrayList<>(dateEventMap.size());
            // Events are flattened in date order, and every one becomes a reference row for the
            // person.
            dateEventMap.values().forEach(eventList::addAll);
            calPersonEventMap.put(calPersonId, eventList);
            addProrationRecords(calPersonId, sectionList, itemIdMap, recordList);
        }
        // This runs even when no person had an event; in that case the batch's old references and
        // records are only cleared.
        saveProrationData(calPersonEventMap, recordList);
        logger.info("dealProration end,calBatchId = {},prorationPersonCount = {}", calParamVO.getCalBatchId(),
            itemSectionMap.size());
    }

    /**
     * 计算规则中设置了折算规则（prorationrule：分子公式、分母公式、精度、舍入）的薪酬项目
     */
    private void loadItemRules(Map<String, ProrationRuleVO> itemRuleMap, Map<String, Long> itemIdMap) {
        // The rule version id is read from the task record by task id.
        DynamicObject calTask = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("calrulev.id",
            Long.valueOf(calParamVO.getCalTaskId()));
        String prefix = "calruleitementry.";
        for (DynamicObject ruleItem : new SWCDataServiceHelper("hsas_calrule").queryOriginalCollection(
            "calruleitementry.salaryitem.id,calruleitementry.salaryitem.uniquecode,calruleitementry.prorationrule.id,"
                + "calruleitementry.prorationrule.numerator.id,calruleitementry.prorationrule.denominator.id,"
                + "calruleitementry.prorationrule.dataprecision.id,calruleitementry.prorationrule.dataround.id",
            new QFilter[] {new QFilter("id", "=", calTask.getLong("calrulev.id"))})) {
            // Entries whose proration rule id reads as 0 have no rule and are not sectioned.
            if (ruleItem.getLong(prefix + "prorationrule.id") == 0L) {
                continue;
            }
            ProrationRuleVO rule = new ProrationRuleVO();
            rule.setNumeratorId(ruleItem.getLong(prefix + "prorationrule.numerator.id"));
            rule.setDenominatorId(ruleItem.getLong(prefix + "prorationrule.denominator.id"));
            rule.setDataPrecisionId(ruleItem.getLong(prefix + "prorationrule.dataprecision.id"));
            rule.setDataRoundId(ruleItem.getLong(prefix + "prorationrule.dataround.id"));
            String uniqueCode = ruleItem.getString(prefix + "salaryitem.uniquecode");
            // Keyed by unique code, so an item listed twice keeps the last rule and id read.
            itemRuleMap.put(uniqueCode, rule);
            itemIdMap.put(uniqueCode, ruleItem.getLong(prefix + "salaryitem.id"));
        }
    }

    /**
     * 生效日期把期间切成连续的日期段：前一段到生效日前一天为止，新的一段从生效日开始
     */
    private static List<String> getSectionList(LocalDate startDate, LocalDate endDate, Set<LocalDate> effectiveDates) {
        // N effective dates give N+1 sections. For start S, end E and dates D1 < D2, the result is
        // S@(D1-1), D1@(D2-1), D2@E. Every date is after S and no later than E, so each section
        // has at least one day.
        List<String> sectionList = new ArrayList<>(effectiveDates.size() + 1);
        LocalDate sectionStart = startDate;
        for (LocalDate effectiveDate : effectiveDates) {
            sectionList.add(getDateRange(sectionStart, effectiveDate.minusDays(1)));
            sectionStart = effectiveDate;
        }
        sectionList.add(getDateRange(sectionStart, endDate));
        return sectionList;
    }

    /**
     * 分段计算对象的各分段项目、折算公式都按全部日期段计算；其业务项目和读数项目也都按这些日期段取数
     */
    @SuppressWarnings("unchecked")
    private void putPersonSections(Long calPersonId, List<String> sectionList, Map<String, ProrationRuleVO> itemRuleMap) {
        Map<String, List<String>> personItemSectionMap = new HashMap<>(16);
        Map<String, Map<String, ProrationRuleVO>> personConvertRelMap = new HashMap<>(16);
        Map<String, List<String>> personConvertSectionMap = new HashMap<>(16);
        // Never null, because dealProration put an index map for every person first.
        Map<String, Map<String, Integer>> personIndexMap = slItemProrationIndexMap.get(calPersonId);
        for (Map.Entry<String, ProrationRuleVO> entry : itemRuleMap.entrySet()) {
            ProrationRuleVO rule = entry.getValue();
            // The same list object is stored for every item, so a change to it would show for all
            // items.
            personItemSectionMap.put(entry.getKey(), sectionList);
            Map<String, ProrationRuleVO> sectionRuleMap = new HashMap<>(16);
            Map<String, Integer> sectionIndexMap = new HashMap<>(16);
            for (int index = 0; index < sectionList.size(); index++) {
                sectionRuleMap.put(sectionList.get(index), rule);
                // The index is the 1-based position: the first section gets 1, the third gets 3.
                sectionIndexMap.put(sectionList.get(index), index + 1);
            }
            personConvertRelMap.put(entry.getKey(), sectionRuleMap);
            personIndexMap.put(entry.getKey(), sectionIndexMap);
            // 折算公式的计算结果以公式id为键
            personConvertSectionMap.put(String.valueOf(rule.getNumeratorId()), sectionList);
            personConvertSectionMap.put(String.valueOf(rule.getDenominatorId()), sectionList);
        }
        itemSectionMap.put(calPersonId, personItemSectionMap);
        slItemConvertRelMap.put(calPersonId, personConvertRelMap);
        calConvertSectionMap.put(calPersonId, personConvertSectionMap);

        CalParamCacheInfo calParamInfo = calParamVO.getCalParamMap();
        Map<String, Object> bsMap = calParamInfo.getBsMap();
        // Business item codes are the keys of bsMap's bizItemInfoMap; the cast reads that value as
        // a map.
        if (bsMap != null && bsMap.get("bizItemInfoMap") != null) {
            bsItemProrateRangeQueryMap.put(calPersonId,
                getCodeSectionMap(((Map<String, Object>)bsMap.get("bizItemInfoMap")).keySet(), sectionList));
        }
        // When there are no fetch item codes, no fetch range entry is made for the person.
        if (calParamInfo.getFetchItemCodeList() != null && !calParamInfo.getFetchItemCodeList().isEmpty()) {
            ftItemProrateRangeQueryMap.put(calPersonId,
                getCodeSectionMap(calParamInfo.getFetchItemCodeList(), sectionList));
        }
    }

    /**
     * Maps each code to the shared section list; repeated codes collapse into one key.
     */
    private static Map<String, List<String>> getCodeSectionMap(Collection<String> codes, List<String> sectionList) {
        Map<String, List<String>> codeSectionMap = new HashMap<>(codes.size());
        for (String code : codes) {
            codeSectionMap.put(code, sectionList);
        }
        return codeSectionMap;
    }

    /**
     * 分段明细：计算对象每个分段项目的每个日期段一行
     */
    private void addProrationRecords(Long calPersonId, List<String> sectionList, Map<String, Long> itemIdMap,
        List<DynamicObject> recordList) {
        // Produces one record per item and section. For example, 2 items and 3 sections give 6
        // records. They are only collected here and are saved in saveProrationData.
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_slprorationrecord");
        for (Map.Entry<String, Long> entry : itemIdMap.entrySet()) {
            for (int index = 0; index < sectionList.size(); index++) {
                // Splits the start@end key back into its two day strings.
                String[] dateRange = sectionList.get(index).split("@");
                DynamicObject record = recordHelper.generateEmptyDynamicObject();
                record.set("calpersonid", calPersonId);
                record.set("caltask", Long.valueOf(calParamVO.getCalTaskId()));
                record.set("salaryitem", entry.getValue());
                record.set("prorationindex", index + 1);
                record.set("startdate", toDate(dateRange[0]));
                record.set("enddate", toDate(dateRange[1]));
                recordList.add(record);
            }
        }
    }

    /**
     * 重新记录本批计算对象引用的分段事件与分段明细；被引用的事件置为已引用，原来引用、现已无人引用的事件置为未引用
     */
    private void saveProrationData(Map<Long, List<DynamicObject>> calPersonEventMap, List<DynamicObject> recordList) {
        // Old rows of every batch person are replaced, including persons with no event now, so
        // their earlier references and records are removed.
        QFilter[] personFilters = new QFilter[] {new QFilter("calpersonid", "in", calPersonIdList)};
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_calprorationrel");
        // Events this batch referenced before are remembered, so the ones no longer used can be
        // reset once the new rows are saved.
        Set<Long> oldEventIdSet = new HashSet<>(16);
        relHelper.queryOriginalCollection("prorationevent.id", personFilters)
            .forEach(rel -> oldEventIdSet.add(rel.getLong("prorationevent.id")));
        relHelper.deleteByFilter(personFilters);
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_slprorationrecord");
        recordHelper.deleteByFilter(personFilters);

        List<DynamicObject> relList = new ArrayList<>(10);
        Map<Long, DynamicObject> eventMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : calPersonEventMap.entrySet()) {
            for (DynamicObject event : entry.getValue()) {
                DynamicObject rel = relHelper.generateEmptyDynamicObject();
                rel.set("calpersonid", entry.getKey());
                rel.set("caltask", Long.valueOf(calParamVO.getCalTaskId()));
                // The reference holds the loaded event object. Its status change on the same
                // object is written by the event update at the end.
                rel.set("prorationevent", event);
                relList.add(rel);
                event.set("referencestatus", REFERENCED);
                // Keyed by event id, so an event shared by several persons is updated once.
                eventMap.put(event.getLong("id"), event);
            }
        }
        relHelper.save(relList);
        recordHelper.save(recordList);

        // What is left are events this batch referenced before but does not reference now.
        oldEventIdSet.removeAll(eventMap.keySet());
        if (!oldEventIdSet.isEmpty()) {
            // A remaining reference row from a person outside this batch keeps that event
            // referenced, so it is dropped from the reset set.
            relHelper.queryOriginalCollection("prorationevent.id",
                new QFilter[] {new QFilter("prorationevent.id", "in", oldEventIdSet)})
                .forEach(rel -> oldEventIdSet.remove(rel.getLong("prorationevent.id")));
        }
        SWCDataServiceHelper eventHelper = new SWCDataServiceHelper("hsas_prorationevent");
        if (!oldEventIdSet.isEmpty()) {
            // Only events that no row references any more are set back to not referenced.
            for (DynamicObject event : eventHelper.query(oldEventIdSet.toArray())) {
                event.set("referencestatus", NOT_REFERENCED);
                eventMap.put(event.getLong("id"), event);
            }
        }
        // A single update covers both the newly referenced and the released events.
        eventHelper.update(new ArrayList<>(eventMap.values()));
    }

    /** 与 CalUtils.getDataRange 同一格式 */
    private static String getDateRange(LocalDate startDate, LocalDate endDate) {
        // LocalDate.toString gives yyyy-MM-dd, so a section key reads start@end.
        return startDate + "@" + endDate;
    }

    private static LocalDate toLocalDate(Date date) {
        return LocalDate.parse(SWCDateTimeUtils.formatDate(date));
    }

    /**
     * Section strings come from getDateRange in this pattern. A parse failure is rethrown as an
     * unchecked exception.
     */
    private static Date toDate(String date) {
        try {
            return SWCDateTimeUtils.parseDate(date, "yyyy-MM-dd");
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The getters return the live maps, which are filled only by dealProration.
     */
    public Map<Long, Map<String, List<String>>> getItemSectionMap() {
        return itemSectionMap;
    }

    public Map<Long, Map<String, List<String>>> getCalConvertSectionMap() {
        return calConvertSectionMap;
    }

    public Map<Long, Map<String, Map<String, ProrationRuleVO>>> getSlItemConvertRelMap() {
        return slItemConvertRelMap;
    }

    public Map<Long, Map<String, Map<String, Integer>>> getSlItemProrationIndexMap() {
        return slItemProrationIndexMap;
    }

    public Map<Long, Map<String, List<String>>> getFtItemProrateRangeQueryMap() {
        return ftItemProrateRangeQueryMap;
    }

    public Map<Long, Map<String, List<String>>> getBsItemProrateRangeQueryMap() {
        return bsItemProrateRangeQueryMap;
    }
}
