package kd.swc.hscs.business.cal.fetchdata.helper;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.common.vo.fetch.CalFetchConfigInfo;

/**
 * 读数项目取数
 */
public class DataReaderCalHelper {
    private static final Log logger = LogFactory.getLog(DataReaderCalHelper.class);

    /**
     * 计算过程中取数：公式读取计算中取数的读数项目时，把人员读数数据中的值放入公式参数；
     * 分段计算时放入当前分段的参数
     */
    public static void invokeDataFetch(Map<String, Object> dataMap, Set<String> fetchItemCodeSet, String uniqueCode,
                                       CalFetchConfigInfo fetchConfigInfo, Map<String, Object> params,
                                       Map<String, Object> spItemMap, Long calPersonId, Long calTaskId,
                                       Map<String, Object> dataReaderDataMap, String currentSectionKey,
                                       Map<String, Map<String, Object>> sectionParamMap, boolean isSection,
                                       String defaultSection) throws ParseException {
        Object value = dataMap.get(uniqueCode);
        if (!fetchItemCodeSet.contains(uniqueCode) || value == null) {
            logger.info("invokeDataFetch no data, calPersonId={}, uniqueCode={}", calPersonId, uniqueCode);
            return;
        }
        if (isSection && !SWCStringUtils.equals(currentSectionKey, defaultSection)) {
            sectionParamMap.computeIfAbsent(currentSectionKey, key -> new HashMap<>(16)).put(uniqueCode, value);
        } else {
            params.put(uniqueCode, value);
        }
    }
}
