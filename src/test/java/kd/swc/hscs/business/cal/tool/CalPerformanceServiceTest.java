/*
 * Runs performance.json through Runner and checks the two results of the performance report. The
 * first is the bytes of the generated calculation class, read back with Javassist; the second is a
 * timing map split by phase, by formula and by fetch item. It also checks that the run saves no
 * calculation table and leaves every recurring business data row with a usage count of 0.
 */
package kd.swc.hscs.business.cal.tool;

import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.example;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import javassist.ClassPool;
import javassist.CtClass;

public class CalPerformanceServiceTest {

    @Test
    void givesTheCalculationClassAndWhereTheCalculationSpendsItsTime() throws Exception {
        JSONObject output = JSON.parseObject(Runner.run(example("performance.json").toJSONString()));
        JSONArray result = output.getJSONArray("result");

        // the generated class: one method per formula of the task's rule, and the calculation that runs them
        CtClass calClass = ClassPool.getDefault().makeClass(new ByteArrayInputStream(result.getObject(0, byte[].class)));
        // One numbered method for each of the four formulas plus calculate; sorting keeps the
        // check free of declaration order.
        assertEquals("[calculate, formula0, formula1, formula2, formula3]", Arrays.stream(calClass.getDeclaredMethods())
            .map(method -> method.getName()).sorted().toList().toString());

        JSONObject report = result.getJSONObject(1);
        // Only key sets are compared, since every timing value changes from run to run.
        assertEquals("[101, 102, 103]", report.getJSONObject("formulaConsumeTimeMap").keySet().stream().sorted().toList().toString());
        assertEquals("[Base pay, Gross pay, Level allowance, Performance bonus]", report.getJSONObject("formulaConsumeTimeMap")
            .getJSONObject("101").keySet().stream().sorted().toList().toString());
        // Fetch timings are grouped under ftItemConfig, one key per fetch item, and the example
        // has only FC01.
        assertEquals("[FC01]", report.getJSONObject("fetchConsumeTimeMap").getJSONObject("ftItemConfig").keySet().toString());
        assertEquals("[cal, createCalClass, fecthData, fetchConsumeTimeMap, formulaConsumeTimeMap, handleParamsBeforCal, "
            + "totalConsumeTime]", report.keySet().stream().sorted().toList().toString());
        // the report calculates only: nothing is saved and no business data is counted as used
        assertNull(output.getJSONObject("store").getJSONArray("hsas_caltable"));
        assertEquals("[0, 0, 0, 0, 0, 0]", output.getJSONObject("store").getJSONArray("hsas_recurbizdata").stream()
            .map(row -> ((JSONObject) row).getString("usagecount")).toList().toString());
    }
}
