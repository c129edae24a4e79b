package kd.swc.hscs.business.mq;

import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.column;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.example;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.first;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.swc.hsbp.common.cache.SWCAppCache;

public class DataSaveConsumerTest {

    @Test
    void savesTheBatchFromItsCachedResults() throws Exception {
        JSONObject store = store(example("datasave.json"));

        // 103's result carries an error: it fails with its message and gets no cal table
        assertEquals("{101=9, 102=9, 103=4}", column(store, "hsas_calperson", "id", "calstatus"));
        assertEquals("{101=1, 102=1, 103=2}", column(store, "hsas_caldetail", "calpersonid", "calstatus"));
        assertEquals("{101=null, 102=null, 103=薪酬项目“应发工资”的公式计算失败：除数为零。}",
            column(store, "hsas_caldetail", "calpersonid", "failmsg"));
        assertEquals("sucesscount=2, failcount=1, calstatus=2",
            first(store, "hsas_calrecord", "sucesscount", "failcount", "calstatus"));
        assertEquals("calstatus=2", first(store, "hsas_calbatch", "calstatus"));
        assertEquals("[101,102]", JSON.toJSONString(store.getJSONArray("hsas_caltable").stream()
            .map(row -> ((JSONObject) row).getLong("calpersonid")).sorted().toArray()));
        JSONObject table = store.getJSONArray("hsas_caltable").getJSONObject(0);
        assertEquals("{501=8500.0000000000, 502=7900.0000000000}", column(table, "hsas_caltableentry", "salaryitem", "calamountvalue"));
        assertEquals("{601=21.7500000000}", column(table, "hsas_calbcentry", "fetchitem", "bcnumvalue"));
        assertEquals("{701=500.0000000000}", column(table, "hsas_calbsentry", "bizitem", "bscalamountvalue"));
        assertEquals("{801=0.0800000000}", column(table, "hsas_calspentry", "supportitem", "spnumvalue"));
        assertEquals("{501=701}", column(table, "hsas_calslbsrelentry", "slitem", "bsitem"));
        // only the successful persons' messages are kept
        assertEquals("{101=本月有奖金500。}", column(store, "hsas_calmessage", "calpersonid", "message"));
        // the failed person's business data is released; 101's stays in use
        assertEquals("{971=0, 973=1}", column(store, "hsas_nonrecurbizdata", "id", "usagecount"));
        assertEquals("{981=0}", column(store, "hsas_bizdatarecord", "id", "usagecount"));
        assertEquals("{972=1}", column(store, "hsas_recurbizdata", "id", "usagecount"));
        assertEquals("{963=101}", column(store, "hsas_calnonbizdatarel", "id", "calpersonid"));
        assertEquals("usestatus=1, calperson=101, salaryfile=11",
            first(store, "hsas_insurancedata", "usestatus", "calperson", "salaryfile"));
        assertEquals("{101=8500.00, 102=9000.00}", column(store, "hsas_accdetails", "calpersonid", "currentvalue"));
        assertEquals("resultvalue=27500.00", first(store, "hsas_accresult", "resultvalue"));
        assertEquals("[]", store.getJSONArray("hsas_salarycalmutex").toJSONString());
    }

    @Test
    void aMissingCachedResultFailsEveryPerson() throws Exception {
        JSONObject input = example("datasave.json");
        input.remove("cache");
        JSONObject store = store(input);

        assertEquals("{101=4, 102=4, 103=4}", column(store, "hsas_calperson", "id", "calstatus"));
        assertEquals("{101=5, 102=5, 103=5}", column(store, "hsas_caldetail", "calpersonid", "failtype"));
        assertEquals("缓存中间件出现异常，从缓存中没有获取到计算结果。", store.getJSONArray("hsas_caldetail").getJSONObject(0).getString("failmsg"));
        assertEquals("sucesscount=0, failcount=3, calstatus=2",
            first(store, "hsas_calrecord", "sucesscount", "failcount", "calstatus"));
        assertFalse(store.containsKey("hsas_caltable"));
    }

    @Test
    void aCancelledCalculationSavesNothing() throws Exception {
        JSONObject input = example("datasave.json");
        input.getJSONObject("cache").put("SWC_CAL_2001", JSON.parseObject("{\"isCancel_2001\": true}"));
        try {
            JSONObject store = store(input);

            assertEquals("{101=2, 102=2, 103=2}", column(store, "hsas_calperson", "id", "calstatus"));
            assertEquals("sucesscount=0, failcount=0", first(store, "hsas_calrecord", "sucesscount", "failcount"));
            assertFalse(store.containsKey("hsas_caltable"));
            assertEquals(null, SWCAppCache.get("calbatch_result_ex1").get("result_cache_key", String.class));
        } finally {
            SWCAppCache.get("SWC_CAL_2001").remove("isCancel_2001");
        }
    }
}
