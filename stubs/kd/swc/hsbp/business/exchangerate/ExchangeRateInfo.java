// Stand-in for the suite base module's exchange-rate answer: the rate and whether it is quoted directly.
package kd.swc.hsbp.business.exchangerate;

import java.math.BigDecimal;

public class ExchangeRateInfo {
    private final BigDecimal exchangeRate;
    private final boolean quoteType;

    public ExchangeRateInfo(BigDecimal exchangeRate, boolean quoteType) {
        this.exchangeRate = exchangeRate;
        this.quoteType = quoteType;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    /** true for a direct quotation: an amount is divided by the rate, else multiplied. */
    public boolean getQuoteType() {
        return quoteType;
    }
}
