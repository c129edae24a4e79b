// Stand-in for the suite base module's JSON utilities, handed to fastjson.
package kd.swc.hsbp.common.util;

import com.alibaba.fastjson.JSON;

public class SWCJSONUtils {
    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
