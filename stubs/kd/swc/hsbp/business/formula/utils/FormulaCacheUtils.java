// Stand-in for the suite base module's calculation-progress cache: a map of counts per progress key.
package kd.swc.hsbp.business.formula.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** A progress map counts "success", "fail" and "skip" (done without this stage's work). */
public class FormulaCacheUtils {
    @SuppressWarnings("unchecked")
    public static synchronized void updateProgress(ISWCAppCache appCache, int successCount, int failCount, int skipCount,
                                                   String progressKey) {
        Map<String, Integer> progress = appCache.get(progressKey, Map.class);
        progress = progress == null ? new HashMap<>(4) : new HashMap<>(progress);
        progress.merge("success", successCount, Integer::sum);
        progress.merge("fail", failCount, Integer::sum);
        progress.merge("skip", skipCount, Integer::sum);
        appCache.put(progressKey, progress);
    }

    /** Adds persons whose tax push is done; true once they reach the record's total count. */
    @SuppressWarnings("unchecked")
    public static synchronized boolean updatePushDataToTaxCount(ISWCAppCache appCache, int successCount, int failCount,
                                                                Long calRecordId) {
        String pushKey = String.format(Locale.ROOT, "push_tax_progress_%s", calRecordId);
        updateProgress(appCache, successCount, failCount, 0, pushKey);
        Map<String, Integer> progress = appCache.get(pushKey, Map.class);
        DynamicObject record = new SWCDataServiceHelper("hsas_calrecord").queryOne("id,totalcount", calRecordId);
        return record != null && progress.get("success") + progress.get("fail") >= record.getInt("totalcount");
    }

    /** Rebuilds the progress of the record's stages from its saved counts. */
    public static void updateCalProgressFromDB(Long calRecordId) {
        DynamicObject record = new SWCDataServiceHelper("hsas_calrecord").queryOne("id,sucesscount,failcount", calRecordId);
        if (record == null) {
            return;
        }
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", calRecordId));
        for (String stage : new String[] {"pretax_cal_progress_%s", "tax_cal_progress_%s", "calrecord_progress_%s"}) {
            Map<String, Integer> progress = new HashMap<>(4);
            progress.put("success", record.getInt("sucesscount"));
            progress.put("fail", record.getInt("failcount"));
            progress.put("skip", 0);
            appCache.put(String.format(Locale.ROOT, stage, calRecordId), progress);
        }
    }
}
