// Stand-in for the suite base module's tax-calculation switch: a task calculates tax when its calculation rule version has "opentaxcal" set.
package kd.swc.hsbp.business.taxservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TaxCalServiceHelper {
    /** The given pay-roll task (hsas_calpayrolltask) row: its calrulev.opentaxcal. */
    public static boolean getTaxCalEnableStatusByTask(DynamicObject task) {
        return task != null && task.getBoolean("calrulev.opentaxcal");
    }

    /** The stored pay-roll task of that id; false for a task not found. */
    public static boolean getTaxCalEnableStatusByTaskId(Long taskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,calrulev.opentaxcal", taskId);
        return getTaxCalEnableStatusByTask(task);
    }
}
