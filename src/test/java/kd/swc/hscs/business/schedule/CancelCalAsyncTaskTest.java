/*
 * Tests cancelling and stopping calculations with examples/cancel.json. The default start cancels
 * persons 101 and 102 and keeps person 103. The first test checks that tables, results,
 * accumulators, business-data use, insurance data and record and task states roll back for those
 * two persons only. The second adds a later accumulation on 101's result, so 101 cannot be
 * cancelled. The third replaces the start with a stopcal task followed by a batch message, and
 * checks the cache flags and that nothing is saved.
 */
package kd.swc.hscs.business.schedule;

import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.column;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.example;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class CancelCalAsyncTaskTest {

    @Test
    void cancellingTwoPersonsRollsBackTheirCalculationOnly() throws Exception {
        JSONObject store = store(example("cancel.json"));

        assertEquals("{101=1, 102=1, 103=9}", column(store, "hsas_calperson", "id", "calstatus"));
        // Only 103's table and results remain after the rollback.
        assertEquals("{103=1001}", column(store, "hsas_caltable", "calpersonid", "caltask"));
        assertEquals("{103=1001}", column(store, "hsas_salaryresult", "calpersonid", "caltask"));
        // Li Lei's accumulation is back at the earlier task's 20000; Han Meimei's new one is gone
        assertEquals("[20000.00, 7600.00]", store.getJSONArray("hsas_accresult").stream()
            .map(row -> ((JSONObject) row).getString("resultvalue")).sorted().toList().toString());
        assertEquals("{100=1, 103=1}", column(store, "hsas_accdetails", "calpersonid", "index"));
        // 970 to 973 are released to 0, while 974 and 975 stay at 1.
        assertEquals("{970=0, 971=0, 972=0, 973=0, 974=1, 975=1}", column(store, "hsas_recurbizdata", "id", "usagecount"));
        assertEquals("{9951=0, 9952=0, 9953=1}", column(store, "hsas_insurancedata", "id", "usestatus"));
        assertEquals("{103=1}", column(store, "sitcs_calsrcdata", "srcdatakey", "calstatus"));
        // Record 2001 and record 2002 hold different success counts after the cancel.
        assertEquals("{2001=3, 2002=2}", column(store, "hsas_calrecord", "id", "sucesscount"));
        assertEquals("{2001=2, 2002=2}", column(store, "hsas_calrecord", "id", "calstatus"));
        assertEquals("{1001=3, 1002=1}", column(store, "hsas_calpayrolltask", "id", "taskstatus"));
    }

    @Test
    void aPersonWhoseAccumulationALaterTaskContinuedIsNotCancelled() throws Exception {
        JSONObject input = example("cancel.json");
        // another task has already accumulated on Li Lei's result after this one (index 4)
        input.getJSONObject("rows").getJSONArray("hsas_accdetails").add(JSON.parseObject("{\"id\": 597, \"accresult\": "
            + "{\"entity\": \"hsas_accresult\", \"id\": 595}, \"caltask\": {\"entity\": \"hsas_calpayrolltask\", \"id\": 1002}, "
            + "\"calpersonid\": 99, \"index\": 4, \"initvalue\": 30500, \"currentvalue\": 9000, \"updatestatus\": \"2\"}"));
        // its accumulator as an id, the way the calculation writes a result it creates
        input.getJSONObject("rows").getJSONArray("hsas_accresult").getJSONObject(0).put("acc", 591);
        JSONObject store = store(input);

        // 101 keeps status 9 like 103, and only 102 is cancelled.
        assertEquals("{101=9, 102=1, 103=9}", column(store, "hsas_calperson", "id", "calstatus"));
        assertEquals("{101=1001, 103=1001}", column(store, "hsas_caltable", "calpersonid", "caltask"));
        // The refused cancel is counted as a failure under record 2002, not under 2001.
        assertEquals("{2001=0, 2002=1}", column(store, "hsas_calrecord", "id", "failcount"));
        // Picks the detail row of record 2002 for person 101; get() throws if the run wrote no
        // such row.
        JSONObject detail = (JSONObject) store.getJSONArray("hsas_caldetail").stream()
            .filter(row -> "2002".equals(((JSONObject) row).getString("record")) && "101".equals(((JSONObject) row).getString("calpersonid")))
            .findFirst().get();
        assertEquals("累计项“Gross pay this year”已被计算任务“December bonus payroll”继续累计，不能取消计算。", detail.getString("failmsg"));
    }

    @Test
    void aStopMarksTheRecordSoARunningBatchSavesNothing() throws Exception {
        JSONObject input = example("cancel.json");
        // The start becomes two steps: a stopcal task for 102 and 103 on record 2001, then a batch
        // message for 101 on the same record.
        input.put("start", JSON.parseArray("[{\"task\": \"kd.swc.hscs.business.schedule.CancelCalAsyncTask\", \"params\": "
            + "{\"calTaskId\": 1001, \"cancelType\": \"stopcal\", \"calPersonIdList\": [102, 103], \"calRecordId\": 2001}}, "
            + "{\"queue\": \"hscs_batchcal\", \"message\": {\"calTaskId\": \"1001\", \"calRecordId\": \"2001\", \"calBatchId\": \"3001\", "
            + "\"calType\": \"preTaxCal\", \"calPersonIdList\": [101], \"resultcheck\": false, \"mqSendTime\": 0}}]"));
        // The cache name carries record id 2001, the same as the flag key checked below.
        ISWCAppCache appCache = SWCAppCache.get("SWC_CAL_2001");
        try {
            JSONObject store = store(input);

            // The stop sets the cancel flag that the batch step then finds.
            assertEquals(Boolean.TRUE, appCache.get("isCancel_2001", Boolean.class));
            assertNotNull(appCache.get("stopLastOperateKey", String.class));
            assertEquals("{101=2, 102=1, 103=1}", column(store, "hsas_calperson", "id", "calstatus"));
            // No table array is written, because the batch for 101 saves nothing.
            assertEquals(null, store.getJSONArray("hsas_caltable"));
            assertEquals("{102=1, 103=1}", column(store, "hsas_caldetail", "calpersonid", "calstatus"));
            assertEquals("{2001=2, 2002=1}", column(store, "hsas_calrecord", "id", "calstatus"));
        } finally {
            // Both keys are removed even when an assertion fails, so later runs on record 2001
            // start unflagged.
            appCache.remove("isCancel_2001");
            appCache.remove("stopLastOperateKey");
        }
    }
}
