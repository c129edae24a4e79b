/*
 * Default cost setup extension whose two hooks each write one info log line and leave the argument
 * object untouched, so department cost type info and its check result stay as the caller set them.
 */
package kd.swc.hscs.business.cost.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hscs.common.events.CostCfgTypeDeptArgs;
import kd.sdk.swc.hscs.service.api.ICostSetUpService;

/**
 * 成本设置的默认扩展：上级组织的成本配置不另作校验
 */
public class CostSetUpExtService implements ICostSetUpService {
    private static final Log LOGGER = LogFactory.getLog(CostSetUpExtService.class);

    @Override
    public void setCostTypeDeptInfo(CostCfgTypeDeptArgs args) {
        LOGGER.info("CostSetUpExtService setCostTypeDeptInfo");
    }

    /**
     * 保留调用方给出的校验结果
     */
    @Override
    public void checkCostTypeDept(CostCfgTypeDeptArgs args) {
        LOGGER.info("CostSetUpExtService checkCostTypeDept");
    }
}
