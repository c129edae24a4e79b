/*
 * Runs one batch of attendance-to-payroll integration. It pulls attendance file ids and their
 * records from the "wtc"/"wtis" ISalaryIntegrationService, lets a subclass check them and build
 * business data, saves the logs, then reports each file's result back to the same service.
 * integrate() sets the order: init(); then, when the batch process state is pending,
 * createFileLog(), pullAttRecord(), handleData() and save(); then writeBack() when the batch
 * write-back state is incomplete. The steps share protected fields: createFileLog fills fileLogs
 * and attFileIds, pullAttRecord fills rows, and save() persists what handleData() put into the
 * logs, state maps, bizDataList and date bounds.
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
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.IgnoredStateEnum;
import kd.swc.hsbp.common.enums.IntegrationProcessStateEnum;
import kd.swc.hsbp.common.enums.IntegrationStatusEnum;
import kd.swc.hsbp.common.enums.ProcessResultEnum;
import kd.swc.hsbp.common.enums.WriteBackStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hscs.business.attintegrate.IntegrateState;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply init(), handleData() and getBizDataEntityKey(). Each instance holds the state
 * of one summary log and one batch log, and its collections are sized from that batch's index
 * range.
 */
public abstract class AbstractIntegrateHandler {

    private static final Log LOGGER = LogFactory.getLog(AbstractIntegrateHandler.class);

    // 考勤文件id集合
    protected List<Long> attFileIds;

    /**
     * 考勤文件日志数据，已加入到事务集合
     */
    protected DynamicObject[] fileLogs;

    /**
     * 考勤集成详细日志数据，已加入到事务集合
     */
    protected List<DynamicObject> detailLogCollection;

    /**
     * 考勤项目集成详细日志数据，已加入到事务集合
     */
    protected List<DynamicObject> itemDetailLogCollection;

    // 文件校验结果
    protected Map<Long, IntegrateState> fileStateMap;

    // 文件考勤记录校验结果
    protected Map<String, IntegrateState> fileDepEmpStateMap;

    // 文件考勤记录考勤项目校验结果
    protected Map<String, IntegrateState> fileDepEmpItemStateMap;

    /**
     * 考勤明细结果数据
     */
    protected List<Map<String, Object>> rows;

    /**
     * 考勤集成总日志id
     */
    protected Long summaryLogId;

    /**
     * 考勤集成总日志
     */
    protected DynamicObject summaryLog;

    /**
     * 考勤集成批次日志
     */
    protected DynamicObject batchLog;

    /**
     * 批次版本号
     */
    protected String batchVersionId;

    /**
     * 业务数据，已加入到事务集合
     */
    protected List<DynamicObject> bizDataList;

    protected Long operator;

    // 最早考勤开始日期
    protected Date earliestAttStartDate = null;

    // 最晚考勤开始日期
    protected Date lastAttStartDate = null;

    // 最早考勤结束日期
    protected Date earliestAttEndDate = null;

    // 最晚考勤结束日期
    protected Date lastAttEndDate = null;

    /**
     * Data services bound to fixed entity keys for the file, detail, item and summary logs. save()
     * and writeBack() run all their ORM queries and saves through them.
     */
    protected SWCDataServiceHelper fileLogService = new SWCDataServiceHelper("hsas_attintegfilelog");

    protected SWCDataServiceHelper detailLogService = new SWCDataServiceHelper("hsas_attintegdetaillog");

    protected SWCDataServiceHelper itemDetailLogService = new SWCDataServiceHelper("hsas_attintegitemlog");

    protected SWCDataServiceHelper summaryLogService = new SWCDataServiceHelper("hsas_attintegsumlog");

    /**
     * Created in the constructor from getBizDataEntityKey(), so the subclass decides which entity
     * bizDataList is saved into.
     */
    protected SWCDataServiceHelper bizDataService;

    /**
     * Key of fileDepEmpItemStateMap, built from file id, dep-emp id and summary item id. For
     * example, 11, 22 and 33 give "11_22_33". setReasonToItemOfCheckPass and setItemState must
     * build keys the same way, or their lookups miss.
     */
    protected static final String THIRD_LONG_TPL = "%d_%d_%d";

    /**
     * Formats two longs joined by an underscore, so 11 and 22 give "11_22".
     */
    protected static final String TWO_LONG_TPL = "%d_%d";

    /**
     * Reads ids and version from the two log objects, so neither may be null.
     * getBizDataEntityKey() is called from here, before any subclass field initializer has run, so
     * an override must not depend on subclass instance fields.
     */
    public AbstractIntegrateHandler(DynamicObject summaryLog, DynamicObject batchLog, Long operator) {
        this.summaryLog = summaryLog;
        this.batchLog = batchLog;
        this.operator = operator;
        this.batchVersionId = summaryLog.getString("batchversionid");
        this.summaryLogId = summaryLog.getLong("id");
        // The batch index range is inclusive: startindex 0 and endindex 99 give 100. The result is
        // only an initial capacity for the collections and maps, not a limit.
        int fileSize = batchLog.getInt("endindex") - batchLog.getInt("startindex") + 1;
        this.detailLogCollection = new ArrayList<>(fileSize);
        this.itemDetailLogCollection = new ArrayList<>(fileSize);
        this.fileStateMap = new HashMap<>(fileSize);
        this.fileDepEmpStateMap = new HashMap<>(fileSize);
        this.fileDepEmpItemStateMap = new HashMap<>(fileSize);
        this.bizDataService = new SWCDataServiceHelper(getBizDataEntityKey());
        this.bizDataList = new ArrayList<>(fileSize);
    }

