// Stand-in for the Google Maps renderer's MarkerOptions.
package com.google.android.gms.maps.model;

/**
 * Only position, rotation, icon and visibility are kept, unlike the library's options.
 */
public final class MarkerOptions {
    LatLng position;
    float rotation;
    BitmapDescriptor icon;
    boolean visible = true;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getRotation() {
        return rotation;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
