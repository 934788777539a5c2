/*
 * Exposes SliderView to React Native as the native view "RangeSlider". React children added or
 * removed here are also passed to the slider with their index, so the slider can give each child
 * its role. The "config" and "smooth" props are forwarded to the slider, and the "onRangeChange"
 * direct event is exported so the slider can deliver range updates to JS.
 */
package com.brabenia.slider;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.Map;

public class Manager extends ViewGroupManager<SliderView> {
    private static String[] events = {
            "onRangeChange"
    };

    @NonNull
    @Override
    public String getName() {
        return "RangeSlider";
    }

    @Override
    @NonNull
    protected SliderView createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new SliderView(reactContext);
    }

    Manager(ReactApplicationContext r) {
    }

    @ReactMethod
    public void addListener(String eventName) {

    }

    @ReactMethod
    public void removeListeners(Integer count) {

    }

    @Override
    public void addView(SliderView parent, View child, int index) {
        super.addView(parent, child, index);
        // After the child joins the Android hierarchy, its index tells the slider whether it is
        // the track, range bar, or one of the thumbs.
        parent.insertReactSubview(child, index);
    }

    @Override
    public void removeViewAt(SliderView parent, int index) {
        super.removeViewAt(parent, index);
        // The slider clears the matching role so it stops laying out a view that has been removed.
        parent.removeReactSubview(index);
    }


    @ReactProp(name = "config")
    public void config(SliderView view, ReadableMap config) {

        // The map values are narrowed to float and uthresh to int; configure adjusts out-of-range
        // left and right values before storing them.
        view.configure((float) config.getDouble("min"), (float) config.getDouble("max"), (float) config.getDouble("left"), (float) config.getDouble("right"), config.getInt("uthresh"));
    }

    @ReactProp(name = "smooth", defaultBoolean = false)
    public void smooth(SliderView view, boolean smooth) {
        // Read by the touch handlers on each drag, so a change takes effect on the next gesture.
        view.smooth = smooth;
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Each event name maps to a map whose registrationName equals the name, so "onRangeChange"
        // is received through a JS prop of the same name.
        return new HashMap(){
            {
                for(String key: events) {
                    put(key, new HashMap(){
                        {
                            put("registrationName", key);
                        }
                    });
                }
            }
        };
    }
}
