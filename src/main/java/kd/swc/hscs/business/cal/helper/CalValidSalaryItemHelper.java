/*
 * Builds, for each calculation person, the set of salary item unique codes to compute in this run.
 * The task record supplies the period and the rule version. getRuleItemMap picks the rule's items
 * for the current stage. Each person is then mapped to a salary file, and the salary-file service
 * returns the items valid for each file within the period, limited to the rule's item ids. A
 * person keeps only the codes of item ids found in both sources.
 */
package kd.swc.hscs.business.cal.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.salaryitem.filter.GetValidSalaryItemInSalaryFileService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * 计算对象的有效薪酬项目：薪资档案适用资格组在任务期间内的项目与计算规则中本次计算环节的项目的交集
 */
public class CalValidSalaryItemHelper {
    private static final Log logger = LogFactory.getLog(CalValidSalaryItemHelper.class);

    /** 税后计算块 */
    private static final String AFTER_TAX_BLOCK = "1";

    private List<Long> calPersonIdList;

    private Long calTaskId;

    private String calType;

    private String traceId;

    /**
     * calTaskId must be a numeric string, since Long.valueOf throws NumberFormatException
     * otherwise.
     */
    public CalValidSalaryItemHelper(List<Long> calPersonIdList, String calTaskId, String calType, String traceId) {
        this.calPersonIdList = calPersonIdList;
        this.calTaskId = Long.valueOf(calTaskId);
        this.calType = calType;
        this.traceId = traceId;
    }

    /**
     * 计算对象id -> 有效薪酬项目编码；没有有效项目的计算对象得到空集合
     */
    public HashMap<Long, HashSet<String>> getCalPersonAndRelationSIUniqueCodeMap() {
        HashMap<Long, HashSet<String>> calPersonItemMap = new HashMap<>(16);
        // An empty person list returns an empty map and runs no query.
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return calPersonItemMap;
        }
        DynamicObject calTask = new SWCDataServiceHelper("hsas_calpayrolltask")
            .queryOriginalOne("startdate,enddate,calrulev.id,calrulev.opentaxcal", calTaskId);
        // If the rule has no item for this stage, fileItemMap stays empty and every person gets an
        // empty code set.
        Map<Long, String> ruleItemMap =
            getRuleItemMap(calTask.getLong("calrulev.id"), calTask.getBoolean("calrulev.opentaxcal"));

        Map<Long, Long> calPersonFileMap = new HashMap<>(calPersonIdList.size());
        for (DynamicObject calPerson : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection(
            "id,salaryfile.id", new QFilter[] {new QFilter("id", "in", calPersonIdList)})) {
            calPersonFileMap.put(calPerson.getLong("id"), calPerson.getLong("salaryfile.id"));
        }
        Map<Long, HashSet<Long>> fileItemMap = new HashMap<>(16);
        if (!ruleItemMap.isEmpty()) {
            Date startDate = calTask.getDate("startdate");
            Date endDate = calTask.getDate("enddate");
            // Salary file ids are deduplicated because several persons can share one file. The
            // rule item ids are passed in so that only those items come back.
            fileItemMap = GetValidSalaryItemInSalaryFileService.createInstance().getValidSalaryItemMap(
                new ArrayList<>(new HashSet<>(calPersonFileMap.values())), startDate, endDate,
                new HashSet<>(ruleItemMap.keySet()));
        }

        for (Long calPersonId : calPersonIdList) {
            HashSet<String> uniqueCodeSet = new HashSet<>(16);
            // This is null when the person has no salary-file row or the file has no valid item,
            // so the person keeps an empty set.
            HashSet<Long> fileItemSet = fileItemMap.get(calPersonFileMap.get(calPersonId));
            if (fileItemSet != null) {
                for (Long itemId : fileItemSet) {
                    // The item is checked again against ruleItemMap, so only codes of this stage's
                    // items are kept, whatever the service returns.
                    if (ruleItemMap.containsKey(itemId)) {
                        uniqueCodeSet.add(ruleItemMap.get(itemId));
                    }
                }
            }
            calPersonItemMap.put(calPersonId, uniqueCodeSet);
        }
        logger.info("getCalPersonAndRelationSIUniqueCodeMap end,traceId = {},calTaskId = {},calType = {},personCount = {}",
            traceId, calTaskId, calType, calPersonItemMap.size());
        return calPersonItemMap;
    }

    /**
     * 计算规则中本环节计算的薪酬项目id -> 编码。启用个税计算时，税后计算只算税后计算块的项目，其余计算只算其他项目；
     * 未启用时全部项目都在本环节计算。
     */
    private Map<Long, String> getRuleItemMap(long calRuleId, boolean openTaxCal) {
        Map<Long, String> ruleItemMap = new HashMap<>(16);
        // Any calType other than afterTaxCal counts as a non-after-tax stage.
        boolean isAfterTaxCal = "afterTaxCal".equals(calType);
        for (DynamicObject ruleItem : new SWCDataServiceHelper("hsas_calrule").queryOriginalCollection(
            "calruleitementry.salaryitem.id,calruleitementry.salaryitem.uniquecode,calruleitementry.salaryitem.calblock",
            new QFilter[] {new QFilter("id", "=", calRuleId)})) {
            long itemId = ruleItem.getLong("calruleitementry.salaryitem.id");
            // Rows whose item id reads as 0 carry no salary item and are skipped.
            if (itemId == 0L) {
                continue;
            }
            boolean isAfterTaxItem = AFTER_TAX_BLOCK.equals(ruleItem.getString("calruleitementry.salaryitem.calblock"));
            // With tax calculation on, an item is kept only when its block matches the stage. For
            // example, with calType afterTaxCal and a block "1" item, true != true is false, so
            // the item is kept. With any other calType and a block "1" item, false != true is
            // true, so it is skipped. With tax calculation off, this never skips.
            if (openTaxCal && isAfterTaxCal != isAfterTaxItem) {
                continue;
            }
            // A repeated item id keeps the last code read.
            ruleItemMap.put(itemId, ruleItem.getString("calruleitementry.salaryitem.uniquecode"));
        }
        return ruleItemMap;
    }
}
