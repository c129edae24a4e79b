/*
 * Runs the check of imported history rows from hisdata-check.json. For each temporary row it
 * verifies the stored data status, the failure message and type in hsas_verifydetail, and the
 * organisation and group filled in. It also checks the success and failure counts of
 * hsas_verifyrecord. Each further test edits the example first to trigger one rule: file versions,
 * the person match, files already in another task of the period, repeated rows for one file, an
 * ambiguous file number, or a cancelled check.
 */
package kd.swc.hscs.business.hisdata.check;

import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.column;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.example;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.first;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class DataCheckServiceTaskTest {

    @Test
    void checksTheRowsAndWritesTheFailures() throws Exception {
        JSONObject store = store(example("hisdata-check.json"));

        // Ben's file belongs to another name; Dana has no file and is checked by employee number
        assertEquals("{1001=3, 1002=2, 1003=3, 1004=3}", column(store, "hsas_temporarydata", "id", "datastatus"));
        assertEquals("{1002=The salary file and the person do not match.}", column(store, "hsas_verifydetail", "temporarydata", "failmsg"));
        // Only rows 1001 and 1004 get an organisation and a group; 1002 and 1003 stay null.
        assertEquals("{1001=1101, 1002=null, 1003=null, 1004=1101}", column(store, "hsas_temporarydata", "id", "adminorg"));
        assertEquals("{1001=1201, 1002=null, 1003=null, 1004=1201}", column(store, "hsas_temporarydata", "id", "empgroup"));
        assertEquals("successcount=3, failcount=1", first(store, "hsas_verifyrecord", "successcount", "failcount"));
    }

    @Test
    void rejectsRowsThatBreakTheFileRules() throws Exception {
        JSONObject input = example("hisdata-check.json");
        JSONObject rows = input.getJSONObject("rows");
        // a check for a normal task of a payroll scene: SF013 is already in another task of the period
        input.getJSONObject("start").getJSONArray("new").set(4, "0");
        // Both tasks now share scene 1401 and period 701, and the added person 3001 puts file 13
        // into task 802.
        rows.getJSONArray("hsas_calpayrolltask").getJSONObject(0).put("payrollscene", 1401);
        rows.getJSONArray("hsas_calpayrolltask").add(JSON.parseObject("{\"id\": 802, \"payrollgroup\": 601, \"payrollscene\": 1401, "
            + "\"period\": 701, \"tasktype\": \"0\", \"taskstatus\": \"1\"}"));
        rows.put("hsas_calperson", JSON.parseArray("[{\"id\": 3001, \"caltask\": 802, \"salaryfile\": 13}]"));
        // Ann's file has no version in November; Dana started on another day
        rows.getJSONArray("hsas_salaryfile").getJSONObject(3).put("bsed", "2026-12-01");
        rows.getJSONArray("hsas_temporarydata").getJSONObject(3).put("workstartdate", "2021-03-01");

        JSONObject store = store(input);

        // Every row fails with its own reason, so the success count drops to zero.
        assertEquals("{1001=The salary file has no version in force in the task's period., "
                + "1002=The salary file and the person do not match., "
                + "1003=The salary file is already in another task of the period., "
                + "1004=The employee number, name and start date do not match.}",
            column(store, "hsas_verifydetail", "temporarydata", "failmsg"));
        // Rows 1002 and 1004 share failure type 1, while the version and other-task failures each
        // have a type of their own.
        assertEquals("{1001=0, 1002=1, 1003=2, 1004=1}", column(store, "hsas_verifydetail", "temporarydata", "failtype"));
        assertEquals("successcount=0, failcount=4", first(store, "hsas_verifyrecord", "successcount", "failcount"));
    }

    @Test
    void aLaterRowForTheSameFileFailsTheEarlierOne() throws Exception {
        JSONObject input = example("hisdata-check.json");
        // The copy goes through JSON text so it is a separate object; with id 1005 and the same
        // file as 1001, it is also added to the list of rows the start call is given.
        JSONObject again = JSON.parseObject(input.getJSONObject("rows").getJSONArray("hsas_temporarydata").getJSONObject(0).toJSONString());
        again.put("id", 1005);
        input.getJSONObject("rows").getJSONArray("hsas_temporarydata").add(again);
        input.getJSONObject("start").getJSONArray("new").getJSONArray(1).add(JSON.parseObject("{\"entity\": \"hsas_temporarydata\", \"id\": 1005}"));

        JSONObject store = store(input);

        // The later row 1005 passes and the earlier 1001 now fails as already in the task, so of
        // five rows three pass and two fail.
        assertEquals("{1001=2, 1002=2, 1003=3, 1004=3, 1005=3}", column(store, "hsas_temporarydata", "id", "datastatus"));
        assertEquals("{1001=The salary file is already in the task., 1002=The salary file and the person do not match.}",
            column(store, "hsas_verifydetail", "temporarydata", "failmsg"));
        assertEquals("successcount=3, failcount=2", first(store, "hsas_verifyrecord", "successcount", "failcount"));
    }

    @Test
    void failsEveryRowWhenTheCheckBreaks() throws Exception {
        JSONObject input = example("hisdata-check.json");
        // two current files under one number cannot be told apart
        input.getJSONObject("rows").getJSONArray("hsas_salaryfile").getJSONObject(2).put("number", "SF011");

        JSONObject store = store(input);

        // A failure of the check as a whole gives every row status 2 and counts all four as
        // failed, not only the rows holding SF011.
        assertEquals("{1001=2, 1002=2, 1003=2, 1004=2}", column(store, "hsas_temporarydata", "id", "datastatus"));
        assertEquals("successcount=0, failcount=4", first(store, "hsas_verifyrecord", "successcount", "failcount"));
    }

    @Test
    void stopsWhenTheCheckIsCancelled() throws Exception {
        JSONObject input = example("hisdata-check.json");
        input.getJSONObject("rows").getJSONArray("hsas_verifyrecord").getJSONObject(0).put("iscancel", true);

        JSONObject store = store(input);

        // Rows keep status 1 and no detail entity exists at all, so no row was checked once the
        // record was marked cancelled.
        assertEquals("{1001=1, 1002=1, 1003=1, 1004=1}", column(store, "hsas_temporarydata", "id", "datastatus"));
        assertFalse(store.containsKey("hsas_verifydetail"));
    }
}
