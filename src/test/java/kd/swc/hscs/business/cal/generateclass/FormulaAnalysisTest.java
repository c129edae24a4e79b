/*
 * Checks the formula layer of the payroll calculation: a full run of formula.json, compile
 * failures from FormulaAnalysis, and data-grade matching in FormulaParse with its out-of-range,
 * fail and currency rules. It also covers boolean comparison, the pay-days count of PayDaysService
 * and how results feed accumulators. Some tests run an example through Runner. Others build a
 * FormulaParse directly from grade maps written as JSON, so their results depend only on what
 * setDmMap and, for currencies, the saved rate rows provide. Runner.run surfaces a failing started
 * call as an InvocationTargetException, which payDaysFailure unwraps.
 */
package kd.swc.hscs.business.cal.generateclass;

import static kd.swc.hscs.business.mq.AttDataIntegrateConsumerTest.example;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.common.enums.FunctionErrorCodeEnum;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.common.vo.FormulaVO;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;
import kd.swc.hscs.common.vo.acc.AccMemberInfo;

public class FormulaAnalysisTest {

    /** The example's data grades, as the calculation hands them to the formula class. */
    private static FormulaParse gradedParse() throws Exception {
        // Copies only the setDmMap calls of the example's then list into a fresh FormulaParse, so
        // the grades match the full run while no task data or accumulators are set.
        JSONArray then = example("formula.json").getJSONObject("start").getJSONArray("then");
        FormulaParse parse = new FormulaParse();
        for (Object call : then) {
            if ("setDmMap".equals(((JSONObject) call).getString("call"))) {
                parse.setDmMap(((JSONObject) call).getJSONArray("args").getJSONObject(0));
            }
        }
        return parse;
    }

    /** Runs PayDaysService's count once for each list of arguments, on the example's working plan. */
    private static String payDays(String... argumentLists) throws Exception {
        // Each argument list becomes one start call of getPayDaysByWorkingPlanNumber, replacing
        // the example's sequence, and the result holds one value per call in order, for example
        // [5,6] for two calls.
        JSONObject input = example("formula.json");
        JSONArray starts = new JSONArray();
        for (String arguments : argumentLists) {
            starts.add(JSON.parseObject("{\"call\": \"kd.swc.hscs.business.cal.custfunc.PayDaysService"
                + ".getPayDaysByWorkingPlanNumber\", \"args\": [" + arguments + "]}"));
        }
        input.put("start", starts);
        return JSON.parseObject(Runner.run(input.toJSONString())).getString("result");
    }

    private static Throwable payDaysFailure(String arguments) {
        // The cause is the service's own exception, whose message is what the tests compare.
        return assertThrows(InvocationTargetException.class, () -> payDays(arguments)).getCause();
    }

    @Test
    void calculatesFormulasWithFunctionsDataGradesAndPayDays() throws Exception {
        // The whole example, its then calls included, runs through Runner, and the result maps
        // each salary item code to its computed value.
        JSONObject result = JSON.parseObject(Runner.run(example("formula.json").toJSONString())).getJSONObject("result");

        // TreeMap sorts the codes so the text does not hang on map order; scale is compared as
        // printed, so SL_BONUS must keep its two decimals.
        assertEquals("{SL_BASEPAY=5000, SL_BONUS=500.00, SL_LEVELPAY=800, SL_OTHERLEVEL=300, SL_OVERTIME=150, "
            + "SL_PAYDAYS=5, SL_SENIORITY=500}", new TreeMap<>(result).toString());
    }

    @Test
    void formulaThatDoesNotCompileIsReportedByItsName() {
        // The call in executeCode ends with an empty argument after the comma, so the generated
        // code cannot compile.
        FormulaVO formula = JSON.parseObject("{\"name\": \"Broken\", \"executeCode\": \"addResultValue(\\\"SL_X\\\", );\"}",
            FormulaVO.class);

        KDBizException error = assertThrows(KDBizException.class,
            () -> FormulaAnalysis.getFormulaExcuteInstance(Collections.singletonList(formula), null));

        // Only the prefix naming the formula is fixed; the compiler's detail after the colon is
        // left free.
        assertTrue(error.getMessage().startsWith("计算公式“Broken”生成失败："), error.getMessage());
    }

    @Test
    void dataGradesOutsideTheirRangeFollowTheirPolicies() throws Exception {
        FormulaParse parse = gradedParse();

        // Closest-high, above the highest threshold with beyond policy "1": the highest row.
        assertEquals(new BigDecimal("1000"), parse.getDataGradeBigDecimalResult("DG_SENIOR", "902",
            new Object[]{new BigDecimal("12")}));
        // A missing condition value fails at once; fail policy "0" gives no value.
        assertNull(parse.getDataGradeBigDecimalResult("DG_SENIOR", "902", new Object[]{null}));
        // Closest-low, below the lowest threshold with beyond policy "0": no match, and fail policy "2" stops.
        KDBizException stop = assertThrows(KDBizException.class, () -> parse.getDataGradeBigDecimalResult("DG_OT",
            "903", new Object[]{new BigDecimal("-5")}));
        // The message carries the grade's name from the map rather than its key.
        assertEquals("数据分级[Overtime pay]匹配失败，停止计算。", stop.getMessage());
    }

