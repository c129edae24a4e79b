/*
 * Runs cost-setup.json and checks the cost set-ups it stores. For each salary file and salary
 * item, it reads the enable value and the percentage of each account. It also checks the number of
 * constant rows and the task status of the cost record and the cost allocation.
 */
package kd.swc.hscs.business.cost.service;

import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.example;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.first;
import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.store;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

public class CostAllocationServiceTest {

    @Test
    void generatesCostSetUpsThroughTheChain() throws Exception {
        JSONObject store = store(example("cost-setup.json"));

        // Builds file_item keys mapped to the enable value followed by a sorted
        // account-to-percentage map, for example 11_501=1{R&D.Salary=40, Sales.Salary=60}.
        Map<String, String> setUps = new TreeMap<>();
        store.getJSONArray("pcs_costsetuprst").forEach(each -> {
            JSONObject setUp = (JSONObject) each;
            Map<String, String> entries = new TreeMap<>();
            setUp.getJSONArray("entryentity").forEach(entry -> entries.put(((JSONObject) entry).getString(
                "aotucostsetupconstval"), ((JSONObject) entry).getBigDecimal("percentage").stripTrailingZeros().toPlainString()));
            setUps.put(setUp.getString("salaryfile") + "_" + setUp.getString("salaryitem"), setUp.getString("enable") + entries);
        });
        // salary file and item before person, position before superior organisation, the cost method's account in each
        assertEquals("{11_501=1{R&D.Salary=40, Sales.Salary=60}, 11_502=1{Shared.Housing=100}, "
            + "12_501=1{Ops.Salary=70, Support.Salary=30}, 12_502=1{Shared.Housing=100}, "
            // 13's person configuration is disabled: no cost centre for half, and its fixed-cost item is set for 50% only
            + "13_501=0{ .Salary=50, Admin.Salary=50}, 13_502=2{Admin.Office=50}}", setUps.toString());
        // One count is taken across all six set-ups rather than per set-up.
        assertEquals(8, store.getJSONArray("pcs_costsetupconst").size());
        // The cost record must show task status 2 with no failures, even though file 13's set-ups
        // have enable values 0 and 2.
        assertEquals("costtaskstatus=2, failcount=0", first(store, "pcs_costrecord", "costtaskstatus", "failcount"));
        assertEquals("costtaskstatus=2", first(store, "pcs_costallocation", "costtaskstatus"));
    }
}
