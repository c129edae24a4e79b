/*
 * Writes one batch of staged historical import rows into a payroll calculation task, as one
 * Runnable among several that share a CountDownLatch. Each row with an entry in failMsgMap becomes
 * a verify-detail record and is marked failed. Every other row yields a calculation person and a
 * calculation table, linked through two newly generated ids, and the row's item entries are copied
 * into the table. Nothing is saved until the whole loop has run: the persons, tables, verify
 * details and staged rows are then saved in bulk. Success and fail counts are added to the import
 * task, and the person count to the calculation task.
 */
package kd.swc.hscs.business.hisdata.writein;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.hisdata.utils.DataCheckUtils;

/**
 * @description 历史数据导入——一批暂存数据写入算薪任务：每人生成核算人员和计算表，重复的写入校验报告
 */
public class ImportTaskWriteInAsyncTask implements Runnable {

    private static final Log logger = LogFactory.getLog(ImportTaskWriteInAsyncTask.class);
    // 暂存数据状态：写入成功、写入失败
    private static final String DATA_STATUS_WRITTEN = "5";
    private static final String DATA_STATUS_WRITE_FAIL = "6";
    // 项目类型：薪酬项目
    private static final String FIELD_ITEM_TYPE_SL = "1";

    /**
     * Captured on the constructing thread at construction time, so run() on a worker thread can
     * reinstall the same context, including the current user id read in writeIn().
     */
    private final RequestContext requestContext = RequestContext.get();
    private final Long importTaskId;
    private final List<DynamicObject> temporaryDataList;
    private final Long calTaskId;
    private final Long verifyReportId;
    // key为临时数据id
    private final Map<Long, ImportTaskFailMsgEnum> failMsgMap;
    /**
     * Counted down exactly once per run(), in the finally block, so the waiting thread is released
     * whether writeIn() succeeds or throws.
     */
    private final CountDownLatch countDownLatch;
    // 业务项目id与其实体标识
    private final Map<Long, String> bizItemTypeMap;

    public ImportTaskWriteInAsyncTask(Long importTaskId, List<DynamicObject> temporaryDataList, Long calTaskId,
                                      Long verifyReportId, Map<Long, ImportTaskFailMsgEnum> failMsgMap,
                                      CountDownLatch countDownLatch, Map<Long, String> bizItemTypeMap) {
        this.importTaskId = importTaskId;
        this.temporaryDataList = temporaryDataList;
        this.calTaskId = calTaskId;
        this.verifyReportId = verifyReportId;
        this.failMsgMap = failMsgMap;
        this.countDownLatch = countDownLatch;
        this.bizItemTypeMap = bizItemTypeMap;
    }

    @Override
    public void run() {
        // Must happen before writeIn(), which reads the current user id from RequestContext.get()
        // for every row.
        RequestContext.copyAndSet(requestContext);
        try {
            writeIn();
        } catch (Exception e) {
            logger.error("importTaskWriteIn error,importTaskId={}", importTaskId, e);
        } finally {
            countDownLatch.countDown();
        }
    }

    /**
     * Builds every object in memory first and saves only after the loop. The counters added are
     * the list sizes: 10 rows with 3 of them in failMsgMap give successcount +7, failcount +3 and
     * calpersoncount +7.
     */
    private void writeIn() throws ParseException {
        DynamicObject calTask = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        // Looked up once for the whole batch; a filenumber with no matching salary file gives a
        // null salaryfile on the person.
        Map<String, Long> fileIdMap = getSalaryFileIdMap();
        DynamicObjectType verifyType = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        List<DynamicObject> verifyList = new ArrayList<>(10);
        List<DynamicObject> calPersonList = new ArrayList<>(temporaryDataList.size());
        List<DynamicObject> calTableList = new ArrayList<>(temporaryDataList.size());
        for (DynamicObject temporaryData : temporaryDataList) {
            ImportTaskFailMsgEnum failMsg = failMsgMap.get(temporaryData.getLong("id"));
            // Every row, failed or written, is stamped with modifier and modify time and saved
            // back at the end.
            temporaryData.set("modifytime", new Date());
            temporaryData.set("modifier", RequestContext.get().getCurrUserId());
            if (failMsg != null) {
                verifyList.add(DataCheckUtils.getVerifyDetailObj(verifyType, temporaryData, "2", failMsg, verifyReportId));
                temporaryData.set("datastatus", DATA_STATUS_WRITE_FAIL);
                continue;
            }
            // Two ids from one call: ids[0] becomes the person id and ids[1] the table id. Each
            // side stores the other's id (calresultid on the person, calpersonid on the table), so
            // the pair stays linked.
            long[] ids = DBServiceHelper.genLongIds("hsas_calperson", 2);
            DynamicObject calPerson = calPersonHelper.generateEmptyDynamicObject();
            calPerson.set("id", ids[0]);
            calPerson.set("caltask", calTaskId);
            calPerson.set("salaryfile", fileIdMap.get(temporaryData.getString("filenumber")));
            calPerson.set("empnumber", temporaryData.getString("empnumber"));
            calPerson.set("name", temporaryData.getString("empname"));
            calPerson.set("adminorg", temporaryData.getLong("adminorg.id"));
            calPerson.set("empgroup", temporaryData.getLong("empgroup.id"));
            // The person's org is taken from the payroll group's org on the staged row and copied
            // to the table below.
            calPerson.set("org", temporaryData.getLong("payrollgroup.org.id"));
            // Imported history is stored as already fully calculated.
            calPerson.set("calstatus", CalStateEnum.ALL_CALED.getCode());
            calPerson.set("calresultid", ids[1]);
            calPersonList.add(calPerson);
            DynamicObject calTable = calTableHelper.generateEmptyDynamicObject();
            calTable.set("id", ids[1]);
            calTable.set("calpersonid", ids[0]);
            calTable.set("caltask", calTaskId);
            calTable.set("org", calPerson.get("org"));
            // Each item entry becomes at most one table entry; item types other than the two
            // handled are skipped inside addItemEntry.
            for (DynamicObject item : temporaryData.getDynamicObjectCollection("itementry")) {
                addItemEntry(calTable, item, calTask);
            }
            calTableList.add(calTable);
            // Links the staged row back to the person created from it.
            temporaryData.set("calpersonid", ids[0]);
            temporaryData.set("datastatus", DATA_STATUS_WRITTEN);
        }
        // Persons and tables are saved before the staged rows that reference them.
        calPersonHelper.save(calPersonList);
        calTableHelper.save(calTableList);
        new SWCDataServiceHelper("hsas_verifydetail").save(verifyList);
        new SWCDataServiceHelper("hsas_temporarydata").save(temporaryDataList);
        DataCheckUtils.addCount("hsas_importtask", importTaskId,
                Map.of("successcount", calPersonList.size(), "failcount", verifyList.size()));
        DataCheckUtils.addCount("hsas_calpayrolltask", calTaskId, Map.of("calpersoncount", calPersonList.size()));
        logger.info("importTaskWriteIn end,importTaskId={},calTaskId={},success={},fail={}", importTaskId, calTaskId,
                calPersonList.size(), verifyList.size());
    }

