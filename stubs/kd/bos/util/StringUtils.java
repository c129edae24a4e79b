// Stand-in for the host platform's string utilities.
package kd.bos.util;

public class StringUtils {
    public static boolean isBlank(String text) {
        return org.apache.commons.lang3.StringUtils.isBlank(text);
    }
}
