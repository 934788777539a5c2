/*
 * Wraps the Google Maps MapView as a React Native view. Setup finishes only after two things have
 * happened, in either order: the map arrives through getMapAsync and the first layout runs. At
 * that point the buffered configuration is applied and onMapReady is emitted to JS. Camera-start,
 * idle region, marker and info window events are forwarded to JS through sendToJS, and host
 * lifecycle callbacks pause and resume the map. Inner classes wrap markers, circles, polylines and
 * marker-with-circle objects together with their animators. The view holds these in keyed
 * collections, and doDestroy clears all of them before it destroys the map. Every programmatic
 * camera move goes through move(), which cancels any running camera animation and ends
 * camera-following by a marker.
 */
package com.brabenia.maps;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.brabenia.MainActivity;
import com.brabenia.Utils;
import com.brabenia.db.RealmHelper;
import com.brabenia.slider.SliderView;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own map-ready callback, camera animation callback, host lifecycle listener, and
 * marker and info window listener; the map listeners are registered in onMapReady.
 */
public class RNMapView extends MapView implements  OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.CancelableCallback, LifecycleEventListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnInfoWindowLongClickListener,GoogleMap.OnMarkerClickListener {
    private final static String TAG = RNMapView.class.getName();
    /**
     * Coordinate count at which PolyOrg closes a Polyline and starts a new one, carrying the last
     * point over so the segments join.
     */
    private static final int MAX_POLYLINE_LENGTH = 100;
    /**
     * Frame rate passed to Helper.AnimatedObject.init by each RNMarkerWithCircle.
     */
    static final int kDefaulAnimationFrameRate = 60;

    /**
     * Modes at or above MAP_MODE_NAV_LOCKED make the camera follow a RNMarkerWithCircle; only
     * MAP_MODE_NAV_LOCKED_TILT also applies navigationTilt and the marker's bearing to the camera.
     */
    static final int MAP_MODE_FREE = 1;
    static final int MAP_MODE_REACH = 2;
    static final int MAP_MODE_NAV_LOCKED = 3;
    static final int MAP_MODE_NAV_LOCKED_TILT = 4;
    /**
     * Consulted first in dispatchTouchEvent; when it returns true the map never sees the touch.
     */
    private RNMapCallBack cb = null;

    /**
     * Translates the JS "type" string in configure into a GoogleMap map type constant.
     */
    private final Map<String, Integer> MAP_TYPES = MapBuilder.of(
            "standard", GoogleMap.MAP_TYPE_NORMAL,
            "satellite", GoogleMap.MAP_TYPE_SATELLITE,
            "hybrid", GoogleMap.MAP_TYPE_HYBRID,
            "terrain", GoogleMap.MAP_TYPE_TERRAIN,
            "none", GoogleMap.MAP_TYPE_NONE
    );

    /**
     * True while a nav-locked RNMarkerWithCircle drives the camera on each frame; move() and a
     * gesture-started camera move reset it to false.
     */
    private boolean moveWithMWC = false;
    GoogleMap map = null;
    /**
     * isReady is set once, in onReady, when the map exists and onLayoutFired is true; until then
     * configure only buffers into mapcfg.
     */
    private boolean isReady = false;
    private boolean destroyed = false;
    private boolean paused = false;
    private boolean isAnimating = false;
    private boolean onLayoutFired = false;
    /**
     * Defaults that configure can override; each RNMarkerWithCircle copies navigationZoom when it
     * is built, so later changes leave existing ones untouched.
     */
    float navigationZoom = 17.0f;
    float navigationTilt = 60.0f;
    private ReadableMap mapcfg = null;
    /**
     * animationDuration times the first camera move to a nav-locked marker; navigationDuration is
     * the default duration for marker and circle animators and for moveTo.
     */
    int animationDuration = 2000;
    int navigationDuration = 1000;
    /**
     * Geofence settings read by dispatchRegionChangeEvent; currRadius keeps the last computed
     * radius for the "geofence" circle.
     */
    boolean isGeofence = false;
    int minGfRadius = 50;
    double currRadius =0;
    /**
     * Screen point in pixels, already scaled by density, whose map distance from the region center
     * becomes the geofence radius; a leftx of 0 turns that calculation off.
     */
    int leftx = 0;
    int lefty =  0;
    private DailyRide dailyRide = null;

    /**
     * Shape wrappers kept by key so doDestroy can remove every one of them from the map.
     */
    final HashMap<String, Poly> polys = new HashMap<>();
    final HashMap<String, AMarker> markers = new HashMap<>();
    final HashMap<String, ACircle> circles = new HashMap<>();
    final HashMap<String, ACircle> fence = new HashMap<>();
    final HashMap<String, RNMarkerWithCircle> mwcs = new HashMap<>();
    /**
     * Raw list of Marker objects whose visibility follows the zoom level; elements are cast back
     * to Marker when read.
     */
    final ArrayList gfMarkers = new ArrayList<Marker>();


    private final ThemedReactContext ctx;
    private final RCTEventEmitter emitter;

