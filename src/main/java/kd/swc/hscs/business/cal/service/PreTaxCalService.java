/*
 * Builds a CalParamVO for one calculation task from cached calculation parameters, setting the
 * record id and the member and item-code maps from the cache and the task id and calculation type
 * from the arguments.
 */
package kd.swc.hscs.business.cal.service;

import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;

/**
 * 税前计算服务
 */
public class PreTaxCalService {

    /**
     * 由已缓存的计算参数构造计算对象（记录取自计算参数）
     */
    public static CalParamVO getCalParamVO(Long calTaskId, CalParamCacheInfo calParamCacheInfo, String calType) {
        CalParamVO calParamVO = new CalParamVO();
        // String.valueOf on a null calTaskId yields the text "null" rather than throwing.
        calParamVO.setCalTaskId(String.valueOf(calTaskId));
        calParamVO.setRecordId(String.valueOf(calParamCacheInfo.getCalRecordId()));
        calParamVO.setCalType(calType);
        calParamVO.setCalParamMap(calParamCacheInfo);
        calParamVO.setAccMemberMap(calParamCacheInfo.getAccMemberMap());
        calParamVO.setUniqueCodeMap(calParamCacheInfo.getItemUniqueCodeMap());
        return calParamVO;
    }
}
