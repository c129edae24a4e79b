// Stand-in for the suite base module's application cache: one map per region name; a value is read back as the type asked.
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SWCAppCache implements ISWCAppCache {
    private static final Map<String, SWCAppCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static ISWCAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new SWCAppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object value = values.get(key);
        if (value == null || type.isInstance(value) && isShared(value)) {
            return type.cast(value);
        }
        // A value asked for as text is read back as its JSON.
        if (type == String.class) {
            return type.cast(JSON.toJSONString(value));
        }
        return isShared(value) ? JSON.parseObject(JSON.toJSONString(value), type) : copy(value, type);
    }

    /** Text, numbers, maps and lists are handed back as stored; another object is kept and read back as a copy, as in a shared cache. */
    private static boolean isShared(Object value) {
        return value instanceof CharSequence || value instanceof Number || value instanceof Boolean
            || value instanceof Map || value instanceof java.util.Collection;
    }

    /** Written with its types, so that whole numbers held as Long come back as Long. */
    private static <T> T copy(Object value, Class<T> type) {
        return JSON.parseObject(JSON.toJSONString(value, SerializerFeature.WriteClassName), type, Feature.SupportAutoType);
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, isShared(value) ? value : copy(value, value.getClass()));
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
