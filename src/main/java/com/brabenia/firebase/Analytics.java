/*
 * Turns maps and arrays from React Native into Android Bundles and hands them to one
 * FirebaseAnalytics instance, which the constructor obtains and every method shares. Most methods
 * pass their input through Arguments.toBundle. The screen, checkout and purchase events instead
 * build their Bundle key by key, and the two commerce events attach exactly one item Bundle made
 * by getOrderItem. User id, user properties, default parameters, collection and session timeout
 * are sent as settings rather than as events.
 */
package com.brabenia.firebase;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
    private static final String TAG = "Analytics";
    private FirebaseAnalytics mFirebaseAnalytics;

    public Analytics(ReactApplicationContext context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mContext = context;
    }

    private final ReactApplicationContext mContext;

    /**
     * Every entry of params becomes an event parameter under its own key; no keys are added or
     * renamed.
     */
    public void logEvent(String event, ReadableMap params) {
        mFirebaseAnalytics.logEvent(event, Arguments.toBundle(params));
    }

    public void logScreen(String screen, ReadableMap params) {
        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen);
        b.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
        // params is merged last, so a key in params equal to the screen name or screen class
        // constant replaces the value set above; a null params leaves just those two.
        if (params != null) b.putAll(Arguments.toBundle(params));

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, b);
    }

    /**
     * Builds the one entry of the items array. Price and id are read without a presence check,
     * currency is fixed to INR and quantity to 1. Each optional key is copied only when present
     * and not null, and the custom ones are stored under new names, e.g. month_amt 499.0 becomes
     * item_month_amt 499.0.
     */
    private Bundle getOrderItem(ReadableMap row) {
        Bundle b = new Bundle();
        b.putDouble(FirebaseAnalytics.Param.PRICE, row.getDouble("price"));
        b.putString(FirebaseAnalytics.Param.ITEM_ID, row.getString("id"));
        b.putString(FirebaseAnalytics.Param.CURRENCY, "INR");
        b.putDouble(FirebaseAnalytics.Param.QUANTITY, 1);

        // optionals
        if (row.hasKey("coupon") && row.getType("coupon") != ReadableType.Null) {
            b.putString(FirebaseAnalytics.Param.COUPON, row.getString("coupon"));
        }

        if (row.hasKey("discount") && row.getType("discount") != ReadableType.Null) {
            b.putDouble(FirebaseAnalytics.Param.DISCOUNT, row.getDouble("discount"));
        }

        if (row.hasKey("variant") && row.getType("variant") != ReadableType.Null) {
            b.putString(FirebaseAnalytics.Param.ITEM_VARIANT, row.getString("variant"));
        }
        /////custom params here///
        if (row.hasKey("month_amt") && row.getType("month_amt") != ReadableType.Null) {
            b.putDouble("item_month_amt", row.getDouble("month_amt"));
        }
        if (row.hasKey("hardware") && row.getType("hardware") != ReadableType.Null) {
            b.putString("item_hardware", row.getString("hardware"));
        }
        if (row.hasKey("veh_type") && row.getType("veh_type") != ReadableType.Null) {
            b.putString("item_veh_type", row.getString("veh_type"));
        }
        return b;
    }

    public void logCheckout(ReadableMap data, ReadableMap row) {
        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.CURRENCY, "INR");
        // The event value comes from data and is not computed from the item price.
        b.putDouble(FirebaseAnalytics.Param.VALUE, data.getDouble("value"));
        b.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Bundle[]{getOrderItem(row)});

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, b);
    }

    public void logPurchase(ReadableMap data, ReadableMap row) {
        Bundle b = new Bundle();
        b.putDouble(FirebaseAnalytics.Param.VALUE, data.getDouble("value"));
        b.putString(FirebaseAnalytics.Param.CURRENCY, "INR");
        b.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Bundle[]{getOrderItem(row)});

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, b);
    }

    public void logLogin(String provider, Boolean result, ReadableMap params) {
        // Conversion happens first, so method and success overwrite any keys of the same names in
        // params.
        Bundle a = Arguments.toBundle(params);
        a.putString("method", provider);
        a.putBoolean("success", result);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, a);
    }

    public void logSignup(ReadableMap params) {
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, Arguments.toBundle(params));
    }

    void setAnalyticsCollectionEnabled(Boolean _val) {
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(_val);
    }

    public void setSessionTimeoutDuration(double timeOut) {
        // The double from JavaScript is truncated toward zero, e.g. 1800000.9 becomes 1800000;
        // FirebaseAnalytics reads this value as milliseconds.
        mFirebaseAnalytics.setSessionTimeoutDuration((long) timeOut);
    }

    public void setUserId(String value) {
        mFirebaseAnalytics.setUserId(value);
    }

    public void setUserProperty(String key, String value) {
        mFirebaseAnalytics.setUserProperty(key, value);
    }

    public void setUserProperties(ReadableArray propsArr) {
        //name,value
        for (int i = 0; i < propsArr.size(); i++) {
            // An entry whose name or value is null is skipped, and the loop goes on with the rest.
            ReadableMap item = propsArr.getMap(i);
            String key = item.getString("name"), val = item.getString("value");
            if (key != null && val != null) mFirebaseAnalytics.setUserProperty(key, val);
        }
    }

    public void setDefaultParameters(ReadableMap params) {
        // FirebaseAnalytics attaches the converted params to events logged after this call.
        mFirebaseAnalytics.setDefaultEventParameters(Arguments.toBundle(params));
    }
}
