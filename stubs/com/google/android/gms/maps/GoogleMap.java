// Stand-in for the Google Maps renderer's GoogleMap: keeps the markers, polylines and circles, map
// type, style and camera of one MapView; draws them through a Web Mercator Projection on the view
// and in snapshot(); moves and animates the camera and calls its listeners. There are no tiles:
// the ground is one colour, from the map type or the style's geometry colour. Traffic and
// buildings layers are not drawn. An open info window is the info window adapter's view, drawn
// above its marker and clicked by a tap on it; without the adapter's view none is shown.
package com.google.android.gms.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObjectOwner;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final int DEFAULT_ANIMATION_MS = 300;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Markers, polylines and circles in the order they were added. */
    private final List<Object> objects = new ArrayList<>();
    private final UiSettings uiSettings;
    private CameraPosition camera;
    private int mapType = MAP_TYPE_NORMAL;
    private Integer styleColor;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraMoveListener moveListener;
    private OnCameraIdleListener idleListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private Marker infoWindowMarker;
    private View infoWindow;
    private ValueAnimator animator;
    private CancelableCallback animationCallback;
    private boolean frameQueued;
    private boolean destroyed;

    private final MapObjectOwner owner = new MapObjectOwner() {
        @Override
        public void changed() {
            frame();
        }

        @Override
        public void removed(Object mapObject) {
            objects.remove(mapObject);
            frame();
        }

        @Override
        public void infoWindowShown(Marker marker) {
            for (Object o : objects) {
                if (o instanceof Marker && o != marker) {
                    ((Marker) o).hideInfoWindow();
                }
            }
            infoWindowMarker = marker;
            // Only getInfoWindow is asked here; getInfoContents is never called and no default
            // window with the title and snippet is made, whereas the Maps SDK falls back to those
            // when getInfoWindow gives null.
            infoWindow = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
            if (infoWindow != null) {
                infoWindow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                infoWindow.layout(0, 0, infoWindow.getMeasuredWidth(), infoWindow.getMeasuredHeight());
            }
            frame();
        }
    };

    private final Runnable idle = () -> {
        if (animator == null && idleListener != null) {
            idleListener.onCameraIdle();
        }
    };

    private final Runnable frameDone = this::frameDone;

    GoogleMap(MapView view, GoogleMapOptions options) {
        this.view = view;
        uiSettings = options.ui;
        camera = options.camera != null ? options.camera : new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    }

    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(options, owner));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return add(new Polyline(options, owner));
    }

    public Circle addCircle(CircleOptions options) {
        return add(new Circle(options, owner));
    }

    private <T> T add(T mapObject) {
        objects.add(mapObject);
        frame();
        return mapObject;
    }

    public void clear() {
        objects.clear();
        frame();
    }

    public void setMapType(int type) {
        mapType = type;
        frame();
    }

    /** Reads the style's ground colour; false, keeping the style before, when it can't be read. */
    public boolean setMapStyle(MapStyleOptions style) {
        Integer color = null;
        try {
            JSONArray rules = new JSONArray(style != null ? style.getJson() : "[]");
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                String feature = rule.optString("featureType", "all");
                String element = rule.optString("elementType", "all");
                JSONArray stylers = rule.optJSONArray("stylers");
                // Only colour stylers on all or landscape geometry are read here; unknown feature
                // types, element types or styler keys do not make this return false, as they do in
                // the Maps SDK.
                if ((feature.equals("all") || feature.equals("landscape"))
                        && (element.equals("all") || element.startsWith("geometry")) && stylers != null) {
                    for (int j = 0; j < stylers.length(); j++) {
                        String c = stylers.getJSONObject(j).optString("color", null);
                        if (c != null) {
                            color = Color.parseColor(c);
                        }
                    }
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            return false;
        }
        styleColor = color;
        frame();
        return true;
    }

    /** Traffic is not drawn here. */
    public void setTrafficEnabled(boolean enabled) {
    }

    /** Buildings are not drawn here. */
    public void setBuildingsEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Asked for the view of each info window that opens from now on. */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), density());
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera, view.getWidth(), view.getHeight(), density());
        cancelAnimation();
        moveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        moved(next);
        idleSoon();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        animate(update, durationMs, callback, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    private void animate(CameraUpdate update, int durationMs, CancelableCallback callback, int reason) {
        final CameraPosition from = camera;
        final CameraPosition to = update.apply(camera, view.getWidth(), view.getHeight(), density());
        cancelAnimation();
        moveStarted(reason);
        final ValueAnimator a = ValueAnimator.ofFloat(0, 1).setDuration(durationMs);
        a.addUpdateListener(v -> {
            if (animator == a) {
                moved(interpolate(from, to, v.getAnimatedFraction()));
            }
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator != a) {
                    return;
                }
                CancelableCallback finished = animationCallback;
                animator = null;
                animationCallback = null;
                moved(to);
                if (finished != null) {
                    finished.onFinish();
                }
                idleSoon();
            }
        });
        animator = a;
        animationCallback = callback;
        a.start();
    }

    public void stopAnimation() {
        cancelAnimation();
    }

    private void cancelAnimation() {
        if (animator == null) {
            return;
        }
        ValueAnimator a = animator;
        CancelableCallback cancelled = animationCallback;
        animator = null;
        animationCallback = null;
        a.cancel();
        if (cancelled != null) {
            cancelled.onCancel();
        }
        idleSoon();
    }

    private static CameraPosition interpolate(CameraPosition a, CameraPosition b, float f) {
        double dLng = b.target.longitude - a.target.longitude;
        dLng -= Math.rint(dLng / 360) * 360;
        float dBearing = b.bearing - a.bearing;
        dBearing -= Math.round(dBearing / 360) * 360;
        return new CameraPosition(
                new LatLng(a.target.latitude + (b.target.latitude - a.target.latitude) * f, a.target.longitude + dLng * f),
                a.zoom + (b.zoom - a.zoom) * f, a.tilt + (b.tilt - a.tilt) * f, a.bearing + dBearing * f);
    }

    private void moveStarted(int reason) {
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(reason);
        }
    }

    private void moved(CameraPosition next) {
        camera = next;
        // The compass shows here only for a nonzero bearing; in the Maps SDK a nonzero tilt shows
        // it too.
        view.cameraChanged(uiSettings.compassEnabled && camera.bearing != 0);
        if (moveListener != null) {
            moveListener.onCameraMove();
        }
        frame();
    }

    private void idleSoon() {
        handler.removeCallbacks(idle);
        handler.post(idle);
    }

    /** Redraws the view and, once drawn, reports the frame and a waiting map-loaded callback. */
    private void frame() {
        if (destroyed) {
            return;
        }
        view.invalidate();
        if (!frameQueued) {
            frameQueued = true;
            handler.post(frameDone);
        }
    }

    private void frameDone() {
        frameQueued = false;
        view.frameRendered();
        OnMapLoadedCallback loaded = mapLoadedCallback;
        mapLoadedCallback = null;
        if (loaded != null) {
            loaded.onMapLoaded();
        }
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        frame();
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
        handler.post(() -> callback.onSnapshotReady(bitmap));
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Long presses are not taken here, so info windows are never long-clicked. */
    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
    }

    void draw(Canvas canvas, int width, int height) {
        int ground = styleColor != null ? styleColor
                : mapType == MAP_TYPE_SATELLITE || mapType == MAP_TYPE_HYBRID ? Color.rgb(46, 59, 47)
                : mapType == MAP_TYPE_TERRAIN ? Color.rgb(232, 228, 216) : Color.rgb(242, 239, 233);
        if (mapType != MAP_TYPE_NONE) {
            canvas.drawColor(ground);
        }
        Projection projection = new Projection(camera, width, height, density());
        for (Object o : drawOrder()) {
            if (o instanceof Marker) {
                ((Marker) o).draw(canvas, projection, camera.bearing);
            } else if (o instanceof Polyline) {
                ((Polyline) o).draw(canvas, projection);
            } else {
                ((Circle) o).draw(canvas, projection);
            }
        }
        Rect window = openInfoWindow(projection);
        if (window != null) {
            canvas.save();
            canvas.translate(window.left, window.top);
            // The adapter's view is drawn afresh on every frame, so later changes to it show at
            // the next redraw; the Maps SDK draws a picture taken when the window opens and needs
            // showInfoWindow again to update it.
            infoWindow.draw(canvas);
            canvas.restore();
        }
    }

    /** Where the open info window is on the screen; null when none is open. */
    private Rect openInfoWindow(Projection projection) {
        if (infoWindow == null || !infoWindowMarker.isInfoWindowShown() || !objects.contains(infoWindowMarker)) {
            return null;
        }
        return infoWindowMarker.infoWindowBounds(projection, infoWindow.getWidth(), infoWindow.getHeight());
    }

    /** Circles and polylines by z-index, then markers above them by z-index. */
    private List<Object> drawOrder() {
        List<Object> ordered = new ArrayList<>(objects);
        ordered.sort(Comparator.comparingInt((Object o) -> o instanceof Marker ? 1 : 0).thenComparingDouble(o ->
                o instanceof Marker ? ((Marker) o).getZIndex()
                        : o instanceof Polyline ? ((Polyline) o).getZIndex() : ((Circle) o).getZIndex()));
        return ordered;
    }

    /** A tap: on the open info window it clicks that window; else the topmost marker under it is
     * clicked, and unless the listener takes the click, its info window opens and the camera moves
     * to it. */
    void tap(float x, float y) {
        Projection projection = getProjection();
        Rect window = openInfoWindow(projection);
        if (window != null && window.contains(Math.round(x), Math.round(y))) {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            }
            return;
        }
        List<Object> ordered = drawOrder();
        for (int i = ordered.size() - 1; i >= 0; i--) {
            Object o = ordered.get(i);
            if (o instanceof Marker && ((Marker) o).hits(projection, x, y)) {
                Marker marker = (Marker) o;
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                    animate(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom), DEFAULT_ANIMATION_MS,
                            null, OnCameraMoveStartedListener.REASON_API_ANIMATION);
                }
                return;
            }
        }
    }

    /** A one-finger drag by (dx, dy) pixels moves the map with the finger. */
    void drag(float dx, float dy, boolean first) {
        if (!uiSettings.scrollGesturesEnabled) {
            return;
        }
        if (first) {
            cancelAnimation();
            moveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
        Point center = new Point(Math.round(view.getWidth() / 2f - dx), Math.round(view.getHeight() / 2f - dy));
        moved(new CameraPosition(getProjection().fromScreenLocation(center), camera.zoom, camera.tilt, camera.bearing));
    }

    void dragEnded() {
        idleSoon();
    }

    void destroy() {
        cancelAnimation();
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
