/*
 * Rebuilds the usage counters of business data records (hsas_bizdatarecord). For each record it
 * sums usagecount and nocounttimes over the non-recurring business data rows
 * (hsas_nonrecurbizdata) that reference it and carry one of the records' bsed dates. It then
 * writes those totals and one shared modify time back in a single update. Records with no matching
 * rows are set to zero, so counts are recomputed from scratch rather than incremented.
 */
package kd.swc.hscs.business.cal.service;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class BizDataService {
    private static final Log LOGGER = LogFactory.getLog(BizDataService.class);

    /**
     * 更新业务数据记录使用次数
     */
    public void updateBizDataRecordUseCount(Set<Long> bizDateRecordIdSet) {
        // bizDateRecordIdSet must not be null, because size() is called before the empty check.
        LOGGER.info("updateBizDataRecordUseCount start,bizDateRecordIdSet size = {}", bizDateRecordIdSet.size());
        if (bizDateRecordIdSet.size() == 0) {
            return;
        }
        SWCDataServiceHelper bizDataRecordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
        QFilter recordFilter = new QFilter("id", "in", bizDateRecordIdSet);
        DynamicObject[] bizDataRecordArray = bizDataRecordHelper.query("id,usagecount,nocounttimes,modifytime,bsed", new QFilter[]{recordFilter});
        if ((bizDataRecordArray == null) || (bizDataRecordArray.length == 0)) {
            return;
        }
        // The bsed dates of all queried records are pooled into one set, so a row matches when its
        // bsed equals any queried record's bsed, not necessarily the bsed of its own record.
        Set<Date> bsedSet = Arrays.asList(bizDataRecordArray).stream().map(obj -> obj.getDate("bsed")).collect(Collectors.toSet());
        SWCDataServiceHelper nonDataService = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        QFilter filter = new QFilter("bizdatarecord", "in", bizDateRecordIdSet);
        filter.and("bsed","in", bsedSet);
        DynamicObjectCollection nonBizDataColl = nonDataService.queryOriginalCollection("id,usagecount,nocounttimes,bizdatarecord", new QFilter[]{filter});
        // When no rows match at all, every record is reset to zero by the per-record loop below.
        if(nonBizDataColl.size() == 0) {
            LOGGER.info("updateBizDataRecordUseCount no nonrecurbizdata rows found, usage counts set to zero");
        }
        // Maps each referenced record id to running totals kept under the keys "usagecount" and
        // "nocounttimes"; the initial capacities are only sizing hints.
        Map<Long, Map<String,Integer>> recordIdAndUseCountMap = new HashMap<Long, Map<String,Integer>>(16);
        Map<String,Integer> tempMap = null;
        for (DynamicObject obj:nonBizDataColl) {
            tempMap = recordIdAndUseCountMap.get(obj.getLong("bizdatarecord"));
            if (tempMap == null) {
                tempMap = new HashMap<String,Integer>(2);
                recordIdAndUseCountMap.put(obj.getLong("bizdatarecord"), tempMap);
            }
            Integer existUseCount = tempMap.get("usagecount");
            if (existUseCount == null) {
                existUseCount = 0;
            }
            // Example: two rows for record 10 with usagecount 2 and 3 leave a total of 5 for
            // record 10; nocounttimes is summed the same way.
            existUseCount += obj.getInt("usagecount");
            Integer existNoCount = tempMap.get("nocounttimes");
            if (existNoCount == null) {
                existNoCount = 0;
            }
            existNoCount += obj.getInt("nocounttimes");
            tempMap.put("usagecount",existUseCount);
            tempMap.put("nocounttimes",existNoCount);
        }
        // One timestamp is shared by every record written in this call.
        Date modifyTime = new Date();
        for(DynamicObject obj : bizDataRecordArray) {
            // Records are looked up by their own id in the totals map; a miss means no matching
            // rows, which resets both counters to zero.
            tempMap = recordIdAndUseCountMap.get(obj.getLong("id"));
            if(tempMap == null) {
                obj.set("usagecount", 0);
                obj.set("nocounttimes", 0);
                obj.set("modifytime", modifyTime);
            } else {
                obj.set("usagecount", tempMap.get("usagecount"));
                obj.set("nocounttimes", tempMap.get("nocounttimes"));
                obj.set("modifytime", modifyTime);
            }
        }
        // A single batch update covers every queried record, including those that were reset.
        bizDataRecordHelper.update(bizDataRecordArray);
        LOGGER.info("updateBizDataRecordUseCount end");
    }
}