    /**
     * Returns at once when the summary log's integration status is already complete. If init()
     * returns false, no pull, save or write-back happens. Both state checks read the in-memory
     * batchLog. save() updates the batch row only through SQL, so the write-back check still sees
     * the value loaded before this call.
     */
    public void integrate() {
        // 总结果为集成完成，不用执行
        if (IntegrationStatusEnum.COMPLETE.getCode().equals(summaryLog.getString("integrationstatus"))) {
            return;
        }

        // startTime is reset after each step, so each log line gives the time of that step alone,
        // not the time since start.
        long startTime = System.currentTimeMillis();

        LOGGER.info("start integrate");
        boolean init = init();
        if (init) {
            long costTime = System.currentTimeMillis() - startTime;
            startTime = System.currentTimeMillis();
            LOGGER.info("init use time {} ms", costTime);
            // 文件处理待处理时，需要重新拉取，做数据校验
            if (IntegrationProcessStateEnum.PENDING.getCode().equals(batchLog.getString("processstate"))) {
                createFileLog();
                costTime = System.currentTimeMillis() - startTime;
                startTime = System.currentTimeMillis();
                LOGGER.info("createFileLog use time {} ms", costTime);
                pullAttRecord();
                costTime = System.currentTimeMillis() - startTime;
                startTime = System.currentTimeMillis();
                LOGGER.info("pullAttRecord use time {} ms", costTime);
                handleData();
                costTime = System.currentTimeMillis() - startTime;
                startTime = System.currentTimeMillis();
                LOGGER.info("handleData use time {} ms", costTime);
                save();
                costTime = System.currentTimeMillis() - startTime;
                startTime = System.currentTimeMillis();
                LOGGER.info("save use time {} ms", costTime);
            }
            // 回写未完成，继续执行
            if (WriteBackStateEnum.INCOMPLETE.getCode().equals(batchLog.getString("writebackstate"))) {
                writeBack();
                costTime = System.currentTimeMillis() - startTime;
                LOGGER.info("writeBack use time {} ms", costTime);
            }
        }
    }

    /**
     * Every write runs in one TX.required() transaction. Any Throwable marks it for rollback and
     * is rethrown. The file logs are saved first, so the count query below already sees this
     * batch's file logs inside the same transaction.
     */
    public void save() {
        try (TXHandle txHandle = TX.required()) {
            try {
                fileLogService.save(fileLogs);
                detailLogService.save(detailLogCollection.toArray(new DynamicObject[0]));
                itemDetailLogService.save(itemDetailLogCollection.toArray(new DynamicObject[0]));
                bizDataService.save(bizDataList.toArray(new DynamicObject[0]));

                // 查询批次号下面的已处理完成的文件数，判断当前批次处理是否完成
                int count = fileLogService.count(new QFilter[] {
                        new QFilter("batchversionid", QCP.equals, batchVersionId),
                        new QFilter("processstate", QCP.equals, IntegrationProcessStateEnum.COMPLETE.getCode())});
                IntegrationProcessStateEnum processState = IntegrationProcessStateEnum.RUNNING;
                if (count >= summaryLog.getInt("filequantity")) {
                    processState = IntegrationProcessStateEnum.COMPLETE;
                }

                // The counters are raised in SQL as column plus parameter, not read, changed and
                // written back, so batches of the same summary log each add only their own
                // numbers. The integration quantity grows by the number of detail logs this batch
                // built.
                String sql = "update t_hsas_attintegsumlog set "
                        + "fintegrationquantity=fintegrationquantity+ ? ,"
                        + "fsuccessquantity=fsuccessquantity+ ? ,"
                        + "ffailquantity=ffailquantity+ ? ,"
                        + "fprocessstate= ?  where fid= ? ";
                // 增加集成文件个数
                int successDepEmpCount = sumCount(fileDepEmpStateMap, true);
                // Every state-map entry that did not pass counts as a failure. Example: 5 entries
                // with 3 passing add 3 to success and 2 to fail.
                int failDepEmpCount = fileDepEmpStateMap.size() - successDepEmpCount;
                SWCDbUtil.execute(DBRoute.of("swc"), sql, new Object[]{
                        detailLogCollection.size(),
                        successDepEmpCount,
                        failDepEmpCount,
                        processState.getCode(),
                        summaryLogId});

                // 批次记录日志处理状态更新为已完成
                String updateBatchLogSql = "update t_hsas_attintegbatchlog set fprocessstate = '3',fmsgstate = '1' where fid = ?";
                // Updates the batch log row by id with fixed codes. The batchLog object in memory
                // is left unchanged.
                SWCDbUtil.execute(DBRoute.of("swc"), updateBatchLogSql, new Object[]{batchLog.getLong("id")});

                // 更新最早、最晚考勤期间
                if (earliestAttStartDate != null) {
                    String updateSql = "update t_hsas_attintegsumlog set fearliestattstartdate = ? where fid = ? and (fearliestattstartdate is null or fearliestattstartdate > ?)";
                    SWCDbUtil.execute(DBRoute.of("swc"), updateSql, new Object[]{earliestAttStartDate, summaryLogId, earliestAttStartDate});
                }
                if (lastAttStartDate != null) {
                    String updateSql = "update t_hsas_attintegsumlog set flastattstartdate = ? where fid = ? and (flastattstartdate is null or flastattstartdate < ?)";
                    SWCDbUtil.execute(DBRoute.of("swc"), updateSql, new Object[]{lastAttStartDate, summaryLogId, lastAttStartDate});
                }
                if (earliestAttEndDate != null) {
                    String updateSql = "update t_hsas_attintegsumlog set fearliestattenddate = ? where fid = ? and (fearliestattenddate is null or fearliestattenddate > ?)";
                    SWCDbUtil.execute(DBRoute.of("swc"), updateSql, new Object[]{earliestAttEndDate, summaryLogId, earliestAttEndDate});
                }
                if (lastAttEndDate != null) {
                    String updateSql = "update t_hsas_attintegsumlog set flastattenddate = ? where fid = ? and (flastattenddate is null or flastattenddate < ?)";
                    SWCDbUtil.execute(DBRoute.of("swc"), updateSql, new Object[]{lastAttEndDate, summaryLogId, lastAttEndDate});
                }
            } catch (Throwable ex) {
                txHandle.markRollback();
                LOGGER.error("doIntegrate transaction error", ex);
                throw ex;
            }
        }
    }

