/*
 * Runs the attendance-integration message from examples/attintegrate-message.json through
 * Runner.run and checks the rows it leaves in the returned "store" object, where each entity name
 * maps to an array of row objects. The static helpers example, store, column and first are also
 * imported by the other test classes here, so any change to their output format changes every
 * expected string in those classes too. The first test runs the message as given. The second
 * alters two input rows and checks that one failed item fails its whole file.
 */
package kd.swc.hscs.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;

public class AttDataIntegrateConsumerTest {

    /**
     * The path is relative, so the tests need a working directory that contains an examples
     * folder; the bytes are decoded as UTF-8 so the Chinese text in the examples stays intact.
     */
    public static JSONObject example(String name) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples", name)), StandardCharsets.UTF_8));
    }

    /**
     * The whole input is serialized and handed to the runner, and only the "store" part of its
     * output is kept for the assertions.
     */
    public static JSONObject store(JSONObject input) throws Exception {
        return JSON.parseObject(Runner.run(input.toJSONString())).getJSONObject("store");
    }

    /** Each stored row's value of one property (a reference's id), keyed by another, as "key=value, ..." in key order. */
    public static String column(JSONObject store, String entity, String key, String value) {
        // A TreeMap sorts rows by their key string, so the expected text does not depend on row
        // order, e.g. "T11-601" comes before "T12-601". A duplicate key keeps the last row's
        // value, and a row without the key property gives a null key, which a TreeMap rejects with
        // a NullPointerException.
        Map<String, Object> result = new TreeMap<>();
        store.getJSONArray(entity).forEach(row -> {
            Object cell = ((JSONObject) row).get(value);
            // A reference cell such as {"entity": ..., "id": 1512} becomes 1512; plain values are
            // kept as they are, and an absent property prints as "null".
            result.put(((JSONObject) row).getString(key), cell instanceof JSONObject ? ((JSONObject) cell).get("id") : cell);
        });
        return result.toString();
    }

    /** The named properties of an entity's first stored row, as "name=value, ..." in the given order. */
    public static String first(JSONObject store, String entity, String... names) {
        // Only row 0 is read, so an empty or absent entity array makes this throw instead of
        // returning text.
        JSONObject row = store.getJSONArray(entity).getJSONObject(0);
        StringBuilder text = new StringBuilder();
        for (String name : names) {
            // The separator is added only once some text exists, so the result has no leading ",
            // ".
            text.append(text.length() == 0 ? "" : ", ").append(name).append('=').append(row.getString(name));
        }
        return text.toString();
    }

    @Test
    void integratesTheBatchAndWritesBack() throws Exception {
        JSONObject store = store(example("attintegrate-message.json"));

        // Two successes and one failure add up to the three integrated files.
        assertEquals("processstate=3, integrationquantity=3, successquantity=2, failquantity=1, writebackfilequantity=3, "
                + "writebackstate=2, integrationstatus=2", first(store, "hsas_attintegsumlog", "processstate",
            "integrationquantity", "successquantity", "failquantity", "writebackfilequantity", "writebackstate",
            "integrationstatus"));
        assertEquals("processstate=3, msgstate=1, writebackstate=2",
            first(store, "hsas_attintegbatchlog", "processstate", "msgstate", "writebackstate"));
        assertEquals("{T11-601=12.5, T11-602=1, T12-601=8}", column(store, "hsas_nonrecurbizdata", "identifynumber", "datavalue"));
        assertEquals("{T11-601=1512, T11-602=1512, T12-601=1512}", column(store, "hsas_nonrecurbizdata", "identifynumber", "calperiod"));
        // Files 11 and 12 share one result value, and file 13 has a different one.
        assertEquals("{11=1, 12=1, 13=2}", column(store, "hsas_attintegfilelog", "attfileid", "processresult"));
        // the person without a salary file fails; the unmapped item is ignored and its file partly succeeds
        assertEquals("{5003=3050, 5005=3010}", column(store, "hsas_attintegitemlog", "attsummaryitemid", "reason"));
        assertEquals("{5001=partsuccess, 5002=partsuccess, 5003=partsuccess, 5004=success, 5005=failure}",
            column(store, "wtis_attrecord", "id", "salarystate"));
    }

    @Test
    void aFailedItemFailsItsWholeFile() throws Exception {
        // example parses the file again on each call, so the changes below cannot leak into the
        // other test.
        JSONObject input = example("attintegrate-message.json");
        JSONObject rows = input.getJSONObject("rows");
        // two decimals where the business item allows one
        rows.getJSONArray("wtis_attrecord").getJSONObject(1).put("value", 1.25);
        // the tag number was integrated before in this batch version
        rows.put("hsas_nonrecurbizdata", JSON.parseArray("[{\"id\": 3001, \"batchnumber\": \"ATT-2026-11\", "
            + "\"identifynumber\": \"T12-601\", \"datavalue\": \"8\"}]"));

        JSONObject store = store(input);

        assertEquals("{5001=3060, 5002=6007, 5003=3050, 5004=1010, 5005=3010}",
            column(store, "hsas_attintegitemlog", "attsummaryitemid", "reason"));
        // Only the pre-existing row 3001 remains, so no new business data is written for the
        // failed files.
        assertEquals("{T12-601=8}", column(store, "hsas_nonrecurbizdata", "identifynumber", "datavalue"));
        // Every one of the three files counts as failed, so no success is left.
        assertEquals("successquantity=0, failquantity=3", first(store, "hsas_attintegsumlog", "successquantity", "failquantity"));
    }
}
