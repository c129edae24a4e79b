// Stand-in for the suite base module's item utilities: the rounding mode of a data-round row's id and the decimals of a data-precision row's id.
package kd.swc.hsbp.business.item.utils;

import java.math.RoundingMode;

public class ItemDataUtils {
    /** A data-precision row's id gives its decimals: 1010 none, 1020 one, and so on ((id - 1010) / 10). */
    public static int getScal(long dataPrecisionId) {
        return dataPrecisionId < 1010L ? 0 : (int) ((dataPrecisionId - 1010L) / 10);
    }

    /** 1010 rounds half up (the default), 1020 truncates, 1030 rounds up. */
    public static RoundingMode getRoundingMode(long dataRoundId) {
        if (dataRoundId == 1020L) {
            return RoundingMode.DOWN;
        }
        return dataRoundId == 1030L ? RoundingMode.UP : RoundingMode.HALF_UP;
    }
}
