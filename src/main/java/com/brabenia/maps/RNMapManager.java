/*
 * Registers the RNMap native view with React Native and keeps every view it creates so they can be
 * destroyed together. Its most recent instance is published through the static mgr field.
 */
package com.brabenia.maps;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RNMapManager extends ViewGroupManager<RNMapView> {

    private static final String TAG = RNMapManager.class.getCanonicalName();
    static RNMapManager mgr = null;
    private final ArrayList<RNMapView> views;
    private final ReactApplicationContext rnctx;

    private static String[] events = {
        "onMapReady",
        "onCustomEvent",
        "onCameraMoveStarted",
        "onInfoWindowClick",
        "onMarkerClick",
        "onRegionChange",
    };
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Each event name maps to itself as its registrationName, so onMarkerClick gives
        // {registrationName: onMarkerClick}.
        return new HashMap() {{
            for (String event: events) {
                put(event, new HashMap() {{
                    put("registrationName", event);
                }});
            }
        }};
    }
    RNMapManager(ReactApplicationContext rnctx) {
        this.rnctx = rnctx;
        this.views = new ArrayList<RNMapView>();
        mgr = this;
    }

    @Override
    public String getName() {
        return "RNMap";
    }

    @Override
    protected RNMapView createViewInstance(ThemedReactContext reactContext) {
        RNMapView rmv = new RNMapView(reactContext, rnctx);
        views.add(rmv);
        return rmv;
    }

    @Override
    public void onDropViewInstance(RNMapView view) {
        // The view leaves the list before doDestroy, so destroyAllViews cannot destroy it a second
        // time.
        views.remove(view);
        view.doDestroy();
        super.onDropViewInstance(view);
    }

    void destroyAllViews() {
        for (RNMapView view: views) {
            view.doDestroy();
        }
        // The list is emptied only after the loop, because removing entries during a for-each
        // iteration would throw.
        views.clear();
    }
}