    /**
     * Returning false makes integrate() stop before any pull, save or write-back.
     */
    public abstract boolean init();

    /**
     * Called after rows is filled. save() persists only what this method put into the detail logs,
     * item logs, bizDataList, state maps and date fields.
     */
    public abstract void handleData();

    /**
     * Called from the constructor to build bizDataService.
     */
    public abstract String getBizDataEntityKey();

    /**
     *  对数据进行分组，便于外部处理
     * @param rows 行数据
     * @return 返回结果 eg. map<文件id, map < 考勤档案记录id,map < 考勤汇总项id,行数据 > > >
     */
    protected Map<Long, Map<Long, Map<Long, Map<String, Object>>>> groupByFileIdDepEmpIdAndSumItemId(List<Map<String, Object>> rows) {
        Map<Long, Map<Long, Map<Long, Map<String, Object>>>> resultMap = new HashMap<>();

        for (Map<String, Object> row : rows) {
            Long fileId = (Long) row.get("attfileid");
            Long depEmpId = (Long) row.get("depempid");
            Long attItemId = (Long) row.get("attitemid");
            Long sumItemId = (Long) row.get("id");
            Long attPeriodId = (Long) row.get("attperiodid");
            Long employeeId = (Long) row.get("employeeid");
            Object value = row.get("value");
            if (fileId == null || fileId == 0 ||
                    depEmpId == null || depEmpId == 0 ||
                    attItemId == null || attItemId == 0 ||
                    attPeriodId == null || attPeriodId == 0 ||
                    employeeId == null || employeeId == 0 ||
                    value == null) {
                LOGGER.warn(MessageFormat.format("att data error, data is -> {0}", JSON.toJSONString(row)));
            }
            Map<Long, Map<Long, Map<String, Object>>> depEmpMap = resultMap.computeIfAbsent(fileId, key -> new HashMap<>());
            Map<Long, Map<String, Object>> itemMap = depEmpMap.computeIfAbsent(depEmpId, key -> new HashMap<>());
            itemMap.put(sumItemId, row);
        }

        return resultMap;
    }

    /**
     * The parameter hides the field, so any state map can be counted. Example: states pass, pass,
     * fail give 2 for checkPass true and 1 for false.
     */
    protected int sumCount(Map<String, IntegrateState> fileDepEmpStateMap, boolean checkPass) {
        int count = 0;
        for (Map.Entry<String, IntegrateState> stateEntry : fileDepEmpStateMap.entrySet()) {
            if (stateEntry.getValue().isCheckPass() == checkPass) {
                count++;
            }
        }
        return count;
    }