    @Test
    void closestMatchesSkipRowsWithoutADateKeepListOrderAndFailOnSeveralTextRows() throws Exception {
        // Three grades are built inline: DG_HIGH on one date condition, DG_LOW on a date and then
        // an amount, and DG_TEXT on one text condition.
        FormulaParse parse = new FormulaParse();
        // Row columns are named by kind and id, such as condition-date-2001000000006 or
        // result-amount-906; the first DG_HIGH row leaves out its date column, and the two DG_TEXT
        // rows share one key.
        parse.setDmMap(JSON.parseObject("{"
            + "\"DG_HIGH\": {\"name\": \"Start bonus\", \"matchmethod\": \"2\", \"failpolice\": \"0\","
            + " \"conditionList\": [{\"conditionId\": 2001000000006, \"conditionValType\": \"5\"}],"
            + " \"resultList\": [{\"resultValTypeNumber\": \"2\", \"resultId\": \"906\"}], \"gradeList\": [],"
            + " \"resultIds\": [\"result-amount-906\"], \"gradeDataMap\": {\"###\": [{\"result-amount-906\": 1},"
            + " {\"condition-date-2001000000006\": \"2026-03-01\", \"result-amount-906\": 100},"
            + " {\"condition-date-2001000000006\": \"2026-09-01\", \"result-amount-906\": 200}]}},"
            + "\"DG_LOW\": {\"name\": \"Tenure pay\", \"matchmethod\": \"3\", \"beyondpolicy\": \"1\", \"failpolice\": \"0\","
            + " \"conditionList\": [{\"conditionId\": 2001000000007, \"conditionValType\": \"5\"},"
            + " {\"conditionId\": 2001000000008, \"conditionValType\": \"1\"}],"
            + " \"resultList\": [{\"resultValTypeNumber\": \"2\", \"resultId\": \"907\"}], \"gradeList\": [],"
            + " \"resultIds\": [\"result-amount-907\"], \"gradeDataMap\": {\"###\": ["
            + " {\"condition-date-2001000000007\": \"2026-01-01\", \"condition-decimal-2001000000008\": 0, \"result-amount-907\": 10},"
            + " {\"condition-date-2001000000007\": \"2026-06-01\", \"condition-decimal-2001000000008\": 0, \"result-amount-907\": 20},"
            + " {\"condition-date-2001000000007\": \"2026-06-01\", \"condition-decimal-2001000000008\": 5, \"result-amount-907\": 30}]}},"
            + "\"DG_TEXT\": {\"name\": \"Grade pay\", \"matchmethod\": \"3\", \"failpolice\": \"2\","
            + " \"conditionList\": [{\"conditionId\": 2001000000009, \"conditionValType\": \"3\"}],"
            + " \"resultList\": [{\"resultValTypeNumber\": \"2\", \"resultId\": \"909\"}], \"gradeList\": [],"
            + " \"resultIds\": [\"result-amount-909\"], \"gradeDataMap\": {\"####A\": [{\"result-amount-909\": 1},"
            + " {\"result-amount-909\": 2}]}}}"));

        // Closest-high below the lowest date: the first row has no date and is skipped.
        assertEquals(new BigDecimal("100"), parse.getDataGradeBigDecimalResult("DG_HIGH", "906",
            new Object[]{java.sql.Date.valueOf("2026-01-01")}));
        // Closest-low past the latest date keeps both June rows in order, so the amount then picks 5.
        assertEquals(new BigDecimal("30"), parse.getDataGradeBigDecimalResult("DG_LOW", "907",
            new Object[]{java.sql.Date.valueOf("2026-12-01"), new BigDecimal("7")}));
        // Two rows for one text value are no match, and fail policy "2" stops.
        assertThrows(KDBizException.class, () -> parse.getDataGradeBigDecimalResult("DG_TEXT", "909", new Object[]{"A"}));
    }

