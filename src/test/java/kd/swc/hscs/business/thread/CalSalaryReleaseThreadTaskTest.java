package kd.swc.hscs.business.thread;

import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.column;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.example;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.store;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class CalSalaryReleaseThreadTaskTest {

    @Test
    void releasesRepeatsAndNotifies() throws Exception {
        JSONObject store = store(example("salaryslip-release.json"));

        // 101 and 102 released; 103's calculation is gone since its last slip, so the repeat leaves it out as failed
        assertEquals("{101=1, 102=1, 103=2}", column(store, "hsas_calperson", "id", "salarystatus"));
        List<JSONObject> slips101 = rows(store, "hsas_salaryslip", "calpersonid", "101");
        List<JSONObject> slips103 = rows(store, "hsas_salaryslip", "calpersonid", "103");
        assertEquals("[0, 1]", slips101.stream().map(slip -> slip.getString("islastversion")).toList().toString());
        assertEquals("2026-12-10 09:00:00", slips103.get(0).getString("sendtime"));
        assertEquals(1, slips103.size());

        // the first slip goes out, the repeat with the old view sends the same slip again, the serverless repeat a new one
        String firstSlip = slips101.get(0).getString("id");
        assertEquals("[false, true]", rows(store, "hspp_salarycalendar", "slip", firstSlip).stream()
            .map(row -> row.getString("repeat")).toList().toString());
        assertEquals(1, rows(store, "hspp_salarycalendar", "slip", slips101.get(1).getString("id")).size());

        // the slip's items come from the stored results, as the view lists them
        JSONObject structure = JSON.parseObject(slips101.get(1).getString("salaryslipdata"));
        assertEquals("[8000.00, 3000, 0.50]", List.of(structure.getJSONArray("bizItemInfoDTOList"), structure.getJSONArray(
            "fetchItemInfoDTOList"), structure.getJSONArray("supportItemInfoDTOList")).stream()
            .map(items -> items.getJSONObject(0).getString("value")).toList().toString());
        JSONObject summary = structure.getJSONObject("summaryInfoDTO");
        assertEquals("[9876.545, 10500.00, 9876.54]", List.of(summary.getString("payAmount"), summary.getString("totalSalary"),
            summary.getString("netSalary")).toString());
        assertEquals("6222000011110001", structure.getJSONArray("issueFlowInfoDTOList").getJSONObject(0).getString("bankAccount"));
        // 102's pay detail needs a bank card it does not have: no pay flow on its slip
        assertEquals("[]", JSON.parseObject(rows(store, "hsas_salaryslip", "calpersonid", "102").get(0)
            .getString("salaryslipdata")).getString("issueFlowInfoDTOList"));

        assertEquals("{5101=2026-12-01-2026-12-31的薪资数据已发至移动端工资条应用中，可前往查询，谢谢。, 5102=2026-12-01-2026-12-31的薪资数据已发至移动端工资条应用中，可前往查询，谢谢。}",
            column(store, "bos_message", "receiver", "content"));
    }

    private static List<JSONObject> rows(JSONObject store, String entity, String key, String value) {
        return store.getJSONArray(entity).stream().map(row -> (JSONObject) row)
            .filter(row -> value.equals(row.getString(key))).toList();
    }
}