    /**
     * 校验数值范围与小数点位数
     *
     * @param itemState  校验结果
     * @param value      校验值
     * @param attBizItem 考勤项目信息
     * @return 是否合法
     */
    protected boolean checkBigDecimalValue(IntegrateState itemState, DynamicObject attBizItem, BigDecimal value) {
        BigDecimal minValue = attBizItem.getBigDecimal("minvalue");
        BigDecimal maxValue = attBizItem.getBigDecimal("maxvalue");
        boolean isMinValNull = attBizItem.getBoolean("isminvalnull");
        boolean isMaxValNull = attBizItem.getBoolean("ismaxvalnull");

        boolean checkResult = true;
        if (isMinValNull && isMaxValNull) {
            // 最小值与最大值都为空时，符合条件
            checkResult = true;
        } else if (isMinValNull) {
            // 最小值为空，最大值不为空
            checkResult = maxValue.compareTo(value) >= 0;
        } else if (isMaxValNull) {
            // 最大值为空；最小值不为空
            checkResult = minValue.compareTo(value) <= 0;
        } else {
            // 最小值与最大值都不为空
            checkResult = minValue.compareTo(value) <= 0 && maxValue.compareTo(value) >= 0;
        }

        if (!checkResult) {
            // 取值范围不合法
            itemState.setCheckPass(false);
            itemState.setReasonCode(BizDataFailStatusEnum.FAILSTATUS_6003.getCode());
            return false;
        }

        int scalelimit = attBizItem.getInt("scalelimit");
        // BigDecimal.scale() counts trailing zeros, so 8.50 has scale 2 while 8.5 has scale 1. A
        // value such as 1E+1 has a negative scale and always passes this check.
        int scale = value.scale();
        if (scale > scalelimit) {
            // 小数点位数不合法
            itemState.setCheckPass(false);
            itemState.setReasonCode(BizDataFailStatusEnum.FAILSTATUS_6007.getCode());
            return false;
        }

        return true;
    }

    /**
     * 按批次起止索引拉取考勤文件id，并创建考勤文件日志对象，处理状态初始化为处理完成
     */
    public void createFileLog() {
        int startIndex = batchLog.getInt("startindex");
        int endIndex = batchLog.getInt("endindex");

        LOGGER.info("createFileLog_invokeBizService_pullAttfile param -> startIndex={}; endIndex={}; batchVersionId={}",
                startIndex, endIndex, batchVersionId);
        Map<String, Object> pullRpcParam = new HashMap<>(3);
        pullRpcParam.put("version", batchVersionId);
        pullRpcParam.put("start", startIndex);
        pullRpcParam.put("end", endIndex);
        List<Long> attFileIds = (List) SWCMServiceUtils.invokeBizService("wtc", "wtis",
                "ISalaryIntegrationService", "pullAttfile", new Object[]{pullRpcParam});

        LOGGER.info("tryPullFileIdsByRPC_invokeBizService_pullAttfile response ->{}", JSON.toJSONString(attFileIds));

        // A null or empty response returns before fileLogs and attFileIds are set. pullAttRecord()
        // then yields empty rows, because it checks attFileIds for emptiness.
        if (CollectionUtils.isEmpty(attFileIds)) {
            LOGGER.error("wtc api response empty, startIndex={}; endIndex={};", startIndex, endIndex);
            return;
        }

        // 创建文件日志
        List<DynamicObject> fileLogList = new ArrayList<>(attFileIds.size());
        // Each file log starts with process state complete and write-back state incomplete and
        // points at this batch log. save() counts completed file logs by that state, and
        // writeBack() finds them by the batch log id.
        for (Long attFileId : attFileIds) {
            DynamicObject fileLog = fileLogService.generateEmptyDynamicObject();
            fileLogList.add(fileLog);
            fileLog.set("batchversionid", batchVersionId);
            fileLog.set("attfileid", attFileId);
            fileLog.set("processstate", IntegrationProcessStateEnum.COMPLETE.getCode());
            fileLog.set("writebackstate", WriteBackStateEnum.INCOMPLETE .getCode());
            // 设置批次日志lookup
            fileLog.set("batchlog", batchLog.getLong("id"));

        }
        this.fileLogs = fileLogList.toArray(new DynamicObject[0]);
        this.attFileIds = Arrays.stream(fileLogs).map(fileLog -> fileLog.getLong("attfileid")).collect(Collectors.toList());
    }

    /**
     * Requests the records of this batch's files under the key "successfileid". The reply is
     * columnar: "dataindex" lists field names and each entry of "data" lists values in that order.
     * Example: dataindex [attfileid, value] and data [[11, 8.5]] give the row {attfileid=11,
     * value=8.5}.
     */
    public void pullAttRecord() {
        long beginTime = System.currentTimeMillis();
        LOGGER.info("pullAttRecord_invokeBizService_pullAttRecord param -> batchVersionId={}; attfileid=[{}]",
                batchVersionId, attFileIds, ",");
        if (CollectionUtils.isEmpty(attFileIds)) {
            this.rows = new ArrayList<>(0);
            return;
        }

        Map<String, Object> pullAttRecordParam = new HashMap<>(3);
        pullAttRecordParam.put("version", batchVersionId);
        pullAttRecordParam.put("successfileid", attFileIds);
        Map<String, Object> map = (Map) SWCMServiceUtils.invokeBizService("wtc", "wtis",
                "ISalaryIntegrationService", "pullAttRecord", new Object[]{pullAttRecordParam});

        LOGGER.info("pullAttRecord_invokeBizService_pullAttRecord response ->{}", JSON.toJSONString(map));

        long endTime = System.currentTimeMillis();
        // Integer division, so 1999 ms is logged as 1 s.
        LOGGER.info("pullAttRecord.pullAttRecord,cost time is {} s", (endTime - beginTime) / 1000);

        // data 中每行只有数值，字段名按索引对应 dataindex
        List<String> dataIndex = (List<String>) map.get("dataindex");
        Map<String, Integer> dataIndexMap = new HashMap<>(dataIndex.size());
        for (int i = 0; i < dataIndex.size(); i++) {
            // Maps each field name to its column. If a name appears twice, the later position
            // wins.
            dataIndexMap.put(dataIndex.get(i), i);
        }

        this.rows = convertDataToMap(dataIndexMap, (List<List>) map.get("data"));
    }

