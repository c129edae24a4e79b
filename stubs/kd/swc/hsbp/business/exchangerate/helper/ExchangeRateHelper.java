// Stand-in for the suite base module's exchange-rate lookup: answers from the stored bd_exrate rows.
package kd.swc.hsbp.business.exchangerate.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class ExchangeRateHelper {
    /**
     * The row of the table from the original to the target currency that took effect last on or before
     * the date (exratetable, orgcur, cur, excval, effectdate, quotetype "1" direct); null when none.
     */
    public static ExchangeRateInfo getExchangeRateInfo(Long oriCurrencyId, Long tarCurrencyId, Long exRateTableId, Date date) {
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("orgcur", "=", oriCurrencyId)
            .and("cur", "=", tarCurrencyId).and("effectdate", "<=", date);
        DynamicObject[] rates = new SWCDataServiceHelper("bd_exrate").query("excval,quotetype",
            new QFilter[]{filter}, "effectdate desc", 1);
        return rates.length == 0 ? null
            : new ExchangeRateInfo(rates[0].getBigDecimal("excval"), "1".equals(rates[0].getString("quotetype")));
    }
}
