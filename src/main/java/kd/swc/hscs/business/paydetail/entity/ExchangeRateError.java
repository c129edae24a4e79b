/*
 * Mutable bean naming the exchange rate table and the two currencies for which no rate was found.
 * PayDetailValidateService passes a map of these to ExchangeRateValidator. All three fields stay
 * null until set.
 */
package kd.swc.hscs.business.paydetail.entity;

/**
 * 找不到汇率的汇率表及币别
 */
public class ExchangeRateError {

    private String exrateTableName;

    private String transformedCurrencyName;

    private String exchangeCurrencyName;

    public String getExrateTableName() {
        return exrateTableName;
    }

    public void setExrateTableName(String exrateTableName) {
        this.exrateTableName = exrateTableName;
    }

    public String getTransformedCurrencyName() {
        return transformedCurrencyName;
    }

    public void setTransformedCurrencyName(String transformedCurrencyName) {
        this.transformedCurrencyName = transformedCurrencyName;
    }

    public String getExchangeCurrencyName() {
        return exchangeCurrencyName;
    }

    public void setExchangeCurrencyName(String exchangeCurrencyName) {
        this.exchangeCurrencyName = exchangeCurrencyName;
    }
}
