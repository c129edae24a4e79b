/*
 * Writes the import task's verified temporary rows (datastatus "4") into payroll, grouped by
 * calculation task and paged by id. writeIn first gathers the distinct calculation tasks of those
 * rows. It then sizes batches from the migration template entry count and maps business item ids
 * to an entity name. For each task it reads pages of up to three batches and works out which
 * salary file numbers already exist in this task or in other tasks of the same group, scene and
 * period. It marks a fail reason per row, hands each batch to the thread pool, and waits on a
 * latch before reading the next page.
 */
package kd.swc.hscs.business.hisdata.writein;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @description 历史数据导入——将校验通过的临时数据分批写入的service
 */
public class ImportTaskWriteInService {

    // 日志器
    private static final Log logger = LogFactory.getLog(ImportTaskWriteInService.class);
    // 批量处理最大数据量：500
    private static final int MAX_BATCH_SIZE = 500;
    // 批量处理最小数据量：100
    private static final int MIN_BATCH_SIZE = 100;
    // 每批次理想的数据总量（记录数×模板条目数）
    private static final int IDEAL_DATA_COUNT = 50000;
    // 迁移模板分录字段
    public static final String KEY_ITEM_ID = "itemid";
    public static final String KEY_ITEM_TYPE = "itemtype";

    // 项目类型：业务项目
    public static final String FIELD_ITEM_TYPE_BS = "3";