    /**
     * Builds one map per data row, holding every field in dataIndexMap. A row shorter than the
     * highest index makes List.get throw.
     */
    private List<Map<String, Object>> convertDataToMap(Map<String, Integer> dataIndexMap, List<List> data) {
        List<Map<String, Object>> result = new ArrayList<>(data.size());
        for (List datum : data) {
            HashMap<String, Object> rowMap = new HashMap<>(16);
            result.add(rowMap);
            for (Map.Entry<String, Integer> entry : dataIndexMap.entrySet()) {
                Integer fieldIndex = entry.getValue();
                String fieldName = entry.getKey();
                rowMap.put(fieldName, datum.get(fieldIndex));
            }
        }
        return result;
    }

    /**
     * 将当前批次的集成结果回写到考勤，并更新回写状态
     */
    public void writeBack() {

        // 查询待回写集成文件
        QFilter fileLogFilter = new QFilter("batchlog", QCP.equals, batchLog.getLong("id"));
        // Reads every file log of this batch by batch log id, whatever its write-back state. The
        // attFileIds field is rebuilt from them, so writeBack() works even when createFileLog()
        // did not run in this call.
        DynamicObject[] unWriteBackFiles = fileLogService.query("id,processresult,ignoredstate,writebackstate,endtime,attfileid", new QFilter[]{fileLogFilter});
        attFileIds = Arrays.stream(unWriteBackFiles).map(unWriteBackFile -> unWriteBackFile.getLong("attfileid")).collect(Collectors.toList());

        // 查询存在忽略数据的文件
        Map<Long,Set<Long>> ignoredDataMap = getIgnoredDataMap(unWriteBackFiles);
        // 文件结果为失败集合，失败会构建详细数据
        List<Long> attFileIdOfFail = new ArrayList<>(unWriteBackFiles.length);
        // 文件结果为成功集合，成功不需要构建详细数据，需要执行忽略的集合中元素不存在该集合
        List<Long> attFileIdOfSuccess = new ArrayList<>(unWriteBackFiles.length);
        // 文件结果为忽略集合
        List<Long> attFileIdOfIgnore = new ArrayList<>(unWriteBackFiles.length);
        // 文件结果为部分成功集合
        List<Long> attFileIdOfPartSuccess = new ArrayList<>(unWriteBackFiles.length);
        // A file can land in more than one list. A failed file that is also marked ignored goes to
        // both fail and ignore. A successful file that is not ignored goes to part-success if it
        // has ignored items, otherwise to success. A file with another process result and no
        // ignore mark is in none of the lists.
        for (DynamicObject unWriteBackFile : unWriteBackFiles) {
            String processResult = unWriteBackFile.getString("processresult");
            String ignoredState = unWriteBackFile.getString("ignoredstate");
            Long attFileId = unWriteBackFile.getLong("attfileid");

            if (StringUtils.equals(ProcessResultEnum.FAILURE.getCode(), processResult)) {
                attFileIdOfFail.add(attFileId);
            }

            // 文件处理结果为成功、文件状态为不忽略
            if (StringUtils.equals(ProcessResultEnum.SUCCESS.getCode(), processResult)
                    && StringUtils.equals(IgnoredStateEnum.NO.getCode(), ignoredState)) {
                // 判定条件：处理结果为成功、忽略状态为不忽略 & ignoredDataMap不包含当前文件id则为全部成功、否则部分成功
                if (ignoredDataMap.containsKey(attFileId)) {
                    attFileIdOfPartSuccess.add(attFileId);
                } else {
                    attFileIdOfSuccess.add(attFileId);
                }
            }

            if (StringUtils.equals(IgnoredStateEnum.YES.getCode(), ignoredState)) {
                attFileIdOfIgnore.add(attFileId);
            }
        }

        // 查询文件对应的明细日志id与考勤文件id
        DynamicObject[] detailLogResult = detailLogService.query("id,writebackstate,attfile,depemp,processresult", new QFilter[]{
                new QFilter("attintegsumlog", QCP.equals, summaryLogId),
                new QFilter("attfile", QCP.in, attFileIds)
        });
        // 文件id与考勤文件明细日志关系，构建错误详细时使用
        Map<Long, List<DynamicObject>> fileToDetailMap = new HashMap<>(attFileIds.size());
        // Every detail log of these files is grouped by file. Only the ids of failed detail logs
        // are kept for the item query below.
        List<Long> detailLogIdList = new ArrayList<>(detailLogResult.length);
        List<Long> detailLogIdOfFail = new ArrayList<>(attFileIdOfFail.size() * 4);
        for (DynamicObject object : detailLogResult) {
            long detailLogId = object.getLong("id");
            detailLogIdList.add(detailLogId);
            long attFileId = object.getLong("attfile.id");
            List<DynamicObject> values = fileToDetailMap.computeIfAbsent(attFileId, key -> new ArrayList<>());
            values.add(object);

            // 收集失败集合
            if (ProcessResultEnum.FAILURE.getCode().equals(object.getString("processresult"))) {
                detailLogIdOfFail.add(detailLogId);
            }
        }

        // 查询失败明细日志对应的考勤项目明细日志
        DynamicObject[] itemDetailLogResult = itemDetailLogService.query("id,tagnumber,attsummaryitemid,integdetailedlog,reason,state", new QFilter[]{
                new QFilter("integdetailedlog", QCP.in, detailLogIdOfFail)
        });
        // 明细日志与考勤项目内容日志明细关系
        Map<Long, List<DynamicObject>> detailToItemDetailMap = new HashMap<>(detailLogIdList.size());
        // Item logs were queried only under failed detail logs, so detail logs that passed have no
        // entry here.
        for (DynamicObject object : itemDetailLogResult) {
            long detailLogId = object.getLong("integdetailedlog.id");
            List<DynamicObject> values = detailToItemDetailMap.computeIfAbsent(detailLogId, key -> new ArrayList<>());
            values.add(object);
        }

        // 封装失败集成，失败集合大小为失败文件数
        List<Map<String, Object>> errorInfo = new ArrayList<>(attFileIdOfFail.size());
        // One error entry per failed file. Its detail lists every item log, in any state, under
        // that file's failed detail logs. Example: a file with two failed detail logs holding 3
        // and 2 item logs reports 5 details.
        for (Long attFileId : attFileIdOfFail) {
            List<DynamicObject> detailLogList = fileToDetailMap.get(attFileId);

            // 存放详细的错误信息
            Map<String, Object> attFileError = new HashMap<>(2);
            List<Map<String, Object>> detail = new ArrayList<>();
            attFileError.put("attfileid", attFileId);
            attFileError.put("detail", detail);
            errorInfo.add(attFileError);

            for (DynamicObject detailLog : detailLogList) {
                long detailLogId = detailLog.getLong("id");
                List<DynamicObject> itemDetailLogList = detailToItemDetailMap.get(detailLogId);

                if (org.apache.commons.collections.CollectionUtils.isNotEmpty(itemDetailLogList)) {
                    for (DynamicObject itemDetailLog : itemDetailLogList) {
                        Map<String, Object> itemDetailInfo = new HashMap<>(3);
                        detail.add(itemDetailInfo);
                        itemDetailInfo.put("id", itemDetailLog.getLong("attsummaryitemid"));
                        itemDetailInfo.put("state", itemDetailLog.getString("state"));
                        itemDetailInfo.put("reasonCode", itemDetailLog.getString("reason"));
                    }
                }
            }
        }

        // 封装部分成功集合
        List<Map<String, Object>> ignoredInfo = new ArrayList<>(attFileIdOfFail.size());
        // Each part-success file lists its ignored summary item ids, each with reason
        // FAILSTATUS_3050. Files enter this list only when ignoredDataMap has them, so the
        // getOrDefault fallback is never used.
        for (Long attFileId : attFileIdOfPartSuccess) {
            Map<String, Object> attFileInfo = new HashMap<>(16);
            attFileInfo.put("attfileid", attFileId);
            Set<Long> ignoredData = ignoredDataMap.getOrDefault(attFileId, new HashSet<Long>(0));
            List<Map<String, Object>> detailInfo = new ArrayList<>(ignoredInfo.size());
            attFileInfo.put("detail", detailInfo);
            for (Long attDataId : ignoredData) {
                Map<String, Object> detail = new HashMap<>(2);
                detail.put("id", attDataId);
                detail.put("reasonCode", BizDataFailStatusEnum.FAILSTATUS_3050.getCode());
                detailInfo.add(detail);
            }
            ignoredInfo.add(attFileInfo);
        }

        // 构建回写入参
        Map<String, Object> resultMap = new HashMap<>(5);
        resultMap.put("version", batchVersionId);
        resultMap.put("successfileid", attFileIdOfSuccess);
        resultMap.put("ignoredfileid", attFileIdOfIgnore);
        resultMap.put("errorinfo", errorInfo);
        resultMap.put("ignoredinfo", ignoredInfo);

        LOGGER.info("doWriteBack_invokeBizService_setAttRecordState param -> batchVersionId={} ; successfileSize={}; ignoredfileSize={}; errorinfoSize={};ignoredinfo={}", batchVersionId, attFileIdOfSuccess.size(), attFileIdOfIgnore.size(), errorInfo.size(), ignoredInfo.size());
        // 回写结果
        Boolean result = (Boolean) SWCMServiceUtils.invokeBizService("wtc", "wtis",
                "ISalaryIntegrationService", "setAttRecordState", new Object[]{resultMap});
        LOGGER.info("doWriteBack_invokeBizService_setAttRecordState response ->{}", result);

        // A null or false result stops here, and then the write-back state stays incomplete for a
        // later run. Only a true result goes on to mark the logs as written back.
        if (result == null || !result) {
            return;
        }

        // All file logs and detail logs of this batch are marked complete in memory with one
        // timestamp. They are stored only inside the transaction below, after the batch row
        // update.
        Date now = new Date();
        for (DynamicObject unWriteBackFile : unWriteBackFiles) {
            unWriteBackFile.set("writebackstate", WriteBackStateEnum.COMPLETE.getCode());
            unWriteBackFile.set("endtime", now);
        }
        for (DynamicObject detailObj : detailLogResult) {
            detailObj.set("writebackstate", WriteBackStateEnum.COMPLETE.getCode());
        }

        try (TXHandle txHandle = TX.required()) {
            try {
                // 批次处理记录的回写状态更新为已回写，更新失败时不再处理
                String updateBatchLogSql = "update t_hsas_attintegbatchlog set fwritebackstate = '2' where fid = ?";
                // When the batch row update reports false, the method returns before saving the
                // logs or changing the summary. The changes made above in memory are not saved.
                boolean updateResult = SWCDbUtil.execute(DBRoute.of("swc"), updateBatchLogSql, new Object[]{batchLog.getLong("id")});
                if (!updateResult) {
                    return;
                }
                fileLogService.save(unWriteBackFiles);
                detailLogService.save(detailLogResult);

                // 增加回写文件个数
                String sql = "update t_hsas_attintegsumlog set "
                        + "fwritebackfilequantity=fwritebackfilequantity+ ? "
                        + " where fid= ? and fwritebackstate = '1'"; // 增加是否未完成条件
                // Adds the number of file logs in this batch to the summary's write-back file
                // count. The SQL condition on fwritebackstate means the increment applies only
                // while the summary row still holds that state.
                SWCDbUtil.execute(DBRoute.of("swc"), sql, new Object[]{unWriteBackFiles.length, summaryLogId});

                DynamicObject summaryLogResult = summaryLogService.queryOne("id,filequantity,integrationquantity,integrationstatus,writebackstate,writebackfilequantity,createtime,endtime,timeconsume", new QFilter[]{
                        new QFilter("id", QCP.equals, summaryLogId)
                });

                // 根据文件总数与回写成功的文件数判定回写状态是否为完成
                int writeBackFileQuantity = summaryLogResult.getInt("writebackfilequantity");
                // Example: filequantity 250 and write-backs of 100, 100 and 50 reach 250 on the
                // third batch. That batch sets both write-back and integration status to complete
                // and stamps the end time.
                if (writeBackFileQuantity >= summaryLogResult.getInt("filequantity")) {
                    summaryLogResult.set("writebackstate", WriteBackStateEnum.COMPLETE.getCode());
                    // 回写完成同时标识为集成完成
                    summaryLogResult.set("integrationstatus", IntegrationStatusEnum.COMPLETE.getCode());
                    summaryLogResult.set("endtime", now);
                    // 计算集成回写耗时
                    summaryLogResult.set("timeconsume", Math.floor(SWCDateTimeUtils.dateDiff(summaryLogResult.getDate("createtime"), now) / 1000));
                }
                // The summary is re-read after the SQL increment in the same transaction, so it
                // carries the new count. It is saved even when not complete.
                summaryLogService.saveOne(summaryLogResult);
            } catch (Throwable ex) {
                txHandle.markRollback();
                LOGGER.error("doWriteBack transaction error", ex);
                throw ex;
            }
        }
    }

