/*
 * Exposes the Firebase helpers to React Native under the module name Firebase. Each bridge method
 * forwards its arguments either to one Analytics instance created with the module or to the static
 * Crashlytics entry points. setUserId goes to both, so analytics and crash reports share the same
 * id.
 */
package com.brabenia.firebase;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

public class Module extends ReactContextBaseJavaModule {
    private static final String TAG = "com.brabenia.firebase.Module";
    private Analytics analytics;

    public Module(ReactApplicationContext context) {
        super(context);
        analytics = new Analytics(context);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name, so changing it breaks every caller.
        return "Firebase";
    }

    @ReactMethod
    public void logEvent(String event, ReadableMap params) {
        analytics.logEvent(event, params);
    }

    @ReactMethod
    public void logLogin(String method, Boolean result, ReadableMap params) {
        analytics.logLogin(method, result, params);
    }
    @ReactMethod
    public void logSignup(ReadableMap params) {
        analytics.logSignup(params);
    }

    @ReactMethod
    public void setAnalyticsCollectionEnabled(Boolean _val) {
        analytics.setAnalyticsCollectionEnabled(_val);
    }

    @ReactMethod
    public void setCurrentScreen(String currentScreen, ReadableMap params) {
        // A screen change is logged as a screen view event rather than stored as state.
        analytics.logScreen(currentScreen, params);
    }

    @ReactMethod
    public void setSessionTimeoutDuration(double duration) {
        analytics.setSessionTimeoutDuration(duration);
    }

    @ReactMethod
    public void setUserId(String value) {
        analytics.setUserId(value);
        // Keeps crash reports tagged with the same user as analytics events.
        Crashlytics.setUserId(value);
    }

    @ReactMethod
    public void setUserProperty(String key, String value) {
        analytics.setUserProperty(key, value);
    }

    @ReactMethod
    public void setUserProperties(ReadableArray propertyArr) {
        analytics.setUserProperties(propertyArr);
    }

    @ReactMethod
    public void setDefaultParameters(ReadableMap params) {
        analytics.setDefaultParameters(params);
    }

    @ReactMethod
    public void logCheckout(ReadableMap data, ReadableMap row) {
        analytics.logCheckout(data, row);
    }

    @ReactMethod
    public void logPurchase(ReadableMap data, ReadableMap row) {
        analytics.logPurchase(data, row);
    }

    ///CRASHLYTICS-api
    @ReactMethod
    public void recordException(ReadableMap err) {
        // err must carry message, frames and isUnhandledRejection as read by
        // Crashlytics._recordJavascriptException.
        Crashlytics.recordJavascriptError(err);
    }

    @ReactMethod
    public void log(String err) {
        Crashlytics.log(err);
    }

    @ReactMethod
    public void forceCrash(String err) {
        // Throws a RuntimeException out of the bridge call, with its message prefixed by Test
        // forceCrash.
        Crashlytics.forceCrash(err);

    }
}