    /**
     * 薪资项目写入计算表分录，业务项目写入业务项目分录，值按数据类型存放，区间为任务期间
     */
    private void addItemEntry(DynamicObject calTable, DynamicObject item, DynamicObject calTask) throws ParseException {
        // The item type and item id keys are defined on ImportTaskWriteInService; only the salary
        // type and its business type produce entries.
        String itemType = item.getString(ImportTaskWriteInService.KEY_ITEM_TYPE);
        long itemId = item.getLong(ImportTaskWriteInService.KEY_ITEM_ID);
        DynamicObjectCollection entries;
        DynamicObject entry;
        String prefix;
        // Salary items go to hsas_caltableentry, whose value fields have no prefix. Business items
        // go to hsas_calbsentry, whose value fields carry the bs prefix, e.g. bscalamountvalue.
        if (FIELD_ITEM_TYPE_SL.equals(itemType)) {
            entries = calTable.getDynamicObjectCollection("hsas_caltableentry");
            entry = entries.addNew();
            entry.set("salaryitem", itemId);
            entry.set("slstartdate", calTask.getDate("startdate"));
            entry.set("slenddate", calTask.getDate("enddate"));
            prefix = "";
        } else if (ImportTaskWriteInService.FIELD_ITEM_TYPE_BS.equals(itemType)) {
            entries = calTable.getDynamicObjectCollection("hsas_calbsentry");
            entry = entries.addNew();
            entry.set("bizitem", itemId);
            // The entity identifier comes from the map passed in by the caller; an item id absent
            // from it stores null.
            entry.set("bizitemtype", bizItemTypeMap.get(itemId));
            entry.set("bsstartdate", calTask.getDate("startdate"));
            entry.set("bsenddate", calTask.getDate("enddate"));
            prefix = "bs";
        } else {
            return;
        }
        // After addNew() the size already counts the new entry, so seq is 1-based: the first entry
        // gets 1.
        entry.set("seq", entries.size());
        String value = item.getString("itemvalue");
        // An empty value leaves the entry with its item and period dates but no value field set.
        if (SWCStringUtils.isEmpty(value)) {
            return;
        }
        // String.valueOf turns a null datatype into the text "null", which falls to the default
        // text branch instead of throwing in the switch.
        switch (String.valueOf(item.getString("datatype"))) {
            case "amount":
                // new BigDecimal throws NumberFormatException on non-numeric text. Because the
                // saves come after the loop, this ends the batch with nothing saved, and run()
                // logs it.
                entry.set(prefix + "calamountvalue", new BigDecimal(value));
                break;
            case "number":
                entry.set(prefix + "numvalue", new BigDecimal(value));
                break;
            case "date":
                // A ParseException here likewise ends the batch before any save.
                entry.set(prefix + "datevalue", SWCDateTimeUtils.parseDate(value));
                break;
            default:
                entry.set(prefix + "textvalue", value);
                break;
        }
    }

    /**
     * 档案编号与薪资档案id
     */
    private Map<String, Long> getSalaryFileIdMap() {
        List<String> fileNumbers = new ArrayList<>(temporaryDataList.size());
        temporaryDataList.forEach(temporaryData -> fileNumbers.add(temporaryData.getString("filenumber")));
        QFilter filter = new QFilter("number", "in", fileNumbers);
        // Adds the helper's current-version condition to the filter; if several rows still share a
        // number, the last one read wins in the map.
        BaseDataHisHelper.addHisCurrFilter(filter);
        Map<String, Long> fileIdMap = new HashMap<>(fileNumbers.size());
        new SWCDataServiceHelper("hsas_salaryfile").queryOriginalCollection("id,number", new QFilter[] {filter})
                .forEach(file -> fileIdMap.put(file.getString("number"), file.getLong("id")));
        return fileIdMap;
    }
}