    /**
     * 查询存在已忽略明细的文件与内容明细
     * @param unWriteBackFiles 待回写的文件日志
     * @return 文件id与已忽略的考勤汇总项id集合
     */
    private Map<Long,Set<Long>> getIgnoredDataMap(DynamicObject[] unWriteBackFiles) {
        Set<Long> attFileIdSet = Arrays.stream(unWriteBackFiles).map(unWriteBackFile -> unWriteBackFile.getLong("attfileid")).collect(Collectors.toSet());
        QFilter detailLogFilter = new QFilter("attintegsumlog", QCP.equals, summaryLogId);
        detailLogFilter.and(new QFilter("attfile", QCP.in, attFileIdSet));

        // 明细数据id:文件id
        DynamicObjectCollection detailLogs = detailLogService.queryOriginalCollection("id,attfile.id", new QFilter[]{detailLogFilter});
        Map<Long, Long> detailLogToAttFileIdMap = detailLogs.stream().collect(Collectors.toMap(detailLog -> detailLog.getLong("id"), detailLog -> detailLog.getLong("attfile.id")));

        QFilter itemDetailLogFilter = new QFilter("integdetailedlog", QCP.in, detailLogToAttFileIdMap.keySet());
        itemDetailLogFilter.and(new QFilter("state", QCP.equals, ProcessResultEnum.IGNORED.getCode()));

        DynamicObjectCollection itemDetailLogs = itemDetailLogService.queryOriginalCollection("attsummaryitemid,integdetailedlog.id", new QFilter[]{
            itemDetailLogFilter
        });
        // 存在已忽略的文件与对应的忽略数据id
        Map<Long, Set<Long>> ignoredDataMap = new HashMap<>(itemDetailLogs.size());
        for (DynamicObject itemDetail : itemDetailLogs) {
            Long detailLogId = itemDetail.getLong("integdetailedlog.id");
            Long attFileId = detailLogToAttFileIdMap.get(detailLogId);
            // Skips an item log whose detail log id was not in the first query.
            if (attFileId == null) {
                continue;
            }
            Set<Long> attDataIdSet = ignoredDataMap.computeIfAbsent(attFileId, key -> new HashSet<>(16));
            attDataIdSet.add(itemDetail.getLong("attsummaryitemid"));
        }
        return ignoredDataMap;
    }