    @Test
    void amountsInTheGradesCurrencyAreConvertedByTheTasksExchangeRates() throws Exception {
        // Clears rows left in Store so the rate lookup sees only the two rows saved below.
        Store.clear();
        // Each triple is orgcur, cur and quotetype: currency 1 to 2 with quote type 1, and 2 to 1
        // with quote type 0, both in table 31 at 7.
        for (long[] rate : new long[][]{{1L, 2L, 1L}, {2L, 1L, 0L}}) {
            DynamicObject row = new DynamicObject(new DynamicObjectType("bd_exrate"));
            row.set("exratetable", 31L);
            row.set("orgcur", rate[0]);
            row.set("cur", rate[1]);
            row.set("excval", new BigDecimal("7"));
            row.set("effectdate", "2026-01-01");
            row.set("quotetype", String.valueOf(rate[2]));
            Store.save("bd_exrate", row);
        }
        FormulaParse parse = new FormulaParse();
        // Condition and result are both in currency 2 while the task calculates in 1, so
        // matchSourceMap keys the result by the converted condition value 100.
        parse.setDmMap(JSON.parseObject("{\"DG_USD\": {\"name\": \"USD allowance\", \"matchmethod\": \"1\","
            + " \"conditionList\": [{\"conditionId\": 2001000000005, \"conditionValType\": \"2\", \"conditionCurrencyId\": \"2\","
            + " \"conditionCurrencyAmtp\": 2}], \"resultList\": [{\"resultValTypeNumber\": \"2\", \"resultId\": \"905\","
            + " \"resultCurrencyId\": \"2\", \"resultCurrencyAmtp\": 2}], \"gradeList\": [],"
            + " \"matchSourceMap\": {\"100\": {\"result-amount-905\": 50}}}}"));
        // The task's rate table 31 matches the exratetable of the saved rows, and its currency 1
        // is the orgcur of the first one.
        Map<String, Object> task = new HashMap<>();
        task.put("calCurrencyId", 1L);
        task.put("exratetableId", 31L);
        task.put("exratedate", new Date());
        parse.setCalTaskDataMap(task);

        // 700 in the task's currency is 100 in the grade's (direct rate 7); its 50 is 350 in the task's.
        assertEquals(0, new BigDecimal("350").compareTo(parse.getDataGradeBigDecimalResult("DG_USD", "905",
            new Object[]{new BigDecimal("700")})));
    }

    @Test
    void booleansAreEqualWhenBothAreFalse() {
        FormulaParse parse = new FormulaParse();

        // Two false values must count as equal, and unEqual must give the opposite answer for the
        // same pair.
        assertTrue(parse.isEqual(false, false));
        assertFalse(parse.unEqual(false, false));
        assertFalse(parse.isEqual(true, false));
    }

    @Test
    void payDaysNeedAKnownPlanAndEveryDayOfTheRange() throws Exception {
        // WP99 is not a plan of the example; the second call names WP01 with another first
        // argument and range, so its error comes from the range and record rather than the plan.
        assertEquals(FunctionErrorCodeEnum.FUNCTION_100052.getDesc(),
            payDaysFailure("9102, \"WP99\", \"2026-11-02\", \"2026-11-03\"").getMessage());
        assertEquals(FunctionErrorCodeEnum.FUNCTION_100053.getDesc(),
            payDaysFailure("9102, \"WP01\", \"2026-11-09\", \"2026-11-07\"").getMessage());
    }

    @Test
    void payDaysOfOneRangeCountTheDayTypesAsked() throws Exception {
        // Both calls use the same four arguments; the second adds three flags and a method name,
        // and the two counts come back in call order in one array.
        String range = "9103, \"WP01\", \"2026-11-08\", \"2026-11-02\"";

        // Weekdays and holidays, then weekdays and rest days, of the same record and range.
        assertEquals("[5,6]", payDays(range, range + ", true, true, false, \"getDays\""));
    }

    @Test
    void aResultAddsToItsAccumulatorOncePerMember() {
        // One member feeds SL_BONUS into ACC_YEAR, and the same object is registered on the
        // accumulator info and in the member map keyed by salary item code.
        AccMemberInfo member = JSON.parseObject("{\"uniqueCode\": \"ACC_YEAR\", \"memberKey\": \"ACC_YEAR#SL_BONUS\","
            + " \"memberType\": \"1\", \"slUniqueCode\": \"SL_BONUS\", \"percentFixVal\": 50, \"operator\": \"1\", \"used\": true}",
            AccMemberInfo.class);
        AccDetailsVO details = JSON.parseObject("{\"initValue\": 1000, \"accInfo\": {\"updateStrategy\": \"1\"}}",
            AccDetailsVO.class);
        details.getAccInfo().setMemberInfoList(Collections.singletonList(member));
        Map<String, AccDetailsVO> accDetailsMap = Collections.singletonMap("ACC_YEAR", details);
        FormulaParse parse = new FormulaParse();
        parse.setAccDetailsMap(accDetailsMap);
        parse.setAccMemberMap(Collections.singletonMap("SL_BONUS", Collections.singletonList(member)));

        // Two results for one item go in, yet the member is meant to add only once.
        parse.addResultValue("SL_BONUS", new BigDecimal("400"));
        parse.addResultValue("SL_BONUS", new BigDecimal("900"));

        // Worked: 1200 is the initial 1000 plus half of the first 400; the later 900 adds nothing.
        assertEquals(0, new BigDecimal("1200").compareTo(parse.getAccValueAsBigDecimal("ACC_YEAR")));
        details.getAccInfo().setUpdateStrategy("2");
        // Changing updateStrategy after the adds turns the read back into the initial 1000, so the
        // strategy takes effect when the value is read.
        assertEquals(0, new BigDecimal("1000").compareTo(parse.getAccValueAsBigDecimal("ACC_YEAR")));
    }
}
