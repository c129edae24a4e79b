/*
 * Loads the calculation rule version by id and passes it, with the cache info, to
 * HandleParamsBeforeCalService. That service fills in the rule data for the cache info's own
 * calculation type.
 */
package kd.swc.hscs.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hscs.business.cal.service.HandleParamsBeforeCalService;
import kd.swc.hscs.common.vo.CalParamCacheInfo;

/**
 * 计算参数处理：按计算规则版本收集公式、项目等规则数据，放入计算参数
 */
public class HandleCalParamsHelper {
    private static final Log logger = LogFactory.getLog(HandleCalParamsHelper.class);

    /**
     * 计算规则版本的规则数据放入计算参数，计算块按计算参数的计算类型
     */
    public static void dealCalRuleDataAndCacheCalParam(CalParamCacheInfo calParamCacheInfo, Long calRuleVId,
                                                       String calVersionNo, Long countryId, Long orgId) {
        // calVersionNo, countryId and orgId are only logged here.
        logger.info("dealCalRuleDataAndCacheCalParam,calRuleVId = {},calVersionNo = {},countryId = {},orgId = {}",
            calRuleVId, calVersionNo, countryId, orgId);
        DynamicObject calRule = new SWCDataServiceHelper("hsas_calrule").queryOne(calRuleVId);
        // A missing rule version stops the calculation with a business exception. Its message is
        // loaded as a localized string.
        if (calRule == null) {
            throw new KDBizException(ResManager.loadKDString("计算任务的计算规则不存在。", "HandleCalParamsHelper_0", "swc-hscs-business"));
        }
        new HandleParamsBeforeCalService().setCalRuleData(calParamCacheInfo, calRule, calParamCacheInfo.getCalType());
    }
}
