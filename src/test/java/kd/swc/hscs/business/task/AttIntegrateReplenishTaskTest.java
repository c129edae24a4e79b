/*
 * Checks the attendance replenish run against one example input. The first test uses the input
 * unchanged. The second edits its rows before the run. Each test passes the input to store, then
 * compares columns of the stored rows, read with column as text of the form {key=value, ...} or
 * with first, against fixed strings.
 */
package kd.swc.hscs.business.task;

import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.column;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.example;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.first;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.store;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class AttIntegrateReplenishTaskTest {

    @Test
    void takesUpTheBatchWhoseMessageCompleted() throws Exception {
        JSONObject store = store(example("attintegrate-replenish.json"));

        // 2103's message has not completed: it is left for its consumer
        assertEquals("{2102=3, 2103=1}", column(store, "hsas_attintegbatchlog", "id", "processstate"));
        // The write-back state splits the same way as the process state above: batch 2102 moves to
        // 2 and batch 2103 stays at 1.
        assertEquals("{2102=2, 2103=1}", column(store, "hsas_attintegbatchlog", "id", "writebackstate"));
        // 202's organisation takes the scheme of its parent; 72 hours is over the item's maximum
        assertEquals("{T21-601=12.5, T21-602=1}", column(store, "hsas_attbizdatasummary", "identifynumber", "textvalue"));
        // Only item 5103 gets an item log, with reason 6003; the other items produced the two
        // summary rows checked above.
        assertEquals("{5103=6003}", column(store, "hsas_attintegitemlog", "attsummaryitemid", "reason"));
        // The summary log counts one success and one failure, and the write-back file quantity of
        // 2 matches the two summary rows.
        assertEquals("processstate=2, successquantity=1, failquantity=1, writebackfilequantity=2, writebackstate=1, "
                + "earliestattstartdate=2026-11-01 00:00:00, lastattenddate=2026-11-30 00:00:00",
            first(store, "hsas_attintegsumlog", "processstate", "successquantity", "failquantity",
                "writebackfilequantity", "writebackstate", "earliestattstartdate", "lastattenddate"));
    }

    @Test
    void rejectsPersonsWithoutSchemeAndOverlappingData() throws Exception {
        JSONObject input = example("attintegrate-replenish.json");
        // rows is the same object that input holds, so the edits below reach store through input.
        JSONObject rows = input.getJSONObject("rows");
        // 202 moves to an organisation outside the bound one
        rows.getJSONArray("haos_adminorghr").add(JSON.parseObject("{\"id\": 1201, \"structlongnumber\": \"200!1201\"}"));
        // The second hrpi_depemp row now points at org 1201, whose structure number puts it
        // outside the bound organisation.
        rows.getJSONArray("hrpi_depemp").getJSONObject(1).put("adminorg", JSON.parseObject("{\"entity\": \"haos_adminorghr\", \"id\": 1201}"));
        // 201 already has overtime for the same days under another tag number
        rows.put("hsas_attbizdatasummary", JSON.parseArray("[{\"id\": 3001, \"identifynumber\": \"T-OLD\", \"depemp\": 201, "
            + "\"attbizitem\": 1801, \"attstartdate\": \"2026-11-01\", \"attenddate\": \"2026-11-30\", \"auditstatus\": \"C\"}]"));

        JSONObject store = store(input);

        // With both edits, all three items are rejected, and each has its own reason code.
        assertEquals("{5101=6014, 5102=3060, 5103=6012}", column(store, "hsas_attintegitemlog", "attsummaryitemid", "reason"));
        // Only the preloaded T-OLD row, which has no text value, is left, so the run wrote no new
        // summary rows.
        assertEquals("{T-OLD=null}", column(store, "hsas_attbizdatasummary", "identifynumber", "textvalue"));
    }
}
