// Stand-in for the Google Maps renderer's Marker: an icon pinned at a point, which the map draws
// through draw(), and its info window, which opens above the icon at the info window anchor.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.maps.Projection;

public final class Marker {
    private static Bitmap defaultIcon;
    private final MapObjectOwner owner;
    private LatLng position;
    private float rotation;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private float infoWindowAnchorU = 0.5f;
    private float infoWindowAnchorV = 0f;
    private boolean flat;
    private boolean visible;
    private float zIndex;
    private String title;
    private String snippet;
    private Object tag;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, MapObjectOwner owner) {
        this.owner = owner;
        position = options.position;
        rotation = options.rotation;
        icon = options.icon;
        visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        owner.changed();
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        owner.changed();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        owner.changed();
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        owner.changed();
    }

    public void setInfoWindowAnchor(float u, float v) {
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
        owner.changed();
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
        owner.changed();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        owner.changed();
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        owner.changed();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Only one info window is open on a map: opening this one closes the others. */
    public void showInfoWindow() {
        if (visible) {
            infoWindowShown = true;
            owner.infoWindowShown(this);
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        owner.changed();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        owner.removed(this);
    }

    /** The renderer's part: draws the icon at its anchor; a flat icon turns with the map. */
    public void draw(Canvas canvas, Projection projection, float mapBearing) {
        if (!visible) {
            return;
        }
        Bitmap bitmap = bitmap();
        Point p = projection.toScreenLocation(position);
        canvas.save();
        canvas.translate(p.x, p.y);
        canvas.rotate(flat ? rotation - mapBearing : rotation);
        canvas.drawBitmap(bitmap, -anchorU * bitmap.getWidth(), -anchorV * bitmap.getHeight(), new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.restore();
    }

    /** The renderer's part: whether a tap at (x, y) falls on the upright icon. */
    public boolean hits(Projection projection, float x, float y) {
        if (!visible) {
            return false;
        }
        Bitmap bitmap = bitmap();
        Point p = projection.toScreenLocation(position);
        float left = p.x - anchorU * bitmap.getWidth();
        float top = p.y - anchorV * bitmap.getHeight();
        return x >= left && x <= left + bitmap.getWidth() && y >= top && y <= top + bitmap.getHeight();
    }

    /** The renderer's part: where an info window of this size opens, its bottom centre on the anchor. */
    public Rect infoWindowBounds(Projection projection, int width, int height) {
        Bitmap bitmap = bitmap();
        Point p = projection.toScreenLocation(position);
        int x = Math.round(p.x + (infoWindowAnchorU - anchorU) * bitmap.getWidth()) - width / 2;
        int y = Math.round(p.y + (infoWindowAnchorV - anchorV) * bitmap.getHeight()) - height;
        return new Rect(x, y, x + width, y + height);
    }

    private Bitmap bitmap() {
        if (icon != null && icon.bitmap != null) {
            return icon.bitmap;
        }
        if (defaultIcon == null) {
            defaultIcon = BitmapDescriptorFactory.defaultMarker().bitmap;
        }
        return defaultIcon;
    }
}
