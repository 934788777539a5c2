/*
 * Exposes list commands to JavaScript under the name "RV". Each command takes a view tag and
 * queues a UI block that resolves the tag to a Base view and then calls into it, so commands act
 * in the order queued. initialize must have fetched the UIManagerModule before any command is
 * queued. configure attaches an adapter chosen by list type, and the other commands act on it
 * through the view.
 */
package com.brabenia.rv;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

import org.json.JSONObject;

public class Module extends ReactContextBaseJavaModule {
    private static final String TAG = Module.class.getName();
    ReactApplicationContext ctx;
    private UIManagerModule uiManager;
    /**
     * List type codes sent from JS; configure maps them to Base's adapter type codes.
     */
    private static final int RideListType = 1, NotificationList = 2;

    public Module(ReactApplicationContext context) {
        super(context);
        ctx=context;
    }

    @NonNull
    @Override
    public String getName() {
        return "RV";
    }

    /**
     * A tag that resolves to no view skips the callback; a tag naming another view type fails the
     * cast, and that exception, like any the callback throws, is logged and dropped.
     */
    private void runOnUIThread(int TAG, Callback cb) {
        this.uiManager.addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    Base mRV = (Base) nativeViewHierarchyManager.resolveView(TAG);
                    if (mRV != null ) cb.onView(mRV);
                } catch (Exception e) {
                    Log.e(Module.TAG,"",e);
                }
            }
        });
    }

    @Override
    @ReactMethod
    public void initialize() {
        // Fetches the UI manager once; later calls keep the first reference.
        if (uiManager!=null) return;
        uiManager = this.ctx.getNativeModule(UIManagerModule.class);
    }

    @ReactMethod
    public void scrollToTop(int RV) {
        runOnUIThread(RV, mRV -> mRV.scrollToTop());
    }

    @ReactMethod
    public void setLangRes(int listType, String res) {
        // Only the ride list takes language resources; invalid JSON throws before setResource, so
        // the error is logged and nothing is set.
        if (listType == RideListType) {
            try {
                RideAdapter.setResource(new JSONObject(res));
            } catch (Exception e) {
                Log.e(TAG, "setLangRes err:", e);
            }
        }
    }

    @ReactMethod
    public void configure(int RV, int listType, ReadableMap config) {
        runOnUIThread(RV, mRV -> {
            // An unknown list type attaches nothing, and since Base keeps its first adapter,
            // configuring a view twice leaves the first one in place.
            switch (listType) {
                case RideListType:
                    mRV.setAdapter(new RideAdapter(config), Base.Adapter_DailyRide);
                    break;
                case NotificationList:
                    mRV.setAdapter(new NotificationAdapter(config), Base.Adapter_Notification);
                    break;
            }
        });
    }

    @ReactMethod
    public void applyFilters(int RV, int profile, ReadableMap filterCondition) {
        runOnUIThread(RV, mRV -> {
            mRV.applyFilters(filterCondition);
        });
    }

    @ReactMethod
    public void applyTheme(int RV, ReadableMap theme) {
        runOnUIThread(RV, mRV -> mRV.applyTheme(theme, mRV));
    }

    @ReactMethod
    public void refresh(int RV) {
        // Unforced refresh: the view redraws only if the adapter's item count changed.
        runOnUIThread(RV, mRV -> mRV.refresh(false));
    }

    @ReactMethod
    public void refreshOne(int RV, Boolean isOpen, ReadableMap config) {
        runOnUIThread(RV, mRV -> mRV.refreshOne(isOpen,config));
    }


    // Required for NativeEventEmitter in JS
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }

    /**
     * Action run in the UI block once the tag has resolved to a Base view.
     */
    interface Callback {
        void onView(Base mRV);
    }
}
