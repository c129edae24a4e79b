/*
 * Drives the add-person flow of a payroll task through the example addperson.json and checks the
 * stored rows, the operation log and the progress kept in the hsas app cache. The first test runs
 * the example's whole sequence of start calls. The other two edit the example before running it:
 * one keeps only the first two calls with seeded progress, and one makes the sixth call delete a
 * mark holding more than five hundred persons. Assertions compare rendered text, so key order and
 * number format matter.
 */
package kd.swc.hscs.business.addperson.helper;

import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.column;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.example;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.first;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.store;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class AddCalPersonHelperTest {

    /**
     * Lists the calpersonid of every entry of the first hsas_salarydtmark row as a JSON array in
     * entry order, for example [202].
     */
    private static String markedPersons(JSONObject store) {
        return JSON.toJSONString(store.getJSONArray("hsas_salarydtmark").getJSONObject(0)
            .getJSONArray("calpersonentry").stream().map(e -> ((JSONObject) e).getLong("calpersonid")).toArray());
    }

    @Test
    void addsThenDeletesPersonsOfTheTask() throws Exception {
        // Runner.run takes and returns JSON text; the output holds the start calls' returns under
        // result and the rows left at the end under store.
        JSONObject output = JSON.parseObject(Runner.run(example("addperson.json").toJSONString()));
        JSONArray results = output.getJSONArray("result");
        JSONObject store = output.getJSONObject("store");

        // Results are read by position, one per start call, so indexes 2 to 4 are the returns of
        // the third to fifth calls.
        assertEquals("{\"12\":\"2\"}", results.getString(2));
        assertEquals("{\"201\":11,\"202\":12}", results.getString(3));
        assertEquals("[201,204]", results.getString(4));
        assertEquals("opkey=addcalperson, opdescription=添加成功2人，添加失败1人。",
            first(store, "bos_operationlog", "opkey", "opdescription"));
        // The fifth result lists 201 and 204, and neither is left here nor among the marked
        // persons below; 202 and 203 remain.
        assertEquals("{202=1, 203=9}", column(store, "hsas_calperson", "id", "calstatus"));
        assertEquals("[202]", markedPersons(store));
        // 601 is no longer used; 602 still is, by 202
        assertEquals("{601=1, 602=2}", column(store, "hsas_prorationevent", "id", "referencestatus"));
        // The proration relation and the proration record are each expected only for person 202.
        assertEquals("{703=202}", column(store, "hsas_calprorationrel", "id", "calpersonid"));
        assertEquals("{802=202}", column(store, "hsas_slprorationrecord", "id", "calpersonid"));
        assertEquals("id=902", first(store, "hsas_calresultcoverdata", "id"));
        // The expected store keeps the entity but with no rows at all.
        assertEquals(0, store.getJSONArray("hsas_proratecoverdata").size());
        assertEquals("calpersoncount=2", first(store, "hsas_calpayrolltask", "calpersoncount"));
        // Both cache keys end in 1001, the first argument of the start calls; after the full run
        // the progress reads status 2.
        assertEquals(2, SWCAppCache.get("hsas").get("cache_addperson_key_1001", CalPersonAddProgressInfo.class).getStatus());
        // The count key is gone after the full run, while the shorter run in the next test leaves
        // it at 3.
        assertEquals(null, SWCAppCache.get("hsas").get("cache_addperson_count_key_1001", Integer.class));
    }

    @Test
    void aBatchBeforeTheLastKeepsTheTaskAsItIs() throws Exception {
        JSONObject input = example("addperson.json");
        // Seeding total 5 and an earlier failure for 16 makes this run add to existing progress
        // instead of starting from zero.
        input.getJSONObject("cache").getJSONObject("hsas").getJSONObject("cache_addperson_key_1001")
            .fluentPut("total", 5).fluentPut("failMap", JSON.parseObject("{\"16\": \"No period.\"}"));
        JSONArray starts = input.getJSONArray("start");
        starts.getJSONObject(1).put("args", JSON.parseArray("[1001, true]"));
        // Only the first two start calls run, the second now with the extra argument true, so the
        // later calls of the example never happen.
        input.put("start", starts.subList(0, 2));

        JSONObject store = store(input);

        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get("cache_addperson_key_1001", CalPersonAddProgressInfo.class);
        // Worked: remain is total 5 minus finish 3, giving 2, and the fail map holds 15 from this
        // run next to the seeded 16, so fail reads 2.
        assertEquals("finish=3, success=2, fail=2, remain=2, status=1, fails=[15, 16]", "finish=" + progress.getFinish()
            + ", success=" + progress.getSuccess() + ", fail=" + progress.getFail() + ", remain=" + progress.getRemain()
            + ", status=" + progress.getStatus() + ", fails=" + new TreeSet<>(progress.getFailMap().keySet()));
        assertEquals(3, SWCAppCache.get("hsas").get("cache_addperson_count_key_1001", Integer.class));
        // The task's person count reads 2 here as well, so this shorter run leaves it there.
        assertEquals("calpersoncount=2", first(store, "hsas_calpayrolltask", "calpersoncount"));
        // persons added from a change are logged under their own operation
        assertEquals("opkey=addexccalperson, opdescription=添加成功2人，添加失败2人。",
            first(store, "bos_operationlog", "opkey", "opdescription"));
    }

    @Test
    void marksOfManyPersonsAreDeletedInChunks() throws Exception {
        JSONObject input = example("addperson.json");
        JSONArray entries = new JSONArray();
        JSONArray persons = new JSONArray();
        // 501 ids exceed 500, and the extra entry 9999 is kept out of the id list passed for
        // deletion.
        for (long id = 1; id <= 501; id++) {
            entries.add(new JSONObject().fluentPut("calpersonid", id));
            persons.add(id);
        }
        entries.add(new JSONObject().fluentPut("calpersonid", 9999));
        input.getJSONObject("rows").getJSONArray("hsas_salarydtmark").getJSONObject(0).put("calpersonentry", entries);
        // put replaces the whole start sequence with the single sixth call object, its arguments
        // being 1001 and the 501 ids.
        input.put("start", input.getJSONArray("start").getJSONObject(5).fluentPut("args", new JSONArray().fluentAdd(1001).fluentAdd(persons)));

        JSONObject store = store(input);

        // Every listed id is removed whatever the size of each deleted chunk, and only the
        // unlisted 9999 stays.
        assertEquals("[9999]", markedPersons(store));
    }
}