    /**
     * Sets the reason code only on items that passed and are not ignored, so a failure reason set
     * earlier is kept. Items with no state under their key are skipped.
     */
    protected void setReasonToItemOfCheckPass(Map<String, IntegrateState> fileDepEmpItemStateMap, Long attFileId, Long depEmpId, Map<Long, Map<String, Object>> itemDataMap, String  code) {
        for (Long sumItemId : itemDataMap.keySet()) {
            String itemKey = String.format(THIRD_LONG_TPL, attFileId, depEmpId, sumItemId);
            IntegrateState itemState = fileDepEmpItemStateMap.get(itemKey);
            if (itemState != null && itemState.isCheckPass() && !itemState.isIgnored()) {
                itemState.setReasonCode(code);
            }
        }
    }

    /**
     * Creates the state when it is absent and overwrites checkPass for every summary item of this
     * dep-emp. Passing true can therefore clear an earlier failure. A null reasonCode keeps the
     * reason already stored.
     */
    protected void setItemState(Map<String, IntegrateState> depEmpItemStateMap, Long attFileId, Long depEmpId, Map<Long, Map<String, Object>> sumItemIdToDataMap, BizDataFailStatusEnum reasonCode, boolean checkPass) {
        for (Long sumItemId : sumItemIdToDataMap.keySet()) {
            String depEmpItemStateKey = String.format(THIRD_LONG_TPL, attFileId, depEmpId, sumItemId);
            IntegrateState fileDepEmpItemState = depEmpItemStateMap.computeIfAbsent(depEmpItemStateKey, key -> new IntegrateState());
            fileDepEmpItemState.setCheckPass(checkPass);
            if (reasonCode != null) {
                fileDepEmpItemState.setReasonCode(reasonCode.getCode());
            }
        }
    }

