/*
 * Registers the Base view with React Native under the name "RV", creates a fresh one for each
 * instance, and declares which direct events it can send to JavaScript.
 */
package com.brabenia.rv;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

import java.util.HashMap;
import java.util.Map;

public class Manager extends ViewGroupManager<Base> {
    private static String[] events = {"onTapCallback" };

    Manager(ReactApplicationContext context) {
    }

    @Override
    public String getName() {
        return "RV";
    }

    @Override
    protected Base createViewInstance(ThemedReactContext reactContext) {
        return new Base(reactContext);
    }

    @Override
    public void onDropViewInstance(Base view) {
        super.onDropViewInstance(view);
        // Detaching the adapter lets it release its Realm results and instance.
        view.setAdapter(null);
    }

    @NonNull
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Each event name maps to itself as its registrationName, so "onTapCallback" becomes
        // {registrationName: "onTapCallback"} and JS can receive it as a prop fed by
        // Base.sendToJS.
        HashMap<String, HashMap<String, Object>> t=new HashMap<>();
        HashMap<String, Object> h;
        for (String ev : events) {
            h=new HashMap<String,Object>() {{ put("registrationName", ev); }};
            t.put(ev, h);
        }
        return t;
    }
}
