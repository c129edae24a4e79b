/*
 * Exercises the save step of a payroll calculation with examples/datasave.json, whose "cache"
 * section holds the per-person results that the save reads. Each test changes one part of that
 * example: it removes the cache, sets a cancel flag, switches the message's calType to afterTaxCal
 * with existing tables and accumulator rows, or turns on the result check. It then asserts the
 * rows Runner leaves in the store. The cancel test clears its SWCAppCache entry in a finally
 * block, so the flag stays out of later runs that use the same cache name.
 */
package kd.swc.hscs.business.mq;

import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.column;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.example;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.first;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.swc.hsbp.common.cache.SWCAppCache;

public class DataSaveConsumerTest {

    @Test
    void savesTheBatchFromItsCachedResults() throws Exception {
        // Baseline run of the unchanged example; the other tests in this class are read as
        // differences from it.
        JSONObject store = store(example("datasave.json"));

        // 103's result carries an error: it fails with its message and gets no cal table
        assertEquals("{101=9, 102=9, 103=4}", column(store, "hsas_calperson", "id", "calstatus"));
        // The detail rows are keyed by calpersonid rather than by their own id, so one row per
        // person is expected.
        assertEquals("{101=1, 102=1, 103=2}", column(store, "hsas_caldetail", "calpersonid", "calstatus"));
        assertEquals("{101=null, 102=null, 103=薪酬项目“应发工资”的公式计算失败：除数为零。}",
            column(store, "hsas_caldetail", "calpersonid", "failmsg"));
        // "sucesscount" is the property name as stored; 2 and 1 match persons 101 and 102 against
        // 103.
        assertEquals("sucesscount=2, failcount=1, calstatus=2",
            first(store, "hsas_calrecord", "sucesscount", "failcount", "calstatus"));
        assertEquals("calstatus=2", first(store, "hsas_calbatch", "calstatus"));
        // The ids are sorted so that the order in which tables were written does not matter, and
        // 103 is absent.
        assertEquals("[101,102]", JSON.toJSONString(store.getJSONArray("hsas_caltable").stream()
            .map(row -> ((JSONObject) row).getLong("calpersonid")).sorted().toArray()));
        // Row 0 of the stored tables, whose entries carry ten decimal places, which is why every
        // expected amount has that scale.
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
        assertEquals("{991=0}", column(store, "hsas_attbizdatasummary", "id", "usagecount"));
        // Every attendance relation row is gone, leaving an empty array rather than a missing key.
        assertEquals("[]", store.getJSONArray("hsas_calattbizdatarel").toJSONString());
        assertEquals("usestatus=1, calperson=101, salaryfile=11",
            first(store, "hsas_insurancedata", "usestatus", "calperson", "salaryfile"));
        assertEquals("{101=8500.00, 102=9000.00}", column(store, "hsas_accdetails", "calpersonid", "currentvalue"));
        assertEquals("resultvalue=27500.00", first(store, "hsas_accresult", "resultvalue"));
        // The mutex rows are released by the save, so the array is empty afterwards.
        assertEquals("[]", store.getJSONArray("hsas_salarycalmutex").toJSONString());
    }

    @Test
    void aMissingCachedResultFailsEveryPerson() throws Exception {
        JSONObject input = example("datasave.json");
        // Without the cache section no person has a result to save, so all three fail with
        // failtype 5.
        input.remove("cache");
        JSONObject store = store(input);

        assertEquals("{101=4, 102=4, 103=4}", column(store, "hsas_calperson", "id", "calstatus"));
        assertEquals("{101=5, 102=5, 103=5}", column(store, "hsas_caldetail", "calpersonid", "failtype"));
        // All detail rows carry the same message, so checking row 0 is enough.
        assertEquals("缓存中间件出现异常，从缓存中没有获取到计算结果。", store.getJSONArray("hsas_caldetail").getJSONObject(0).getString("failmsg"));
        assertEquals("sucesscount=0, failcount=3, calstatus=2",
            first(store, "hsas_calrecord", "sucesscount", "failcount", "calstatus"));
        // The key is missing altogether, not just an empty array.
        assertFalse(store.containsKey("hsas_caltable"));
    }

