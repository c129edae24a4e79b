// Stand-in for the host platform's JSON serialization, handed to fastjson.
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    /** Whole numbers inside a map or list come back as Long, as the host's ids do. */
    public static <T> T fromJsonString(String json, Class<T> type) {
        return type.cast(longs(JSON.parseObject(json, type)));
    }

    @SuppressWarnings("unchecked")
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Map) {
            ((Map<Object, Object>) value).replaceAll((key, item) -> longs(item));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(SerializationUtils::longs);
        }
        return value;
    }
}
