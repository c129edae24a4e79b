// Stand-in for the suite base module's pay-roll task helper.
package kd.swc.hsbp.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

public class PayrollTaskHelper {
    private static final Log LOG = LogFactory.getLog(PayrollTaskHelper.class);

    /** Sets the task's state. */
    public static void updateCalPayRollTaskStatus(Long taskId, String taskStatus) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = helper.queryOne("id,taskstatus", taskId);
        if (task != null) {
            task.set("taskstatus", taskStatus);
            helper.updateOne(task);
        }
    }

    /** Sets the task's state from its cal persons: processing while one is being calculated, else calculated. */
    public static void updateCalPayRollTaskStatus(Long taskId) {
        long caling = new SWCDataServiceHelper("hsas_calperson").count(new QFilter[] {
            new QFilter("caltask.id", "=", taskId), new QFilter("calstatus", "=", CalStateEnum.CALING.getCode())});
        updateCalPayRollTaskStatus(taskId, caling > 0 ? CalPayrollTaskStateEnum.CALPROCESSING.getCode()
            : CalPayrollTaskStateEnum.CALED.getCode());
    }

    /** Sets the task's person count to its cal persons in the store. */
    public static void updateCalpayrollTaskPersonCount(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = helper.queryOne("id,calpersoncount", taskId);
        if (task != null) {
            task.set("calpersoncount", new SWCDataServiceHelper("hsas_calperson").count(
                new QFilter[] {new QFilter("caltask.id", "=", taskId)}));
            helper.updateOne(task);
        }
    }

    /** The base module's mark that a task has accumulated (its hsas_taskaccref rows): gone once no detail is left. */
    public static void delTaskAndAccRef(Long taskId) {
        QFilter taskFilter = new QFilter("caltask", "=", taskId);
        if (new SWCDataServiceHelper("hsas_accdetails").count(new QFilter[] {taskFilter}) == 0) {
            new SWCDataServiceHelper("hsas_taskaccref").deleteByFilter(new QFilter[] {taskFilter});
        }
    }

    /** The host's operation mutex on the task: this plug-in only releases it, the host took it. */
    public static void release(String entityName, String dataId, String operationKey) {
        LOG.info("release mutex {} {} {}", entityName, dataId, operationKey);
    }
}
