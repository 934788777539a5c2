/*
 * Renders route snapshots off-screen with one hidden Google MapView. A single shared instance is
 * created per activity. init builds the map view on the UI thread and attaches it just above the
 * visible area. takeSnapShot queues jobs, and jobs run one at a time: the job at the head of the
 * queue draws its polylines and markers, moves the camera to its bounds, waits for the map to load
 * and takes a snapshot. The bitmap is then handed to the job's handler before the next job starts.
 * The jobs list is the lock shared by queueing, map readiness, snapshot completion and teardown.
 */
package com.brabenia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brabenia.maps.Helper;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class RideSnap implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GoogleMap.SnapshotReadyCallback {
    private final static String TAG = RideSnap.class.getCanonicalName();
    /**
     * The shared instance, null until createSingletonInstance runs; the public static methods
     * return false while it is null.
     */
    private static RideSnap rds = null;
    /**
     * Counts init calls not yet matched by deinit; the map view is torn down only when this drops
     * back to zero.
     */
    private static int initCounter;

    private Activity activity;
    private MapView mv = null;
    private GoogleMap map = null;

    private String mapStyle = null;
    private ReadableMap markerConfig = null;
    /**
     * Default size, replaced by screen-derived values in _init; doSnapShot fits the camera to
     * width by height.
     */
    private int width = 600;
    private int height = 300;

    /**
     * FIFO queue whose head is the job currently being drawn; it also serves as the monitor for
     * every method touching map state.
     */
    private List<MapPolyJob> jobs = new ArrayList<MapPolyJob>();
    private ViewGroup rootView;

    public interface Callback {
        void onSnapShot(Bitmap bitmap);
    }

    /**
     * One snapshot request; cb is invoked on the thread of cbHandler, not necessarily the UI
     * thread.
     */
    public static class MapPolyJob {
        private final Callback cb;
        private final Handler cbHandler;
        private final List<PolylineOptions> polys;
        private final LatLngBounds latLngBounds;
        private final boolean addMarkers;

        public MapPolyJob(Callback cb, Handler cbHandler, List<PolylineOptions> polys, LatLngBounds latLngBounds, boolean addMarkers) {
            this.cb = cb;
            this.cbHandler = cbHandler;
            this.polys = polys;
            this.latLngBounds = latLngBounds;
            this.addMarkers = addMarkers;
        }
    }

    private RideSnap(Activity activity) {
        this.activity = activity;
    }

    /**
     * Repeat calls are ignored, so the first activity passed stays bound until
     * destroySingletonInstance.
     */
    static void createSingletonInstance(Activity activity) {
        if (rds != null) {
            return;
        }

        rds = new RideSnap(activity);
    }

    /**
     * Teardown is posted to the UI thread while rds is cleared at once, so a later create can
     * build a fresh instance before the old teardown has run.
     */
    static void destroySingletonInstance() {
        if (rds == null) {
            return;
        }

        rds.destroy();
        rds = null;
    }

    /**
     * Each true return increments initCounter, so each successful call needs a matching deinit.
     */
    public static boolean init(String mapStyle, ReadableMap markerConfig) {
        if (rds == null) {
            return false;
        }

        rds._init(mapStyle, markerConfig);
        return true;
    }

    /**
     * Example: after two init calls, the first deinit leaves the counter at 1 and the map kept;
     * the second brings it to 0 and destroys the view.
     */
    public static boolean deinit() {
        if (rds == null || initCounter == 0) {
            return false;
        }

        initCounter--;
        if (initCounter == 0) {
            rds.destroy();
        }
        return true;
    }

    /**
     * True only means the job was queued; the bitmap arrives later through the job's callback.
     */
    public static boolean takeSnapShot(MapPolyJob job) {
        return rds != null && rds._takeSnapShot(job);
    }

    private void _init(final String style, final ReadableMap config) {
        // Incremented on the calling thread, before the UI work below runs.
        initCounter++;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapStyle = style;
                markerConfig = config;

                // A repeat init only restyles an existing view; if the map is not ready yet,
                // onMapReady applies the mapStyle stored above.
                if (mv != null) {
                    if (map != null) {
                        map.setMapStyle(new MapStyleOptions(style));
                    }
                    return;
                }

                // Gestures and map chrome are off because the view is never touched; the camera
                // starts at a fixed position until a job moves it.
                GoogleMapOptions options = new GoogleMapOptions();
                options.compassEnabled(false);
                options.ambientEnabled(false);
                options.mapToolbarEnabled(false);
                options.tiltGesturesEnabled(false);
                options.zoomGesturesEnabled(false);
                options.scrollGesturesEnabled(false);
                options.rotateGesturesEnabled(false);
                options.camera(new CameraPosition(new LatLng(22.5, 82), 3, 0, 0));

                mv = new MapView(activity, options);
                // The MapView is not hosted by a fragment, so its lifecycle calls must be
                // forwarded by hand for it to render.
                mv.onCreate(null);
                mv.onResume();

                DisplayMetrics dm = activity.getResources().getDisplayMetrics();

                width = dm.widthPixels;
                // Example: a 1080 px wide screen gives a 520 px tall snapshot area.
                height = width / 2 - 20;

                int actualHeight;
                // fullScreen makes the view as tall as the display, while camera fitting still
                // uses the smaller width by height.
                if (config.hasKey("fullScreen") && config.getBoolean("fullScreen")) {
                    actualHeight = dm.heightPixels;
                } else {
                    actualHeight = height;
                }
                // Place the map view just above the visible area so it renders off-screen
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, actualHeight);
                lp.setMargins(0, -actualHeight, width, 0);
                mv.setLayoutParams(lp);
                rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
                rootView.addView(mv);

                // onMapReady starts any job that was queued before the map existed.
                mv.getMapAsync(RideSnap.this);
            }
        });
    }

    /**
     * Clears pending jobs, so their callbacks never fire.
     */
    private void destroy() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (jobs) {
                    jobs.clear();

                    if (mv == null) {
                        return;
                    }
                    if (map != null) {
                        map.clear();
                    }
                    map = null;

                    mv.onDestroy();
                    rootView.removeView(mv);
                    mv = null;
                }
            }
        });
    }

    /**
     * Only the job that makes the queue size 1 starts drawing; later jobs wait for onSnapshotReady
     * to chain them. With three quick calls, the first draws and the other two wait.
     */
    private boolean _takeSnapShot(MapPolyJob job) {
        synchronized (jobs) {
            jobs.add(job);

            if (jobs.size() == 1) {
                doSnapShot(job);
            }

            return true;
        }
    }

    private void doSnapShot(final MapPolyJob job) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the map is not ready, the job stays at the head and onMapReady starts it.
                if (map == null) {
                    return;
                }
                // Removes the previous job's overlays.
                map.clear();

                Marker mA = null, mB = null;
                // Markers go at the start of the first polyline and the end of the last one.
                if (job.addMarkers && job.polys.size() > 0) {
                    PolylineOptions a = job.polys.get(0);
                    PolylineOptions b = job.polys.get(job.polys.size() - 1);

                    if (a.getPoints().size() > 0) {
                        mA = Helper.addMarker(map, a.getPoints().get(0), 0, null);
                    }
                    if (b.getPoints().size() > 0) {
                        mB = Helper.addMarker(map, b.getPoints().get(b.getPoints().size() - 1), 0, null);
                    }
                }

                for (PolylineOptions poly : job.polys) {
                    map.addPolyline(poly);
                }

                // Configured marker options from keys "a" and "b" are applied only when both
                // endpoint markers exist.
                if (mA != null && mB != null) {
                    ReadableMap mkA = markerConfig != null ? markerConfig.getMap("a") : null;
                    ReadableMap mkB = markerConfig != null ? markerConfig.getMap("b") : null;

                    if (mkA != null) {
                        Helper.setMarkerOpts(mA, mkA, this, activity.getApplicationContext(), true);
                    }
                    if (mkB != null) {
                        Helper.setMarkerOpts(mB, mkB, this, activity.getApplicationContext(), true);
                    }
                }

                mv.findViewWithTag("GoogleWatermark").setVisibility(View.GONE);
                // Fits the job's bounds into width by height with 100 px padding.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(job.latLngBounds, width, height, 100));
                // The load callback fires once the new camera view has rendered, and onMapLoaded
                // then requests the snapshot.
                map.setOnMapLoadedCallback(RideSnap.this);
            }
        });
    }

    @Override
    public void onMapLoaded() {
        // The bitmap is delivered to onSnapshotReady.
        this.map.snapshot(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        synchronized (jobs) {
            map = googleMap;
            // An empty style string is skipped.
            if (mapStyle != null && mapStyle.length() > 0) {
                map.setMapStyle(new MapStyleOptions(mapStyle));
            }
            map.getUiSettings().setMapToolbarEnabled(false);

            // Starts the head job if one was queued before the map was ready.
            if (jobs.size() > 0) {
                doSnapShot(jobs.get(0));
            }
        }
    }

    @Override
    public void onSnapshotReady(final Bitmap bitmap) {
        synchronized (jobs) {
            // Guards against a snapshot arriving after destroy emptied the queue.
            if (jobs.size() <= 0) {
                return;
            }

            // The finished job is removed before the next one starts, so the next head is the one
            // drawn.
            final MapPolyJob job = jobs.remove(0);
            if (jobs.size() > 0) {
                doSnapShot(jobs.get(0));
            }

            job.cbHandler.post(new Runnable() {
                @Override
                public void run() {
                    job.cb.onSnapShot(bitmap);
                }
            });
        }
    }


}
