// Stand-in for Firebase Analytics (Google's servers): each event, with the default parameters,
// user id and user properties, is written to the app's log under the tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private boolean enabled = true;
    private long sessionTimeoutMillis = 30 * 60 * 1000;
    private String userId;
    private final Map<String, String> userProperties = new TreeMap<>();
    private final Bundle defaultParameters = new Bundle();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * No check is made on the event name or the parameters here, unlike Firebase Analytics, which
     * limits event names, parameter names and parameter counts and does not send events that break
     * those limits.
     */
    public synchronized void logEvent(String name, Bundle params) {
        if (!enabled) {
            return;
        }
        Bundle all = new Bundle(defaultParameters);
        if (params != null) {
            all.putAll(params);
        }
        Log.i(TAG, "event " + name + " " + format(all) + " user=" + userId + " properties=" + userProperties
                + " sessionTimeout=" + sessionTimeoutMillis);
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void setSessionTimeoutDuration(long millis) {
        sessionTimeoutMillis = millis;
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    /**
     * Replaces the whole set and keeps it only in memory; Firebase Analytics instead adds the
     * given parameters to those it already has, removes a key whose value is null and keeps them
     * across app runs.
     */
    public synchronized void setDefaultEventParameters(Bundle params) {
        defaultParameters.clear();
        if (params != null) {
            defaultParameters.putAll(params);
        }
    }

    private static String format(Bundle b) {
        Map<String, String> out = new TreeMap<>();
        for (String key : b.keySet()) {
            Object value = b.get(key);
            out.put(key, value instanceof Object[] ? Arrays.deepToString((Object[]) value)
                    : value instanceof Bundle ? format((Bundle) value) : String.valueOf(value));
        }
        return out.toString();
    }

    public static class Event {
        public static final String BEGIN_CHECKOUT = "begin_checkout";
        public static final String LOGIN = "login";
        public static final String PURCHASE = "purchase";
        public static final String SCREEN_VIEW = "screen_view";
        public static final String SIGN_UP = "sign_up";
    }

    public static class Param {
        public static final String COUPON = "coupon";
        public static final String CURRENCY = "currency";
        public static final String DISCOUNT = "discount";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_VARIANT = "item_variant";
        public static final String ITEMS = "items";
        public static final String PRICE = "price";
        public static final String QUANTITY = "quantity";
        public static final String SCREEN_CLASS = "screen_class";
        public static final String SCREEN_NAME = "screen_name";
        public static final String VALUE = "value";
    }
}
