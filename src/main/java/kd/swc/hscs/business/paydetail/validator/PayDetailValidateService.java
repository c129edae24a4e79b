/*
 * Runs the two-link chain, CalStatusValidator then ResendStatusValidator, over each calculation
 * person loaded by id. Exchange rate errors are checked separately and their result is added under
 * one extra key.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateError;

/**
 * 生成发放明细前的校验：核算状态校验 -> 工资条发布状态校验，再校验汇率
 */
public class PayDetailValidateService {

    /**
     * 返回各核算人员id的错误信息（为空表示可以生成发放明细），汇率错误信息在 "exchangerate" 下
     */
    public Map<String, List<String>> validate(List<Long> calPersonIds, Map<String, ExchangeRateError> exchangeRateErrors) {
        PayDetailBaseValidator validator = new CalStatusValidator();
        validator.setNextValidator(new ResendStatusValidator());
        // LinkedHashMap keeps person entries in query order with exchangerate last; the size + 1
        // leaves room for that extra key.
        Map<String, List<String>> result = new LinkedHashMap<>(calPersonIds.size() + 1);
        // Ids not found in hsas_calperson produce no entry, so the result can have fewer person
        // keys than ids requested.
        DynamicObject[] calPersons = new SWCDataServiceHelper("hsas_calperson").query(
            "id,onholdstatus,calstatus,paystatus,salarystatus,salaryfilev.number",
            new QFilter[] {new QFilter("id", "in", calPersonIds)});
        for (DynamicObject calPerson : calPersons) {
            // The chain is built once and reused for every person.
            result.put(calPerson.getString("id"), validator.validator(new CreatePayDetailDTO(calPerson)));
        }
        result.put("exchangerate", new ExchangeRateValidator().validator(exchangeRateErrors));
        return result;
    }
}
