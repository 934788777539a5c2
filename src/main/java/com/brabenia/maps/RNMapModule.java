package com.brabenia.maps;

import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;

import com.brabenia.slider.SliderView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * JS module "RNMapModule". Maps are addressed by the React view tag of their RNMap view, and the
 * overlays on a map by ids that JS chooses.
 */
public class RNMapModule extends ReactContextBaseJavaModule {
    private static final String TAG = RNMapModule.class.getName();
    ReactApplicationContext ctx;
    private UIManagerModule uiManager;
    /**
     * Daily-ride range stats run on this thread. It is started by the first initDailyRide.
     */
    private Handler workerHandler;

    public RNMapModule(ReactApplicationContext context) {
        super(context);
        ctx = context;
    }

    @NonNull
    @Override
    public String getName() {
        return "RNMapModule";
    }

    /**
     * Reads "latitude" and "longitude", e.g. {"latitude": 12.9, "longitude": 77.6}.
     */
    static LatLng getLatLng(ReadableMap map) {
        return new LatLng(map.getDouble("latitude"), map.getDouble("longitude"));
    }

    /**
     * Queues cb as a UIBlock, run on the UI thread after pending view operations. Errors,
     * including a tag that is unknown or not an RNMapView, are logged and the call is dropped.
     */
    private void runOnUIThread(int tag, Callback cb) {
        this.uiManager.addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    RNMapView mapView = (RNMapView) nativeViewHierarchyManager.resolveView(tag);
                    if (mapView != null) cb.onView(mapView, nativeViewHierarchyManager);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        });
    }

    @Override
    @ReactMethod
    public void initialize() {
        // uiManager is fetched once here; runOnUIThread depends on it.
        if (uiManager != null) return;
        uiManager = this.ctx.getNativeModule(UIManagerModule.class);
    }

    @Override
    public void invalidate() {
        if (workerHandler != null) {
            workerHandler.getLooper().quitSafely();
            workerHandler = null;
        }
        super.invalidate();
    }

    @ReactMethod
    public void configure(int tag, ReadableMap config) {
        runOnUIThread(tag, (mapView, nvhm) -> mapView.configure(config));
    }

    /**
     * region holds latitude, longitude, latitudeDelta and longitudeDelta; duration 0 jumps.
     */
    @ReactMethod
    public void move(int tag, ReadableMap region, int duration) {
        runOnUIThread(tag, (mapView, nvhm) -> mapView.move(Helper.getCameraUpdate(region), duration));
    }

    /**
     * config: "color" (e.g. "#00A8E2"), "width" and, optionally, the first "points". A polyline
     * already kept under id is removed first.
     */
    @ReactMethod
    public void createPoly(int tag, String id, ReadableMap config) {
        runOnUIThread(tag, (mapView, nvhm) -> {
            RNMapView.Poly old = mapView.polys.remove(id);
            if (old != null) old.clear();
            RNMapView.Poly poly = mapView.createPoly(Color.parseColor(config.getString("color")), config.getInt("width"));
            mapView.polys.put(id, poly);
            if (config.hasKey("points")) {
                poly.addPoints(getLatLngs(config.getArray("points")));
            }
        });
    }

    @ReactMethod
    public void addPolyPoints(int tag, String id, ReadableArray points) {
        runOnUIThread(tag, (mapView, nvhm) -> mapView.polys.get(id).addPoints(getLatLngs(points)));
    }

    /**
     * Drops amount points from the end of the polyline.
     */
    @ReactMethod
    public void removePolyPoints(int tag, String id, int amount) {
        runOnUIThread(tag, (mapView, nvhm) -> mapView.polys.get(id).removePoints(amount));
    }

    @ReactMethod
    public void removePoly(int tag, String id) {
        runOnUIThread(tag, (mapView, nvhm) -> {
            RNMapView.Poly poly = mapView.polys.remove(id);
            if (poly != null) poly.clear();
        });
    }

    /**
     * config: "coords", optional "rotation", and the marker options that Helper.getMarkerOpts
     * reads ("uri", "x", "y", "flat"). A marker already kept under id is removed first.
     */
    @ReactMethod
    public void createMarker(int tag, String id, ReadableMap config) {
        runOnUIThread(tag, (mapView, nvhm) -> {
            RNMapView.AMarker old = mapView.markers.remove(id);
            if (old != null) old.clear();
            Helper.MarkerOpts mo = Helper.getMarkerOpts(config);
            MarkerOptions opts = new MarkerOptions();
            opts.position(getLatLng(config.getMap("coords")));
            opts.rotation(config.hasKey("rotation") ? (float) config.getDouble("rotation") : 0);
            RNMapView.AMarker marker = mapView.createMarker(opts, mo.uri);
            marker.marker.setFlat(mo.flat);
            marker.marker.setAnchor(mo.x, mo.y);
            mapView.markers.put(id, marker);
        });
    }

    /**
     * Animates the marker to coords and bearing over the map's navigationDuration.
     */
    @ReactMethod
    public void moveMarker(int tag, String id, ReadableMap coords, double bearing) {
        runOnUIThread(tag, (mapView, nvhm) -> mapView.markers.get(id).mover(getLatLng(coords), (float) bearing));
    }

    /**
     * Swaps the marker's icon; config is read as in createMarker.
     */
    @ReactMethod
    public void changeMarker(int tag, String id, ReadableMap config) {
        runOnUIThread(tag, (mapView, nvhm) -> {
            Helper.MarkerOpts mo = Helper.getMarkerOpts(config);
            mapView.markers.get(id).changeMarker(mo.flat, mo.x, mo.y, mo.uri);
        });
    }

    @ReactMethod
    public void showMarkerInfoWindow(int tag, String id, ReadableMap info) {
        runOnUIThread(tag, (mapView, nvhm) -> mapView.markers.get(id).showInfoWindow(info, mapView.getContext()));
    }

    @ReactMethod
    public void removeMarker(int tag, String id) {
        runOnUIThread(tag, (mapView, nvhm) -> {
            RNMapView.AMarker marker = mapView.markers.remove(id);
            if (marker != null) marker.clear();
        });
    }

    /**
     * config: "coords", "radius" and the circle options that Helper.setCirlceOpts reads. With
     * "isGf" true the circle is kept as a geofence; the one with id "geofence" follows the camera.
     */
    @ReactMethod
    public void createCircle(int tag, String id, ReadableMap config) {
        runOnUIThread(tag, (mapView, nvhm) -> {
            removeCircle(mapView, id);
            CircleOptions opts = new CircleOptions();
            opts.center(getLatLng(config.getMap("coords")));
            opts.radius(config.getDouble("radius"));
            RNMapView.ACircle circle = mapView.createCirlce(opts);
            Helper.setCirlceOpts(circle.circle, config);
            boolean isGf = config.hasKey("isGf") && config.getBoolean("isGf");
            (isGf ? mapView.fence : mapView.circles).put(id, circle);
        });
    }

    @ReactMethod
    public void moveCircle(int tag, String id, ReadableMap coords, double radius) {
        runOnUIThread(tag, (mapView, nvhm) -> {
            RNMapView.ACircle circle = mapView.circles.containsKey(id) ? mapView.circles.get(id) : mapView.fence.get(id);
            circle.move(getLatLng(coords), radius);
        });
    }

    @ReactMethod
    public void removeCircle(int tag, String id) {
        runOnUIThread(tag, (mapView, nvhm) -> removeCircle(mapView, id));
    }

    private static void removeCircle(RNMapView mapView, String id) {
        RNMapView.ACircle circle = mapView.circles.remove(id);
        if (circle == null) circle = mapView.fence.remove(id);
        if (circle != null) circle.clear();
    }

    /**
     * config: "coords", "bearing", "radius", "mapMode" (1 free ... 4 navigation with tilt) and the
     * marker-with-circle keys ("isGf", "svgIc", "mcfg", "ccfg", "createCircle").
     */
    @ReactMethod
    public void createMWC(int tag, String id, ReadableMap config) {
        runOnUIThread(tag, (mapView, nvhm) -> {
            RNMapView.RNMarkerWithCircle old = mapView.mwcs.remove(id);
            if (old != null) old.clear();
            mapView.mwcs.put(id, mapView.createMWC(config, getLatLng(config.getMap("coords")),
                    (float) config.getDouble("bearing"), config.getDouble("radius"), config.getInt("mapMode")));
        });
    }

    /**
     * config: "coords", "bearing", "radius", "mapMode" and an optional "duration" in ms, which
     * otherwise is the map's navigationDuration.
     */
    @ReactMethod
    public void moveMWC(int tag, String id, ReadableMap config) {
        runOnUIThread(tag, (mapView, nvhm) -> {
            RNMapView.RNMarkerWithCircle mwc = mapView.mwcs.get(id);
            LatLng coords = getLatLng(config.getMap("coords"));
            float bearing = (float) config.getDouble("bearing");
            double radius = config.getDouble("radius");
            int mapMode = config.getInt("mapMode");
            if (config.hasKey("duration")) {
                mwc.moveTo(coords, bearing, radius, mapMode, config.getInt("duration"));
            } else {
                mwc.moveTo(coords, bearing, radius, mapMode);
            }
        });
    }

    /**
     * Applies "mcfg" and "ccfg"; an absent key leaves that part as it is.
     */
    @ReactMethod
    public void configureMWC(int tag, String id, ReadableMap config) {
        runOnUIThread(tag, (mapView, nvhm) -> mapView.mwcs.get(id).applyConfig(config, false));
    }

    @ReactMethod
    public void setMWCInfo(int tag, String id, String title, String snippet) {
        runOnUIThread(tag, (mapView, nvhm) -> mapView.mwcs.get(id).setInfo(title, snippet));
    }

    @ReactMethod
    public void showMWCInfoWindow(int tag, String id, ReadableMap info) {
        runOnUIThread(tag, (mapView, nvhm) -> mapView.mwcs.get(id).showInfoWindow(info));
    }

    @ReactMethod
    public void removeMWC(int tag, String id) {
        runOnUIThread(tag, (mapView, nvhm) -> {
            RNMapView.RNMarkerWithCircle mwc = mapView.mwcs.remove(id);
            if (mwc != null) mwc.clear();
        });
    }

    /**
     * sliderTag is the RangeSlider that scrubs the ride; config is the daily ride's (rides,
     * sliderConfig, tv.handles with the tags of the stat text views, ...).
     */
    @ReactMethod
    public void initDailyRide(int tag, int sliderTag, ReadableMap config) {
        if (workerHandler == null) {
            HandlerThread worker = new HandlerThread(TAG);
            worker.start();
            workerHandler = new Handler(worker.getLooper());
        }
        runOnUIThread(tag, (mapView, nvhm) ->
                mapView.initDailyRide((SliderView) nvhm.resolveView(sliderTag), config, workerHandler, nvhm));
    }

    @ReactMethod
    public void startPlayback(int tag) {
        runOnUIThread(tag, (mapView, nvhm) -> mapView.startPlayback());
    }

    @ReactMethod
    public void pausePlayback(int tag) {
        runOnUIThread(tag, (mapView, nvhm) -> mapView.pausePlayback());
    }

    @ReactMethod
    public void stopPlayback(int tag) {
        runOnUIThread(tag, (mapView, nvhm) -> mapView.stopPlayback());
    }

    @ReactMethod
    public void showDailyRideMarkerInfoWindow(int tag, String id, ReadableMap info) {
        runOnUIThread(tag, (mapView, nvhm) -> mapView.showDailyRideMarkerInfoWindow(id, info));
    }

    /**
     * value is a DailyRide.RIDE_ATTRIBUTE ordinal: 0 top speed, 1 lean angle.
     */
    @ReactMethod
    public void setValMarker(int tag, int value) {
        runOnUIThread(tag, (mapView, nvhm) -> mapView.setValMarker(value));
    }

    @ReactMethod
    public void destroyAllViews() {
        this.uiManager.addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                if (RNMapManager.mgr != null) RNMapManager.mgr.destroyAllViews();
            }
        });
    }

    private static List<LatLng> getLatLngs(ReadableArray points) {
        List<LatLng> lls = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            lls.add(getLatLng(points.getMap(i)));
        }
        return lls;
    }

    interface Callback {
        void onView(RNMapView mapView, NativeViewHierarchyManager nvhm);
    }
}
