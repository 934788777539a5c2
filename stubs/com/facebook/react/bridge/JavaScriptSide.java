// Not a React Native class: stands in for the JS engine and the bundle it runs. It keeps, in
// order, every message that reaches JS (script load, app run, events, callback and promise
// results) as one JSON object each, and turns the JS side's JSON values into bridge values and
// native method arguments.
package com.facebook.react.bridge;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JavaScriptSide {
    /** What reached JS, oldest first; readers take messages off it. */
    public static final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private static final AtomicInteger sCallbackIds = new AtomicInteger();

    private JavaScriptSide() {
    }

    /** Builds one message from key, value pairs; values may be bridge values. */
    public static JSONObject message(Object... keysAndValues) {
        JSONObject message = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                message.put((String) keysAndValues[i], toJSON(keysAndValues[i + 1]));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return message;
    }

    public static void send(JSONObject message) {
        received.add(message);
    }

    /** A bridge value, an argument list or a module's constants as JSON; JS gets no other types. */
    static Object toJSON(Object value) throws JSONException {
        if (value == null) return JSONObject.NULL;
        if (value instanceof WritableNativeMap || value instanceof Map) {
            JSONObject o = new JSONObject();
            Map<?, ?> values = value instanceof Map ? (Map<?, ?>) value : ((WritableNativeMap) value).values;
            for (Map.Entry<?, ?> e : values.entrySet()) {
                o.put((String) e.getKey(), toJSON(e.getValue()));
            }
            return o;
        }
        if (value instanceof WritableNativeArray || value instanceof Object[]) {
            JSONArray a = new JSONArray();
            for (Object item : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                    : ((WritableNativeArray) value).values) {
                a.put(toJSON(item));
            }
            return a;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? String.valueOf(d) : value;
        }
        if (value instanceof Boolean || value instanceof String || value instanceof JSONObject
                || value instanceof JSONArray) {
            return value;
        }
        throw new IllegalArgumentException("Cannot send a " + value.getClass().getName() + " to JS");
    }

    /** A JSON value from the JS side as a bridge value: maps and arrays become Writable ones. */
    public static Object fromJSON(Object json) {
        if (json == null || json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            WritableNativeMap map = new WritableNativeMap();
            JSONObject o = (JSONObject) json;
            for (java.util.Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.values.put(key, fromJSON(o.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            WritableNativeArray array = new WritableNativeArray();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                array.values.add(fromJSON(((JSONArray) json).opt(i)));
            }
            return array;
        }
        return json;
    }

    /** The value under key, as fromJSON gives it. */
    public static Object value(ReadableMap map, String key) {
        return ((WritableNativeMap) map).values.get(key);
    }

    /** A bridge value as a native parameter of the given type. */
    public static Object toParameter(Object value, Class<?> type) {
        if (value == null) return null;
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        if (type == float.class || type == Float.class) return ((Number) value).floatValue();
        if (type == boolean.class) return (Boolean) value;
        if (type.isInstance(value)) return value;
        throw new IllegalArgumentException("Cannot pass " + value + " as " + type.getSimpleName());
    }

    /** A JS function given to method (Module.method): its one call reaches JS. */
    static Callback callback(String method) {
        final String name = method + "#" + sCallbackIds.incrementAndGet();
        return new Callback() {
            private boolean invoked;

            @Override
            public synchronized void invoke(Object... args) {
                if (invoked) {
                    throw new RuntimeException("Illegal callback invocation from native module. "
                            + "This callback type only permits a single invocation from native code.");
                }
                invoked = true;
                send(message("callback", name, "args", args));
            }
        };
    }

    /** The JS promise that method (Module.method) returns: its first result reaches JS. */
    static Promise promise(String method) {
        final String name = method + "#" + sCallbackIds.incrementAndGet();
        return new Promise() {
            private boolean settled;

            @Override
            public synchronized void resolve(Object value) {
                if (settled) return;
                settled = true;
                send(message("promise", name, "resolve", value));
            }
        };
    }
}
