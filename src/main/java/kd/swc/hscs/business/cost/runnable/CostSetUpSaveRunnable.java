/*
 * Task that saves one batch of cost setup result objects to the pcs_costsetuprst entity and logs
 * how many were handed over.
 */
package kd.swc.hscs.business.cost.runnable;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 保存一批成本设置结果
 */
public class CostSetUpSaveRunnable implements Runnable {
    private static final Log LOGGER = LogFactory.getLog(CostSetUpSaveRunnable.class);

    /**
     * 成本设置结果
     */
    private final List<DynamicObject> costSetupRstList;

    public CostSetUpSaveRunnable(List<DynamicObject> costSetupRstList) {
        this.costSetupRstList = costSetupRstList;
    }

    @Override
    public void run() {
        new SWCDataServiceHelper("pcs_costsetuprst").save(costSetupRstList);
        // The logged size is the size of the list passed in, not a count returned by the save.
        LOGGER.info("CostSetUpSaveRunnable save size:{}", costSetupRstList.size());
    }
}
