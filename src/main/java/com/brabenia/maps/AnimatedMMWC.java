/*
 * Keeps a map marker and a circle at one shared position and animates both, with the camera,
 * toward a new target. moveTo records the current marker, circle and camera as start state a and
 * the requested values as target b, then starts the base animation, which calls renderNextFrame
 * with a fraction. Each frame interpolates position, radius, optional marker rotation and camera
 * between a and b. After clear stops the animation and nulls the map, moveTo, renderNextFrame and
 * the show methods return at once.
 */
package com.brabenia.maps;

import android.content.Context;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class AnimatedMMWC extends  Helper.AnimatedObject {
    private final Helper.MarkerWithCirlceState a,b;// a: animation start state, b: animation target state
    private final Circle cirlce;
    private final Marker marker;
    private final Context ctx;
    private final ReadableMap config;
    private final Callback cb;

    private static final int kMaxMarkerRotationAnimationDurationMS = 100;
    private boolean isMarkerRotationEnabled = false;
    private double markerRotationAnimationFactor = 1;

    private GoogleMap map;
    boolean moveMap = true;

    /**
     * Creates the circle and marker at pos and styles them from config. The camera snaps to pos
     * with the given bearing, tilt and zoom before init(60) prepares the animation.
     */
    AnimatedMMWC (Context ctx, final GoogleMap map, final ReadableMap config, float bearing, float tilt, LatLng pos, float zoom, double circleRadius, Callback cb) {
        this.ctx = ctx;
        this.cb = cb;
        this.map = map;
        this.cirlce = Helper.addCircle(map, pos, circleRadius);
        this.marker = Helper.addMarker(this.map,pos,zoom,null);
        applyConfig(config,true);
        this.config = config;
        this.a = new Helper.MarkerWithCirlceState();
        this.b = new Helper.MarkerWithCirlceState();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(pos,bearing,tilt,zoom)));
        init(60);
    }

    Marker getMarker() { return marker;}

    /**
     * The circle and the marker each take their own sub-map (ccfg, mcfg) when it is present.
     * Without it, a reset call passes the whole config and a non-reset call passes null.
     */
    void applyConfig(final ReadableMap newConfig, boolean reset) {
        Helper.setCirlceOpts(this.cirlce,
                newConfig.hasKey("ccfg") ? newConfig.getMap("ccfg") :
                        (reset ? newConfig : null));

        Helper.setMarkerOpts(this.marker,
                newConfig.hasKey("mcfg") ? newConfig.getMap("mcfg") :
                        (reset ? newConfig : null), this, ctx, true);

    }

    void clear() {
        stop();
        this.map = null;
        marker.remove();
        cirlce.remove();
    }

    public void showMarker(boolean show) {
        if (map == null) return;

        marker.setVisible(show);
    }

    public void showCircle(boolean show) {
        if (map == null) return;

        cirlce.setVisible(show);
    }

    void showInfoWindow(boolean show) {
        if(show)
            marker.showInfoWindow();
        else
            marker.hideInfoWindow();
    }

    public void configureMarkerInfoWindow(String message, String title, boolean show) {
        marker.setZIndex(2.0f);
        marker.setSnippet(message);
        marker.setTitle(title);
        if(show)
            marker.showInfoWindow();
    }

    public void configureMarkerInfoWindow(final ReadableMap config) {
        Helper.configureMarkerInfoWindow(map, marker, config, ctx);
    }

    void resetMarker() {
        isMarkerRotationEnabled = false;
    }

    void moveTo(float bearing, float tilt, LatLng pos, boolean moveMarker, float zoom,
                double circleRadius, int duration, boolean moveMap) {
        if (map == null) return;

        // A zero or negative radius is raised to 0.1, so a radius of -5 animates toward 0.1.
        if (circleRadius <= 0) circleRadius = 0.1;// Setting to a very small value.

        b.position = pos;
        a.position = marker.getPosition();
        b.radius = circleRadius;
        a.radius = cirlce.getRadius();
        a.cp = map.getCameraPosition();
        b.cp = new CameraPosition(pos,bearing,tilt,zoom);

        this.moveMap = moveMap;
        // Marker options are swapped only when the rotation mode changes: mrcfg styles the
        // rotating marker and mcfg the plain one. Leaving rotation resets the heading to 0, and
        // entering it points the marker from its current position toward the target.
        if (isMarkerRotationEnabled != moveMarker) {
            isMarkerRotationEnabled = moveMarker;
            ReadableMap cfg = config.getMap(isMarkerRotationEnabled ? "mrcfg" : "mcfg");
            Helper.setMarkerOpts(this.marker, cfg, this, ctx, true);

            //During transition, handle rotation setting properly.
            if (!isMarkerRotationEnabled) marker.setRotation(0);
            else {
                marker.setRotation(Helper.getBearing(a.position,pos));
            }
        }

        // The start rotation is the marker's current heading and the target is the bearing of
        // travel, so the frames turn the marker toward its direction of movement.
        if (isMarkerRotationEnabled) {
            b.rotation = Helper.fixRotation(Helper.getBearing(a.position,b.position));
            a.rotation = marker.getRotation();
        }

        // Makes the rotation finish within about 100 ms. A duration of 500 gives factor 5, so the
        // rotation reaches its target at fraction 0.2. Durations of 100 or less give factor 1,
        // which spreads the rotation over the whole move.
        markerRotationAnimationFactor = kMaxMarkerRotationAnimationDurationMS < duration ? duration / (double) kMaxMarkerRotationAnimationDurationMS : 1;
        start(duration);
    }

    @Override
    public void renderNextFrame(double fraction) {
        if (map == null) return; //Map got destroyed, stop handling further.
        LatLng interpolated = Helper.interpolatePosition(fraction, a.position, b.position);
        cirlce.setCenter(interpolated);
        marker.setPosition(interpolated);

        cirlce.setRadius(Helper.interpolateLineard(fraction, a.radius, b.radius));

        if (isMarkerRotationEnabled) {
            double rfract = Math.min(markerRotationAnimationFactor * fraction, 1);
            // Once rfract reaches 1, the marker is held at the target rotation.
            if (rfract <= 1) {
                marker.setRotation(Helper.interpolateRotation((float)rfract, a.rotation, b.rotation));
            }
        }

        // With moveMap false the camera stays where it is while the marker and circle still move.
        if (moveMap)
            map.moveCamera(CameraUpdateFactory.newCameraPosition(Helper.interpolateCameraPosition(fraction,a.cp,b.cp)));
        // Completion is reported only on the frame whose fraction is exactly 1.
        if (fraction == 1 && cb != null) {
            cb.OnAnimationComplete();
        }
    }

    public interface Callback {
        public void OnAnimationComplete();
    }
}
