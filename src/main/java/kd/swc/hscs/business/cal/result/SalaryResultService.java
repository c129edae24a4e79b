/*
 * Replaces a task's stored salary results for the given persons. It resolves each person's salary
 * file, deletes the matching rows, and then saves one row per amount-type result with its section
 * dates and index.
 */
package kd.swc.hscs.business.cal.result;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.result.calitemhandle.SaveCalItemHelper;
import kd.swc.hscs.common.vo.CalResultVO;

/**
 * 工资结果服务：按薪资档案保存计算任务中金额类薪酬项目的结果
 */
public class SalaryResultService {
    private static final Log logger = LogFactory.getLog(SalaryResultService.class);

    /**
     * 替换人员在本任务下的工资结果；税后计算只替换本次计算的项目，保留税前的结果
     */
    public void saveSalaryResultList(List<Long> calPersonIdList, List<CalResultVO> calResultList, DynamicObject task,
                                     String calType) {
        long taskId = task.getLong("id");
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Collectors.toMap throws IllegalStateException if the query returns the same person id
        // twice.
        Map<Long, Long> salaryFileMap = calPersonHelper.queryOriginalCollection("id,salaryfile.id",
            new QFilter[] {new QFilter("id", "in", calPersonIdList)}).stream()
            .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong("salaryfile.id")));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryresult");
        QFilter filter = new QFilter("caltask", "=", taskId);
        // Existing rows are matched by salary file, not by person id.
        filter.and("salaryfile", "in", salaryFileMap.values());
        if ("afterTaxCal".equals(calType)) {
            // In the after-tax stage, only the items in this result list are deleted, so rows of
            // other items stay. For example, results for items 5 and 7 delete only those two
            // items' rows.
            filter.and("salaryitem", "in", calResultList.stream().map(CalResultVO::getSalaryItemId).collect(Collectors.toSet()));
        }
        helper.deleteByFilter(new QFilter[] {filter});
        DynamicObjectCollection resultList = new DynamicObjectCollection();
        // All rows of this save share one creation time.
        Date now = new Date();
        for (CalResultVO calResult : calResultList) {
            Long salaryFileId = salaryFileMap.get(calResult.getCalPersonId());
            // Results of persons with no salary file found, or whose show type is not amount, are
            // not saved.
            if (salaryFileId == null || !SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), calResult.getDataShowType())) {
                continue;
            }
            DynamicObject result = helper.generateEmptyDynamicObject();
            result.set("caltask", taskId);
            result.set("calpersonid", calResult.getCalPersonId());
            result.set("salaryfile", salaryFileId);
            result.set("salaryitem", calResult.getSalaryItemId());
            result.set("startdate", calResult.getStartDate());
            result.set("enddate", calResult.getEndDate());
            result.set("prorationindex", calResult.getProrationIndex());
            result.set("calamountvalue", SaveCalItemHelper.getItemBigDecimalResult(calResult.getCalResultValue()));
            result.set("createtime", now);
            resultList.add(result);
        }
        helper.save(resultList);
        logger.info("saveSalaryResultList end,taskId={},size={}", taskId, resultList.size());
    }
}
