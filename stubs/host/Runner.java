// The runner: plays the host's part. Loads entity rows into the store, starts one job, prints the result and the store.
package host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mq.MessagePublisher;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Input: {"rows": {entity: [row, ...]}, "cache": {region: {key: value}}, "start": START or [START, ...]}.
 * In a row, {"entity": name, "id": n} is a reference and a list of objects is an entry collection.
 * A list of starts runs them in order, each after the work of the one before has ended, and gives their results as a list. START is one of
 * {"call": "pkg.Class.method", "new": [constructor args], "args": [...], "then": [{"call": method, "args": [...]}]}
 * (a service or helper method, whose result is its arguments when it returns nothing; "new" only for an instance method; "then" calls methods of the object
 * it returned, in order, and the last one gives the result), {"queue": name, "message": {...}} (a message to the
 * consumer the project registers) or {"task": "pkg.Class", "params": {...}} (a scheduled task, or a task class with execute(Map)).
 * An argument {"entity": name, "id": n} stands for the stored row, a list of them for a list of rows.
 */
public final class Runner {
    private static final long WAIT_SECONDS = 600;

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        String input = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(run(input));
    }

    /** Runs the input and gives the printed JSON: {"result": ..., "store": {...}}. */
    public static String run(String input) throws Exception {
        JSONObject json = JSON.parseObject(input, Feature.OrderedField);
        Store.clear();
        JSONObject rows = json.getJSONObject("rows");
        if (rows != null) {
            for (String entity : rows.keySet()) {
                for (Object row : rows.getJSONArray(entity)) {
                    Store.save(entity, toRow(entity, (JSONObject) row));
                }
            }
        }
        JSONObject cache = json.getJSONObject("cache");
        if (cache != null) {
            cache.forEach((region, values) -> ((JSONObject) values).forEach(
                (key, value) -> SWCAppCache.get(region).put(key, value(value))));
        }
        Object starts = json.get("start");
        Object result;
        if (starts instanceof JSONArray) {
            List<Object> results = new ArrayList<>();
            for (Object start : (JSONArray) starts) {
                results.add(start((JSONObject) start));
                Host.awaitIdle(WAIT_SECONDS);
            }
            result = results;
        } else {
            result = start((JSONObject) starts);
        }
        Host.awaitIdle(WAIT_SECONDS);
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("result", plain(result));
        Map<String, Object> store = new LinkedHashMap<>();
        Store.snapshot().forEach((entity, list) -> store.put(entity, plain(list)));
        output.put("store", store);
        return JSON.toJSONString(output, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
            SerializerFeature.WriteNonStringKeyAsString, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Object start(JSONObject start) throws Exception {
        if (start.containsKey("queue")) {
            Object message = value(start.get("message"));
            MessagePublisher.consumerOf(start.getString("queue")).onMessage(message, UUID.randomUUID().toString(), false,
                id -> System.err.println("INFO Runner - acked " + id));
            return null;
        }
        if (start.containsKey("task")) {
            Object task = Class.forName(start.getString("task")).getDeclaredConstructor().newInstance();
            @SuppressWarnings("unchecked")
            Map<String, Object> params = (Map<String, Object>) value(start.getOrDefault("params", new JSONObject()));
            if (task instanceof AbstractTask) {
                ((AbstractTask) task).execute(RequestContext.get(), params);
            } else {
                task.getClass().getMethod("execute", Map.class).invoke(task, params);
            }
            return null;
        }
        String call = start.getString("call");
        Class<?> type = Class.forName(call.substring(0, call.lastIndexOf('.')));
        String name = call.substring(call.lastIndexOf('.') + 1);
        JSONArray args = arrayOf(start, "args");
        Method method = (Method) pick(type.getDeclaredMethods(), name, args.size());
        method.setAccessible(true);
        Object target = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            JSONArray newArgs = arrayOf(start, "new");
            Constructor<?> constructor = (Constructor<?>) pick(type.getDeclaredConstructors(), null, newArgs.size());
            constructor.setAccessible(true);
            target = constructor.newInstance(arguments(constructor, newArgs));
        }
        Object[] values = arguments(method, args);
        Object result = method.invoke(target, values);
        if (method.getReturnType() == void.class) {
            // A method that returns nothing gives its arguments, as it left them (a response map it filled).
            result = values;
        }
        JSONArray then = start.getJSONArray("then");
        if (then != null) {
            Object returned = result;
            for (Object each : then) {
                JSONObject next = (JSONObject) each;
                JSONArray nextArgs = arrayOf(next, "args");
                Method nextMethod = (Method) pick(returned.getClass().getMethods(), next.getString("call"), nextArgs.size());
                result = nextMethod.invoke(returned, arguments(nextMethod, nextArgs));
            }
        }
        return result;
    }

    /** The list under the key, empty when there is none. */
    private static JSONArray arrayOf(JSONObject json, String key) {
        return json.getJSONArray(key) == null ? new JSONArray() : json.getJSONArray(key);
    }

    private static Executable pick(Executable[] candidates, String name, int arity) {
        for (Executable candidate : candidates) {
            if ((name == null || candidate.getName().equals(name)) && candidate.getParameterCount() == arity) {
                return candidate;
            }
        }
        throw new IllegalArgumentException("Runner: no " + (name == null ? "constructor" : name) + " with " + arity + " arguments");
    }

    private static Object[] arguments(Executable executable, JSONArray args) {
        Type[] types = executable.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args.get(i);
            if (isReference(arg)) {
                values[i] = load((JSONObject) arg);
            } else if (arg instanceof JSONArray && !((JSONArray) arg).isEmpty() && ((JSONArray) arg).stream().allMatch(Runner::isReference)) {
                List<DynamicObject> rows = new ArrayList<>();
                ((JSONArray) arg).forEach(ref -> rows.add(load((JSONObject) ref)));
                values[i] = rows;
            } else if (types[i] == Object.class || types[i] instanceof Class && Map.class.isAssignableFrom((Class<?>) types[i])) {
                values[i] = value(arg);
            } else {
                values[i] = JSON.parseObject(JSON.toJSONString(arg), types[i]);
            }
        }
        return values;
    }

    private static DynamicObject load(JSONObject ref) {
        return Store.loadOne(ref.getString("entity"), ref.getLong("id"));
    }

    private static boolean isReference(Object value) {
        return value instanceof JSONObject && ((JSONObject) value).size() == 2
            && ((JSONObject) value).containsKey("entity") && ((JSONObject) value).containsKey("id");
    }

    private static DynamicObject toRow(String entity, JSONObject json) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        json.forEach((name, value) -> {
            if (isReference(value)) {
                JSONObject ref = (JSONObject) value;
                DynamicObject target = new DynamicObject(new DynamicObjectType(ref.getString("entity")));
                target.set("id", ref.getLong("id"));
                row.set(name, target);
            } else if (value instanceof JSONArray && !((JSONArray) value).isEmpty() && ((JSONArray) value).get(0) instanceof JSONObject) {
                DynamicObjectCollection entries = new DynamicObjectCollection(new DynamicObjectType(name), row);
                for (Object entry : (JSONArray) value) {
                    entries.add(toRow(name, (JSONObject) entry));
                }
                row.set(name, entries);
            } else {
                row.set(name, value(value));
            }
        });
        return row;
    }

    /** JSON to plain Java values: whole numbers as Long, as the host's messages and rows carry ids. */
    private static Object value(Object json) {
        if (json instanceof Integer || json instanceof BigInteger) {
            return ((Number) json).longValue();
        }
        if (json instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) json).forEach((k, v) -> map.put(String.valueOf(k), value(v)));
            return map;
        }
        if (json instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) json).forEach(v -> list.add(value(v)));
            return list;
        }
        return json;
    }

    /** Java values to what is printed: rows as maps, a referenced row as {"entity", "id"}. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).values().forEach((name, v) -> map.put(name, v instanceof DynamicObject
                && ((DynamicObject) v).getLong("id") != 0L ? reference((DynamicObject) v) : plain(v)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        if (value instanceof Object[]) {
            return plain(java.util.Arrays.asList((Object[]) value));
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format((Date) value);
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return JSON.toJSON(value);
    }

    private static Map<String, Object> reference(DynamicObject row) {
        Map<String, Object> ref = new LinkedHashMap<>();
        ref.put("entity", row.getDataEntityType().getName());
        ref.put("id", row.getLong("id"));
        return ref;
    }
}