    /**
     * 创建考勤项目明细日志
     *
     * @param detailLogId 考勤集成明细日志id
     * @param itemData    明细数据
     * @param itemState   校验结果
     * @param summaryLogId 考勤集成总日志id
     * @return 考勤项目明细日志
     */
    protected DynamicObject createItemDetailLog(long detailLogId, Map<String, Object> itemData, IntegrateState itemState, Long summaryLogId) {

        // The date fields are set only when present in the row, so missing dates keep the entity's
        // defaults. The reason is copied even for a passing item.
        DynamicObject dynamicObject = itemDetailLogService.generateEmptyDynamicObject();
        dynamicObject.set("integdetailedlog", detailLogId);
        dynamicObject.set("attintegsumlog", summaryLogId);
        dynamicObject.set("attitem", itemData.get("attitemid"));
        dynamicObject.set("tagnumber", itemData.get("tagnumber"));
        dynamicObject.set("attsummaryitemid", itemData.get("id"));
        dynamicObject.set("value", itemData.get("value"));
        if (itemData.get("datastartdate") != null) {
            dynamicObject.set("attstartdate", itemData.get("datastartdate"));
        }
        if (itemData.get("dataenddate") != null) {
            dynamicObject.set("attenddate", itemData.get("dataenddate"));
        }
        dynamicObject.set("reason", itemState.getReasonCode());
        // Failure wins over ignore. A failed item is FAILURE even if marked ignored, a passing
        // ignored item is IGNORED, and everything else is SUCCESS.
        dynamicObject.set("state", !itemState.isCheckPass() ? ProcessResultEnum.FAILURE.getCode() : itemState.isIgnored() ? ProcessResultEnum.IGNORED.getCode() : ProcessResultEnum.SUCCESS.getCode());
        return dynamicObject;
    }

    /**
     * These getters and setters expose the three state maps. The setters replace the maps the
     * constructor created, and a replacement must be set before integrate() runs for save() and
     * the helpers to use it.
     */
    public Map<Long, IntegrateState> getFileStateMap() {
        return fileStateMap;
    }

    public void setFileStateMap(Map<Long, IntegrateState> fileStateMap) {
        this.fileStateMap = fileStateMap;
    }

    public Map<String, IntegrateState> getFileDepEmpStateMap() {
        return fileDepEmpStateMap;
    }

    public void setFileDepEmpStateMap(Map<String, IntegrateState> fileDepEmpStateMap) {
        this.fileDepEmpStateMap = fileDepEmpStateMap;
    }

    public Map<String, IntegrateState> getFileDepEmpItemStateMap() {
        return fileDepEmpItemStateMap;
    }

    public void setFileDepEmpItemStateMap(Map<String, IntegrateState> fileDepEmpItemStateMap) {
        this.fileDepEmpItemStateMap = fileDepEmpItemStateMap;
    }
}
