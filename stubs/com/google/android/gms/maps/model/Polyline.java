// Stand-in for the Google Maps renderer's Polyline: a line through points, which the map draws
// through draw().
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final MapObjectOwner owner;
    private List<LatLng> points;
    private int color;
    private final float width;
    private final boolean visible;
    private final boolean round;
    private final int jointType;
    private float zIndex;

    public Polyline(PolylineOptions options, MapObjectOwner owner) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        visible = options.visible;
        // One round end rounds both ends here, since a Paint has a single cap, while the real
        // polyline can give each end its own cap.
        round = options.roundStart || options.roundEnd;
        jointType = options.jointType;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        owner.changed();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        owner.changed();
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        owner.changed();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void remove() {
        owner.removed(this);
    }

    /** The renderer's part. */
    public void draw(Canvas canvas, Projection projection) {
        if (!visible || points.isEmpty()) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point p = projection.toScreenLocation(points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(round ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        // Any joint type but ROUND is drawn mitred, so the library's bevel joints would look
        // mitred here.
        paint.setStrokeJoin(jointType == JointType.ROUND ? Paint.Join.ROUND : Paint.Join.MITER);
        canvas.drawPath(path, paint);
    }
}
