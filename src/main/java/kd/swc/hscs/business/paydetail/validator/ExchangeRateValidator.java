/*
 * Turns each missing exchange-rate entry into a localized message naming the rate table, the
 * source currency and the target currency; the map keys are not used.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateError;

/**
 * 对汇率数据校验
 *
 */
public class ExchangeRateValidator {
    List<String > validator(Map<String, ExchangeRateError> currencyIdsMapCurrencyNames) {
        List<String > errorMsgList = new ArrayList<>(10);
        // MessageFormat fills {0}, {1} and {2} in that order; an empty map gives an empty list.
        currencyIdsMapCurrencyNames.forEach((k, val) -> errorMsgList.add(MessageFormat.format(
                ResManager.loadKDString("汇率表“{0}”中找不到“{1}”兑换“{2}”的汇率，请前往“基础资料>公共数据>汇率”进行设置。",
                "ExchangeRateValidator_0", "swc-hsas-business"),
                val.getExrateTableName(),
                val.getTransformedCurrencyName(),
                val.getExchangeCurrencyName())));
        return errorMsgList;
    }
}
