/*
 * Runs the write-in of imported history rows from hisdata-writein.json. It checks which rows end
 * written or refused, and the cal persons and calculation tables created in task 801. It also
 * checks the import task's counts and each payroll task's person count. The other tests edit the
 * example to cover three cases. One is a file already in the task or repeated in the import.
 * Another is a supplementary task that may only take files of its main task. The last is a second
 * import whose supplementary task relies on what the first import wrote into the main task.
 */
package kd.swc.hscs.business.hisdata.writein;

import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.column;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.example;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.first;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.store;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class ImportTaskWriteInServiceTest {

    @Test
    void writesThePassingRowsIntoTheTask() throws Exception {
        JSONObject store = store(example("hisdata-writein.json"));

        // SF013 is already in the period's other task; 1004 was not passed for write-in
        assertEquals("{1001=5, 1002=5, 1003=6, 1004=2}", column(store, "hsas_temporarydata", "id", "datastatus"));
        assertEquals("{1003=The salary file is already in another task of the period.}",
            column(store, "hsas_verifydetail", "temporarydata", "failmsg"));
        // the new cal persons, each with its calculation table
        assertEquals("{E0301=11, E0302=12}", column(filter(store, "hsas_calperson", "caltask", "801"), "hsas_calperson", "empnumber", "salaryfile"));
        JSONArray calTables = store.getJSONArray("hsas_caltable");
        assertEquals(2, calTables.size());
        // The first table is taken as Ann's; its first entry carries the imported salary amount,
        // with the period end as slenddate.
        JSONObject annTable = calTables.getJSONObject(0);
        assertEquals("salaryitem=2001, calamountvalue=8000.00, slenddate=2026-11-30 00:00:00",
            first(annTable, "hsas_caltableentry", "salaryitem", "calamountvalue", "slenddate"));
        // the business item is an attendance one, by its classification
        assertEquals("bizitem=2101, bizitemtype=hsbs_attbizitem, bsnumvalue=12.5",
            first(annTable, "hsas_calbsentry", "bizitem", "bizitemtype", "bsnumvalue"));
        assertEquals("successcount=2, failcount=1", first(store, "hsas_importtask", "successcount", "failcount"));
        // Both new persons count towards 801, while 802 keeps its single person.
        assertEquals("{801=2, 802=1}", column(store, "hsas_calpayrolltask", "id", "calpersoncount"));
    }

    /**
     * Returns a one-entity store holding the rows whose property, read as text, equals value, so
     * the shared column helper can run on that subset.
     */
    private static JSONObject filter(JSONObject store, String entity, String property, String value) {
        JSONArray rows = new JSONArray();
        store.getJSONArray(entity).stream().filter(row -> value.equals(((JSONObject) row).getString(property))).forEach(rows::add);
        return new JSONObject().fluentPut(entity, rows);
    }

    @Test
    void rejectsFilesRepeatedInTheTaskOrTheImport() throws Exception {
        JSONObject input = example("hisdata-writein.json");
        JSONObject rows = input.getJSONObject("rows");
        // Person 3002 already holds file 12 in task 801, so row 1002 fails as already in the task.
        rows.getJSONArray("hsas_calperson").add(JSON.parseObject("{\"id\": 3002, "
            + "\"caltask\": {\"entity\": \"hsas_calpayrolltask\", \"id\": 801}, \"salaryfile\": {\"entity\": \"hsas_salaryfile\", \"id\": 12}}"));
        // Row 1004 is given status 4 and the number SF011, so it joins the write-in with the same
        // file as 1001; the later row fails and 1001 is the one success.
        rows.getJSONArray("hsas_temporarydata").getJSONObject(3).fluentPut("datastatus", "4").put("filenumber", "SF011");

        JSONObject store = store(input);

        assertEquals("{1002=The salary file is already in the task., 1003=The salary file is already in another task of the period., "
            + "1004=The salary file is already in the task.}", column(store, "hsas_verifydetail", "temporarydata", "failmsg"));
        assertEquals("successcount=1, failcount=3", first(store, "hsas_importtask", "successcount", "failcount"));
    }

    @Test
    void keepsOnlyFilesOfTheMainTaskForASupplementaryTask() throws Exception {
        JSONObject input = example("hisdata-writein.json");
        // With 801 set to type 1, rows 1001 and 1002 fail as in no task of the period, while 1003,
        // already in task 802, is now written.
        input.getJSONObject("rows").getJSONArray("hsas_calpayrolltask").getJSONObject(0).put("tasktype", "1");

        JSONObject store = store(input);

        assertEquals("{1001=6, 1002=6, 1003=5, 1004=2}", column(store, "hsas_temporarydata", "id", "datastatus"));
        assertEquals("{1001=The salary file is in no task of the period., 1002=The salary file is in no task of the period.}",
            column(store, "hsas_verifydetail", "temporarydata", "failmsg"));
    }

    @Test
    void aSupplementaryTaskTakesTheFilesThatAnEarlierImportWroteIntoTheMainTask() throws Exception {
        JSONObject input = example("hisdata-writein.json");
        JSONObject rows = input.getJSONObject("rows");
        // Task 803 of type 1 shares group 601 and period 701, and import 852 gets its own row
        // 1005, a copy of 1001 aimed at task 803.
        rows.getJSONArray("hsas_calpayrolltask").add(JSON.parseObject("{\"id\": 803, \"tasktype\": \"1\", "
            + "\"payrollgroup\": {\"entity\": \"hsas_payrollgroup\", \"id\": 601}, \"period\": {\"entity\": \"hsas_calperiod\", \"id\": 701}}"));
        rows.getJSONArray("hsas_importtask").add(JSON.parseObject("{\"id\": 852, \"migrationtpl\": {\"entity\": \"hsas_migrationtpl\", \"id\": 861}}"));
        JSONObject supplement = JSON.parseObject(rows.getJSONArray("hsas_temporarydata").getString(0)).fluentPut("id", 1005)
            .fluentPut("importtask", JSON.parseObject("{\"entity\": \"hsas_importtask\", \"id\": 852}"))
            .fluentPut("caltask", JSON.parseObject("{\"entity\": \"hsas_calpayrolltask\", \"id\": 803}"));
        rows.getJSONArray("hsas_temporarydata").add(supplement);
        // the example's write-in of import 851, then one of import 852
        JSONObject second = JSON.parseObject(input.getString("start")).fluentPut("args", JSON.parseArray("[852, 901]"));
        // start becomes two calls, the example's own and then a copy with arguments 852 and 901,
        // so the second import runs after the first has written its rows.
        input.put("start", new JSONArray().fluentAdd(input.get("start")).fluentAdd(second));

        JSONObject store = store(input);

        // SF011 was written into the main task 801 by the first import
        assertEquals("{1001=5, 1002=5, 1003=6, 1004=2, 1005=5}", column(store, "hsas_temporarydata", "id", "datastatus"));
        // Task 803 gains one person, the file that the first import had written into 801.
        assertEquals("{801=2, 802=1, 803=1}", column(store, "hsas_calpayrolltask", "id", "calpersoncount"));
    }
}
