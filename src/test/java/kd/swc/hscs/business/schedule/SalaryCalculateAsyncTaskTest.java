/*
 * Tests the salary calculation: the async start in examples/calculate.json, the sync start in
 * calculate-sync.json, the serverless switch, tax in calculate-tax.json, a batch message, and a
 * failed preparation. items turns the stored calculation tables into "person={item=value}" text.
 * The shared VALUES and FAIL_103 let the async and sync runs be held to the same expected output.
 * In every full run person 103 fails with FAIL_103 or, with tax, the missing tax-file message.
 */
package kd.swc.hscs.business.schedule;

import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.column;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.example;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.first;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;

public class SalaryCalculateAsyncTaskTest {
    /**
     * The message 103 gets in both the async and the sync run.
     */
    private static final String FAIL_103 = "该人员已有薪资档案在PT-2026-12-B任务中计算，需要在其计算完成后，再发起本薪资档案的计算。";

    /** Each calculated person's salary-item values, as "person={item=value, ...}". */
    private static String items(JSONObject store) {
        // Person ids stay strings, but item ids are Longs, so items sort in numeric order 501 to
        // 506.
        Map<String, Map<Long, String>> result = new TreeMap<>();
        store.getJSONArray("hsas_caltable").forEach(each -> {
            JSONObject table = (JSONObject) each;
            Map<Long, String> values = new TreeMap<>();
            table.getJSONArray("hsas_caltableentry").forEach(entry -> {
                Object item = ((JSONObject) entry).get("salaryitem");
                // The item may be a reference object or a plain number; stripTrailingZeros plus
                // toPlainString turns 8000.0000000000 into "8000" rather than "8E+3".
                values.put(item instanceof JSONObject ? ((JSONObject) item).getLong("id") : ((Number) item).longValue(),
                    ((JSONObject) entry).getBigDecimal("calamountvalue").stripTrailingZeros().toPlainString());
            });
            // One table per person: a second table for the same person would replace the first in
            // this map.
            result.put(table.getString("calpersonid"), values);
        });
        return result.toString();
    }

    /**
     * 504 is the sum of the other three: 8000 + 1000 + 1500 = 10500 and 9500 + 100 + 500 = 10100.
     */
    private static final String VALUES = "{101={501=8000, 502=1000, 503=1500, 504=10500}, 102={501=9500, 502=100, 503=500, 504=10100}}";

    @Test
    void theAsyncStartCalculatesEachPersonFromItsData() throws Exception {
        JSONObject store = store(example("calculate.json"));

        // base pay from the recurring data, level A's grade (C has none: the default), the December bonus
        // records at the support item's rate, and their sum
        assertEquals(VALUES, items(store));
        assertEquals("{101=9, 102=9, 103=1}", column(store, "hsas_calperson", "id", "calstatus"));
        assertEquals("{101=null, 102=null, 103=" + FAIL_103 + "}", column(store, "hsas_caldetail", "calpersonid", "failmsg"));
        assertEquals("sucesscount=2, failcount=1, calstatus=2", first(store, "hsas_calrecord", "sucesscount", "failcount", "calstatus"));
        // 970 to 973 are used once by this task, and 974 and 975 not at all.
        assertEquals("{970=1, 971=1, 972=1, 973=1, 974=0, 975=0}", column(store, "hsas_recurbizdata", "id", "usagecount"));
    }

    @Test
    void aTaskAddsOneUseOfBusinessDataHoweverManyOfItsRowsReferToIt() throws Exception {
        JSONObject input = example("calculate.json");
        // Two rows of another task, 1002, both refer to business data 970.
        input.getJSONObject("rows").put("hsas_calbizdatarel", JSON.parseArray("[{\"id\": 9101, \"bizdataid\": 970, \"caltask\": 1002, "
            + "\"calpersonid\": 201}, {\"id\": 9102, \"bizdataid\": 970, \"caltask\": 1002, \"calpersonid\": 202}]"));
        JSONObject store = store(input);

        // task 1002's two rows count once, and this task once
        assertEquals("{970=2, 971=1, 972=1, 973=1, 974=0, 975=0}", column(store, "hsas_recurbizdata", "id", "usagecount"));
    }

    @Test
    void theSyncStartReturnsTheSameValuesInItsResponseMap() throws Exception {
        // Runner is called directly because the test needs the "result" array as well as the
        // store.
        JSONObject output = JSON.parseObject(Runner.run(example("calculate-sync.json").toJSONString()));
        // The response map is taken from position 5 of the result array, so it depends on the
        // order of the steps in the example.
        JSONObject response = output.getJSONArray("result").getJSONObject(5);

        assertEquals(VALUES, items(output.getJSONObject("store")));
        Map<String, String> values = new TreeMap<>();
        for (String person : response.keySet()) {
            JSONObject answer = response.getJSONObject(person);
            Map<Long, String> itemValues = new TreeMap<>();
            // A failed person has no itemList, which leaves its map empty and prints as "{}".
            if (answer.getJSONArray("itemList") != null) {
                answer.getJSONArray("itemList").forEach(item -> itemValues.put(((JSONObject) item).getLong("salaryItemId"),
                    ((JSONObject) item).getBigDecimal("itemValue").stripTrailingZeros().toPlainString()));
            }
            values.put(person, answer.getString("status") + " " + itemValues + " " + answer.getString("message"));
        }
        // Successes give 200 with a null message, and 103 gives 400 with the failure text.
        assertEquals("{101=200 {501=8000, 502=1000, 503=1500, 504=10500} null, 102=200 {501=9500, 502=100, 503=500, 504=10100} null, "
            + "103=400 {} " + FAIL_103 + "}", values.toString());
    }