    @Test
    void aCancelledCalculationSavesNothing() throws Exception {
        JSONObject input = example("datasave.json");
        // The cache name and the flag name both carry the record id 2001 from the example's
        // message.
        input.getJSONObject("cache").put("SWC_CAL_2001", JSON.parseObject("{\"isCancel_2001\": true}"));
        try {
            JSONObject store = store(input);

            assertEquals("{101=2, 102=2, 103=2}", column(store, "hsas_calperson", "id", "calstatus"));
            assertEquals("sucesscount=0, failcount=0", first(store, "hsas_calrecord", "sucesscount", "failcount"));
            assertFalse(store.containsKey("hsas_caltable"));
            // A cancelled save leaves no result cache key under this name.
            assertEquals(null, SWCAppCache.get("calbatch_result_ex1").get("result_cache_key", String.class));
        } finally {
            // Removed even on failure, so that later tests reading SWC_CAL_2001 do not see a
            // cancelled calculation.
            SWCAppCache.get("SWC_CAL_2001").remove("isCancel_2001");
        }
    }

    @Test
    void anAfterTaxSaveAddsToTheStoredTablesAndCarriesOnTheAccumulators() throws Exception {
        JSONObject input = example("datasave.json");
        input.getJSONObject("start").getJSONObject("message").put("calType", "afterTaxCal");
        JSONObject rows = input.getJSONObject("rows");
        for (Object person : rows.getJSONArray("hsas_calperson")) {
            ((JSONObject) person).put("calstatus", "5");
        }
        // 101 and 103 point at the tables 5101 and 5103 added below, while 102 has none, so its id
        // is newly created and the regexes further down accept any digits for it.
        rows.getJSONArray("hsas_calperson").getJSONObject(0).put("calresultid", 5101);
        rows.getJSONArray("hsas_calperson").getJSONObject(2).put("calresultid", 5103);
        // Table 5101 already holds one entry (seq 1, item 500), and table 5103 holds none.
        rows.put("hsas_caltable", JSON.parseArray("[{\"id\": 5101, \"calpersonid\": 101, \"caltask\": 1001, \"hsas_caltableentry\": "
            + "[{\"seq\": 1, \"salaryitem\": 500, \"calamountvalue\": 9000}]}, {\"id\": 5103, \"calpersonid\": 103, \"caltask\": 1001}]"));
        // 102's pre-tax detail of another accumulator, not calculated again after tax
        rows.getJSONArray("hsas_accresult").add(JSON.parseObject("{\"id\": 912, \"acc\": {\"entity\": \"hsbs_acc\", \"id\": 901}, "
            + "\"currency\": {\"entity\": \"bd_currency\", \"id\": 1}, \"resultvalue\": 1000}"));
        // 102's existing detail adds 300 to result 912 under updatestatus "1".
        rows.put("hsas_accdetails", JSON.parseArray("[{\"id\": 1501, \"calpersonid\": 102, \"caltask\": 1001, \"accresult\": 912, "
            + "\"currency\": 1, \"currentvalue\": 300, \"initvalue\": 0, \"index\": 1, \"updatestatus\": \"1\"}]"));
        JSONObject store = store(input);

        // the failed person keeps its table and result id
        assertEquals("{101=9, 102=9, 103=10}", column(store, "hsas_calperson", "id", "calstatus"));
        assertTrue(column(store, "hsas_calperson", "id", "calresultid").matches("\\{101=5101, 102=\\d+, 103=5103}"));
        assertTrue(column(store, "hsas_caltable", "calpersonid", "id").matches("\\{101=5101, 102=\\d+, 103=5103}"));
        JSONObject table = store.getJSONArray("hsas_caltable").getJSONObject(0);
        // The existing seq 1 entry stays and items 501 and 502 are appended as seq 2 and 3, so the
        // save adds to a stored table instead of replacing it.
        assertEquals("{1=500, 2=501, 3=502}", column(table, "hsas_caltableentry", "seq", "salaryitem"));
        assertEquals("{601=1}", column(table, "hsas_calbcentry", "fetchitem", "bccalblock"));
        // 912 goes from 1000 to 1300.00, that is 1000 plus 102's 300, while 911 keeps the 27500.00
        // of the baseline run.
        assertEquals("{911=27500.00, 912=1300.00}", column(store, "hsas_accresult", "id", "resultvalue"));
        // Keyed by currentvalue: 102's 300 detail went in as "1" and comes out as 2, like the two
        // new details.
        assertEquals("{300=2, 8500.00=2, 9000.00=2}", column(store, "hsas_accdetails", "currentvalue", "updatestatus"));
    }

