/*
 * Maintains result-check rows for a payroll task and keeps the task's check person count in step
 * with them. Every delete of person rows is followed by a recount. The recount counts distinct
 * persons among the prompt rows and writes that number to the task.
 */
package kd.swc.hscs.business.cal.result;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 结果校验数据服务
 */
public class ResultCheckService {

    /**
     * 删除任务下不提示的校验数据
     */
    public void delCheckNotPromptData(Long taskId) {
        QFilter filter = new QFilter("caltask", "=", taskId);
        filter.and("isprompt", "=", "0");
        // Only the non-prompt rows of the task are removed, and the count is not recomputed here.
        new SWCDataServiceHelper("hsas_resultcheckdata").deleteByFilter(new QFilter[] {filter});
    }

    /**
     * 删除人员在任务下的校验数据，并重算任务的校验异常人数
     */
    public void deleteCheckDataAndReCount(List<Long> calPersonIdList, String calType, Long taskId) {
        QFilter filter = new QFilter("caltask", "=", taskId);
        filter.and("calpersonid", "in", calPersonIdList);
        new SWCDataServiceHelper("hsas_resultcheckdata").deleteByFilter(new QFilter[] {filter});
        reCountCheckData(taskId);
    }

    /**
     * 任务的校验异常人数：有提示校验数据的人员数
     */
    public void reCountCheckData(Long taskId) {
        QFilter filter = new QFilter("caltask", "=", taskId);
        filter.and("isprompt", "=", "1");
        long count = new SWCDataServiceHelper("hsas_resultcheckdata").queryOriginalCollection("calpersonid",
            new QFilter[] {filter}).stream().map(obj -> obj.getLong("calpersonid")).distinct().count();
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne("id,checkpersoncount", taskId);
        // If the task cannot be found, nothing is written.
        if (task != null) {
            task.set("checkpersoncount", count);
            taskHelper.updateOne(task);
        }
    }
}