    /**
     *@description 按计算任务分页读取校验通过的临时数据，分批提交线程池写入
     * @param importTaskId 导入任务id
     * @param verifyReportId 校验报告id
     */
    public void writeIn(Long importTaskId, Long verifyReportId) {
        // The same helper is reused for every paged query below, so it stays bound to the
        // temporary data entity.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter filter = new QFilter("importtask.id", "=", importTaskId);
        filter.and(new QFilter("datastatus", "=", "4"));
        // The distinct query yields one row per task tuple, sorted by task type; the LinkedHashMap
        // keeps that order, so tasks are written in task type order.
        DataSet dataSet = helper.queryDataSet("caltask.id,caltask.tasktype,caltask.payrollgroup.id,caltask.payrollscene.id,caltask.period.id",
                new QFilter[]{filter}, "caltask.tasktype asc", WithDistinctable.get());
        Map<Long, Map<String, Object>> calTaskMap = new LinkedHashMap<>(16);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> paramMap = new HashMap<>(4);
                paramMap.put("taskType", row.getString("caltask.tasktype"));
                paramMap.put("payRollGroupId", row.getLong("caltask.payrollgroup.id"));
                paramMap.put("payRollSceneId", row.getLong("caltask.payrollscene.id"));
                paramMap.put("periodId", row.getLong("caltask.period.id"));
                // Rows without a calculation task land under a null or 0 key, which the paging
                // loop treats as a separate group.
                calTaskMap.put(row.getLong("caltask.id"), paramMap);
            }
        } finally {
            // Closing in finally releases the data set even if reading a row fails.
            dataSet.close();
        }
        // 动态确定每批次处理数据量
        SWCDataServiceHelper importTaskHelper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject importTask = importTaskHelper.queryOne("migrationtpl.id,migrationtpl.hsas_migrationtplent,migrationtpl.hsas_migrationtplent.itemid,migrationtpl.hsas_migrationtplent.itemtype",
                new QFilter[]{new QFilter("id", "=", importTaskId)});
        //获取记录的迁移模板及其条目
        DynamicObjectCollection entry = importTask.getDynamicObjectCollection("migrationtpl.hsas_migrationtplent");
        // 根据模板条目数计算批次大小，并限制在上下限之间
        int batchSize = IDEAL_DATA_COUNT / entry.size();
        // Example: 80 entries give 50000/80 = 625, capped to 500; 200 entries give 250, kept; 1000
        // entries give 50, raised to 100.
        if (batchSize > MAX_BATCH_SIZE) {
            batchSize = MAX_BATCH_SIZE;
        } else if (batchSize < MIN_BATCH_SIZE) {
            batchSize = MIN_BATCH_SIZE;
        }

        // 业务项目id与其实体标识的映射
        Map<Long, String> bizItemTypeMap = getBizItemTypeMap(entry);

        for (Map.Entry<Long, Map<String, Object>> calTaskParam : calTaskMap.entrySet()) {
            Long calTaskId = calTaskParam.getKey();
            Map<String, Object> paramMap = calTaskParam.getValue();
            String taskType = (String) paramMap.get("taskType");
            Long payRollGroupId = (Long) paramMap.get("payRollGroupId");
            Long payRollSceneId = (Long) paramMap.get("payRollSceneId");
            Long periodId = (Long) paramMap.get("periodId");
            // Lives for all pages of one task, so a file number repeated anywhere in the task is
            // caught after its first row, not just within one page.
            Set<String> usedSalaryFileNumberSet = new HashSet<>(3 * batchSize);
            // Keyset cursor: null for the first page, then id greater than the last id read.
            QFilter idFilter = null;
            while (true) {
                // The filter is rebuilt each page because and is called without using its result,
                // so reusing one filter would pile up the id conditions.
                QFilter importTaskFilter = new QFilter("importtask.id", "=", importTaskId);
                importTaskFilter.and(new QFilter("datastatus", "=", "4"));
                // For the group without a task, rows are selected by excluding every real task id
                // in the map, since they cannot be matched by equality.
                if (calTaskId == null || calTaskId == 0) {
                    Set<Long> otherCalTaskIds = calTaskMap.keySet().stream()
                            .filter(id -> id != null && id != 0).collect(Collectors.toSet());
                    importTaskFilter.and(new QFilter("caltask.id", "not in", otherCalTaskIds));
                } else {
                    importTaskFilter.and(new QFilter("caltask.id", "=", calTaskId));
                }
                if (idFilter != null) {
                    importTaskFilter.and(idFilter);
                }
                // The reference base data cache is off only for this query and switched back on
                // right after.
                CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
                // Sorting by id ascending is what makes the last id of the page a valid cursor; a
                // page holds at most three batches.
                DynamicObject[] temporaryDatas = helper.query("id,caltask.id,calpersonid,filenumber,datastatus,empnumber,empname,filenumber,workstartdate,caltaskname,adminorg.id,empgroup.id,payrollgroup.org.id,itementry.itemtype,itementry.datatype,itementry.itemid,itementry.itemvalue",
                        new QFilter[]{importTaskFilter}, "id asc", 3 * batchSize);
                CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
                // An empty page means this task has no rows left.
                if (temporaryDatas == null || temporaryDatas.length == 0) {
                    break;
                }
                Set<String> salaryFileNumberSet = new HashSet<>(temporaryDatas.length);
                for (DynamicObject temporaryData : temporaryDatas) {
                    String fileNumber = temporaryData.getString("filenumber");
                    if (SWCStringUtils.isNotEmpty(fileNumber)) {
                        salaryFileNumberSet.add(fileNumber);
                    }
                }
                // Looked up once per page for the whole page's file numbers, rather than per row.
                Set<String> existSalaryFileNumberSet = getExistSalaryFileNumber(taskType, payRollGroupId, payRollSceneId, periodId, salaryFileNumberSet, calTaskId);
                Set<String> calTaskFileNumberSet = getCalTaskFileNumberSet(calTaskId, salaryFileNumberSet);
                // 按批提交线程池处理
                int size = temporaryDatas.length;
                // Example: 1200 rows with batch size 500 give 3 batches of 500, 500 and 200; 1500
                // rows give 4, and the empty fourth is handled below.
                int batchCount = size / batchSize + 1;
                List<DynamicObject> temporaryDataList = Arrays.asList(temporaryDatas);
                // 计数器初始值为批次数
                CountDownLatch countDownLatch = new CountDownLatch(batchCount);
                for (int index = 0; index < batchCount; index++) {
                    // 每次循环亦是每批次数据偏移量
                    int startIndex = index * batchSize;
                    if (startIndex >= size) {
                        // 数据量恰为批次大小整数倍时最后一批为空，直接计数
                        countDownLatch.countDown();
                        break;
                    }
                    int endIndex = startIndex + batchSize;
                    if (endIndex > size) {
                        endIndex = size;
                    }
                    List<DynamicObject> partTemporaryDataList = temporaryDataList.subList(startIndex, endIndex);
                    //key为临时数据id
                    Map<Long, ImportTaskFailMsgEnum> failMsgMap = new HashMap<>(partTemporaryDataList.size());
                    for (DynamicObject temporaryData : partTemporaryDataList) {
                        String fileNumber = temporaryData.getString("filenumber");
                        Long temporaryDataId = temporaryData.getLong("id");
                        // A row fails if its file number is already in this task or was used by an
                        // earlier row. Otherwise, task type "0" fails when the number is in
                        // another type "0" task, and type "1" fails when it is not. Other types
                        // get no check here.
                        if (calTaskFileNumberSet.contains(fileNumber) || usedSalaryFileNumberSet.contains(fileNumber)) {
                            failMsgMap.put(temporaryDataId, ImportTaskFailMsgEnum.SALARYFILE_HAS_EXIST);
                        } else {
                            if (SWCStringUtils.equals(taskType, "0")) {
                                if (existSalaryFileNumberSet.contains(fileNumber)) {
                                    failMsgMap.put(temporaryDataId, ImportTaskFailMsgEnum.SALARYFILE_HAS_EXIST_IN_CALTASK);
                                }
                            } else if (SWCStringUtils.equals(taskType, "1")) {
                                if (!existSalaryFileNumberSet.contains(fileNumber)) {
                                    failMsgMap.put(temporaryDataId, ImportTaskFailMsgEnum.SALARYFILE_NOT_EXIST_IN_CALTASK);
                                }
                            }
                        }
                        // Added after the check, so the first row with a number passes and later
                        // ones fail. An empty number is added too, so a second such row is also
                        // flagged.
                        usedSalaryFileNumberSet.add(fileNumber);
                    }
                    // Rows without an entry in failMsgMap carry no fail reason; the latch goes to
                    // the task so the wait below can end as batches finish.
                    SWCThreadPoolFactory.getHisdataIntegrateThreadpool().execute(
                            new ImportTaskWriteInAsyncTask(importTaskId, partTemporaryDataList, calTaskId,
                                    verifyReportId, failMsgMap, countDownLatch, bizItemTypeMap));
                }
                // Waiting here keeps pages of the same task from running at once; if the wait is
                // interrupted, the error is only logged and paging goes on.
                try {
                    // 阻塞至全部批次执行完成
                    countDownLatch.await();
                } catch (Exception exception) {
                    logger.error("写入等待线程计数失败", exception);
                }
                // A page shorter than three batches is the last one, which saves an extra empty
                // query.
                if (temporaryDatas.length < 3 * batchSize) {
                    break;
                }
                idFilter = new QFilter("id", ">", temporaryDatas[temporaryDatas.length - 1].getLong("id"));
            }
        }
    }

    /**
     * Collects ids of template entries whose item type is "3" and loads their classification: "1"
     * maps to hsbs_attbizitem, anything else to hsbs_bizitem. Without such entries it returns an
     * empty map and makes no query.
     */
    private Map<Long, String> getBizItemTypeMap(DynamicObjectCollection entry) {
        Set<Long> bizItemIdSet = new HashSet<>(entry.size());
        for (DynamicObject row : entry) {
            if (FIELD_ITEM_TYPE_BS.equals(row.getString(ImportTaskWriteInService.KEY_ITEM_TYPE))) {
                bizItemIdSet.add(row.getLong(ImportTaskWriteInService.KEY_ITEM_ID));
            }
        }
        if (CollectionUtils.isEmpty(bizItemIdSet)) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper bizItemHelper = new SWCDataServiceHelper("hsbs_bizitem");
        DynamicObjectCollection bizItems = bizItemHelper.
                queryOriginalCollection("id,classification", new QFilter[]{new QFilter("id", "in", bizItemIdSet)});
        return bizItems.stream().collect(Collectors.toMap(bizItem -> bizItem.getLong("id"),
                bizItem -> "1".equals(bizItem.getString("classification")) ? "hsbs_attbizitem" : "hsbs_bizitem"));
    }

    /**
     * Returns those of the given file numbers that already sit on calculation persons of other
     * type "0" tasks with the same payroll group, scene and period. Task type "2" or an empty
     * number set returns an empty set with no query.
     */
    private Set<String> getExistSalaryFileNumber(String taskType, Long payRollGroupId, Long payRollSceneId,
                                                 Long periodId, Set<String> salaryFileNumberSet, Long calTaskId) {
        if (SWCStringUtils.equals(taskType, "2") || CollectionUtils.isEmpty(salaryFileNumberSet)) {
            return new HashSet<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("tasktype", "=", "0");
        filter.and(new QFilter("payrollgroup", "=", payRollGroupId));
        filter.and(new QFilter("payrollscene", "=", payRollSceneId));
        filter.and(new QFilter("period", "=", periodId));
        // Excluding the current task keeps its own persons out; those are checked separately by
        // getCalTaskFileNumberSet.
        filter.and(new QFilter("id", "!=", calTaskId));
        DynamicObjectCollection calTasks = helper.queryOriginalCollection("id", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(calTasks)) {
            return new HashSet<>(0);
        }
        List<Long> calTaskIdList = calTasks.stream().map(calTask ->
                calTask.getLong("id")).collect(Collectors.toList());
        helper.setEntityName("hsas_calperson");
        filter = new QFilter("caltask", "in", calTaskIdList);
        filter.and(new QFilter("salaryfile.number", "in", salaryFileNumberSet));
        // Distinct query, so each existing number comes back once even if it sits in several
        // tasks.
        DataSet dataSet = helper.queryDataSet("salaryfile.number", new QFilter[]{filter}, "", WithDistinctable.get());
        Set<String> existSalaryFileNumber = new HashSet<>(salaryFileNumberSet.size());
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                existSalaryFileNumber.add(row.getString("salaryfile.number"));
            }
        } finally {
            dataSet.close();
        }
        return existSalaryFileNumber;
    }

    /**
     * Returns those of the given file numbers already on calculation persons of this task. A null
     * or 0 task, or an empty number set, gives an empty set without querying.
     */
    private Set<String> getCalTaskFileNumberSet(Long calTaskId, Set<String> fileNumberSet) {
        if (calTaskId == null || calTaskId == 0 || CollectionUtils.isEmpty(fileNumberSet)) {
            return new HashSet<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and(new QFilter("salaryfile.number", "in", fileNumberSet));
        DynamicObjectCollection calPersons = helper.queryOriginalCollection("salaryfile.number", new QFilter[]{filter});
        return calPersons.stream().map(calPerson -> calPerson.getString("salaryfile.number")).collect(Collectors.toSet());
    }
}
