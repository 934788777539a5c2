/*
 * Plays back one recorded ride on a map inside a React Native view, keeps a range slider and four
 * text views in step with it, and reports stats, bounds and playback state to JavaScript as
 * "onCustomEvent" messages. init builds a PlaybackBase, and only its baseInitDone callback
 * supplies the ride data and runs _init, which wires the slider, text views, first stats and map
 * touch handling. A change to the slider range recolours the polyline spans on the calling thread,
 * then totals the selected stretch on the worker handler and posts view and camera updates back to
 * the main thread. dailyRD, currIdx and the stored range and span indices are shared by these
 * paths, and the slider handlers rely on dailyRD being set first.
 */
package com.brabenia.maps;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.brabenia.db.Dal;
import com.brabenia.db.RealmHelper;
import com.brabenia.slider.SliderView;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.views.text.ReactTextView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.gartavia.schemas.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class DailyRide implements SliderView.SliderListener {
    private static final String TAG = "com.brabenia.maps." + DailyRide.class.getSimpleName();
    private static final int kMinDelayMS = 95;
    private final Handler workerHandler;
    private final Handler mainHandler;
    private final RNMapView mapView;
    /**
     * Playback engine for the current ride, replaced on every init and destroyed in doDestroy.
     */
    private PlaybackBase pb;
    /**
     * Null until PlaybackBase reports baseInitDone; the range handler and setAttrMarker return
     * early while it is null.
     */
    private Dal.RideData dailyRD;
    private SliderView slider = null;
    /**
     * Filled by position in the "tv.handles" array: 0 shows the speed passed to changeSimpleView,
     * 1 the distance divided by 1000, 2 the derived average speed, 3 the clock time of the point
     * at currIdx.
     */
    private ReactTextView cSpdView = null, dstView = null, aSpdView = null, timeView = null;
    /**
     * Upper clamp applied to both speeds before they are shown.
     */
    private int SPEED_CAP = 250;
    /**
     * Colour of the selected polyline when the ride is not a heat map or a section has no window;
     * rideData "polylineColor" overrides it.
     */
    private String polylineColor = "#00A8E2";
    /**
     * 12-hour clock with an AM/PM marker, used for timeView.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss a");
    /**
     * currIdx is the marker's index into dailyRD.ll; it is also the point changeSimpleView reads
     * the clock time from.
     */
    private int currIdx = 0, prevIdx = 0, dropIndexFactor = 0;
    private int delayMS = 1000;
    private int eventDropRate = 0;
    public enum RIDE_ATTRIBUTE {TOPSPEED, LEANANGLE}
    /**
     * Last range sent by the slider, compared to decide whether to emit SELSEG, and the span
     * indices holding its start and end, which carry over when a new edge is not found in any
     * span.
     */
    private int pleft, pright, plseg, prseg;
    private Helper.SecInfo curSecInfo;

    /**
     * The worker handler runs the selection-stats loop; mainHandler is bound to the main looper so
     * view and camera updates can be posted back from that loop.
     */
    DailyRide(RNMapView mapView, Handler workerHandler) {
        this.mapView = mapView;
        this.workerHandler = workerHandler;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Detaching the listener stops slider callbacks, and clearing dailyRD makes the range handler
     * and setAttrMarker return early, so init can call this before rebuilding.
     */
    void doDestroy() {
        if (slider != null) slider.setSliderListener(null);
        slider = null;
        if (pb != null) pb.doDestroy();
        dailyRD = null;
    }

    /**
     * Wraps a state string under key "a" in an onCustomEvent message.
     */
    private void sendToJS(String data) {
        WritableMap writableMap = new WritableNativeMap();
        writableMap.putString("a", data);
        mapView.sendToJS("onCustomEvent", writableMap);
    }

    /**
     * Setup is split in two: the PlaybackBase is built here, and _init runs only after
     * baseInitDone hands back the ride data, so nothing that reads dailyRD works before then.
     */
    void init(final SliderView slider, final ReadableMap rideData, final NativeViewHierarchyManager nvhm) {
        doDestroy();
        if (rideData.hasKey("polylineColor"))
            polylineColor = rideData.getString("polylineColor");
        // Picks which stored index the marker returns to when playback stops: the lean-angle index
        // when true, otherwise the top-speed index.
        boolean isVehOptimiser = rideData.hasKey("isVehOptimiser") && rideData.getBoolean("isVehOptimiser");
        pb = new PlaybackBase(mapView.getContext(), mapView.map, rideData, new PlaybackBase.PlaybackBaseCB() {
            @Override
            public void onStatsRefresh(float espd, float dst, double dur) {
                changeSimpleView(espd, dst, dur);
            }

            @Override
            public void onAnimationComplete(int currIdx) {
                // Records the index reached by an animation step and moves the slider's M thumb to
                // it.
                DailyRide.this.currIdx = currIdx;
                DailyRide.this.slider.setMThumbOnTrack(currIdx);
            }

            @Override
            public void playbackStarting() {
                // Thumbs are disabled while playback runs and enabled again in playbackStopped.
                DailyRide.this.slider.setThumbsEnabled(false);
            }

            @Override
            public void playbackStarted() {
                sendToJS("PLAYBACK_STARTED");
            }

            @Override
            public void playbackPaused() {
                sendToJS("PLAYBACK_PAUSED");
            }

            @Override
            public void playbackStopped() {
                // The range handler's worker loop rewrites laVal and tpsVal to the maxima of the
                // current selection, so a stop parks the marker on the selection's peak point.
                currIdx = isVehOptimiser ? (Integer) dailyRD.laVal.getIndex() : (Integer) dailyRD.tpsVal.getIndex();

                // The slider can be cleared by doDestroy before a late stop callback arrives.
                if (DailyRide.this.slider != null) {
                    DailyRide.this.slider.setThumbsEnabled(true);
                    DailyRide.this.slider.setMThumbOnTrack(currIdx);
                }
                sendToJS("PLAYBACK_STOPPED");
            }

            @Override
            public void baseInitDone(Dal.RideData sdt) {
                // Stored before _init, because _init and everything it calls read dailyRD.
                dailyRD = sdt;
                _init(slider, rideData, nvhm);
            }
        });
    }

    /**
     * Configures the slider from rideData "sliderConfig", passing the last point index ll.size() -
     * 1 for both of the other two bounds, so the initial selection reaches the end of the ride.
     */
    private void _init(final SliderView slider, ReadableMap rideData, NativeViewHierarchyManager nvhm) {
        this.slider = slider;
        slider.setSliderListener(this);
        boolean isVehOptimiser = rideData.hasKey("isVehOptimiser") && rideData.getBoolean("isVehOptimiser");
        ReadableMap sliderConfig = rideData.getMap("sliderConfig");
        slider.configure((float) sliderConfig.getDouble("min"),
                dailyRD.ll.size() - 1, (float) sliderConfig.getDouble("left"),
                dailyRD.ll.size() - 1, sliderConfig.getInt("uthresh"));

        // Starts the marker on the stored top-speed or lean-angle index; initTextViews reads
        // currIdx, so it must be set first.
        currIdx = isVehOptimiser ? (Integer) dailyRD.laVal.getIndex() : (Integer) dailyRD.tpsVal.getIndex();
        slider.setMThumbOnTrack(currIdx);

        initTextViews(rideData, nvhm);
        setInitStats(dailyRD);

        // Sends the whole ride's bounding box before any selection narrows it.
        sendCamerBounds(dailyRD.minLat, dailyRD.minLng, dailyRD.maxLat, dailyRD.maxLng);
        // Down and pointer-down tell PlaybackBase the map is being touched (false); up, cancel and
        // pointer-up report it released (true); returning false leaves the event to the map.
        mapView.registerCallBack(new RNMapView.RNMapCallBack() {
            @Override
            public boolean OnTouch(MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        pb.updateMapMotionState(false);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        pb.updateMapMotionState(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        pb.updateMapMotionState(true);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Styles each view named in "tv.handles" with the size, colour and font asset from "tv.style",
     * keeping the first four by position. Size is dp turned into rounded pixels: 14 at density
     * 2.75 gives 38.5 + 0.5 = 39 px. It then shows the stats from point 0 to the resting index.
     */
    private void initTextViews(ReadableMap rideData, NativeViewHierarchyManager nvhm) {
        ReadableMap tv = rideData.getMap("tv");
        ReadableArray handles = tv.getArray("handles");
        ReadableMap style = tv.getMap("style");
        int fontSize = style.getInt("size");
        int fontColor = Color.parseColor(style.getString("color"));
        String font = style.getString("font");

        for (int i = 0; i < handles.size(); i++) {
            ReactTextView v = ((ReactTextView) nvhm.resolveView(handles.getInt(i)));

            if (i == 0)
                cSpdView = v;
            else if (i == 1)
                dstView = v;
            else if (i == 2)
                aSpdView = v;
            else if (i == 3)
                timeView = v;
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (int) (fontSize * mapView.getContext().getResources().getDisplayMetrics().density + 0.5f));
            v.setTextColor(fontColor);
            v.setTypeface(Typeface.createFromAsset(mapView.getContext().getAssets(), font));
        }

        boolean isVehOptimiser = rideData.hasKey("isVehOptimiser") && rideData.getBoolean("isVehOptimiser");
        int currIdx2 = isVehOptimiser ? (Integer) dailyRD.laVal.getIndex() : (Integer) dailyRD.tpsVal.getIndex();
        Helper.RideStats rideStats = Helper.CalculateRideStats(dailyRD, 0, currIdx2, -1);
        curSecInfo = Helper.getSecInfo(dailyRD, currIdx);
        changeSimpleView((float) rideStats.edist.espd, (float) rideStats.edist.dst, rideStats.edist.dur);
    }

    /**
     * Builds the whole-ride STATS event: maximum top speed and angle, summed duration, distance
     * and running time, and a sample-weighted average speed. Sections with average 40 over 10
     * samples and 60 over 30 give (400 + 1800) / 40 = 55. With no speed samples cnt is 0 and the
     * double division yields NaN.
     */
    private void setInitStats(Dal.RideData rd) {
        WritableMap wm = new WritableNativeMap();
        WritableArray ecArr = new WritableNativeArray();
        double mtps = 0, dur = 0, dst = 0, avs = 0, mang = 0, runningTime = 0;
        // Start and end times come from the first timestamp of the first section and the last of
        // the last, so both must be non-empty.
        double sdt = rd.sections.get(0).ts.get(0);
        Dal.SectionStructure ss = rd.sections.get(rd.sections.size() - 1);
        double edt = ss.ts.get(ss.ts.size() - 1);
        int cnt = 0;
        for (int i = 0; i < rd.sections.size(); i++) {
            ss = rd.sections.get(i);
            if (mtps < ss.tps) mtps = ss.tps;
            if (mang < ss.mang) mang = ss.mang;
            dur += ss.dur;
            dst += ss.dst;
            runningTime += ss.runningTime;
            avs += ss.avs * ss.spd.size();
            cnt += ss.spd.size();
        }
        for (Integer i : rd.timelineBreaksEc) {
            ecArr.pushInt(i);
        }
        // ecArr is the break indices followed by the total point count as a final entry.
        ecArr.pushInt(rd.ll.size());
        wm.putDouble("dur", dur);
        wm.putDouble("dst", dst);
        wm.putDouble("sdt", sdt);
        wm.putDouble("edt", edt);
        wm.putDouble("tps", mtps);
        wm.putDouble("mang", mang);
        wm.putArray("ecArr", ecArr);
        wm.putInt("ec", rd.ll.size());
        wm.putDouble("avs", avs / cnt);
        wm.putDouble("runningTime", runningTime);
        WritableMap wm2 = new WritableNativeMap();
        wm2.putString("a", "STATS");
        wm2.putMap("d", wm);
        mapView.sendToJS("onCustomEvent", wm2);
    }

    void showDailyRideMarkerInfoWindow(String s, ReadableMap ll) {
        pb.showMarkerInfoWindow(s, ll);
    }

    /**
     * Only the no-animation case moves the camera, keeping the current zoom, tilt and bearing and
     * centring on the point; the marker and circle are shown either way.
     */
    private void setMarkerC(int idx, boolean noAnim, boolean updateSlider, int animTime) {
        currIdx = idx;
        if (noAnim) {
            LatLng ll = dailyRD.ll.get(idx);
            pb.mwc.moveTo(mapView.map.getCameraPosition().zoom, mapView.map.getCameraPosition().tilt, ll, false, mapView.map.getCameraPosition().bearing, .1, animTime, noAnim);
        }
        pb.mwc.showMarker(true);
        pb.mwc.showCircle(true);
    }

    /**
     * Handles a two-thumb range change: calls flagged frmUI are ignored. It recolours every span,
     * emits SELSEG when the range moved, then totals the selection on the worker thread.
     */
    @Override
    public void onValueChange(int left, int right, final boolean frmUI) {
        if (frmUI) return;
        if (dailyRD == null) return;

        // A right edge within two points of the end snaps to the last point: with 500 points, 498
        // becomes 499.
        if (right >= dailyRD.ll.size() - 2) {
            right = dailyRD.ll.size() - 1;
        }
        if (left < 0) left = 0;

        // Converts slider units to point indices; 501 points over a full range of 250 gives a
        // factor of 2, so left 10 becomes start 20.
        float conversionFac = (dailyRD.ll.size() - 1) / slider.getFullRange();
        final int start = Math.round(left * conversionFac);
        final int end = Math.round(right * conversionFac);
        int plseg = this.plseg;
        int prseg = this.prseg;
        boolean foundStart = false;
        boolean foundEnd = false;

        // prevCount is the number of point steps before span i; each span covers ct1 steps. With
        // 10-point spans (ct1 9), start 12 and end 30: span 0 is grey; span 1 is 3 grey then 6
        // selected; span 2 is fully selected; span 3 is 3 selected then 6 grey (r = 9 - 3); span 4
        // is grey.
        int prevCount = 0;
        for (int i = 0; i < pb.polySpans.size(); i++) {
            PlaybackBase.PolySpan polySpan = pb.polySpans.get(i);
            int cntr = 0, ct1 = polySpan.points.size() - 1;

            // a span holding neither selection edge is drawn as a single segment
            boolean isOut;
            if (!foundStart && start < prevCount + ct1) {
                cntr = start - prevCount;
                foundStart = true;
                plseg = i;
                isOut = false;
            } else isOut = true;

            int r = 0;
            // r counts the steps in this span that lie after the end point.
            if (!foundEnd && end <= prevCount + ct1) {
                r = ct1 - (end - prevCount);
                prseg = i;
                foundEnd = true;
                isOut = false;
            }
            prevCount += ct1;
            List<PlaybackBase.Segment> segments = new ArrayList<>();
            // Sections are read by span index, so polySpans and sections must line up one to one.
            com.brabenia.db.Dal.SectionStructure ss = dailyRD.sections.get(i);
            String clr = dailyRD.isHeatMap && ss.window != null ? ss.window.color : polylineColor;
            if (isOut) {
                // An outside span is grey when it lies wholly before the start or wholly after the
                // end (both flags equal), and fully selected when it lies between them.
                if (foundStart == foundEnd) {
                    addLeftOutSpan(segments, i, ct1);
                } else {
                    addSelectedSegment(segments, i, ct1, clr);
                }
            } else {
                int clen = ct1 - (cntr + r);
                if (cntr > 0) {
                    addLeftOutSpan(segments, i, cntr);
                }
                if (clen > 0) {
                    addSelectedSegment(segments, i, clen, clr);
                }
                if (r > 0) addLeftOutSpan(segments, i, r);
            }
            polySpan.setSegments(segments);
        }

        // SELSEG goes to JS only when either edge changed.
        if (left != pleft || right != pright) {
            WritableArray wa = new WritableNativeArray();
            wa.pushInt(left);
            wa.pushInt(right);
            WritableMap wm1 = new WritableNativeMap();
            wm1.putString("a", "SELSEG");
            wm1.putArray("d", wa);
            mapView.sendToJS("onCustomEvent", wm1);
        }
        pleft = left;
        pright = right;
        this.plseg = plseg;
        this.prseg = prseg;
        // The worker visits only sections stt through ett, the spans found to hold the selection
        // edges.
        final int stt = plseg, ett = prseg;
        // Fully covered sections add their precomputed totals; others are walked point by point.
        // sIndex tracks the next unconsumed point. Sections with count 0 are skipped.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                int sIndex = start;
                Dal.RideData rdb = new Dal.RideData();
                double mtps = -1, dst = 0, mang = -1;
                double sdt = 0, edt = 0, avs = 0;
                long dur = 0, runningTime = 0;
                long differenceSec = 0;
                for (int i = stt; i <= ett; i++) {
                    Dal.SectionStructure ss0 = dailyRD.sections.get(i);
                    if (ss0.count == 0) continue;
                    // A section counts as whole only if it starts exactly at sIndex and ends by
                    // end; startIndex 20 and count 10 covers 20..29, so with sIndex 20 and end 40
                    // it is whole, but with sIndex 23 it is walked.
                    if (((ss0.startIndex == sIndex) && (ss0.startIndex + ss0.count - 1 <= end))) {
                        rdb.doBounds(ss0.minLat, ss0.minLng);
                        rdb.doBounds(ss0.maxLat, ss0.maxLng);
                        dst += ss0.dst;
                        dur += ss0.dur;
                        runningTime += ss0.runningTime;
                        if (mtps < ss0.tps) {
                            mtps = ss0.tps;
                            // Writes the selection's peak back into dailyRD, where playbackStopped
                            // and setAttrMarker read it.
                            dailyRD.tpsVal.setIndexAndSectionIndex(ss0.secTPIndex, i);
                        }

                        if (mang < ss0.mang) {
                            mang = ss0.mang;
                            dailyRD.laVal.setIndex(ss0.secLAIndex);
                        }

                        sIndex += ss0.count;
                        // Zero marks sdt as unset, so it is taken from the first section that
                        // contributes.
                        if (sdt == 0)
                            sdt = (ss0.ts.get(0));
                        edt = (ss0.ts.get(ss0.ts.size() - 1));
                    } else {
                        // section only partly selected: accumulate stats point by point
                        long preTs = 0;
                        Event prevPf = null;
                        double last_coordDistance = 0d;
                        // The walk is clipped to the overlap of this section with [sIndex, end].
                        int localStartIndex = Math.max(ss0.startIndex, sIndex);
                        int localEndIndex = Math.min((ss0.startIndex + ss0.count - 1), end);
                        long startTS = 0;
                        for (int j = localStartIndex; j <= localEndIndex; j++) {
                            int pos = j - ss0.startIndex;
                            LatLng la = dailyRD.ll.get(j);
                            rdb.doBounds(la.latitude, la.longitude);
                            Long pointTs = ss0.ts.get(pos);
                            long epoch_seconds = pointTs;
                            float spd = ss0.spd.get(pos);
                            float ang = ss0.ang.get(pos);
                            Event pf = prevPf;
                            if (pf == null) {
                                pf = new Event();
                                startTS = epoch_seconds;
                            } else {
                                // Distance over elapsed seconds times 3.6 gives the speed tested
                                // against 5 and 250, the same factor changeSimpleView uses for dst
                                // and dur. Equal timestamps make diff 0, and the double division
                                // then gives infinity or NaN, which fails that test.
                                double coordDistance = RealmHelper.sphericalCosinus(la.latitude, la.longitude, pf.getLat(), pf.getLng());
                                long diff = epoch_seconds - pf.getTs();
                                last_coordDistance = coordDistance / diff * 3.6;
                                long runDiff = 1;
                                // In a heat map, points listed in timelineEc are breaks: their
                                // distance counts only when the implied speed is between 5 and
                                // 250, no duration is added, and preTs restarts there. Other
                                // points count when the gap is under sectionDiffMins minutes, or
                                // always for wireless rides.
                                if (dailyRD.isHeatMap) {
                                    List<Integer> ec = dailyRD.timelineEc;
                                    if (ec.contains(j)) {
                                        if (last_coordDistance > 5d && last_coordDistance < 250)
                                            dst += coordDistance;
                                        preTs = epoch_seconds;
                                    } else if ((!dailyRD.timelineEc.contains(j) && diff < dailyRD.sectionDiffMins * 60L) || dailyRD.isWireless) {
                                        dst += coordDistance;
                                        dur += diff;
                                        // Running time grows by the time since the previous moving
                                        // point; for wireless rides only gaps within
                                        // sectionDiffMins minutes are taken, else the initial
                                        // runDiff of 1 stays.
                                        if (last_coordDistance > 5) {
                                            if (preTs != 0) {
                                                if (dailyRD.isWireless) {
                                                    long gap = epoch_seconds - preTs;
                                                    if (gap <= dailyRD.sectionDiffMins * 60L) runDiff = gap;
                                                } else
                                                    runDiff = (epoch_seconds - preTs);
                                            } else {
                                                runDiff = 0;
                                            }
                                        } else if (preTs != 0) {
                                            runDiff = (dailyRD.isWireless ? 0 : (epoch_seconds - preTs));
                                            // A slow point ends the moving run, so epoch_seconds
                                            // is zeroed and preTs becomes 0 on the next line.
                                            epoch_seconds = 0;
                                        } else {
                                            epoch_seconds = preTs;
                                            runDiff = 0;
                                        }
                                        runningTime += runDiff;
                                        preTs = epoch_seconds;
                                    }
                                } else {
                                    // Outside heat maps every step's distance counts, and running
                                    // time uses the recorded speed rather than the derived one.
                                    dst += coordDistance;
                                    if (spd > 5) {
                                        if (preTs != 0) {
                                            if (dailyRD.isWireless) {
                                                long gap = epoch_seconds - preTs;
                                                if (gap <= dailyRD.sectionDiffMins * 60L) runDiff = gap;
                                            } else
                                                runDiff = (epoch_seconds - preTs);
                                        } else {
                                            runDiff = 0;
                                        }
                                        preTs = epoch_seconds;
                                    } else if (preTs != 0) {
                                        runDiff = (dailyRD.isWireless ? 0 : (epoch_seconds - preTs));
                                        preTs = 0;
                                    } else {
                                        runDiff = 0;
                                    }
                                    runningTime += runDiff;
                                }
                            }
                            pf.setLat(la.latitude);
                            pf.setLng(la.longitude);
                            pf.setTs(pointTs);
                            prevPf = pf;
                            if (mtps < spd) {
                                dailyRD.tpsVal.setIndexAndSectionIndex(j, i);
                                mtps = spd;
                            }
                            if (mang < ang) {
                                dailyRD.laVal.setIndex(j);
                                mang = ang;
                            }
                        }
                        // sdt falls back to the first walked point when no earlier section set it.
                        if (sdt == 0) sdt = startTS;
                        if (prevPf != null) {
                            edt = (prevPf.getTs());
                        }

                        // Outside heat maps duration is the walked span's end minus start; for
                        // wireless rides the whole running dur, earlier sections included, is
                        // replaced by runningTime.
                        if (!dailyRD.isHeatMap) {
                            dur += (edt - startTS);
                        }
                        if (dailyRD.isWireless) {
                            dur = runningTime;
                        }
                        sIndex = localEndIndex + 1;
                    }
                    // The average is weighted by the section's full sample count even when the
                    // section is only partly selected; differenceSec 0 makes it NaN.
                    avs += ss0.avs * ss0.spd.size();
                    differenceSec += ss0.spd.size();
                }
                pb.totalDistance = dst;
                pb.totalDuration = dur;
                // Playback is capped at the selection's own length: target 30000 ms with dur 20 s
                // gives 20000 ms.
                if (pb.targetPlaybackDurationMS > dur * 1000) {
                    pb.playbackDurationMS = ((int) dur * 1000);
                } else pb.playbackDurationMS = pb.targetPlaybackDurationMS;
                WritableMap wm1 = new WritableNativeMap();
                wm1.putDouble("dur", dur);
                wm1.putDouble("dst", dst);
                wm1.putDouble("tps", mtps);
                wm1.putDouble("sdt", sdt);
                wm1.putDouble("edt", edt);
                wm1.putDouble("avs", avs / (double) differenceSec);
                wm1.putDouble("mang", mang);
                wm1.putDouble("runningTime", runningTime);

                WritableMap wm2 = new WritableNativeMap();
                wm2.putString("a", "STATS");
                wm2.putMap("d", wm1);
                mapView.sendToJS("onCustomEvent", wm2);
                // BOUNDS and selectionBounds use the box grown by doBounds over the selected
                // sections and points.
                sendCamerBounds(rdb.minLat, rdb.minLng, rdb.maxLat, rdb.maxLng);
                pb.selectionBounds = new LatLngBounds(new LatLng(rdb.minLat, rdb.minLng), new LatLng(rdb.maxLat, rdb.maxLng));

                // Stats run from the selection start to the current marker index and are shown
                // once the main thread picks up the post.
                final Helper.RideStats rideStats = Helper.CalculateRideStats(dailyRD, start, currIdx, -1);
                pb.updateThumbPos(start, end, rdb);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeSimpleView((float) rideStats.edist.espd, (float) rideStats.edist.dst, rideStats.edist.dur);
                        // Camera fitting runs on the main thread; both animation callbacks do
                        // nothing.
                        pb.setCameraUpdate(rdb.minLat, rdb.minLng, rdb.maxLat, rdb.maxLng, 250,
                                new PlaybackBase.AnimCB() {
                                    @Override
                                    public void onCancel() {

                                    }

                                    @Override
                                    public void onFinish() {

                                    }
                                });
                    }
                });
            }
        });
    }

    /**
     * Single-thumb move: the slider value is scaled to a point index, the marker jumps there
     * without animation, and PlaybackBase gets the new position; prevIdx equals that index after
     * setMarkerC.
     */
    @Override
    public void onValueChange(int value, boolean byUser) {
        int val = Math.round(value * ((dailyRD.ll.size() - 1) / slider.getFullRange()));
        setMarkerC(val, true, false, 100);
        prevIdx = currIdx;
        if (pb != null) {
            pb.updateThumbPos(prevIdx);
        }
    }

    /**
     * Only the middle thumb matters; releasing it while playback is PLAYING calls
     * OnAnimationComplete on PlaybackBase.
     */
    @Override
    public void onThumbTouch(boolean pressed, SliderView.THUMB_TYPE type) {
        if (type == SliderView.THUMB_TYPE.MIDDLE) {
            if (pb != null) {
                pb.isSliderActive = pressed;
                if (pb.playbackState == PlaybackBase.PLAYBACK_STATE.PLAYING && !pb.isSliderActive)
                    pb.OnAnimationComplete();
            }
        }
    }

    /**
     * Average speed is 3.6 * dst / dur, 12000 and 1800 giving 24.0, and both speeds are clamped to
     * SPEED_CAP. The clock time comes from the section holding currIdx: counts 10 and 15 with
     * currIdx 12 give offset 2 in the second section. The timestamp is in seconds, so it is
     * multiplied by 1000; a zero or unfound time leaves timeView unchanged.
     */
    private void changeSimpleView(float espd, float dst, double dur) {
        espd = espd > SPEED_CAP ? SPEED_CAP : espd;
        double aspd = dur > 0 ? 3.6f * dst / (double) dur : 0;
        aspd = aspd > SPEED_CAP ? SPEED_CAP : aspd;
        cSpdView.setText(String.format("%.1f", espd));
        dstView.setText(String.format("%.1f", dst / 1000));
        aSpdView.setText(String.format("%.1f", aspd));
        int prcount = 0;
        long startTime = 0;
        for (int i = 0; i < dailyRD.sections.size(); i++) {
            Dal.SectionStructure ss = dailyRD.sections.get(i);
            if (ss.count > currIdx - prcount) {
                startTime = ss.ts.get(currIdx - prcount);
                break;
            } else {
                prcount += ss.count;
            }
        }
        if (startTime != 0)
            timeView.setText(formatter.format(new Date(startTime * 1000)));
    }

    /**
     * Works only when there is no playback or it is STOPPED. attr equal to TOPSPEED's ordinal (0)
     * picks the top-speed index; any other value picks the lean-angle index. The index goes
     * through the single-thumb handler, then the M thumb is set to it.
     */
    void setAttrMarker(int attr) {
        if (pb != null && pb.playbackState != PlaybackBase.PLAYBACK_STATE.STOPPED) return;
        if (dailyRD == null) return;
        int index = attr == RIDE_ATTRIBUTE.TOPSPEED.ordinal() ? (Integer) dailyRD.tpsVal.getIndex() : (Integer) dailyRD.laVal.getIndex();
        onValueChange(index, true);
        slider.setMThumbOnTrack(index);
    }

    /**
     * Order sent is minLat, minLng, maxLat, maxLng.
     */
    private void sendCamerBounds(double minLat, double minLng, double maxLat, double maxLng) {
        WritableArray wa = new WritableNativeArray();
        wa.pushDouble(minLat);
        wa.pushDouble(minLng);
        wa.pushDouble(maxLat);
        wa.pushDouble(maxLng);

        WritableMap wm1 = new WritableNativeMap();
        wm1.putString("a", "BOUNDS");
        wm1.putArray("d", wa);
        mapView.sendToJS("onCustomEvent", wm1);
    }

    /**
     * stseg is the segment's length in point steps, and the flag marks it as outside the
     * selection.
     */
    private static void addSegment(List<PlaybackBase.Segment> segments, String onStr, int stseg, boolean lastOut1) {
        segments.add(new PlaybackBase.Segment(stseg, Color.parseColor(onStr), lastOut1));
    }

    private static void addLeftOutSpan(List<PlaybackBase.Segment> segments, int i, int stseg) {
        // Unselected sections alternate between a low-alpha and an opaque grey, so odd and even
        // sections differ.
        addSegment(segments, i % 2 == 1 ? "#33d3d3d3" : "#d3d3d3", stseg, true);
    }

    private static void addSelectedSegment(List<PlaybackBase.Segment> segments, int i, int stseg, String clr) {
        addSegment(segments, clr, stseg, false);
    }

    void pausePlayback() {
        if (pb == null) return;
        pb.pausePlayback();
    }

    /**
     * Starts only once the playback engine and its mwc exist and playback is not already PLAYING.
     */
    void startPlayback() {
        if (pb != null && pb.mwc != null && pb.playbackState != PlaybackBase.PLAYBACK_STATE.PLAYING)
            pb.startPlayback(PlaybackBase.PLAYBACK_CLIENT.DailyRide);
    }

    void stopPlayback() {
        if (pb == null) return;
        pb.stopPlayback();
    }
}
