/*
 * Integer constants naming individual income tax bands zero through seven, eight bands in all,
 * each equal to its band number.
 */
package kd.swc.hscs.common.constants;

/**
 * 个税税率级距
 */
public class TaxRateConstants {
    public static final Integer TAX_BAND_ZERO = 0;
    public static final Integer TAX_BAND_ONE = 1;
    public static final Integer TAX_BAND_TWO = 2;
    public static final Integer TAX_BAND_THREE = 3;
    public static final Integer TAX_BAND_FOUR = 4;
    public static final Integer TAX_BAND_FIVE = 5;
    public static final Integer TAX_BAND_SIX = 6;
    public static final Integer TAX_BAND_SEVEN = 7;
}