    @Test
    void serverlessJobsCalculateTheBatchesWhenTheParameterIsOn() throws Exception {
        JSONObject input = example("calculate.json");
        // With this parameter row set, the values and counts must equal the normal async run.
        input.getJSONObject("rows").put("bos_appparam", JSON.parseArray(
            "[{\"id\": 61001, \"appid\": \"/UHLXNRR9KPZ\", \"orgid\": 100000, \"viewtype\": \"15\", \"useserverless\": true}]"));
        JSONObject store = store(input);

        assertEquals(VALUES, items(store));
        assertEquals("sucesscount=2, failcount=1, calstatus=2", first(store, "hsas_calrecord", "sucesscount", "failcount", "calstatus"));
    }

    @Test
    void aTaxEnabledTaskPushesTaxAndRunsTheAfterTaxStep() throws Exception {
        JSONObject input = example("calculate-tax.json");
        // An earlier result of task 1001 for salary file 11, on item 507, which the pre-tax save
        // has to replace.
        input.getJSONObject("rows").put("hsas_salaryresult", JSON.parseArray(
            "[{\"id\": 9001, \"caltask\": 1001, \"salaryfile\": 11, \"salaryitem\": 507, \"calamountvalue\": 1}]"));
        // Net pay is gross minus tax: 10500 − 165 = 10335 and 10100 − 153 = 9947; 103 has no tax
        // file, so it stops at gross 7600 with no 505 or 506.
        JSONObject store = store(input);

        // gross pay pushed; tax (10500 - 5000) * 3% and (10100 - 5000) * 3% comes back; net pay after it
        assertEquals("{101={501=8000, 502=1000, 503=1500, 504=10500, 505=165, 506=10335}, "
            + "102={501=9500, 502=100, 503=500, 504=10100, 505=153, 506=9947}, 103={501=7000, 502=600, 503=0, 504=7600}}", items(store));
        assertEquals("{101=9, 102=9, 103=7}", column(store, "hsas_calperson", "id", "calstatus"));
        assertEquals("{101=2, 102=2, 103=0}", column(store, "hsas_calperson", "id", "taxstatus"));
        assertEquals("{101=null, 102=null, 103=薪资档案没有关联个税档案。}", column(store, "hsas_caldetail", "calpersonid", "failmsg"));
        // Only the two persons with a tax file produce pushed source data.
        assertEquals("{101=1, 102=1}", column(store, "sitcs_calsrcdata", "srcdatakey", "calstatus"));
        // the pre-tax save replaces a person's earlier results; the after-tax save keeps the pre-tax ones
        Map<Long, Map<Long, String>> results = new TreeMap<>();
        // The stored results are grouped by person; the 507 row is gone, and the tax item 505 is
        // not among them.
        store.getJSONArray("hsas_salaryresult").forEach(each -> results.computeIfAbsent(((JSONObject) each).getLong("calpersonid"),
            person -> new TreeMap<>()).put(((JSONObject) each).getLong("salaryitem"),
            ((JSONObject) each).getBigDecimal("calamountvalue").stripTrailingZeros().toPlainString()));
        assertEquals("{101={501=8000, 502=1000, 503=1500, 504=10500, 506=10335}, 102={501=9500, 502=100, 503=500, 504=10100, 506=9947}, "
            + "103={501=7000, 502=600, 503=0, 504=7600}}", results.toString());
    }

    @Test
    void aBatchMessageCalculatesOnlyThePersonsStillCalculating() throws Exception {
        JSONObject input = example("calculate.json");
        // 102 is already marked calculated before the message arrives.
        input.getJSONObject("rows").getJSONArray("hsas_calperson").getJSONObject(1).put("calstatus", "9");
        // The start is replaced by one batch message that names only 101 and 102.
        input.put("start", JSON.parseObject("{\"queue\": \"hscs_batchcal\", \"message\": {\"calTaskId\": \"1001\", "
            + "\"calRecordId\": \"2001\", \"calBatchId\": \"3001\", \"calType\": \"cal\", \"calPersonIdList\": [101, 102], "
            + "\"resultcheck\": false, \"mqSendTime\": 0}}"));
        JSONObject store = store(input);

        // Only 101 is calculated, since 102 is no longer calculating.
        assertEquals("{101={501=8000, 502=1000, 503=1500, 504=10500}}", items(store));
        assertEquals("{101=9, 102=9, 103=2}", column(store, "hsas_calperson", "id", "calstatus"));
    }

    @Test
    void aFailedPreparationFailsEveryPerson() throws Exception {
        JSONObject input = example("calculate.json");
        // Without a calculation rule the shared preparation fails before any person is calculated.
        input.getJSONObject("rows").remove("hsas_calrule");
        JSONObject store = store(input);

        assertEquals("{101=4, 102=4, 103=4}", column(store, "hsas_calperson", "id", "calstatus"));
        assertEquals("{101=2, 102=2, 103=2}", column(store, "hsas_caldetail", "calpersonid", "failtype"));
        // first prefixes "failmsg=", which the substring removes.
        assertEquals("计算任务的计算规则不存在。", first(store, "hsas_caldetail", "failmsg").substring("failmsg=".length()));
        assertEquals("sucesscount=0, failcount=3, calstatus=2", first(store, "hsas_calrecord", "sucesscount", "failcount", "calstatus"));

        // a synchronous run is told
        JSONObject sync = example("calculate-sync.json");
        sync.getJSONObject("rows").remove("hsas_calrule");
        // The synchronous run reports the same failure as an exception from Runner.run, not as
        // failed rows.
        assertThrows(Exception.class, () -> Runner.run(sync.toJSONString()));
    }
}