    /**
     * A view has no Activity or Fragment to forward MapView lifecycle calls, so the constructor
     * calls onCreate and onResume itself and then requests the map asynchronously.
     */
    RNMapView(ThemedReactContext ctx, ReactApplicationContext context) {
        super(Helper.getNonBuggyContext(ctx, context));
        this.ctx = ctx;
        emitter = this.ctx.getJSModule(RCTEventEmitter.class);


        // No saved instance state exists for a view created from JS, so null is passed.
        super.onCreate(null);
        super.onResume();
        super.getMapAsync(RNMapView.this);

        ctx.addLifecycleEventListener(RNMapView.this);
    }

    /**
     * Each of these factories constructs a wrapper whose constructor calls map.add…, so it needs
     * onMapReady to have set map first.
     */
    Poly createPoly(int color, int width) {
        return new Poly(color, width);
    }

    AMarker createMarker(MarkerOptions opts, String uri) {
        return new AMarker(opts, uri);
    }

    ACircle createCirlce(CircleOptions opts) {
        return new ACircle(opts);
    }

    RNMarkerWithCircle createMWC(ReadableMap config, LatLng coords, float bearing, double radius, int mapMode) {
        return new RNMarkerWithCircle(config, coords, bearing, radius, mapMode);
    }

    /**
     * DailyRide is created on the first call and reused; later calls only re-run init with the new
     * slider, config and manager.
     */
    void initDailyRide(SliderView sliderView, ReadableMap config, Handler handler, NativeViewHierarchyManager manager) {
        if (dailyRide == null) {
            dailyRide = new DailyRide(this, handler);
        }
        dailyRide.init(sliderView, config, manager);
    }

    /**
     * This and the playback methods below do nothing until initDailyRide has run.
     */
    void pausePlayback() {
        if (null == dailyRide) {
            return;
        }
        dailyRide.pausePlayback();
    }

    void startPlayback() {
        if (null == dailyRide) {
            return;
        }

        dailyRide.startPlayback();
    }

    void stopPlayback() {
        if (null == dailyRide) {
            return;
        }

        dailyRide.stopPlayback();
    }

    void showDailyRideMarkerInfoWindow(String id, ReadableMap item) {
        if (null == dailyRide) {
            return;
        }
        dailyRide.showDailyRideMarkerInfoWindow(id, item);
    }

    void setValMarker(int value) {
        if (dailyRide != null) {
            dailyRide.setAttrMarker(value);
        }
    }

    /**
     * Sends the event to JS, addressed to this view's React tag from getId(); callers may pass a
     * null payload, as onReady does.
     */
    void sendToJS(String name, WritableMap event) {
        emitter.receiveEvent(getId(), name, event);
    }

    /**
     * Calls made before the map is ready replace mapcfg, so only the last one is applied later, in
     * onReady. After that, each key present is applied at once, and keys that are absent leave the
     * current setting as it is.
     */
    void configure(ReadableMap config) {
        if (!this.isReady) {
            this.mapcfg = config;
            return;
        }

        if (config == null) {
            return;
        }

        if (config.hasKey("traffic")) {
            this.map.setTrafficEnabled(config.getBoolean("traffic"));
        }

        if (config.hasKey("type")) {
            this.map.setMapType(MAP_TYPES.get(config.getString("type")));
        }

        if (config.hasKey("region")) {
            // A region is applied with duration 0, an instant jump that also cancels any running
            // camera animation.
            this.move(Helper.getCameraUpdate(config.getMap("region")), 0);
        }

        if (config.hasKey("style")) {
            this.map.setMapStyle(new MapStyleOptions(config.getString("style")));
        }
        if (config.hasKey("navigationTilt")) {
            this.navigationTilt = (float)config.getDouble("navigationTilt");
        }
        if (config.hasKey("navigationZoom")) {
            this.navigationZoom = (float)config.getDouble("navigationZoom");
        }
        if (config.hasKey("animationDuration")) {
            this.animationDuration = config.getInt("animationDuration");
        }
        if (config.hasKey("navigationDuration")) {
            this.navigationDuration = config.getInt("navigationDuration");
        }
        if (config.hasKey("isGeofence")) {
            this.isGeofence = config.getBoolean("isGeofence");
        }
        if (config.hasKey("minGfRadius")) {
            this.minGfRadius = config.getInt("minGfRadius");
        }
        // The coordinates arrive in density-independent units; for example x = 150 at density 2
        // gives leftx = 300 pixels, and a missing key gives 0.
        if (config.hasKey("circumferenceCoords")) {
            final float density = this.ctx.getResources().getDisplayMetrics().density;
            final ReadableMap d=config.getMap("circumferenceCoords");
            if (d != null) {
                this.leftx=d.hasKey("x") ? (int)(d.getDouble("x") * density) : 0;
                this.lefty=d.hasKey("y") ? (int)(d.getDouble("y") * density) : 0;
            }
        }

        // Buildings are turned off on every applied configuration, whatever keys it holds.
        this.map.setBuildingsEnabled(false);
        // Every listed point is folded into one bounding box and the camera jumps to fit it, with
        // the "padding" value in pixels; fitting to bounds needs a laid-out map, which onReady
        // guarantees.
        if (config.hasKey("bounds")){
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            ReadableArray bounds = config.getArray("bounds");
            int padding = 0;

            if(config.hasKey("padding")){
                padding = config.getInt("padding");
            }
            if (bounds != null) {
                for (int i = 0; i != bounds.size(); i++) {
                    ReadableMap m = bounds.getMap(i);
                    LatLng ll = RNMapModule.getLatLng(m);
                    builder.include(ll);
                }
                this.move(CameraUpdateFactory.newLatLngBounds(builder.build(), padding),0);
            }
        }

        // Only target, zoom and bearing are copied into the new position, so tilt falls back to
        // the builder's default of 0.
        if (config.hasKey("bearing")) {
            int bearing = config.getInt("bearing");
            CameraPosition.Builder pos = new CameraPosition.Builder();
            CameraPosition c = this.map.getCameraPosition();
            pos = pos.target(c.target);
            pos = pos.zoom(c.zoom);
            pos = pos.bearing(bearing);

            this.move(CameraUpdateFactory.newCameraPosition(pos.build()), 0);
        }

        // The compass is located by its view tag. Its position is posted so that it runs after
        // pending layout, and x and y are scaled by density before being set.
        if( config.hasKey("compassPosition")){
            View compass =  this.findViewWithTag("GoogleMapCompass");

            if( compass != null){
                compass.post(() -> {
                    ReadableMap compassPosition = config.getMap("compassPosition");
                    if (compassPosition != null) {
                        int mapX = compassPosition.hasKey("x") ? compassPosition.getInt("x") : 0;
                        final int y = compassPosition.hasKey("y") ? compassPosition.getInt("y") : 0;

                        final float density = this.getResources().getDisplayMetrics().density;
                        compass.setX(mapX * density);
                        compass.setY(y *  density);
                    }
                });
            }
        }
    }

