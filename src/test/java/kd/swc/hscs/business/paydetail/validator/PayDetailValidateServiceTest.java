/*
 * Tests the pay-detail validation. It produces a map from each cal person id to its list of
 * refusal messages, with an extra "exchangerate" list for missing currency rates. The helper run
 * keeps only the "result" part of Runner's output. The first test reads
 * examples/paydetail-check.json. The second builds its input inline: the validate method to call,
 * with a list of ids and an empty map as its arguments.
 */
package kd.swc.hscs.business.paydetail.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;

class PayDetailValidateServiceTest {

    /**
     * Only the "result" object of the runner output is returned; the store is not checked here.
     */
    private static JSONObject run(String input) throws Exception {
        return JSON.parseObject(Runner.run(input)).getJSONObject("result");
    }

    @Test
    void checksEachCalPersonAndTheExchangeRates() throws Exception {
        JSONObject result = run(new String(Files.readAllBytes(Paths.get("examples/paydetail-check.json")), StandardCharsets.UTF_8));

        // An empty list means the person passes every check.
        assertEquals(Collections.emptyList(), result.getJSONArray("101"));
        assertEquals(Arrays.asList("编号为SF-0012的档案：停缓发状态为“终止发放”，无法生成发放明细。"), result.getJSONArray("102"));
        assertEquals(Arrays.asList("编号为SF-0013的档案：核算记录已发布工资条，无法重新生成明细，请先回收工资条。"), result.getJSONArray("103"));
        assertEquals(Arrays.asList("编号为SF-0014的档案：已生成发放明细，无法重复生成。"), result.getJSONArray("104"));
        assertEquals(Arrays.asList("汇率表“Standard rates”中找不到“USD”兑换“CNY”的汇率，请前往“基础资料>公共数据>汇率”进行设置。"),
            result.getJSONArray("exchangerate"));
    }

    @Test
    void stopPayEndsTheChainAndOnlyApprovedStatesPass() throws Exception {
        // All three persons reference the same file, so every message names SF-1.
        String file = "{\"entity\": \"hsas_salaryfile\", \"id\": 1}";
        JSONObject result = run("{\"rows\": {"
            + "\"hsas_salaryfile\": [{\"id\": 1, \"number\": \"SF-1\"}],"
            + "\"hsas_calperson\": ["
            // stopped from pay, not approved and its slip released: only the stop-pay message
            + "{\"id\": 201, \"salaryfilev\": " + file + ", \"onholdstatus\": \"2\", \"calstatus\": \"1\", \"salarystatus\": \"1\"},"
            // calculated but not approved: the state message, and the slip check is not reached
            + "{\"id\": 202, \"salaryfilev\": " + file + ", \"onholdstatus\": \"1\", \"calstatus\": \"9\", \"paystatus\": \"1\", \"salarystatus\": \"1\"},"
            // approval in progress, no slip state at all: passes
            + "{\"id\": 203, \"salaryfilev\": " + file + ", \"calstatus\": \"14\", \"paystatus\": \"1\"}]},"
            + "\"start\": {\"call\": \"kd.swc.hscs.business.paydetail.validator.PayDetailValidateService.validate\","
            + "\"args\": [[201, 202, 203], {}]}}");

        // 201 is neither approved nor clear of its slip, yet it gets only the stop-pay message.
        assertEquals(Arrays.asList("编号为SF-1的档案：停缓发状态为“终止发放”，无法生成发放明细。"), result.getJSONArray("201"));
        // 202 fails the state check, so the released-slip message is not added after it.
        assertEquals(Arrays.asList("编号为SF-1的档案：核算状态不为“已审核”，无法生成发放明细。"), result.getJSONArray("202"));
        assertEquals(Collections.emptyList(), result.getJSONArray("203"));
        // The inline input has no exchange-rate data, and the list stays empty.
        assertEquals(Collections.emptyList(), result.getJSONArray("exchangerate"));
    }
}
