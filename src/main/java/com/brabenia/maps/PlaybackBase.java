/*
 * Plays back a recorded ride on a Google Map. The constructor gathers ride points into a
 * Dal.RideData from the config's rides. When points exist, setOptions draws one coloured polyline
 * per section, places two end markers and an AnimatedMMWC marker, and fits the camera. This object
 * is handed to AnimatedMMWC as its Callback, so each OnAnimationComplete step moves the marker
 * with mwc.moveTo and the next call continues from the shared currIdx, prevIdx and curSecInfo.
 * Calls must run constructor, then startPlayback, then pause or stop. Stopping takes two phases,
 * joined by forceStopPlayback and endAnimateDone: a closing camera animation, then a reset of the
 * marker.
 */
package com.brabenia.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.brabenia.db.Dal;
import com.brabenia.db.RealmHelper;
import com.brabenia.realm.dal.models.TimelineEventsModel;
import com.brabenia.timeline.TLHelper;
import com.brabenia.ws.Module;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PlaybackBase implements AnimatedMMWC.Callback {
    /**
     * Reports to the client: running stats, the built ride data, the index reached by each step,
     * and each change of playback state.
     */
    interface PlaybackBaseCB {
        void onStatsRefresh(float speed, float dist, double dur);
        void baseInitDone(Dal.RideData rd);
        void onAnimationComplete(int currIdx);
        void playbackStarting();
        void playbackStarted();
        void playbackPaused();
        void playbackStopped();
    }

    private final static String TAG = PlaybackBase.class.getCanonicalName();
    /**
     * DISTANCE paces each step by metres travelled across the whole range; TIME paces it by
     * timestamps and never lets one step cross a section boundary. The constructor picks one by
     * ordinal, so 0 is TIME and 1 is DISTANCE.
     */
    public enum PlaybackStrategy {
        TIME,
        DISTANCE
    }
    /**
     * Requested length of a full playback; setOptions derives playbackDurationMS from it, capped
     * at the ride's real duration.
     */
    int targetPlaybackDurationMS;
    long totalDuration;
    double totalDistance;
    long playbackDurationMS;
    AnimatedMMWC mwc;

    public enum PLAYBACK_STATE {
        PAUSED, PLAYING, STOPPED
    }

    public enum PLAYBACK_CLIENT {
        DailyRide,MapCapturer
    }
    /**
     * size counts point-to-point edges, so a segment's polyline holds size + 1 points; ignore puts
     * it on the lower z-index.
     */
    static class Segment {
        Segment(int size, int color, boolean ignore) {
            this.size = size;
            this.color = color;
            this.ignore = ignore;
        }
        int size;
        int color;
        boolean ignore;
    }
    /**
     * Owns the polylines drawn for one contiguous run of points; setSegments reconciles them with
     * a segment list.
     */
    class PolySpan {
        List<LatLng> points;
        List<Polyline> polys;

        PolySpan(List<LatLng> points) {
            polys = new ArrayList<>();
            this.points = points;
        }

        /**
         * Trims surplus polylines from the end, then reuses existing ones by position and creates
         * any that are missing, so repeated calls do not pile up polylines on the map.
         */
        void setSegments(List<Segment> segments) {
            while (polys.size() > segments.size()){
                polys.remove(polys.size() - 1).remove();
            }

            int pos = 0;
            for (int i = 0; i < segments.size(); i++) {
                Segment segment = segments.get(i);
                Polyline currPoly = (polys.size() > i) ? polys.get(i) : null;
                // Exclusive end of this segment's points; for pos 0 and size 4 this is 5, so
                // subList(0, 5) gives the five points 0 to 4.
                int nextPos = pos + segment.size + 1;

                if (currPoly == null) {
                    PolylineOptions opts = new PolylineOptions()
                            .width(9)
                            .visible(true)
                            .endCap(new RoundCap())
                            .startCap(new RoundCap())
                            .jointType(JointType.ROUND);
                    currPoly = googleMap.addPolyline(opts);
                    polys.add(currPoly);
                }
                // Colour and points are set only when they differ; points are replaced only when
                // the count differs from segment.size + 1.
                if (currPoly.getColor() != segment.color) {
                    currPoly.setColor(segment.color);
                }
                if (currPoly.getPoints().size() != segment.size + 1)
                    currPoly.setPoints(points.subList(pos, nextPos));
                // Consider color for z order
                if (!segment.ignore) {
                    currPoly.setZIndex(2);
                } else {
                    currPoly.setZIndex(1);
                }

                // Advances by edges, not points, so the next segment starts on this segment's last
                // point and the line has no gap.
                pos += currPoly.getPoints().size() - 1;
            }
        }

        public void clear() {
            for (Polyline p : polys) {
                p.remove();
            }
            polys.clear();
        }
    }
    private final GoogleMap googleMap;
    /**
     * Its square root is added to the fitted zoom in startPlayback; the default 12 adds about
     * 3.46.
     */
    private final double zoomOffset;
    /**
     * Latitude padding is asymmetric: a 1 degree latitude span gets 0.056 added below and 0.154
     * above, while longitude gets 0.07 on each side.
     */
    private static double MAP_PADDING = 0.07;
    private static double MAP_PADDING_VERTICAL_MAX = 2.2;
    private static double MAP_PADDING_VERTICAL_MIN = 0.8;
    private final int sectionDiffMins;
    private Marker markerA, markerB;
    private final Context mContext;
    private Dal.RideData rd;
    /**
     * Optional extent for the closing camera animation, set through updateThumbPos; rd is used
     * when it is null.
     */
    private Dal.RideData rdBounds;
    private double elapsedDuration = 0;
    private float elapsedDistance;
    /**
     * currIdx, leftIdx, rightIdx and prevIdx all index rd.ll; prevIdx is the last index whose
     * distance and duration are already in the elapsed totals.
     */
    private int currIdx = 0;
    private Helper.SecInfo curSecInfo;
    private int leftIdx, rightIdx, prevIdx = 0;
    // Timeline Speed Window Array.
    private final Dal.SpeedWindow[] windowArr;
    PlaybackStrategy ps = PlaybackStrategy.DISTANCE;
    /**
     * Smallest delay a step may carry; it also caps the number of steps to playbackDurationMS /
     * 95.
     */
    private final static int kMinDelayMS = 95;
    /**
     * Playback milliseconds per ride second and per ride metre, set in startPlayback for the TIME
     * and DISTANCE strategies.
     */
    private double delayMSPerSec, delayMSPerMeter;
    private double avgDistance;
    private float rotation, maxZoom,minZoom,zoomLevel;
    /**
     * Diagonal of the selection divided by the planned step count; TIME steps compare their own
     * distance with it to nudge the zoom.
     */
    private double zoomDistance;
    private final PlaybackBaseCB cb;
    private boolean shouldMoveMap = true;
    List<PolySpan> polySpans = new ArrayList<>();
    PLAYBACK_STATE playbackState = PLAYBACK_STATE.STOPPED;
    /**
     * Maps marker keys from the config to markers, so showMarkerInfoWindow can find them.
     */
    final HashMap<String, Marker> pbmarkers = new HashMap<>();
    LatLngBounds selectionBounds;
    PowerManager.WakeLock wl;
    private PLAYBACK_CLIENT playbackClient;
    private boolean forceStopPlayback = false,endAnimateDone = false,isAnimating = false,startAnimateDone=false,isWireless,isVehOptimiser;
    /**
     * While true, OnAnimationComplete returns without stepping.
     */
    boolean isSliderActive = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads each option with a default, fills rd, and calls setOptions only when rides is present
     * and points exist (or vehCap is ao). Without that call mwc stays null and the playback
     * methods return early.
     */
    PlaybackBase(Context context, GoogleMap googleMap, final ReadableMap configMap, final PlaybackBaseCB cb) {
        mContext = context;
        this.googleMap = googleMap;
        this.cb = cb;
        zoomOffset = (configMap.hasKey("zoomOffset")) ? configMap.getDouble("zoomOffset") : 12;
        sectionDiffMins = (configMap.hasKey("sectionDiffMins")) ? configMap.getInt("sectionDiffMins") : 2;
        windowArr = (configMap.hasKey("windowArr")) ? Dal.makeSpeedWindowsFromMap(configMap.getArray("windowArr")) : Dal.SPEED_WINDOWS;
        targetPlaybackDurationMS = (configMap.hasKey("totalDurationMS")) ? configMap.getInt("totalDurationMS") : 48000;
        // The int is used as an ordinal, so a value outside 0 to 1 throws
        // ArrayIndexOutOfBoundsException.
        ps = (configMap.hasKey("playbackStrategy")) ?
                PlaybackStrategy.values()[configMap.getInt("playbackStrategy")] : ps;
        isWireless = configMap.hasKey("isWireless") && configMap.getBoolean("isWireless");
        isVehOptimiser = configMap.hasKey("isVehOptimiser") && configMap.getBoolean("isVehOptimiser");

        // "ao", compared without case, selects fillRideData by idx and src; any other value
        // fetches daily ride events per vid.
        String vehCap = (configMap.hasKey("vehCap")) ?
                configMap.getString("vehCap") : "hw";
        boolean isHeatMap = (configMap.hasKey("isHeatMap")) && (configMap.getBoolean("isHeatMap"));

        final ReadableArray rides = configMap.getArray("rides");
        // rd is always created, so an absent or empty rides array still leaves an empty RideData.
        rd = new Dal.RideData(true);
        if (rides != null)
        {
            for (int i = 0; i < rides.size(); i++)
            {
                ReadableMap rider = rides.getMap(i);
                if (rider != null)
                {
                    // The ride data is filled synchronously: for "ao" directly, for other
                    // vehicles in each ride's callback. setOptions runs once after the loop.
                    if(vehCap.equalsIgnoreCase("ao"))
                        rd.fillRideData(windowArr, (long)rider.getDouble("idx"), rider.getInt("src"), isHeatMap);
                    else
                    {
                        final int vid = rider.getInt("vid");
                        final int sdt = rider.getInt("sdt");
                        // edt is optional and defaults to 0.
                        final int edt = rider.hasKey("edt") ? rider.getInt("edt") : 0;

                        final boolean finalIsHeatMap = isHeatMap;
                        TLHelper.DailyRideEventsCB cbDaily = new TLHelper.DailyRideEventsCB() {
                            @Override
                            public void onSuccess(List<TimelineEventsModel> families) {
                                // An empty result leaves rd unchanged.
                                if (families.size() == 0)
                                    return;
                                for (TimelineEventsModel family : families) {
                                    rd.fillDeviceRideData(
                                            windowArr,
                                            family,
                                            sectionDiffMins,
                                            finalIsHeatMap,
                                            isWireless);
                                }
                            }
                        };
                        // vid, sdt and edt come from the ride map; sdt and missing vid are read
                        // without hasKey checks.
                        Module.tlHelper.getDailyRideEvents(vid, sdt, edt, cbDaily);
                    }
                }
            }
            // Other vehicles without any point of a ride get no setOptions.
            if(vehCap.equalsIgnoreCase("ao") || rd.ll.size() > 0)
                setOptions(configMap,cb);
        }
    }
    /**
     * Jumps playback to a slider index; setting prevIdx too keeps the next step from counting the
     * distance up to here twice, and refreshStats recomputes totals from leftIdx.
     */
    void updateThumbPos(final int currIdx){
        this.currIdx=currIdx;
        this.prevIdx=currIdx;
        refreshStats();
    }
    /**
     * Sets a new playback range and the extent for the closing animation, then moves the A and B
     * markers to the range ends in rd.ll.
     */
    void updateThumbPos(final int leftIdx,final int rightIdx,final Dal.RideData rdBounds){
        this.leftIdx = leftIdx;
        this.rightIdx = rightIdx;
        this.rdBounds = rdBounds;
        updateThumbPositions();
    }
    private void updateThumbPositions(){
        // Marker updates are posted to the main looper, as Google Maps objects must be changed on
        // the main thread; the indices are read when the runnable runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                markerA.setPosition(rd.ll.get(leftIdx));
                markerB.setPosition(rd.ll.get(rightIdx));
            }
        });
    }
    /**
     * Needs at least one point in rd.ll, since it reads the first and last. Totals come from
     * section sums, and a short ride shortens playback: 30 s of sections gives playbackDurationMS
     * 30000 instead of the 48000 default.
     */
    void setOptions(final ReadableMap configMap, final PlaybackBaseCB cb) {
        ReadableArray rides = configMap.getArray("rides");
        leftIdx = 0;
        rightIdx = rd.ll.size() - 1;
        double totalDist = 0;long totalDur = 0;
        for(int i=0;i<rd.sections.size();i++){
            totalDur += rd.sections.get(i).dur;//seconds
            totalDist += rd.sections.get(i).dst;//meters
        }
        totalDistance = totalDist;totalDuration =totalDur;
        if(targetPlaybackDurationMS > totalDuration * 1000)
            playbackDurationMS = totalDuration * 1000;//ms
        else
            playbackDurationMS = targetPlaybackDurationMS;
        if (rides != null) {
            int i = 0;
            for (Dal.SectionStructure section : rd.sections) {
                // The selected range includes the first point of the next section so the
                // polyline stays continuous.
                int end = ((i + section.count) < rd.ll.size()) ? (i + section.count + 1) : (i + section.count);

                // Color.parseColor throws IllegalArgumentException on an unparseable string. In
                // heat map mode a section with a speed window uses that window's colour instead.
                String hexColor = (configMap.hasKey("polylineColor")) ? configMap.getString("polylineColor") :"#00A8E2";
                if (rd.isHeatMap && section.window!=null)
                {
                    hexColor = section.window.color;
                }
                addSpan(rd.ll.subList(i, end), Color.parseColor(hexColor));
                i += section.count;
            }
        }
        markerA = Helper.addMarker(googleMap, rd.ll.get(0), 0, null);
        markerB = Helper.addMarker(googleMap, rd.ll.get(rd.ll.size() - 1), 0, null);
        // If "a" or "b" is absent, the whole markers map configures that marker. With markers
        // {key:"x"} both markers are stored under "x", and B, put second, wins.
        ReadableMap markers = (configMap.hasKey("markers")) ? configMap.getMap("markers") : new WritableNativeMap();
        if (markers != null)
        {
            ReadableMap mka = (markers.hasKey("a")) ? markers.getMap("a") : markers;
            ReadableMap mkb = (markers.hasKey("b")) ? markers.getMap("b") : markers;
            if (mka != null)
            {
                pbmarkers.put(mka.getString("key"), markerA);
                Helper.setMarkerOpts(markerA, mka, this, mContext, true);
            }
            if (mkb != null)
            {
                pbmarkers.put(mkb.getString("key"), markerB);
                Helper.setMarkerOpts(markerB, mkb, this, mContext, true);
            }
        }
        // The moving marker starts on the laVal point for isVehOptimiser rides and on the tpsVal
        // point otherwise; "mwc" must be present in the config.
        mwc = new AnimatedMMWC(mContext,
                googleMap,
                configMap.getMap("mwc"),
                16,
                0,
                (configMap.hasKey("isVehOptimiser")
                        && configMap.getBoolean("isVehOptimiser"))?
                        rd.ll.get((int) rd.laVal.getIndex()):
                        rd.ll.get((int) rd.tpsVal.getIndex()),
                0,
                0.1f,
                this
        );
        pbmarkers.put(configMap.getMap("mwc").getMap("mcfg").getString("key"), mwc.getMarker());
        // Kept for startPlayback, which fits the camera to it before computing zoom limits.
        selectionBounds = new LatLngBounds(new LatLng(rd.minLat, rd.minLng), new LatLng(rd.maxLat, rd.maxLng));
        setCameraUpdate(
                rd.minLat,
                rd.minLng,
                rd.maxLat,
                rd.maxLng,
                1050,
                new AnimCB() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFinish() {

                    }
                }
        );
        // Called last, so the client only sees rd once polylines, markers and mwc exist.
        cb.baseInitDone(rd);
    }
    /**
     * An unknown key passes a null marker on to the helper.
     */
    void showMarkerInfoWindow(String markerKey, ReadableMap config) {
        Helper.configureMarkerInfoWindow(googleMap, pbmarkers.get(markerKey), config, mContext);
    }
    void updateMapMotionState(boolean shouldMoveMap) {
        this.shouldMoveMap = shouldMoveMap;
    }
    /**
     * The client is stored even when the call returns early. A second call while PLAYING changes
     * nothing else.
     */
    void startPlayback(PLAYBACK_CLIENT playbackClient) {
        this.playbackClient = playbackClient;
        if (mwc == null || playbackState == PLAYBACK_STATE.PLAYING)
            return;
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (wl == null)
        {
            wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                    "com.brabenia::wake lock tag");
        }
        // The timed acquire lets the lock expire 10 s after the planned playback even if pause or
        // stop never comes.
        wl.acquire(playbackDurationMS + 10000);
        mwc.showInfoWindow(false);
        // Number of indices left to step over; a range of one point stops playback at once.
        int kMaxMarks = rightIdx - leftIdx;
        if (kMaxMarks > 0) {
            // Resuming keeps currIdx, the camera and the totals, and steps straight on without the
            // fly-in animation.
            if(playbackState == PLAYBACK_STATE.PAUSED)
            {
                playbackState = PLAYBACK_STATE.PLAYING;
                OnAnimationComplete();
                cb.playbackStarted();
                return;
            }
            mwc.showCircle(true);mwc.showMarker(true);
            playbackState = PLAYBACK_STATE.PLAYING;
            // The camera is fitted to the whole selection with 10 px padding only to read a base
            // zoom. A fitted zoom of 10 with zoomOffset 12 gives zoomLevel 13.46, maxZoom 17.46
            // and minZoom 12.46.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(selectionBounds, 10);
            googleMap.moveCamera(cu);//Default Zoom Level.
            zoomLevel = googleMap.getCameraPosition().zoom + (float)Math.sqrt(zoomOffset);
            maxZoom = zoomLevel+4;minZoom = zoomLevel-1;
            avgDistance = totalDistance / totalDuration; //m/s
            double diagonalZoomDist = RealmHelper.sphericalCosinus(selectionBounds.northeast.latitude, selectionBounds.northeast.longitude, selectionBounds.southwest.latitude, selectionBounds.southwest.longitude);
            // With 48000 ms, numSteps is 505; a range of 2000 indices is then paced for 505 steps,
            // and zoomDistance is the diagonal divided by 505.
            long numSteps = playbackDurationMS / kMinDelayMS;
            long calculatedSteps = (kMaxMarks <= numSteps) ? kMaxMarks : numSteps;
            zoomDistance = diagonalZoomDist / (calculatedSteps);
            // For 48000 ms over 1200 s and 12000 m, a step costs 40 ms per ride second or 4 ms per
            // metre. DISTANCE steps then cover about 24 m to reach 95 ms.
            delayMSPerSec = (double) playbackDurationMS / totalDuration;//totalDuration is in seconds
            delayMSPerMeter = playbackDurationMS / totalDistance;
            rotation = 0f;
            currIdx = leftIdx;prevIdx = leftIdx;curSecInfo = null;
            elapsedDuration = 0;elapsedDistance = 0;
            cb.playbackStarting();
            // Clearing startAnimateDone makes the first step fly the camera to the start; clearing
            // the stop flags lets a new playback run after an earlier stop.
            startAnimateDone=false;
            endAnimateDone=false;
            forceStopPlayback=false;
            OnAnimationComplete();
            return;
        }
        // Reached only when the range has no step to play.
        stopPlayback();
    }
    /**
     * Two-phase stop. A paused playback runs the closing animation now. A playing one only raises
     * forceStopPlayback, and the next step falls through to animateAndStopPlayback. That
     * animation's callback sets endAnimateDone and calls back here to reach the final branch.
     */
    void stopPlayback() {
        if (mwc == null)
            return;
        if(wl!=null && wl.isHeld())
            wl.release();
        if(!endAnimateDone){
            if(playbackState == PLAYBACK_STATE.PAUSED){
                animateAndStopPlayback();
                return;
            }
            forceStopPlayback=true;
            return;
        }
        else {
            // After a stop, the marker returns to the laVal point for isVehOptimiser rides and to
            // the tpsVal point otherwise, as DailyRide does with the slider. endAnimateDone stays
            // true until the next fresh start, so later calls come straight here.
            currIdx = (int) (isVehOptimiser ? rd.laVal.getIndex() : rd.tpsVal.getIndex());
            // Keeps the current camera zoom, tilt and bearing, and passes false where steps pass
            // shouldMoveMap.
            mwc.moveTo(googleMap.getCameraPosition().zoom,
                    googleMap.getCameraPosition().tilt,
                    rd.ll.get(currIdx),
                    false,
                    googleMap.getCameraPosition().bearing,
                    0.1,
                    kMinDelayMS,
                    false
            );
            // Recomputes totals for the reset index, so the client sees stats for that point
            // rather than the end of playback.
            refreshStats();
            mwc.resetMarker();
            playbackState = PLAYBACK_STATE.STOPPED;
            cb.playbackStopped();
        }
    }
    /**
     * OnAnimationComplete returns early while PAUSED, so stopping mwc ends the step loop until
     * startPlayback resumes it.
     */
    void pausePlayback(){
        if (mwc == null)
            return;
        if(wl!=null && wl.isHeld())
            wl.release();
        mwc.stop();
        playbackState = PLAYBACK_STATE.PAUSED;
        cb.playbackPaused();
    }
    void doDestroy() {
        // This may only set forceStopPlayback, so the state is set to STOPPED to keep later steps
        // from running after the fields below have been cleared.
        stopPlayback();
        playbackState = PLAYBACK_STATE.STOPPED;
        for (PolySpan span : polySpans) {
            span.clear();
        }
        polySpans.clear();

        if (mwc != null)
            mwc.clear();
        if (markerA != null)
            markerA.remove();
        if (markerB != null)
            markerB.remove();
        pbmarkers.clear();
        mwc=null;
        markerA=null;
        markerB=null;
        rd=null;
    }
    /**
     * One segment of points.size() - 1 edges, so the span draws every point in a single polyline.
     */
    private void addSpan(List<LatLng> points, int color) {
        PolySpan span = new PolySpan(points);
        span.setSegments(Collections.singletonList(new Segment(points.size() - 1, color, false)));
        polySpans.add(span);
    }
    /**
     * Despite their names, left and right hold latitudes and left2 and right2 longitudes. An
     * animationTime of 0 moves the camera without animating.
     */
    void setCameraUpdate(double minLat, double minLng, double maxLat, double maxLng, int animationTime, AnimCB cb)
    {
        double latDiff = Math.abs(maxLat - minLat);
        double lngDiff = Math.abs(maxLng - minLng);
        double left = minLat - latDiff * MAP_PADDING * MAP_PADDING_VERTICAL_MIN;
        double right = maxLat + latDiff * MAP_PADDING * MAP_PADDING_VERTICAL_MAX;
        Double left2 = minLng - lngDiff * MAP_PADDING;
        Double right2 = maxLng + lngDiff * MAP_PADDING;
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(left, left2));builder.include(new LatLng(right, right2));
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
        move(cameraUpdate, animationTime, cb);
    }
    /**
     * Cancels a running camera animation first, so only one animation's callback drives what
     * follows.
     */
    private void stopMove()
    {
        if (isAnimating)
            googleMap.stopAnimation();
        isAnimating = false;
    }
    /**
     * Any animation in progress is stopped before the new update is applied.
     */
    private void move(CameraUpdate cu, int animationTime, final AnimCB animCB)
    {
        if (googleMap == null)
            return;
        stopMove();
        if(animationTime == 0)
            googleMap.moveCamera(cu);
        else
        {
            isAnimating = true;
            googleMap.animateCamera(cu, animationTime, new GoogleMap.CancelableCallback()
            {
                @Override
                public void onFinish()
                {
                    isAnimating = false;
                    animCB.onFinish();
                }
                @Override
                public void onCancel()
                {
                    isAnimating = false;
                    animCB.onCancel();
                }
            });
        }
    }
    /**
     * Zooms out over 700 ms to the rdBounds extent, or the whole ride. Both finish and cancel set
     * endAnimateDone and re-enter stopPlayback, so an interrupted animation still ends playback.
     */
    private void animateAndStopPlayback(){
        Dal.RideData rdCamera = (rdBounds!=null)?rdBounds:rd;

        setCameraUpdate(
                rdCamera.minLat,
                rdCamera.minLng,
                rdCamera.maxLat,
                rdCamera.maxLng,
                700,
                new AnimCB() {
                    @Override
                    public void onCancel() {
                        endAnimateDone = true;
                        stopPlayback();
                    }
                    @Override
                    public void onFinish() {
                        endAnimateDone = true;
                        stopPlayback();
                    }
                }
        );
    }
    interface AnimCB {
        void onCancel();
        void onFinish();
    }
    /**
     * Runs each time the marker's move completes; every step schedules the next through
     * mwc.moveTo, and the loop ends when this returns without moving.
     */
    @Override
    public void OnAnimationComplete() {
        if(playbackState != PLAYBACK_STATE.PLAYING || isSliderActive)
            return;

        // Past rightIdx or after a forced stop, control goes to the closing animation at the end
        // of this method.
        if (currIdx < rightIdx && !forceStopPlayback) {
            LatLng latLng = rd.ll.get(currIdx);
            // First step only: flies to the start point at tilt 60 and bearing 0 over 1.8 s.
            // Either callback reports playbackStarted and re-enters, now with startAnimateDone
            // set, to take real steps.
            if(!startAnimateDone) {
                CameraPosition position = new CameraPosition(latLng, zoomLevel, 60, 0);
                move(CameraUpdateFactory.newCameraPosition(position),
                        1800,//1.8 seconds
                        new AnimCB() {
                            @Override
                            public void onCancel() {
                                cb.playbackStarted();
                                OnAnimationComplete();
                            }
                            @Override
                            public void onFinish() {
                                cb.playbackStarted();
                                OnAnimationComplete();
                            }
                        });
                startAnimateDone=true;
                return;
            }
            //ASSUMES WE ARE GOING FORWARDS OR STOP HERE
            boolean isHighPeriod = false;
            double localDistance = 0;int delayOffset = 0; long localDuration = 0;
            // With 4 ms per metre and points 10 m apart, the loop takes three points (30 m, 120
            // ms) and stops, and the step carries a 120 ms delay.
            if (ps == PlaybackStrategy.DISTANCE) {
                // sphericalCosinus is given in metres; advance until the delay reaches kMinDelayMS
                while (delayOffset < kMinDelayMS && currIdx < rightIdx) {
                    LatLng nextLatLng = rd.ll.get(++currIdx);
                    localDistance += RealmHelper.sphericalCosinus(nextLatLng.latitude, nextLatLng.longitude, latLng.latitude, latLng.longitude);
                    delayOffset = (int) (delayMSPerMeter * localDistance);
                    latLng = nextLatLng;
                }
                // Adopts the map's current zoom when it is inside the window from startPlayback;
                // otherwise the previous zoomLevel is kept.
                double finalZoom = googleMap.getCameraPosition().zoom;
                if ((finalZoom >= minZoom && finalZoom <= maxZoom))
                    zoomLevel = (float) finalZoom;
                isHighPeriod = (localDistance >= 1);
            } else {
                // Timestamps and speeds are indexed within the section, at currIdx minus
                // section.startIndex.
                Helper.SecInfo secInfo = Helper.getSecInfo(rd,currIdx);
                Dal.SectionStructure section = rd.sections.get(secInfo.secIdx);
                int nextSectionEnd = section.startIndex + section.count - 1;

                // On a section's last point the step moves one index into the next section.
                // nextSectionEnd still holds the old end, so the loop below does not run:
                // startIndex 0, count 10 gives end 9, and currIdx 9 becomes 10 with delayOffset 0.
                if(currIdx >= nextSectionEnd){
                    currIdx ++;
                    secInfo = Helper.getSecInfo(rd,currIdx);
                    section = rd.sections.get(secInfo.secIdx);
                }

                while (delayOffset < kMinDelayMS && currIdx < nextSectionEnd && currIdx < rightIdx) {
                    currIdx ++;
                    long current = section.ts.get(currIdx-section.startIndex);
                    long previous = section.ts.get((currIdx-1)-section.startIndex);
                    long duration = current - previous;
                    LatLng nextLatLng = rd.ll.get(currIdx);

                    //Detect if the car is sitting still to avoid redundant duration.
                    if(!rd.timelineBreaksEc.contains(currIdx) && (!isWireless || ((section.spd.get(currIdx-1-section.startIndex) >= 1) &&
                            (section.spd.get(currIdx-section.startIndex) >= 1))))
                        localDuration += duration;

                    localDistance += RealmHelper.sphericalCosinus(nextLatLng.latitude, nextLatLng.longitude, latLng.latitude, latLng.longitude);
                    // At 40 ms per ride second, 3 counted seconds give a 120 ms delay, ending the
                    // loop.
                    delayOffset = (int) (delayMSPerSec * localDuration);
                    latLng = nextLatLng;
                }
                // A step shorter than the per-step diagonal zooms in and a longer one zooms out,
                // at 0.00019 per metre: zoomDistance 50 and localDistance 30 add 0.0038.
                double finalZoom = googleMap.getCameraPosition().zoom + (zoomDistance - localDistance) * 0.00019f;
                if ((finalZoom >= minZoom && finalZoom <= maxZoom))
                    zoomLevel = (float) finalZoom;
                // Double division: zero distance over zero duration gives NaN, which is not high;
                // positive distance over zero gives infinity, which is.
                double driverSpeed = (localDistance * 3.6) / (localDuration);// m/s to km/h;
                isHighPeriod = (driverSpeed >= 10);
            }
            // The bearing turns 1.2 degrees per step and wraps at 360.
            rotation = (googleMap.getCameraPosition().bearing + 1.2f) % 360;

            //refresh.
            Helper.SecInfo nextSecInfo = Helper.getSecInfo(rd,currIdx);
            if(!(curSecInfo == null || currIdx <= prevIdx)) {
                // Within one section, eidx is the in-section index, so duration sums timestamp
                // gaps between the old and new eidx and skips break points.
                if (nextSecInfo.secIdx == curSecInfo.secIdx) // we are on the same section.
                {
                    Dal.SectionStructure section = rd.sections.get(nextSecInfo.secIdx);
                    for (int a = curSecInfo.eidx + 1; a <= nextSecInfo.eidx; a++) {
                        long localDur = section.ts.get(a) - section.ts.get(a - 1);
                        if(!rd.timelineBreaksEc.contains(section.startIndex+a)) {
                            if(!isWireless){
                                elapsedDuration += localDur;
                            }
                            else if((section.spd.get(a-1) >=1 &&
                                    (section.spd.get(a) >=1 || a==section.spd.size()-1)) )//Last point valid
                                elapsedDuration += localDur;
                        }

                    }
                    //Calculate according to prev and currIdx.
                    for (int a = prevIdx+1; a <= currIdx; a++) {
                        double localDist = calculateDistance(a - 1, a);
                        if(!rd.timelineBreaksEc.contains(a))
                            elapsedDistance += localDist;
                    }
                } else {// we are on a different section.
                    //calculate for the previous section.
                    Dal.SectionStructure section = rd.sections.get(curSecInfo.secIdx);
                    //complete calculations from currPrev-leftover-prev.
                    if((section.count-curSecInfo.eidx) > 1) {
                        //DISTANCE.
                        for (int a = prevIdx+1; a <= prevIdx+((section.count-1)-curSecInfo.eidx); a++)
                        {
                            double localDist = calculateDistance(a - 1, a);
                            if(!rd.timelineBreaksEc.contains(a))
                                elapsedDistance += localDist;
                        }
                        for (int a = curSecInfo.eidx+1; a < section.count; a++)
                        {
                            long localDur = section.ts.get(a) - section.ts.get(a - 1);
                            if(!rd.timelineBreaksEc.contains(section.startIndex+a))
                                elapsedDuration += localDur;
                        }
                    }
                    //add all elapsed for skipped Sections from curr+1 to next.
                    for (int a = curSecInfo.secIdx+1; a < nextSecInfo.secIdx; a++) {
                        Dal.SectionStructure skipSection = rd.sections.get(a);
                        elapsedDistance += skipSection.dst;
                        elapsedDuration += skipSection.dur;
                    }
                    Dal.SectionStructure currSection = rd.sections.get(nextSecInfo.secIdx);
                    // An eidx of 0 means the new section's first point, so no distance or duration
                    // within it is added yet.
                    if(nextSecInfo.eidx !=0){
                        //DISTANCE.
                        for (int a = (currIdx-nextSecInfo.eidx)+1; a <= currIdx; a++)
                        {
                            double localDist = calculateDistance(a - 1, a);
                            if(!rd.timelineBreaksEc.contains(a))
                                elapsedDistance += localDist;
                        }
                        for (int a = 1; a <= nextSecInfo.eidx; a++)
                        {
                            long localDur = currSection.ts.get(a) - currSection.ts.get(a - 1);
                            if(!rd.timelineBreaksEc.contains(currSection.startIndex+a))
                                elapsedDuration += localDur;
                        }
                    }
                }
            }
            // Stored before moving so the next step counts from here; the marker moves with tilt
            // 90 and the step's delay.
            curSecInfo = nextSecInfo;
            mwc.moveTo(zoomLevel, 90, latLng, isHighPeriod, rotation, 0.1f, delayOffset, shouldMoveMap);
            prevIdx = currIdx;
            cb.onAnimationComplete(currIdx);
            // The reported speed is the new section's speed value at the reached point.
            cb.onStatsRefresh(rd.sections.get(nextSecInfo.secIdx).spd.get(nextSecInfo.eidx), elapsedDistance, elapsedDuration);
            return;
        }
        animateAndStopPlayback();
    }
    /**
     * Recomputes elapsed distance and duration from leftIdx to currIdx, and resets curSecInfo so
     * later steps add to these totals.
     */
    private void refreshStats()
    {
        Helper.RideStats stats = Helper.CalculateRideStats(rd,leftIdx,currIdx,-1);
        elapsedDistance = (float)stats.edist.dst;
        elapsedDuration = stats.edist.dur;
        curSecInfo = Helper.getSecInfo(rd,currIdx);
        cb.onStatsRefresh((float)stats.edist.espd,elapsedDistance,elapsedDuration);
    }
    /**
     * Sums the edge distances from start to end; equal indices give 0, and callers pass
     * neighbours, so it measures one edge.
     */
    private float calculateDistance(int start,int end) {
        float distance = 0;
        for (int a = start; a <= (end - 1); a++) {
            distance += RealmHelper.sphericalCosinus(
                    rd.ll.get(a + 1).latitude,
                    rd.ll.get(a + 1).longitude,
                    rd.ll.get(a).latitude,
                    rd.ll.get(a).longitude
            );
        }
        return distance;
    }

}
