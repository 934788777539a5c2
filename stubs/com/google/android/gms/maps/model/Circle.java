// Stand-in for the Google Maps renderer's Circle: a disc of a radius in metres around a point,
// which the map draws through draw().
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

public final class Circle {
    private static final double METERS_PER_DEGREE_LATITUDE = 111_320;
    private final MapObjectOwner owner;
    private LatLng center;
    private double radius;
    private int fillColor = Color.TRANSPARENT;
    private int strokeColor = Color.BLACK;
    private float strokeWidth = 10;
    private float zIndex;
    private boolean visible = true;

    public Circle(CircleOptions options, MapObjectOwner owner) {
        this.owner = owner;
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        owner.changed();
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double meters) {
        radius = meters;
        owner.changed();
    }

    public void setFillColor(int color) {
        fillColor = color;
        owner.changed();
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        owner.changed();
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
        owner.changed();
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        owner.changed();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        owner.changed();
    }

    /** Circle clicks are not reported here. */
    public void setClickable(boolean clickable) {
    }

    public void remove() {
        owner.removed(this);
    }

    /** The renderer's part: the radius in pixels is measured northwards from the centre. */
    public void draw(Canvas canvas, Projection projection) {
        if (!visible) {
            return;
        }
        Point c = projection.toScreenLocation(center);
        // The real map draws a circle as a cap on the Earth's surface; here it is a screen disc
        // whose pixel radius is one northward offset at a fixed 111,320 metres per degree of
        // latitude.
        Point north = projection.toScreenLocation(
                new LatLng(center.latitude + radius / METERS_PER_DEGREE_LATITUDE, center.longitude));
        float r = (float) Math.hypot(north.x - c.x, north.y - c.y);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(fillColor);
        canvas.drawCircle(c.x, c.y, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        canvas.drawCircle(c.x, c.y, r, paint);
    }
}
