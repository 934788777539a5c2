// Stand-in for React Native's Arguments: makes bridge maps and turns them into Bundles.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    /** Numbers become doubles, nested maps Bundles, arrays ArrayLists and JS null a null String. */
    public static Bundle toBundle(ReadableMap readableMap) {
        if (readableMap == null) return null;
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> e : ((WritableNativeMap) readableMap).values.entrySet()) {
            Object v = e.getValue();
            switch (typeOf(v)) {
                case Null:
                case String:
                    bundle.putString(e.getKey(), (String) v);
                    break;
                case Boolean:
                    bundle.putBoolean(e.getKey(), (Boolean) v);
                    break;
                case Number:
                    bundle.putDouble(e.getKey(), ((Number) v).doubleValue());
                    break;
                case Map:
                    bundle.putBundle(e.getKey(), toBundle((ReadableMap) v));
                    break;
                case Array:
                    bundle.putSerializable(e.getKey(), (ArrayList<?>) toJava(v));
                    break;
            }
        }
        return bundle;
    }

    /**
     * Inside arrays, this stub keeps numbers as stored and turns maps into HashMaps. React Native
     * makes whole numbers Integers, other numbers Doubles, and maps Bundles.
     */
    private static Object toJava(Object v) {
        if (v instanceof WritableNativeArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : ((WritableNativeArray) v).values) list.add(toJava(item));
            return list;
        }
        if (v instanceof WritableNativeMap) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : ((WritableNativeMap) v).values.entrySet()) {
                map.put(e.getKey(), toJava(e.getValue()));
            }
            return map;
        }
        return v;
    }

    static ReadableType typeOf(Object v) {
        if (v == null) return ReadableType.Null;
        if (v instanceof Boolean) return ReadableType.Boolean;
        if (v instanceof Number) return ReadableType.Number;
        if (v instanceof String) return ReadableType.String;
        if (v instanceof ReadableMap) return ReadableType.Map;
        if (v instanceof ReadableArray) return ReadableType.Array;
        throw new IllegalArgumentException("Not a bridge value: " + v.getClass().getName());
    }
}
