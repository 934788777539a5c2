/*
 * Holds static helpers for a map screen. They compute ride statistics over index ranges of
 * sectioned ride data, and they build and style Google Maps markers, circles and info windows from
 * React Native option maps. CalculateRideStats runs getRideStatInfo once per valid pair of its
 * three indices. setMarkerOpts reads options through getMarkerOpts, then fetches the icon with
 * loadImgFroURI, which uses Fresco for URIs and drawable resources for other names. Vehicle icons
 * are first redrawn into a badge by getRoundedCornerBitmap. Interpolation helpers and
 * TypeEvaluators blend positions, rotations and camera states, and AnimatedObject feeds per-frame
 * fractions from Choreographer to a subclass's renderNextFrame.
 */
package com.brabenia.maps;

import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.brabenia.R;
import com.brabenia.db.Dal;
import com.brabenia.db.RealmHelper;
import com.caverock.androidsvg.SVG;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gartavia.schemas.Event;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper  {
    private static final String TAG = DailyRide.class.getCanonicalName();
    /**
     * Locates one point of a ride: secIdx is the section that holds it and eidx is its position
     * inside that section. Both stay -1 when the point is not found.
     */
    static class SecInfo {
        int eidx = -1;
        int secIdx = -1;
    }
    /**
     * Walks the sections and keeps a running offset equal to the point count before section i. It
     * stops at the first section whose end passes idx. For example, with section counts 5 and 3
     * and idx 6, section 0 ends at 5, which is not past 6, so the offset becomes 5. Section 1 ends
     * at 8, which is past 6, giving secIdx 1 and eidx 1. If idx is at or beyond the total count,
     * the result keeps both fields at -1.
     */
    public static SecInfo getSecInfo(Dal.RideData rd, int idx) {
        SecInfo oRet = new SecInfo();

        int offset=0;
        for (int i=0; i < rd.sections.size(); i++) {
            Dal.SectionStructure s = rd.sections.get(i);

            if (s.count + offset > idx) {
                oRet.eidx = (idx - offset);
                oRet.secIdx = i;
                break;
            }
            offset += s.count;
        }
        return oRet;
    }
    /**
     * Holds the statistics for one index range. dst is the summed distance and dur the summed
     * duration. avgspd is dst*3.6/dur. sspd and espd are the point speeds at the range's first and
     * last index, and tps is the highest speed seen.
     */
    static class RidesStatInfo {
        double dst;
        long dur;
        double avgspd;
        double sspd;
        double espd;
        double tps;
    }

    /**
     * Holds statistics for three ranges: tdist for eC1 to eC3, edist for eC1 to eC2 and rdist for
     * eC2 to eC3. A field stays null when its range was rejected.
     */
    static class RideStats {
        RidesStatInfo edist;
        RidesStatInfo rdist;
        RidesStatInfo tdist;
    }
    /**
     * Adds up distance, duration and peak speed between the global point indices sIdx and eIdx,
     * both inclusive. The first loop finds the sections that hold the two end points. The second
     * loop takes stored totals for whole sections and walks the points of the sections that the
     * range cuts.
     */
    private static RidesStatInfo getRideStatInfo (Dal.RideData rd, int sIdx, int eIdx) {

        RidesStatInfo rsi = new RidesStatInfo();
        double dst = 0;
        long dur = 0;
        double firstTS=0;
        double lastTS=0;
        double maxTps = -1;
        double maxAng = -1;
        double sspd=0;
        double espd=0;
        int spos=-1;
        int epos=-1;

        // sIdx and eIdx may fall in the same section, and then one iteration sets both spos and
        // epos. If eIdx lies past the last section, epos stays -1 and the second loop never runs.
        // The result then has zero distance and a tps of -1.
        for (int i=0, offset = 0; i < rd.sections.size(); i++) {
            Dal.SectionStructure s = rd.sections.get(i);
            if (spos==-1) {
            if (s.count + offset > sIdx) {
                sspd = s.spd.get((sIdx-offset)).floatValue();
                spos = i;
            }
            }
            if (spos >=0) {
            if (s.count + offset > eIdx) {
                espd = s.spd.get((eIdx-offset)).floatValue();
                epos = i;
                break;
            }
            }


            offset += rd.sections.get(i).count;

        }
        // Sections lying fully inside [sIdx, eIdx] use their precomputed totals;
        // sections cut by sIdx or eIdx are recalculated point by point.
        Dal.RideData lBounds = new Dal.RideData();
        // sIdx is reused as a cursor. After each section it points to the first index not yet
        // counted, so for the next section the startIndex test asks whether the range begins
        // exactly where that section starts.
        for (int sidx=spos; sidx <= epos; sidx++) {
            Dal.SectionStructure s = rd.sections.get(sidx);
            // An empty section has no timestamps to read, and skipping it leaves the cursor where
            // it is.
            if (s.count==0) continue;
                if (s.startIndex != sIdx || s.startIndex + s.count - 1 > eIdx) {
                Event event = null;
                long sectionFirstTS = 0;

                // Clamps the walk to the part of the section that lies inside the requested range.
                int first = Math.max(s.startIndex, sIdx);
                int last = Math.min(s.startIndex + s.count - 1, eIdx);

                for (int pos = first; pos <= last; pos++) {
                    // Two index spaces are in play: pos is global and indexes rd.ll, while idx is
                    // local and indexes the section's ts, spd and ang lists.
                    int idx = pos - s.startIndex;

                    LatLng ll = rd.ll.get(pos);
                    lBounds.doBounds(ll.latitude, ll.longitude);
                    long ts = s.ts.get(idx);
                    float spd = s.spd.get(idx).floatValue();
                    float ang = s.ang.get(idx).floatValue();

                    // The first point of each cut section only seeds the previous-point event.
                    // Distance comes from pairs inside one section and time from the cut's span,
                    // so the step across a section boundary is never counted.
                    if (event == null) {
                        sectionFirstTS = ts;
                        event = new Event();
                    } else {
                        // Gives the distance from the previous point of this cut, read from the
                        // event, to the current point.
                        double delta = RealmHelper.sphericalCosinus(ll.latitude, ll.longitude, event.getLat(), event.getLng());
                        // In heat-map data every step counts, with no speed or time-gap filter.
                        if (rd.isHeatMap) {
                            dst += delta;
                        } else {
                            long tdelta = ts - event.getTs();
                            // The factor 3.6 turns meters per second into kilometers per hour,
                            // assuming distances in meters and timestamps in seconds, which
                            // matches the avgspd formula below.
                            double spdd = (delta / tdelta) * 3.6;

                            // Steps ending on a timelineEc point add distance only when their
                            // speed lies strictly between 5 and 250.
                            if (rd.timelineEc.contains(pos)) {
                                if (spdd > 5 && spdd < 250) {
                                    dst += delta;
                                }
                            } else if (!rd.timelineEc.contains(pos) && tdelta < rd.sectionDiffMins * 60L || rd.isWireless) {
                                dst += delta;
                            }
                        }
                    }
                    event.setLat(ll.latitude);
                    event.setLng(ll.longitude);
                    event.setTs(ts);
                    // The peak speed is taken over every point of the cut, including the seeding
                    // first point.
                    if (maxTps < spd) {
                        maxTps = spd;
                    }

                    if (maxAng < ang) {
                        maxAng = ang;
                    }
                }
                if (firstTS==0) {
                    firstTS = sectionFirstTS;
                }
                if (event != null) {
                    lastTS = event.getTs();
                }
                // Without a heat map, duration is the cut's first-to-last span, as in the stored
                // section totals.
                if (!rd.isHeatMap) {
                    dur += lastTS-sectionFirstTS;
                }
                // Moves the cursor to just past the cut, so the next section is checked for full
                // inclusion against its own start.
                sIdx = last + 1;
            } else {
                // For a whole section, its stored bounding box, distance, duration, peak speed and
                // angle are used without touching its points.
                lBounds.doBounds(s.minLat, s.minLng);
                lBounds.doBounds(s.maxLat, s.maxLng);

                dst += s.dst;
                dur += s.dur;
                if (maxTps < s.tps) {
                    maxTps = s.tps;
                }

                if (maxAng < s.mang) {
                    maxAng = s.mang;
                }
                sIdx += s.count;
                if (firstTS==0) {
                    firstTS = s.ts.get(0);
                }
                lastTS = s.ts.get(s.ts.size()-1);


            }
        }
        rsi.sspd = sspd;
        rsi.espd = espd;
        rsi.tps = maxTps;
        rsi.dst = dst;
        rsi.dur=dur;
        // With zero duration, avgspd keeps its default of 0 and no division by zero takes place.
        // For example, 1000 m over 200 s gives 18.
        if (dur > 0) {
            rsi.avgspd = dst*3.6/dur;
        }
        return rsi;
    }
    /**
     * Treats eC1, eC2 and eC3 as point indices where a negative value means unset. Each range is
     * computed only when its own test passes. For example, eC1 0, eC2 -1 and eC3 50 fill only
     * tdist. b3 also needs eC3 to be strictly after eC2.
     */
    public static RideStats CalculateRideStats(Dal.RideData rd, int eC1, int eC2, int eC3) {
        RideStats rs = new RideStats();
        boolean err = false;

        boolean b1 = eC1 >= 0 && eC3 > 0;
        boolean b2 = eC1 >= 0 && eC2 >=0;
        boolean b3 = eC2 >= 0 && eC3 > eC2;
        // err is set only when all three tests fail, and then every field of the returned
        // RideStats stays null.
        if (!b1 & !b2 & !b3) {
            err = true;
        }
        if (!err) {
            if (b1) {
                rs.tdist = getRideStatInfo(rd, eC1, eC3);
            }
            if (b2) {
                rs.edist = getRideStatInfo(rd, eC1, eC2);
            }
            if (b3) {
                rs.rdist = getRideStatInfo(rd, eC2, eC3);
            }
        }
        return rs;
    }
    interface RideStatsCB {
        public void OnStats(RideStats rs);
    }
    /**
     * With a handler, the computation and the callback both run later on that handler's thread.
     * Without one, they run at once on the calling thread before this method returns.
     */
    public static void CalculateRideStats(Dal.RideData rd, int eC1, int eC2, int eC3, RideStatsCB cb, Handler handler) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cb.OnStats(CalculateRideStats(rd,eC1,eC2,eC3));
                }
            });
        } else {
            cb.OnStats(CalculateRideStats(rd,eC1,eC2,eC3));
        }
    }
    static class MarkerWithCirlceState {
        LatLng position;
        CameraPosition cp;
        double radius;
        float rotation;
    }
    /**
     * The default anchor (0.5, 1.0) puts the bottom center of the icon on the marker position, and
     * flat markers turn with the map.
     */
    static class MarkerOpts {
        float x = 0.5f;
        float y = 1.0f;
        String uri = null;
        boolean flat = true;
    }
    static class CircleOpts {
        /**
         * The int 0x000000 has an alpha of zero, so the default fill is fully transparent.
         */
        int fillColor = 0x000000;
        float zIndex = 0;
        boolean clickable = false;
        float strokeWidth = 10;
        int strokeColor = Color.BLACK;
    }
    /**
     * Blends a radius in a straight line. For example, 10 to 30 at fraction 0.25 gives 15.
     */
    final static TypeEvaluator<Double> kRadiusEvaluator = new TypeEvaluator<Double>() {
        @Override
        public Double evaluate(float fraction, Double startValue, Double endValue) {
            return startValue + fraction * (endValue-startValue);
        }
    };
    /**
     * Turns the short way around the circle. From 350 to 10, delta is 340, and 340/180 truncates
     * to 1, adding 360, so du is 20. At fraction 0.5 the angle is 360 % 360 = 0. The result is
     * kept in [0, 360).
     */
    final static TypeEvaluator<Float> kRotationEvaluator = new TypeEvaluator<Float>() {
        @Override
        public Float evaluate(float fraction, Float startValue, Float endValue) {
            float delta = startValue - endValue;
            float du = endValue - startValue + (int) (delta)/180 * 360;
            float rotation = (startValue + du*fraction)%360;
            return rotation < 0 ? rotation + 360 : rotation;
        }
    };
    /**
     * Blends latitude and longitude separately in a straight line. Going from longitude 179 to
     * -179, the path passes through 0.
     */
    final static TypeEvaluator<LatLng> kLatLngEvaluator = new TypeEvaluator<LatLng>() {
        @Override
        public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
            double lat = startValue.latitude + (endValue.latitude-startValue.latitude)*fraction;
            double lon = startValue.longitude + (endValue.longitude-startValue.longitude)*fraction;
            return new LatLng(lat, lon);
        }
    };
    /**
     * Draws the SVG into a new ARGB bitmap of exactly width by height pixels. A blurred black
     * rectangle is drawn first, inset 55 from the left and right, 60 from the top and 25 from the
     * bottom, so the image appears to cast a shadow.
     */
    public static BitmapDescriptor getBitmapFromSVGString(String svg, int width, int height) {
    try {
        // Load SVG from string
        SVG svgImage = SVG.getFromString(svg);

        // Set width and height in pixels
        svgImage.setDocumentWidth(width);
        svgImage.setDocumentHeight(height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        //draw shadow
        Paint shadowPaint = new Paint();
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setMaskFilter(new BlurMaskFilter(20, BlurMaskFilter.Blur.NORMAL));
        canvas.drawRect(55, 60, width-55, height-25, shadowPaint);

        // Render the SVG on top of the shadow
        svgImage.renderToCanvas(canvas);

        // Create a Bitmap descriptor for the Google Maps marker
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    } catch (Exception e) {
        e.printStackTrace();
        // Any failure in parsing or drawing is printed, and the method returns null instead of
        // throwing.
        return null;
    }
}
    /**
     * The rotation is normalized to [0, 360) before use. When scr is given it is rendered as a 100
     * by 200 SVG icon.
     */
    public static Marker addMarker(GoogleMap map, LatLng ll, float rotation, String scr) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(ll);
        markerOptions.rotation(fixRotation(rotation));
        if (scr != null) {
            markerOptions.icon(getBitmapFromSVGString(scr,100, 200));
        }
        Marker marker = map.addMarker(markerOptions);
        // The marker is created hidden, so the caller must make it visible, for example through
        // setMarkerOpts with visible set to true.
        marker.setVisible(false);
        return marker;
    }
    /**
     * A radius of zero or below becomes 0.1 m, so the circle still exists. Unlike addMarker, the
     * circle is shown at once.
     */
    static Circle addCircle(GoogleMap map, LatLng ll, double radius) {
        if (radius <= 0) radius = 0.1;
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(ll);
        circleOptions.radius(radius);
        Circle circle = map.addCircle(circleOptions);
        circle.setVisible(true);
        return circle;
    }
    /**
     * Java's % keeps the sign of the dividend, so negatives are shifted up. For example, -30 gives
     * 330 and 725 gives 5.
     */
    static float fixRotation(float r1) {
        float r = r1 % 360;
        return r < 0 ? r + 360 : r;
    }

    /**
     * Treats a context as unusable when it is null or lacks resources or a configuration.
     */
    private static boolean contextHasBug(Context context) {
        return context == null ||
                 context.getResources() == null ||
                 context.getResources().getConfiguration() == null;
    }

    /**
     * Prefers the app context's current activity. If that is unusable but themedContext is fine,
     * themedContext is kept. Otherwise the themed context's activity is tried, then its
     * application context. If every candidate fails, themedContext is returned anyway.
     */
    static Context getNonBuggyContext(ThemedReactContext themedContext, ReactApplicationContext appContext) {
        Context superContext = themedContext;
        if (!contextHasBug(appContext.getCurrentActivity())) {
            superContext = appContext.getCurrentActivity();
        } else if (contextHasBug(themedContext)) {
            // we have the bug! let's try to find a better context to use
            if (!contextHasBug(themedContext.getCurrentActivity())) {
                superContext = themedContext.getCurrentActivity();
            } else if (!contextHasBug(themedContext.getApplicationContext())) {
                superContext = themedContext.getApplicationContext();
            }
        }
        return superContext;
    }

    /**
     * The adapter is set on the whole map, so it serves every marker on it, and each one is drawn
     * from this same info map and context. The marker's window is then opened right away.
     */
    static void configureMarkerInfoWindow(GoogleMap map, Marker marker, ReadableMap info, Context context) {
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker shownMarker) {
                // getInfoWindow always returns a full view, so the map does not use these
                // contents.
                return null;
            }
            @Override
            public View getInfoWindow (Marker shownMarker){
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.marker_info_window, null);
                // Set background color and text color for the text views
                View infoWindowLayout = v.findViewById(R.id.infoWindow);


                // The same color tints both the window body and the pointer view under it when
                // that view exists.
                if (info.hasKey("bgColor")) {
                    infoWindowLayout.getBackground().setTint(Color.parseColor(info.getString("bgColor")));
                    View invertedTriangleView = v.findViewById(R.id.invertedTriangle);
                    if (invertedTriangleView != null) {
                        invertedTriangleView.getBackground().setTint(Color.parseColor(info.getString("bgColor")));
                    }

                }
                TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                TextView tvSnippet = (TextView) v.findViewById(R.id.tvSnippet);

                // The arrow is tinted with titleColor, so showing the arrow also needs that key.
                if (info.hasKey("showArrow") && info.getBoolean("showArrow")) {
                    ImageView iv = (ImageView) v.findViewById(R.id.arrowIcon);
                    Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.right_arrow );
                    if (drawable != null) {
                        drawable.setTint(Color.parseColor(info.getString("titleColor")));
                        iv.setImageDrawable(drawable);
                    }
                    iv.setVisibility(View.VISIBLE);
                }

                if (!info.hasKey("title")) {
                    tvTitle.setVisibility(View.GONE);
                } else {
                    tvTitle.setText(info.getString("title"));
                }

                if (!info.hasKey("snippet")) {
                    tvSnippet.setVisibility(View.GONE);
                } else {
                    tvSnippet.setText(info.getString("snippet"));
                }
                // titleColor and snippetColor are read without a hasKey check, so the info map
                // must carry both. Color.parseColor throws for a string it cannot read.
                tvTitle.setTextColor(Color.parseColor(info.getString("titleColor")));
                tvSnippet.setTextColor(Color.parseColor(info.getString("snippetColor")));
                tvTitle.setTextSize(14);
                tvSnippet.setTextSize(14);
                return v;
            }

        });

        // The anchor sets where the window attaches on the marker icon: half its width across and
        // 30% of its height down.
        marker.setInfoWindowAnchor(0.5f,0.3f);
        if (!marker.isInfoWindowShown()) {
            marker.showInfoWindow();
        }
    }

    interface AnimatorCB {
        void renderNextFrame(double fraction);
    }

    /**
     * Runs an animation of a given length on Choreographer frames and passes each frame's fraction
     * in [0, 1] to renderNextFrame. init must be called before start. Choreographer.getInstance
     * belongs to the calling thread's Looper, so frames arrive on that thread.
     */
    abstract static class AnimatedObject implements Choreographer.FrameCallback, AnimatorCB {
        private Choreographer choreographer = null;
        private double preferredFrameRate;
        private double fraction = 0;
        private boolean isAnimating = false;
        private double animationDuration;
        private double startTS;

        /**
         * Later calls are ignored once a Choreographer is held, so the first frame rate passed in
         * is kept.
         */
        void init(int frameRate) {
            if (choreographer != null) return;
            preferredFrameRate = frameRate;
            choreographer = Choreographer.getInstance();

        }
        /**
         * Removes the pending frame callback only while an animation is running. Calling it when
         * idle does nothing harmful.
         */
        void stop() {
            if (isAnimating) {
                choreographer.removeFrameCallback(this);
            }
            isAnimating = false;
        }
        /**
         * Takes the duration in milliseconds and cancels any running animation first. A duration
         * of 0 renders the end state at once, without waiting for a frame. For example, 500 is
         * stored as 0.5 seconds.
         */
        void start(int duration) {
            stop();

            if (duration==0) {
                renderNextFrame(1.0);
                return;
            }
            animationDuration = duration / 1000.0;
            fraction=0;
            isAnimating = true;
            startTS = System.nanoTime() / 1000000000.0;
            choreographer.postFrameCallback(this);
        }

        @Override
        public void doFrame(long frameTimeNanos) {
            // this method is called back by Choreographer
            double curr = System.nanoTime() / 1000000000.0;
            fraction = (curr - startTS)/animationDuration;

            // The last frame is always rendered with exactly 1.0, and no further callback is
            // posted, so the animation ends by itself.
            if (fraction >= 1) {
                fraction = 1;
                isAnimating = false;
                renderNextFrame(1.0);
            } else {
                renderNextFrame(fraction);
                choreographer.postFrameCallback(this);
            }
        }
    };
    /**
     * Every property is written, so a key missing from co resets that property to the CircleOpts
     * default. A null map leaves the circle untouched.
     */
    static void setCirlceOpts(Circle c, ReadableMap co) {
        if (co == null) return;
        CircleOpts ooo = Helper.getCircleOpts(co);
        c.setZIndex(ooo.zIndex);
        c.setFillColor(ooo.fillColor);

        c.setClickable(ooo.clickable);
        c.setStrokeColor(ooo.strokeColor);
        c.setStrokeWidth(ooo.strokeWidth);
    }
    /**
     * Applies the anchor and flatness, stores the icon name in the tag, and loads the icon. The
     * marker is shown only when visible is true and a loaded icon or the vehicle shortcut is used.
     */
    public static void setMarkerOpts(Marker m, ReadableMap o, Object callerContext, Context context, boolean visible) {
        if (o == null) {
            return;
        }
        MarkerOpts opts = getMarkerOpts(o);
        m.setFlat(opts.flat);
        m.setAnchor(opts.x, opts.y);
        // The tag becomes a JSONObject with iconName and, when present, key, so later code can
        // tell which icon the marker carries.
        if (o.hasKey("iconName")) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("iconName", o.getString("iconName"));
                if (o.hasKey("key")) {
                    jsonObject.put("key", o.getString("key"));
                }
                m.setTag(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // visible vehicle icon without a PNG image: no image to load
        if (o.hasKey("isVehIc") && o.getBoolean("isVehIc") && o.hasKey("isVehPng") && !o.getBoolean("isVehPng") && visible) {
            m.setVisible(true);
            return;
        }
        // Vehicle icons without a PNG also reach this point when visible is false. For http,
        // https, file and asset URIs the callback runs later. A failed Fresco load never calls it,
        // so the marker keeps its previous icon and visibility.
        loadImgFroURI(callerContext, context, new ImgLoaderCB() {
            @Override
            public void onImage(Bitmap bmp) {
                // A vehicle bitmap is redrawn as a 100 by 100 badge on an iconColor background. It
                // is made upright and non-flat with rotation 0, so it does not turn with the map.
                if (bmp != null && o.hasKey("isVehIc") && o.getBoolean("isVehIc")) {
                    Bitmap image = getRoundedCornerBitmap(bmp,100, 100, 50, 12,
                                    o.getString("iconColor"), 2, "#aaaaaa");
                    m.setIcon(BitmapDescriptorFactory.fromBitmap(image));
                    m.setFlat(false);
                    m.setRotation(0);

                } else {
                    // With no bitmap, from a null uri or a failed decode, the marker falls back to
                    // the standard map pin.
                    m.setIcon(bmp!=null?BitmapDescriptorFactory.fromBitmap(bmp):BitmapDescriptorFactory.defaultMarker());
                }
                if (visible) {
                    m.setVisible(true);
                }
            }
        }, opts.uri);
    }
    /**
     * Draws the bitmap inside a rounded, bordered card with a pointer below it. paddingBottom pads
     * all four sides, and the output is one extra paddingBottom taller for the pointer. For the
     * call with 100, 100, 50, 12 and border 2, the card is 124 by 124 and the output is 124 by
     * 136.
     */
    private static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int newWidth, int newHeight, int cornerRadius, int paddingBottom, String bgColor, int borderWidth, String borderColor) {

        // Calculate new width and height with padding
       int newWidthWithPadding =  newWidth+2*paddingBottom;
       int newHeightWithPadding =  newHeight+2*paddingBottom;

        // Create a new Bitmap with the desired width and height
        Bitmap scaledBitmap =  Bitmap.createScaledBitmap(bitmap, newWidthWithPadding, newHeightWithPadding, false);
        Bitmap output = Bitmap.createBitmap(newWidthWithPadding, newHeight+paddingBottom+2*paddingBottom, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Create a new Paint object and set the anti-aliasing flag
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The shader maps the scaled bitmap from the canvas origin. The image rectangle therefore
        // shows only the middle of the 124 by 124 scaled image (pixels 14 to 110 in the example)
        // rather than shrinking it to fit.
        paint.setShader(new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        // Create a new Paint object for the rounded rect and set the anti-aliasing flag
        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setColor(Color.parseColor(bgColor)); // Set the background color here

        // Create a new Paint object for the border and set the anti-aliasing flag and border color
        Paint borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.parseColor(borderColor)); // Set the border color here
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth); // Set the border width here

        // Draw a rounded rectangle behind the bitmap with the specified background color and the specified border width and color
        canvas.drawRoundRect(new RectF(borderWidth/2f, borderWidth/2f, newWidthWithPadding-borderWidth/2f, newHeightWithPadding-borderWidth/2f), cornerRadius+paddingBottom+borderWidth/2f, cornerRadius+paddingBottom+borderWidth/2f, borderPaint);
        canvas.drawRoundRect(new RectF(borderWidth, borderWidth, newWidthWithPadding-borderWidth, newHeightWithPadding-borderWidth), cornerRadius+paddingBottom, cornerRadius+paddingBottom, paint2);

        // Draw the rounded corners on the bitmap
        canvas.drawRoundRect(new RectF(paddingBottom+borderWidth, paddingBottom+borderWidth, newWidth+paddingBottom-borderWidth, newHeight+paddingBottom-borderWidth), cornerRadius, cornerRadius, paint);

        // Draw the triangle on top of the bottom padding area
        Paint trianglePaint = new Paint();
        trianglePaint.setColor(Color.parseColor(bgColor)); // Set the triangle color to the same color as the background
        Path trianglePath = new Path();
        // In the example the midpoint is 62 and the base is at y 112. The pointer runs from (38,
        // 112) and (86, 112) down to the tip at (62, 136), the bottom edge of the output,
        // overlapping the card's lower edge.
        float triangleXMidPoint = output.getWidth()/ 2f;
        float triangleYHeight = newHeight + paddingBottom;
        trianglePath.moveTo(triangleXMidPoint, triangleYHeight+2*paddingBottom);
        trianglePath.lineTo(triangleXMidPoint-2*paddingBottom, triangleYHeight);
        trianglePath.lineTo(triangleXMidPoint+2*paddingBottom, triangleYHeight);
        trianglePath.close();
        canvas.drawPath(trianglePath, trianglePaint);

        // Return the output bitmap
        return output;
    }


    /**
     * Fills only the keys present and keeps the MarkerOpts defaults for the rest. A null map
     * returns the defaults unchanged.
     */
    static MarkerOpts getMarkerOpts(ReadableMap markerOption) {
        MarkerOpts mOptions = new MarkerOpts();

        if (markerOption == null) return mOptions;
        if (markerOption.hasKey("x")) {
            mOptions.x = (float) markerOption.getDouble("x");
        }
        if (markerOption.hasKey("y")) {
            mOptions.y = (float) markerOption.getDouble("y");
        }
        if (markerOption.hasKey("uri")) {
            mOptions.uri = markerOption.getString("uri");
        }
        if (markerOption.hasKey("flat")) {
            mOptions.flat = markerOption.getBoolean("flat");
        }
        return mOptions;
    }

    /**
     * Color strings go through Color.parseColor, which accepts forms such as #RRGGBB and #AARRGGBB
     * and throws IllegalArgumentException for anything it cannot read.
     */
    static CircleOpts getCircleOpts(ReadableMap circleOpts) {
        CircleOpts co = new CircleOpts();
        if (circleOpts == null) return co;
        if (circleOpts.hasKey("zIndex")) {
            co.zIndex = (float) circleOpts.getDouble("zIndex");
        }
        if (circleOpts.hasKey("strokeWidth")) {
            co.strokeWidth = (float) circleOpts.getDouble("strokeWidth");
        }
        if (circleOpts.hasKey("fillColor")) {
            co.fillColor = Color.parseColor(circleOpts.getString("fillColor"));
        }
        if (circleOpts.hasKey("strokeColor")) {
            co.strokeColor =  Color.parseColor(circleOpts.getString("strokeColor"));
        }
        if (circleOpts.hasKey("clickable")) {
            co.clickable =  circleOpts.getBoolean("clickable");
        }
        return co;
    }

    static double interpolateLineard(double f, double a, double b) {
        return a + f * (b - a);
    }
    static float interpolateLinearf(float f, float a, float b) {
        return a + f * (b - a);
    }
    /**
     * Blends two camera states at fraction f. Target, tilt and zoom move in a straight line, while
     * bearing takes the shorter turn through interpolateRotation.
     */
    static CameraPosition interpolateCameraPosition(double f, CameraPosition a, CameraPosition b) {
        CameraPosition cp = CameraPosition.builder()
                .target(interpolatePosition(f, a.target, b.target))
                .tilt(interpolateLinearf((float)f, a.tilt, b.tilt))
                .bearing(interpolateRotation((float)f, a.bearing, b.bearing))
                .zoom(interpolateLinearf((float)f, a.zoom, b.zoom))
                .build();
        return cp;
    }
    static LatLng interpolatePosition(double f, LatLng a, LatLng b) {
        return new LatLng(
                interpolateLineard(f, a.latitude, b.latitude),
                interpolateLineard(f, a.longitude, b.longitude));
    }

    /**
     * Uses the same short-way rule as kRotationEvaluator. For r1 350 and r2 10, r3 is -340 + 360 =
     * 20, and f 0.5 gives 0. The int cast comes before the division, so the correction is a whole
     * number of turns.
     */
    static float interpolateRotation(float f, float r1, float r2) {
        float r3 = r2 - r1 + (int) (r1 - r2) / 180 * 360;
        float rotation = (r1 + r3 * f) % 360;
        return rotation < 0 ? rotation + 360 : rotation;
    }

    /**
     * Raising f to a power shapes the progress. With power 2 and f 0.5, progress is 0.25, so the
     * value starts slowly and speeds up.
     */
    static float interpolateExpf(float f, float power, float startValue, float endValue) {
        float progressValue = (float) Math.pow(f, power);
        return startValue + progressValue * (endValue - startValue);
    }
    /**
     * Returns the initial great-circle bearing from begin to end, in degrees clockwise from north
     * within [0, 360). For example, from (0, 0) to (0, 1) y is sin 1° and x is 0, giving 90.
     */
    static float getBearing(LatLng begin, LatLng end) {
        double lon = toRad(end.longitude - begin.longitude);
        double lat1 = toRad(begin.latitude);
        double lat2 = toRad(end.latitude);
        double y = Math.sin(lon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(lon);
        return (float) ((toDeg(Math.atan2(y, x)) + 360.0) % 360.0);
    }
    private static double toRad(double deg) {
        return deg * Math.PI / 180.0;
    }
    private static double toDeg(double rad) {
        return rad * 180.0 / Math.PI;
    }
    interface ImgLoaderCB  {
        public void onImage(Bitmap img);
    }
    /**
     * A null name calls back at once with null. http, https, file and asset URIs load
     * asynchronously through Fresco. Any other string is looked up as a drawable resource name in
     * the app package and decoded on the calling thread.
     */
    static void loadImgFroURI(Object callerContext, Context context, ImgLoaderCB cb, String crName) {
        if (crName ==null) {
            cb.onImage(null);
            return;
        }
        // http(s), file and asset URIs are loaded through Fresco; anything else is a drawable resource name
        if (crName.startsWith("http://") || crName.startsWith("https://") || crName.startsWith("file://") || crName.startsWith("asset://")) {
            final ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(crName))
                    .build();
            // The holder exists only to drive the controller without a view. Both listener
            // outcomes call onDetach to release it.
            DraweeHolder holder = DraweeHolder.create(new GenericDraweeHierarchyBuilder(context.getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setFadeDuration(0)
                    .build(), context);
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest);
            AbstractDraweeController controller = controllerBuilder
                    .setControllerListener(new BaseControllerListener<ImageInfo>() {
                        // This field starts its own decoded-image fetch for the same request when
                        // the listener is built. The bitmap is read from that fetch, not from the
                        // controller.
                        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, callerContext);

                        // A failed load only releases the fetch and the holder; cb is not called.
                        @Override
                        public void onFailure(String id, Throwable throwable) {
                            dataSource.close();
                            holder.onDetach();
                        }

                        @Override
                        public void onFinalImageSet(String id, final ImageInfo imageInfo, Animatable animatable) {
                            Bitmap image = null;
                            CloseableReference<CloseableImage> imageReference = null;
                            try {
                                // If this fetch has no result yet, image stays null and cb
                                // receives null.
                                imageReference = dataSource.getResult();
                                if (imageReference != null) {
                                    CloseableImage closeableImage = imageReference.get();
                                    // Only static bitmaps are copied. Animated or other image
                                    // types leave image null.
                                    if (closeableImage != null && closeableImage instanceof CloseableStaticBitmap) {
                                        CloseableStaticBitmap closeableStaticBitmap = (CloseableStaticBitmap) closeableImage;
                                        Bitmap bitmap = closeableStaticBitmap.getUnderlyingBitmap();
                                        if (bitmap != null) {
                                            // copy, since the underlying bitmap is released when the reference is closed
                                            image = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();                            } finally {
                                CloseableReference.closeSafely(imageReference);
                                dataSource.close();
                                holder.onDetach();
                            }
                            cb.onImage(image);
                        }
                    })
                    .setOldController(holder.getController())
                    .build();
            // Attaching the holder before setting the controller makes the controller start its
            // request as soon as it is set.
            holder.onAttach();
            holder.setController(controller);
        } else {

            int resId = context.getResources().getIdentifier(crName, "drawable", context.getPackageName());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inScaled false, the resource is decoded at its stored pixel size, without
            // density scaling.
            options.inScaled = false;
            Bitmap mm = BitmapFactory.decodeResource(context.getResources(), resId, options);
            cb.onImage(mm);
        }

    }


    /**
     * Turns a region given as a center plus full spans into bounds. For example, latitude 10 with
     * latitudeDelta 2 gives a south edge of 9 and a north edge of 11. All four keys are read
     * without hasKey checks.
     */
    static CameraUpdate getCameraUpdate(ReadableMap map) {
        double lat =  map.getDouble("latitude");
        double lng = map.getDouble("longitude");

        // lngDelta holds the latitudeDelta value and lotLtade holds the longitudeDelta value. Half
        // of each span is applied on either side of the center.
        double lngDelta = map.getDouble("latitudeDelta");
        double lotLtade = map.getDouble("longitudeDelta");

        double lat1 = lat - lngDelta/2;
        double lng1 = lng - lotLtade/2;
        double lat2 = lat + lngDelta/2;
        double lng2 = lng + lotLtade/2;
        LatLng southwest = new LatLng(lat1, lng1);
        LatLng northeast = new LatLng(lat2, lng2);

        LatLngBounds bounds = new LatLngBounds(southwest, northeast);

        // A padding of 0 fits the bounds to the map view's edges with no margin.
        return CameraUpdateFactory.newLatLngBounds(bounds, 0);
    }
}
