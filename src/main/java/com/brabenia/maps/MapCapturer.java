/*
 * Renders a ride playback on an offscreen 1280x720 map with a stats overlay and copies the
 * rendered view onto a caller-supplied Surface. The constructor builds the map view, the overlay
 * and their container, then waits for onMapReady. onMapReady styles the map, hooks the map's
 * TextureView listener and creates a PlaybackBase whose callbacks store ride data, fit the camera,
 * refresh the stats, track progress and move the capture state. StartPrefetch walks the camera
 * through stored bounds one map load at a time, and StartCapture starts playback so that texture
 * updates draw the layout onto the Surface. Destroy tears everything down, and each state change
 * goes to the MC_Callback.
 */
package com.brabenia.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabenia.R;
import com.brabenia.Utils;
import com.brabenia.db.Dal;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MapCapturer implements OnMapReadyCallback, TextureView.SurfaceTextureListener, GoogleMap.OnMapLoadedCallback {
    /**
     * Fixed pixel size of the container that holds the map and its overlay.
     */
    public static final int MAP_HEIGHT = 720, MAP_WIDTH = 1280;
    private MapView mMapView;
    private TextureView tv;
    private final ViewGroup rootView;
    private CaptureState state;
    private final JSONObject rideConf;
    private final MC_Callback mcCallback;

    /**
     * Shared progress index. During prefetch it is the next bounds entry, and during capture it is
     * the playback point reported by onAnimationComplete; both start calls reset it to 0.
     */
    private int currIdx = 0;
    private static final int STEP_COUNT = 12;
    private final List<LatLng> prefetchCoords;
    private final List<LatLngBounds> boundsArr;

    public enum CaptureState {
        UNINITIALIZED,
        NEW,
        MAP_READY,
        PREFETCHING,
        PREFETCH_DONE,
        CAPTURING,
        CAPTURE_DONE,
        DESTROYED,
    }

    public interface MC_Callback {
        public void OnStateChange(CaptureState state);
        public void onAnimationComplete();
    }

    private static final String TAG = MapCapturer.class.getCanonicalName();

    /**
     * The map's own listener, kept so that every surface event is still forwarded after this class
     * takes over.
     */
    private TextureView.SurfaceTextureListener originalListener;

    private TextView rpsCurrSpeed, rpsDuration, rpsDistance, rpsAvgSpeed;
    private final SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");

    private LatLngBounds bounds;
    private GoogleMap map;
    private Dal.RideData rd;
    private PlaybackBase pb;
    private Surface mSurface;

    public MapCapturer(JSONObject rideConf, ViewGroup rootView, MC_Callback mcCallback) {
        this.state = CaptureState.NEW;
        this.prefetchCoords = new ArrayList<LatLng>();
        this.boundsArr = new ArrayList<LatLngBounds>();
        this.mcCallback = mcCallback;
        this.rideConf = rideConf;
        this.rootView = rootView;

        GoogleMapOptions options = new GoogleMapOptions();
        options.compassEnabled(false);
        options.ambientEnabled(false);
        options.mapToolbarEnabled(false);
        options.tiltGesturesEnabled(false);
        options.zoomGesturesEnabled(false);
        options.scrollGesturesEnabled(false);
        options.rotateGesturesEnabled(false);
        // All gestures and map controls are disabled. The starting camera is replaced once the
        // ride bounds arrive in baseInitDone.
        options.camera(new CameraPosition(new LatLng(22.5, 82.0), 0, 0, 0));

        mMapView = new MapView(rootView.getContext(), options);
        // onCreate runs before getMapAsync; the null bundle means there is no saved state to
        // restore.
        mMapView.onCreate(null);

        LayoutInflater inflater = (LayoutInflater) mMapView.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflate the stats overlay on top of the map

        FrameLayout fl = new FrameLayout(mMapView.getContext());
        // The FrameLayout holds the map first and the stat overlay above it, and this container is
        // what joins rootView.
        fl.setLayoutParams(new FrameLayout.LayoutParams(MAP_WIDTH, MAP_HEIGHT));
        fl.addView(mMapView);
        inflater.inflate(R.layout.ride_playback_stat, fl);
        rootView.addView(fl);

        updateStatLayout(fl);

        mMapView.getMapAsync(this);
    }

    private void updateStatLayout(FrameLayout fl) {
        //Stats view stuff
        rpsDistance = (TextView) fl.findViewById(R.id.rpsDistance);
        rpsDuration = (TextView) fl.findViewById(R.id.rpsTime);
        rpsCurrSpeed = (TextView) fl.findViewById(R.id.rpsCurrSpeed);
        rpsAvgSpeed = (TextView) fl.findViewById(R.id.rpsAvgSpeed);

        TextView brabeniaIconText = (TextView) fl.findViewById(R.id.brabeniaIconText);
        ImageView brabeniaIcon = (ImageView) fl.findViewById(R.id.brabeniaIcon);
        Typeface tf = Typeface.createFromAsset(mMapView.getContext().getAssets(), "fonts/NunitoSans-bold.ttf");
        rpsDistance.setTypeface(tf);
        rpsDuration.setTypeface(tf);
        rpsCurrSpeed.setTypeface(tf);
        rpsAvgSpeed.setTypeface(tf);
        brabeniaIconText.setTypeface(tf);

        // Localized labels are optional. If the localizations object or any key is missing, the
        // exception is logged and the remaining headers keep their layout text.
        try {
            TextView rpsDistanceHeader = (TextView) fl.findViewById(R.id.rpsDistanceHeader);
            TextView rpsDurationHeader = (TextView) fl.findViewById(R.id.rpsTimeHeader);
            TextView rpsCurrSpeedHeader = (TextView) fl.findViewById(R.id.rpsCurrSpeedHeader);
            TextView rpsAvgSpeedHeader = (TextView) fl.findViewById(R.id.rpsAvgSpeedHeader);

            TextView rpsDistanceUnit = (TextView) fl.findViewById(R.id.rpsDistanceUnit);
            TextView rpsDurationUnit = (TextView) fl.findViewById(R.id.rpsTimeUnit);
            TextView rpsCurrSpeedUnit = (TextView) fl.findViewById(R.id.rpsCurrSpeedUnit);
            TextView rpsAvgSpeedUnit = (TextView) fl.findViewById(R.id.rpsAvgSpeedUnit);

            rpsDistanceHeader.setTypeface(tf);
            rpsDurationHeader.setTypeface(tf);
            rpsCurrSpeedHeader.setTypeface(tf);
            rpsAvgSpeedHeader.setTypeface(tf);

            JSONObject loc = this.rideConf.optJSONObject("localizations");
            rpsDistanceHeader.setText(loc.getString("distance"));
            rpsDurationHeader.setText(loc.getString("time"));
            rpsCurrSpeedHeader.setText(loc.getString("speed"));
            rpsAvgSpeedHeader.setText(loc.getString("avgspeed"));

            rpsDistanceUnit.setText(loc.getString("distanceunit"));
            rpsDurationUnit.setText(loc.getString("timeunit"));
            rpsCurrSpeedUnit.setText(loc.getString("speedunit"));
            rpsAvgSpeedUnit.setText(loc.getString("speedunit"));
        }
        catch (Exception e) {
            Log.e(TAG, "Exception in UpdateStatLayout ", e);
        }

    }

    /**
     * The playback marker is cleared while the map still exists. Then the map view is destroyed
     * and its FrameLayout parent is removed from rootView. DESTROYED is reported even when Destroy
     * is called again after teardown.
     */
    public void Destroy() {
        if (mMapView != null) {
            // The playback's marker stops with the capture, so that no later step plays on.
            if (pb != null && pb.mwc != null) pb.mwc.clear();
            if (map != null) map.clear();
            map = null;
            mMapView.onDestroy();
            rootView.removeView((ViewGroup) mMapView.getParent());
            mMapView = null;
            mSurface = null;
        }
        setState(CaptureState.DESTROYED);
    }

    /**
     * Calls onMapLoaded directly to move to the first bounds; each later step runs when the map
     * finishes loading. With no stored bounds it reports PREFETCH_DONE at once.
     */
    public void StartPrefetch(Surface surface) {
        if (mMapView == null) return;
        currIdx = 0;
        mSurface = surface;
        setState(CaptureState.PREFETCHING);
        onMapLoaded();
    }

    public void StartCapture(Surface surface) {
        if (mMapView == null) return;
        currIdx = 0;
        mSurface = surface;
        // Playback starts only when it exists, has a marker and is not already playing. The
        // CAPTURING state arrives later from playbackStarting. Before onMapReady both pb and map
        // are null, so the call does nothing.
        if (pb != null && pb.mwc != null && pb.playbackState != PlaybackBase.PLAYBACK_STATE.PLAYING) {
            pb.startPlayback(PlaybackBase.PLAYBACK_CLIENT.MapCapturer);
        } else if (pb == null && map != null) {
            // The map is ready but the playback instance could not be created, so the capture ends at once.
            setState(CaptureState.CAPTURE_DONE);
        }
    }

    public int getMCProgress() { return currIdx; }

    public int getMaxMCProgress() {
        // The progress maximum is the number of ride points, and it stays 0 until baseInitDone
        // supplies the ride data.
        return (rd != null) ? rd.ll.size() : 0;
    }

    private void changeStatsView(float speed, float distance, double duration) {
        double avgSpeed = 0;
        // The average speed stays 0 when no time has passed. The factor 3.6 turns metres per
        // second into km/h, so 1000 m over 300 s shows 12.0, while distance/1000 shows kilometres.
        if (duration > 0) {
            avgSpeed = (distance * 3.6f / duration);
        }

        rpsCurrSpeed.setText(String.format("%.1f",speed));
        rpsDistance.setText(String.format("%.1f", distance/1000));
        rpsAvgSpeed.setText(String.format("%.1f", avgSpeed));

        long currSectionTime = 0;

        // Find the timestamp of the current point across all sections
        for (int j = 0, currCount = 0; j < rd.sections.size(); j++) {
            Dal.SectionStructure rd2 = rd.sections.get(j);
            if (rd2.count > currIdx - currCount) {
                currSectionTime = rd2.ts.get(currIdx - currCount);
                break;
            }
            currCount += rd2.count;
        }

        // Timestamps are in seconds and are scaled to milliseconds for Date. A zero time leaves
        // the last shown clock value in place.
        if (currSectionTime != 0) {
            rpsDuration.setText(formatter.format(new Date(currSectionTime * 1000)));
        }
    }

    public CaptureState getState() { return state;}

    /**
     * Every state change, including a repeat of the current state, is passed straight to the
     * callback.
     */
    private void setState(CaptureState state) {
        this.state = state;
        mcCallback.OnStateChange(state);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (mMapView == null) return;
        this.map = googleMap;

        String mapStyleJson = this.rideConf.optString("style");
        if (mapStyleJson != null && mapStyleJson.length() > 0) {
            map.setMapStyle(new MapStyleOptions(mapStyleJson));
        }
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Takes the first child layout of the MapView to find the TextureView the map renders
        // into. It swaps in this listener so that each rendered frame triggers draw.
        FrameLayout fl = (FrameLayout) mMapView.getChildAt(0);
        tv = (TextureView) fl.getChildAt(0);
        originalListener = tv.getSurfaceTextureListener();
        tv.setSurfaceTextureListener(this);

        // MAP_READY is reported before the playback is built. If construction below fails, the map
        // stays ready with pb null, which StartCapture turns into CAPTURE_DONE.
        setState(CaptureState.MAP_READY);

        try {
            pb = new PlaybackBase(mMapView.getContext(), map, Utils.convertJsonToMap(rideConf), new PlaybackBase.PlaybackBaseCB() {
                @Override
                public void playbackStarted() {
                }

                @Override
                public void baseInitDone(Dal.RideData rd) {
                    MapCapturer.this.rd = rd;

                    LatLngBounds.Builder b = new LatLngBounds.Builder();
                    b.include(new LatLng(rd.minLat, rd.minLng));
                    b.include(new LatLng(rd.maxLat, rd.maxLng));
                    MapCapturer.this.bounds = b.build();
                    // Fits the camera to the ride's min/max corners with 10 px of padding.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
                }

                @Override
                public void onStatsRefresh(float speed, float distance, double duration) {
                    changeStatsView(speed, distance, duration);
                }

                @Override
                public void playbackPaused() {
                }

                @Override
                public void playbackStopped() {
                    setState(CaptureState.CAPTURE_DONE);
                }

                @Override
                public void onAnimationComplete(int currIdx) {
                    // Overwrites the shared progress index with the playback's current point,
                    // which getMCProgress and changeStatsView read.
                    MapCapturer.this.currIdx = currIdx;
                    mcCallback.onAnimationComplete();
                }

                @Override
                public void playbackStarting() {
                    setState(CaptureState.CAPTURING);
                }
            });
        }
        catch (Exception e) {
            Log.e(TAG, "Exception in creating playback instance ", e);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Each surface event is forwarded to the map's own listener so the map keeps rendering as
        // before.
        originalListener.onSurfaceTextureAvailable(surface, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        originalListener.onSurfaceTextureSizeChanged(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return originalListener.onSurfaceTextureDestroyed(surface);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Copies the layout to the output Surface before the map handles the same frame update.
        draw();
        originalListener.onSurfaceTextureUpdated(surface);
    }

    @Override
    public void onMapLoaded() {
        // Prefetch moves one step per map load. The camera moves to the next bounds with 106 px of
        // padding and this method registers itself again, so it runs once that area has loaded.
        // Past the last bounds, prefetch ends.
        if (currIdx >= boundsArr.size()) {
            setState(CaptureState.PREFETCH_DONE);
            return;
        }

        if (map == null) return;

        map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsArr.get(currIdx), 106));
        map.setOnMapLoadedCallback(this);
        currIdx++;
    }

    private void draw() {
        if (mSurface == null) return;
        Canvas canvas = mSurface.lockHardwareCanvas();
        // Scales by the ratio of Surface width to TextureView width, so a 1280 px canvas over a
        // 640 px view gives 2 and the layout fills the output. The root's second child is drawn
        // only during CAPTURING; otherwise the canvas is posted with nothing drawn.
        float factor = (float) canvas.getWidth() / tv.getWidth();
        canvas.scale(factor, factor);
        if (state == CaptureState.CAPTURING) {
            rootView.getChildAt(1).draw(canvas);
        }
        // Every locked canvas is posted back, which releases the lock before the next frame.
        mSurface.unlockCanvasAndPost(canvas);
    }

}