    /**
     * Called from both onMapReady and onLayout; it completes once only, on whichever call finds
     * both the map and a finished layout.
     */
    private void onReady() {
        if (this.isReady) {
            return;
        }

        if (this.map == null) {
            return;
        }

        if (!this.onLayoutFired) {
            return;
        }
        this.isReady = true;
        // Logs the milliseconds elapsed since MainActivity.onCreateTS.
        Log.d(TAG, "start time: " + (System.currentTimeMillis() -MainActivity.onCreateTS));
        // Now that the map is ready, we can apply our config
        this.configure(mapcfg);
        // Cleared so that the buffered config is never applied twice.
        mapcfg =  null;

        this.sendToJS("onMapReady", null);
    }

    /**
     * Stops the map's animation only when one started by move() is marked as running, then resets
     * the flag.
     */
    private void stopMove() {
        if (this.isAnimating) {
            this.map.stopAnimation();
        }

        this.isAnimating = false;
    }

    /**
     * Passing duration 0 jumps the camera. Any other duration animates with this view as the
     * CancelableCallback, so onFinish or onCancel clears isAnimating.
     */
    void move(CameraUpdate cam, int duration) {

        if (this.map == null) {
            return;
        }

        this.stopMove();
        if (this.moveWithMWC) {
            this.moveWithMWC = false;
        }

        if (duration == 0) {
            this.map.moveCamera(cam);
        }
        else {
            this.isAnimating = true;
            this.map.animateCamera(cam, duration, this);
        }
    }

    @Override
    public void onFinish() {
        this.isAnimating = false;
    }

    @Override
    public void onCancel() {
        this.isAnimating = false;
    }

    /**
     * The first layout is one of the two conditions onReady waits for.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.onLayoutFired = true;

        this.onReady();
    }

    /**
     * Reset to null by every camera move so the next idle always reports, and compared on idle so
     * that repeated idles over the same bounds send nothing.
     */
    private LatLngBounds cameraLastIdleBounds;
    /**
     * Remains 0 until the first onCameraMoveStarted, so no region event is sent before any camera
     * move has started.
     */
    private int cameraMoveReason = 0;  // 1 means the move came from a user gesture