    @Test
    void theResultCheckMarksValuesOutsideTheItemLimits() throws Exception {
        JSONObject input = example("datasave.json");
        input.getJSONObject("start").getJSONObject("message").put("resultcheck", true);
        JSONObject rows = input.getJSONObject("rows");
        // Scene 71 and group 81 match the scheme added below, so that scheme applies to this task.
        rows.getJSONArray("hsas_calpayrolltask").getJSONObject(0).fluentPut("payrollscene", 71).put("payrollgroup", 81);
        rows.put("hsbs_salaryitem", JSON.parseArray("[{\"id\": 501, \"calblock\": \"0\"}, {\"id\": 502, \"calblock\": \"0\"}]"));
        // Item 502 (SL) is flagged above 8000 or when it rises more than 500 over the month before
        // and is shown on the workbench; item 701 (BS) is flagged below 1000 and is not shown.
        rows.put("hsas_resultcheckscheme", JSON.parseArray("[{\"id\": 1301, \"enable\": \"1\", \"payrollscene\": 71, "
            + "\"payrollgroup\": 81, \"chainincrease\": true, \"valueentry\": ["
            + "{\"itemid\": 502, \"itemtype\": \"SL\", \"workbenchshow\": true, \"valuebigger\": 8000, \"chainincreasebigger\": 500}, "
            + "{\"itemid\": 701, \"itemtype\": \"BS\", \"workbenchshow\": false, \"valueless\": 1000}]}]"));
        // 101's net pay of the month before
        rows.put("hsas_salaryresult", JSON.parseArray("[{\"id\": 1401, \"caltask\": 999, \"salaryfile\": 11, \"salaryitem\": 502, "
            + "\"startdate\": \"2026-11-01\", \"prorationindex\": 0, \"calamountvalue\": 7000}]"));
        JSONObject store = store(input);

        // Keyed "person@itemtype" with the value "rule/isprompt"; a second check of the same
        // person and type would overwrite the first.
        Map<String, String> checks = new TreeMap<>();
        store.getJSONArray("hsas_resultcheckdata").forEach(row -> checks.put(((JSONObject) row).getString("calpersonid") + "@"
            + ((JSONObject) row).getString("itemtype"), ((JSONObject) row).getString("checkrule") + "/" + ((JSONObject) row).getString("isprompt")));
        // For 101, 502 is 7900: that is not above 8000, but 7900 − 7000 = 900 is above 500, so
        // chainincrease applies, and the bonus 701 = 500 is below 1000, so valueless applies with
        // isprompt 0.
        assertEquals("{101@BS=valueless/0, 101@SL=chainincrease/1, 102@SL=valuebigger/1}", checks.toString());
        // Two persons have at least one check row.
        assertEquals("checkpersoncount=2", first(store, "hsas_calpayrolltask", "checkpersoncount"));
    }
}
