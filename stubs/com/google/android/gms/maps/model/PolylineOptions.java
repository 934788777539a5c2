// Stand-in for the Google Maps renderer's PolylineOptions.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = Color.BLACK;
    float width = 10;
    boolean visible = true;
    boolean roundStart;
    boolean roundEnd;
    int jointType;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> more) {
        for (LatLng point : more) {
            points.add(point);
        }
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public PolylineOptions startCap(RoundCap cap) {
        // Any non-null cap makes that end round; the library also offers butt, square and custom
        // caps.
        roundStart = cap != null;
        return this;
    }

    public PolylineOptions endCap(RoundCap cap) {
        roundEnd = cap != null;
        return this;
    }

    public PolylineOptions jointType(int type) {
        jointType = type;
        return this;
    }
}