    /**
     * Deltas are northeast minus southwest; for example NE (10, 20) and SW (8, 17) give
     * latitudeDelta 2 and longitudeDelta 3. The only caller passes continuous as false.
     */
    private void dispatchRegionChangeEvent(LatLngBounds bounds, boolean continuous, boolean isGesture) {

        WritableMap region = new WritableNativeMap();
        LatLng center = bounds.getCenter();
        region.putDouble("latitude", center.latitude);
        region.putDouble("longitude", center.longitude);
        region.putDouble("latitudeDelta", bounds.northeast.latitude - bounds.southwest.latitude);
        region.putDouble("longitudeDelta", bounds.northeast.longitude - bounds.southwest.longitude);

        WritableMap event = new WritableNativeMap();
        event.putBoolean("continuous", continuous);
        event.putMap("region", region);
        event.putBoolean("isGesture", isGesture);
        // Projects (leftx, lefty) to a LatLng and measures it from the center with
        // RealmHelper.sphericalCosinus. The result is raised to minGfRadius when smaller, so 30
        // becomes 50 under the default. It is stored in currRadius before moveGeoCircle reads it.
        if (  this.isGeofence &&   this.leftx !=0 ) {
            Projection projection = this.map.getProjection();
            Point gfCoordinates = new Point(leftx, lefty);

            final LatLng rightLL = projection.fromScreenLocation(gfCoordinates);

            double radius = RealmHelper.sphericalCosinus(center.latitude, center.longitude, rightLL.latitude, rightLL.longitude);
            radius = radius >= this.minGfRadius ? radius: this.minGfRadius;
            this.currRadius= radius;
            event.putDouble("radius", radius);
            moveGeoCircle(center);
        }

        this.sendToJS("onRegionChange", event);
    }

    /**
     * Animates the circle stored under "geofence" in fence to the new center and currRadius; does
     * nothing when no such circle exists.
     */
    private void  moveGeoCircle(LatLng center){
        ACircle circle = fence.get("geofence");
        if (circle == null) {
            return;
        }
        circle.move(center, this.currRadius);
    }

