/*
 * Loads manually entered result overrides for the persons being calculated and places them into
 * maps the caller supplies. An override is kept only when its item is part of the current
 * calculation. Its value comes from the column that matches the item's data type. Its date range
 * decides whether it becomes a whole-period result or a section result. Nothing is read for an
 * empty person list or a termination calculation.
 */
package kd.swc.hscs.business.cal.fetchdata;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.SalaryItemVO;

/**
 * 复制计算结果：把算薪人员的结果覆盖数据作为薪酬项目的结果放入计算，覆盖过的项目不再按公式计算
 */
public class FetchCalResultCoverDataService {
    private static final Log logger = LogFactory.getLog(FetchCalResultCoverDataService.class);

    /**
     * Persons whose override rows are read.
     */
    private List<Long> calPersonIdList;
    private CalParamVO calParam;
    // key：算薪人员id，key2：薪酬项目编码
    private Map<Long, Map<String, Object>> slItemResultMap;
    // key：算薪人员id，key2：薪酬项目编码，key3：分段日期范围
    private Map<Long, Map<String, Map<String, Object>>> slItemSectionResultMap;

    /**
     * Both result maps are held by reference and filled in place, so the caller sees the results
     * without any return value.
     */
    public FetchCalResultCoverDataService(List<Long> calPersonIdList, CalParamVO calParam,
                                          Map<Long, Map<String, Object>> slItemResultMap,
                                          Map<Long, Map<String, Map<String, Object>>> slItemSectionResultMap) {
        this.calPersonIdList = calPersonIdList;
        this.calParam = calParam;
        this.slItemResultMap = slItemResultMap;
        this.slItemSectionResultMap = slItemSectionResultMap;
    }

    /**
     * 读取覆盖数据：无日期或日期与任务期间相同的放入整期结果，其他按其日期范围放入分段结果
     */
    public void fetchCalResultCoverData() {
        if (SWCListUtils.isEmpty(calPersonIdList) || CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
            return;
        }
        CalParamCacheInfo calParamInfo = calParam.getCalParamMap();
        // The task period as a range string; each override's range is compared with it as text.
        String taskDateRange = CalUtils.getDataRange(calParamInfo.getStartDate(), calParamInfo.getEndDate());
        Map<String, SalaryItemVO> uniqueCodeMap = calParam.getUniqueCodeMap();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        String fields = "id,calperson.id,salaryitem.uniquecode,salaryitem.datatype.id,startdate,enddate,"
                + "calamountvalue,numvalue,textvalue,datevalue";
        int count = 0;
        for (DynamicObject cover : helper.queryOriginalCollection(fields,
                new QFilter[]{new QFilter("calperson.id", "in", calPersonIdList)})) {
            String itemCode = cover.getString("salaryitem.uniquecode");
            // 只覆盖本次计算的薪酬项目
            if (itemCode == null || (uniqueCodeMap != null && !uniqueCodeMap.containsKey(itemCode))) {
                continue;
            }
            Long calPersonId = cover.getLong("calperson.id");
            Object value = getCoverValue(cover);
            Date startDate = cover.getDate("startdate");
            Date endDate = cover.getDate("enddate");
            // A missing start or end date means the override covers the whole task period.
            String dateRange = startDate == null || endDate == null ? taskDateRange : CalUtils.getDataRange(startDate, endDate);
            // A range equal to the task's goes to the whole-period map. Any other range, such as a
            // part-period segment, is stored under its range string in the section map. A later
            // row for the same person, item and range replaces the earlier one.
            if (taskDateRange.equals(dateRange)) {
                slItemResultMap.computeIfAbsent(calPersonId, key -> new HashMap<>(16)).put(itemCode, value);
            } else {
                slItemSectionResultMap.computeIfAbsent(calPersonId, key -> new HashMap<>(16))
                        .computeIfAbsent(itemCode, key -> new HashMap<>(16)).put(dateRange, value);
            }
            // Counts only the overrides that were applied, for the log.
            count++;
        }
        logger.info("fetchCalResultCoverData count={},calBatchId={}", count, calParam.getCalBatchId());
    }

    /** 按薪酬项目数据类型取覆盖值 */
    private Object getCoverValue(DynamicObject cover) {
        // Numeric, text and date items read their own columns; every other type id is read as an
        // amount from calamountvalue.
        long dataType = cover.getLong("salaryitem.datatype.id");
        if (DataTypeEnum.NUMBERIC.getDbId() == dataType) {
            return cover.getBigDecimal("numvalue");
        } else if (DataTypeEnum.STRING.getDbId() == dataType) {
            return cover.getString("textvalue");
        } else if (DataTypeEnum.DATE.getDbId() == dataType) {
            return cover.getDate("datevalue");
        }
        return cover.getBigDecimal("calamountvalue");
    }
}