    /**
     * Stores the map and registers every listener before onReady runs, so camera and marker events
     * are wired up by the time JS hears onMapReady.
     */
    @Override
    public void onMapReady(final GoogleMap map) {
        this.map = map;
        this.map.setOnCameraMoveStartedListener(RNMapView.this);
        this.map.setOnMarkerClickListener(this);
        this.map.setOnInfoWindowClickListener(this);
        this.map.setOnInfoWindowLongClickListener(this);

        this.map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                cameraLastIdleBounds = null;
            }
        });

        this.map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle( ) {
                   // Reapplies geofence marker visibility on every idle, whether or not a region
                   // event follows.
                   final  float zoom = RNMapView.this.map.getCameraPosition().zoom;
                toggleGfMarkersVisibility(zoom);
                LatLngBounds bounds = RNMapView.this.map.getProjection().getVisibleRegion().latLngBounds;
                // Reports only after a camera move has started at least once, and only when the
                // bounds are new or differ from the last reported ones.
                if (cameraMoveReason != 0 && (cameraLastIdleBounds == null || LatLngBoundsUtils.BoundsAreDifferent(bounds, cameraLastIdleBounds))) {

                    cameraLastIdleBounds = bounds;

                    boolean isGesture = GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE == RNMapView.this.cameraMoveReason;

                    RNMapView.this.dispatchRegionChangeEvent(bounds, false, isGesture);
                }
            }});
        this.onReady();
    }

    /**
     * Recenters on the marker at the current zoom. This call bypasses move(), so isAnimating and
     * follow mode are left unchanged. The tag is read as a JSONObject and sent as a map; if
     * conversion throws, the tag key is left out. Returning true consumes the click, so the map's
     * default marker click handling does not run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                marker.getPosition(),map.getCameraPosition().zoom));

        WritableMap ar =new WritableNativeMap();
        if (marker.getTag() != null) {
            try {
                ar.putMap("tag", Utils.convertJsonToMap((JSONObject) marker.getTag()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            ar.putString("tag", "tag not set");
        }
        this.sendToJS("onMarkerClick", ar);


        return true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
       this.sendInfoWindowClickToJS(marker, "click");
    }

    @Override
    public void onInfoWindowLongClick(Marker marker) {
        this.sendInfoWindowClickToJS(marker, "longClick");
    }

    /**
     * Click and long click share the "onInfoWindowClick" event and are told apart by "type". The
     * tag is sent as its toString text, and "cord" holds [latitude, longitude].
     */
    void sendInfoWindowClickToJS(Marker marker, String type) {
        WritableMap ar =new WritableNativeMap();
        WritableArray cord = new WritableNativeArray();
        cord.pushDouble( marker.getPosition().latitude );
        cord.pushDouble( marker.getPosition().longitude );
        ar.putString("tag", marker.getTag() != null ? marker.getTag().toString() : "tag not set");
        ar.putArray("cord", cord);
        ar.putString("type", type);

        this.sendToJS("onInfoWindowClick", ar);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == REASON_GESTURE && this.moveWithMWC) {
            this.moveWithMWC = false;
        }
        this.cameraMoveReason = reason;
        WritableMap ar =new WritableNativeMap();
        ar.putInt( "reason", cameraMoveReason);

        this.sendToJS("onCameraMoveStarted", ar);
    }

    @Override
    public void onHostDestroy() {
    }

    /**
     * The lock is shared with onHostPause and doDestroy, and the destroyed check keeps a destroyed
     * MapView from being resumed or paused again.
     */
    @Override
    public void onHostResume() {
        synchronized (this) {
            if (this.destroyed) {
                return;
            }
            super.onResume();
            this.paused = false;
        }
    }

    @Override
    public void onHostPause() {
        synchronized (this) {
            if (this.destroyed) {
                return;
            }
            super.onPause();
            this.paused = true;
        }
    }

     /**
      * Runs its work only once. It detaches the lifecycle listener, removes every shape and the
      * DailyRide, and drops the map so that move() and renderNextFrame return early. It pauses the
      * MapView if it is still running, so onPause always comes before onDestroy.
      */
     void doDestroy() {
        synchronized (this) {
            if (this.destroyed) {
                return;
            }

            this.destroyed = true;

            this.ctx.removeLifecycleEventListener(this);

            for(Poly l: this.polys.values()) {
                l.clear();
            }
            for(ACircle c: this.circles.values()) {
                c.clear();
            }
            for(AMarker m: this.markers.values()) {
                m.clear();
            }
            for(RNMarkerWithCircle mwc: this.mwcs.values()) {
                mwc.clear();
            }
            if (this.dailyRide != null) {
                this.dailyRide.doDestroy();
                this.dailyRide = null;
            }

            if (this.map != null) {
                this.stopMove();
                this.map = null;
            }

            if (!this.paused) {
                super.onPause();
                this.paused = true;
            }

            super.onDestroy();
        }

        Log.d(TAG, "map destroyed");
    }

    public void registerCallBack(RNMapCallBack cb) {
        this.cb = cb;
    }
    /**
     * Touch hook registered through registerCallBack; true means the touch is handled and the map
     * should not get it.
     */
    interface RNMapCallBack {
        boolean OnTouch(MotionEvent ev);

    }
    /**
     * Markers show only when zoom is strictly above 10; for example zoom 10.0 hides them and 10.5
     * shows them.
     */
    private void toggleGfMarkersVisibility(float zoom) {
        for(int q = 0; q < this.gfMarkers.size(); q++) {
            Marker v = (Marker)this.gfMarkers.get(q);
            if (zoom > 10)
                v.setVisible(true);
            else
                v.setVisible(false);
        }

    }
    /**
     * When the callback consumes the event, false is returned and the map and its children never
     * receive it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
         if (this.cb != null) {
             if (this.cb.OnTouch(ev)) {
                 return false;
             }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Marker that stays hidden until its image has loaded. Its position and rotation are animated
     * through ObjectAnimators bound by property name, with the duration taken from
     * navigationDuration at construction.
     */
    class AMarker {
        final Marker marker;
        final ObjectAnimator animateRot;
        final ObjectAnimator animatePos;

        AMarker(MarkerOptions opts, String uri) {
            opts.visible(false);
            // The same Helper.fixRotation step is applied in mover, so the start and end rotation
            // values go through the same transform.
            final float originalRot = Helper.fixRotation(opts.getRotation());
            opts.rotation(originalRot);

            this.marker = RNMapView.this.map.addMarker(opts);

            this.animateRot = ObjectAnimator.ofObject(this.marker, "rotation", Helper.kRotationEvaluator, originalRot);
            this.animatePos = ObjectAnimator.ofObject(this.marker, "position", Helper.kLatLngEvaluator, opts.getPosition());

            this.animatePos.setDuration(RNMapView.this.navigationDuration);
            this.animateRot.setDuration(RNMapView.this.navigationDuration);

            // The marker becomes visible once the image callback runs; a null bitmap falls back to
            // the default marker icon.
            Helper.loadImgFroURI(RNMapView.this, RNMapView.this.ctx, new Helper.ImgLoaderCB (
                    ) {
                @Override
                public void onImage(Bitmap img) {
                    AMarker.this.marker.setVisible(true);

                    BitmapDescriptor icon = img != null ? BitmapDescriptorFactory.fromBitmap(img) : BitmapDescriptorFactory.defaultMarker();
                    AMarker.this.setIcon(icon);
                }
            }, uri);
        }

        /**
         * Flat, anchor and rotation change only when the new image arrives. Animations are
         * cancelled before rotation is reset to 0, so a running rotation animator cannot overwrite
         * it.
         */
        void changeMarker(final boolean flat, final float anchorX, final float anchorY, String uri) {
            Helper.loadImgFroURI(RNMapView.this, RNMapView.this.ctx, new Helper.ImgLoaderCB(
                    ) {
                @Override
                public void onImage(Bitmap img) {
                    AMarker.this.marker.setFlat(flat);
                    AMarker.this.marker.setAnchor(anchorX, anchorY);
                    AMarker.this.cancelAnimation();
                    AMarker.this.marker.setRotation(0);

                    BitmapDescriptor icon = img != null ? BitmapDescriptorFactory.fromBitmap(img) : BitmapDescriptorFactory.defaultMarker();
                    AMarker.this.setIcon(icon);
                }
            }, uri);

        }

        void setIcon(BitmapDescriptor icon) {
            this.marker.setIcon(icon != null ? icon : BitmapDescriptorFactory.defaultMarker());
        }

        /**
         * Only end values are set. ObjectAnimator with a single value reads the start from the
         * property's current value, so each move continues from wherever the marker is now.
         */
        void mover(LatLng coords, float bearing) {
            this.animatePos.setObjectValues(coords);
            this.animateRot.setObjectValues(Helper.fixRotation(bearing));
            this.animatePos.start();
            this.animateRot.start();
        }

        /**
         * Animators are cancelled before removal so they stop writing to a removed marker.
         */
        void clear() {
            this.cancelAnimation();
            this.marker.remove();
        }

        private void cancelAnimation() {
            this.animatePos.cancel();
            this.animateRot.cancel();
        }

        void showInfoWindow(ReadableMap config, Context ctx) {
            Helper.configureMarkerInfoWindow(RNMapView.this.map, this.marker, config, ctx);
        }
    }

    /**
     * Circle wrapper that animates its radius and center like AMarker does, with the duration
     * fixed from navigationDuration at construction.
     */
    class ACircle {
        final Circle circle;
        final ObjectAnimator animateRadius;
        final ObjectAnimator animateCenter;

        ACircle(CircleOptions opts) {
            this.circle = RNMapView.this.map.addCircle(opts);

            this.animateRadius = ObjectAnimator.ofObject(this.circle, "radius", Helper.kRadiusEvaluator, opts.getRadius());
            this.animateCenter = ObjectAnimator.ofObject(this.circle, "center", Helper.kLatLngEvaluator, opts.getCenter());

            this.animateRadius.setDuration(RNMapView.this.navigationDuration);
            this.animateCenter.setDuration(RNMapView.this.navigationDuration);
        }

        /**
         * Sets only end values, so both animations start from the circle's current center and
         * radius.
         */
        void move(LatLng coords, double radius) {
            this.animateCenter.setObjectValues(coords);
            this.animateRadius.setObjectValues(radius);
            this.animateCenter.start();
            this.animateRadius.start();
        }

        void clear() {
            this.cancelAnimation();
            this.circle.remove();
        }

        private void cancelAnimation() {
            this.animateRadius.cancel();
            this.animateCenter.cancel();
        }
    }

    /**
     * Marker plus an optional circle, moved frame by frame through Helper.AnimatedObject. State a
     * holds the start and b the target; renderNextFrame blends the two by t and, in nav-locked
     * modes, also the camera position.
     */
    class RNMarkerWithCircle extends Helper.AnimatedObject {
        private  Circle cirlce;
        private final Marker marker;
        private final Helper.MarkerWithCirlceState a;
        private final Helper.MarkerWithCirlceState b;
        private boolean moveCamera = false;
        private int mapMode =  RNMapView.MAP_MODE_FREE;
        float zoom;
        String currentIconName;

        /**
         * When isGf is true the "svgIc" key is optional and a null url is passed on; otherwise
         * "svgIc" is read directly.
         */
        RNMarkerWithCircle(ReadableMap config, LatLng coords, float bearing, double radius, int mapMode) {
            this.cirlce = null;
            this.moveCamera = false;
            this.mapMode =  MAP_MODE_FREE;
            this.zoom =  RNMapView.this.navigationZoom;
            String url =  null;
            if (config.hasKey("isGf") && config.getBoolean("isGf")) {
                 if (!config.hasKey("svgIc")) {
                    url = null;
                 } else {
                    url = config.getString("svgIc");
                 }

            }else {
                url=  config.getString("svgIc");
            }

            this.marker = Helper.addMarker(RNMapView.this.map, coords, bearing,url);
            if (config.hasKey("mcfg")) {
                ReadableMap cfg = config.getMap("mcfg");
                if ( cfg != null) {
                    if  (cfg.hasKey("iconName")) {
                        this.currentIconName = cfg.getString("iconName");
                    }
                }
            }
            // A circle is created unless "createCircle" is present and false.
            if (!config.hasKey("createCircle") || (config.hasKey("createCircle") && config.getBoolean("createCircle"))) {
                this.cirlce = Helper.addCircle(RNMapView.this.map, coords, radius);
            }


            // defaultConfig true lets the top-level config serve as marker and circle options when
            // "mcfg" or "ccfg" is absent.
            this.applyConfig(config,true);
            // Geofence markers join gfMarkers for zoom-based visibility. Other markers become flat
            // and take anchor (0.5, 0), horizontally centred on the top edge, unless their config
            // sets flat or x or y.
            if (config.hasKey("isGf") && config.getBoolean("isGf")) {
                RNMapView.this.gfMarkers.add(this.marker);
            } else {
                ReadableMap cfg = config.hasKey("mcfg") ? config.getMap("mcfg") : config;
                if (cfg == null || !cfg.hasKey("flat")) {
                        this.marker.setFlat(true);
                }

                if (cfg == null || (!cfg.hasKey("x") && !cfg.hasKey("y"))) {
                        this.marker.setAnchor(0.5F, 0.0F);
                }
            }

            // init needs a and b to exist, so it runs after both are created.
            this.mapMode = mapMode;
            this.a = new Helper.MarkerWithCirlceState();
            this.b = new Helper.MarkerWithCirlceState();
            this.init(kDefaulAnimationFrameRate);

            // Nav-locked modes animate the camera to the marker through move(), which also resets
            // moveWithMWC.
            if (mapMode >= RNMapView.MAP_MODE_NAV_LOCKED) {
                RNMapView.this.move(CameraUpdateFactory.newCameraPosition(this.getCP(mapMode, coords, bearing)), RNMapView.this.animationDuration);
            }
        }

        /**
         * Refreshes an info window that is already open so the new title and snippet appear in it.
         */
        void setInfo(String a, String b) {
            this.marker.setTitle(a);
            this.marker.setSnippet(b);
            if (this.marker.isInfoWindowShown()) {
                this.marker.showInfoWindow();
            }

        }

        void showInfoWindow(ReadableMap config) {
            Helper.configureMarkerInfoWindow(RNMapView.this.map, this.marker, config, RNMapView.this.ctx);
        }

        /**
         * With defaultConfig false and no "ccfg" or "mcfg", null is handed to Helper for that
         * part.
         */
        void applyConfig(ReadableMap config, boolean defaultConfig) {
            if (this.cirlce != null) {
                Helper.setCirlceOpts(this.cirlce, config.hasKey("ccfg") ? config.getMap("ccfg") : (defaultConfig ? config : null));
            }
            Helper.setMarkerOpts(this.marker, config.hasKey("mcfg") ? config.getMap("mcfg") : (defaultConfig ? config : null), RNMapView.this,  RNMapView.this.ctx, true);
        }

        void moveTo(LatLng coords, float bearing, double radius, int mapMode) {
            this.moveTo(coords, bearing, radius, mapMode, RNMapView.this.navigationDuration);
        }
        /**
         * A zero radius becomes 0.1 in the target state. The start state is read from the current
         * circle, marker and camera. Nav-locked modes set the shared moveWithMWC and cancel any
         * move() animation, so only this marker drives the camera. Other modes turn
         * camera-following off for this marker.
         */
        void moveTo(LatLng coords, float bearing, double radius, int mapMode, int duration) {
            if  (radius == 0) {
                radius = 0.1;
            }
            this.b.radius = radius;
            this.b.rotation = Helper.fixRotation(bearing);
            this.b.position = coords;
            if (this.cirlce != null) {
                this.a.radius = this.cirlce.getRadius();
            }
            this.a.rotation = this.marker.getRotation();
            this.a.position = this.marker.getPosition();
            this.mapMode = mapMode;
            if (mapMode >= RNMapView.MAP_MODE_NAV_LOCKED) {
                RNMapView.this.moveWithMWC = true;
                this.moveCamera = RNMapView.this.moveWithMWC;
                this.a.cp = RNMapView.this.map.getCameraPosition();
                this.b.cp = this.getCP(mapMode, coords, bearing);
                RNMapView.this.stopMove();
            } else {
                this.moveCamera = false;
            }

            this.start(duration);
        }

        /**
         * Only MAP_MODE_NAV_LOCKED_TILT applies tilt and bearing; for example mode 4 with bearing
         * 90 gives tilt navigationTilt and bearing 90, while mode 3 gives tilt 0 and bearing 0,
         * north up.
         */
        CameraPosition getCP(int mapMode, LatLng coords, float bearing) {
            return new CameraPosition(coords, this.zoom, mapMode == RNMapView.MAP_MODE_NAV_LOCKED_TILT ? RNMapView.this.navigationTilt : 0.0F, mapMode == RNMapView.MAP_MODE_NAV_LOCKED_TILT ? bearing : 0.0F);
        }

        /**
         * The frame animation is stopped before removal so no later frame touches the removed
         * marker or circle.
         */
        void clear() {
            this.stop();
            this.marker.remove();
            if (this.cirlce != null) {
                this.cirlce.remove();
            }
        }

        /**
         * Returns early once doDestroy has cleared map. The camera is moved only while both the
         * shared moveWithMWC and this marker's moveCamera are set, so a gesture or a move() call
         * halts following partway through an animation.
         */
        @Override
        public void renderNextFrame(double t) {

            if (RNMapView.this.map == null) {
                return;
            }

            LatLng position = Helper.interpolatePosition(t, this.a.position, this.b.position);


            if (this.cirlce != null) {

                this.cirlce.setCenter(position);
            }
            this.marker.setPosition(position);

            if (this.cirlce != null) {
                this.cirlce.setRadius(Helper.interpolateLineard(t, this.a.radius, this.b.radius));
            }
            this.marker.setRotation(Helper.interpolateRotation((float)t,this.a.rotation,this.b.rotation));

            if (RNMapView.this.moveWithMWC) {

                if (this.moveCamera) {
                    RNMapView.this.map.moveCamera(CameraUpdateFactory.newCameraPosition(Helper.interpolateCameraPosition(t, a.cp, this.b.cp)));

                }
            }
        }
    }


    /**
     * Single Polyline with round caps and joints; the whole point list is sent back to the map
     * after every change.
     */
    class Poly {
        private final Polyline poly;
        private final List<LatLng> points = new ArrayList();

        Poly(int color, int width) {
            PolylineOptions polyOptions = new PolylineOptions();
            polyOptions.color(color);
            polyOptions.width(width);
            polyOptions.endCap(new RoundCap());
            polyOptions.startCap(new RoundCap());
            polyOptions.jointType(JointType.ROUND);
            this.poly = RNMapView.this.map.addPolyline(polyOptions);
        }

        void addPoint(LatLng point) {
            this.points.add(point);
            this.poly.setPoints(this.points);
        }

        void addPoints(List<LatLng> ap) {
            this.points.addAll(ap);
            this.poly.setPoints(this.points);
        }

        /**
         * Removes points from the end; for example 5 points with amount 2 leave 3, and an amount
         * at or above the size clears the list.
         */
        void removePoints(int amount) {
            if (amount >= this.points.size()) {
                this.points.clear();
            } else {
                for(int i = 0; i < amount; ++i) {
                    this.points.remove(this.points.size() - 1);
                }
            }
            this.poly.setPoints(this.points);
        }

        /**
         * Removes the line from the map; the points list is left as it is.
         */
        void clear() {
            this.poly.remove();
        }
    }
    /**
     * Splits a long track across several Polylines of up to MAX_POLYLINE_LENGTH points each.
     * coordinates mirrors the last segment, and neighbouring segments share their join point.
     */
    class PolyOrg {
        private final List<Polyline> polylines = new ArrayList();
        private final PolylineOptions polylineOptions = new PolylineOptions();
        private List<LatLng> coordinates = new ArrayList();

        PolyOrg(int color, int width) {
            this.polylineOptions.color(color);
            this.polylineOptions.width(width);
            this.polylineOptions.endCap(new RoundCap());
            this.polylineOptions.startCap(new RoundCap());
            this.polylineOptions.jointType(JointType.ROUND);
        }

        private void newLine() {
            this.polylines.add(RNMapView.this.map.addPolyline(this.polylineOptions));
        }

        /**
         * Once coordinates reaches the limit, the full list is flushed to the last line if apply
         * is set. The last point is kept as the first point of a new line; for example the 100th
         * coordinate also starts the next segment.
         */
        private void checkMax(boolean apply) {
            if (this.coordinates.size() >= RNMapView.MAX_POLYLINE_LENGTH) {
                if (apply) {
                    this.polylines.get(this.polylines.size() - 1).setPoints(this.coordinates);
                }
                LatLng latLng = this.coordinates.get(this.coordinates.size() - 1);
                this.coordinates.clear();
                this.coordinates.add(latLng);
                this.newLine();
            }
        }

        /**
         * checkMax runs without flushing because each earlier addPoint already pushed coordinates
         * to the last line; the first line is created lazily.
         */
        void addPoint(LatLng point) {
            this.checkMax(false);
            if (this.polylines.size() == 0) {
                this.newLine();
            }
            this.coordinates.add(point);
            this.polylines.get(this.polylines.size() - 1).setPoints(this.coordinates);
        }

        /**
         * Points are pushed only when a segment fills or at the end, so checkMax flushes on each
         * addition. A final list holding a single carried-over point is not pushed.
         */
        void addPoints(List<LatLng> points) {
            this.checkMax(false);
            if (this.polylines.size() == 0) {
                this.newLine();
            }

            for (LatLng point : points) {
                this.coordinates.add(point);
                this.checkMax(true);
            }

            if (this.coordinates.size() > 1) {
                this.polylines.get(this.polylines.size() - 1).setPoints(this.coordinates);
            }

        }

        /**
         * Walks the segments from last to first. A segment whose size fits in what remains is
         * removed whole, and coordinates is reloaded from the new last segment; otherwise it is
         * cut short. Example: sizes 100 and 30 with amount 40 remove the 30-point line and trim
         * the first to 90. Shared join points count in each segment.
         */
        void removePoints(int amount) {
            int polysNum = this.polylines.size();
            int c = 0;

            for(int i = 0; i <= polysNum - 1; ++i) {
                int index = polysNum - 1 - i;

                int toRemove = amount - c;
                Polyline p = this.polylines.get(index);
                this.coordinates = p.getPoints();
                if (this.coordinates.size() <= toRemove) {
                    c += this.coordinates.size();
                    p.remove();
                    this.polylines.remove(index);
                    this.coordinates = this.polylines.isEmpty() ? new ArrayList<>() : this.polylines.get(this.polylines.size() - 1).getPoints();
                } else {
                    this.coordinates = this.coordinates.subList(0, this.coordinates.size() - toRemove);
                    p.setPoints(this.coordinates);
                    c += toRemove;
                }

                if (c == amount) {
                    break;
                }
            }

        }

        /**
         * Removes every segment from the map and empties both lists, so the next addPoint starts a
         * fresh line.
         */
        void clear() {
            for (Polyline p : this.polylines) {
                p.remove();
            }

            this.polylines.clear();
            this.coordinates.clear();
        }
    }
}
