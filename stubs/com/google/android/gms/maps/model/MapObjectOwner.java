// Stand-in part of the Google Maps renderer: how a marker, circle or polyline tells the map that
// holds it that it changed, was removed, or opened its info window.
package com.google.android.gms.maps.model;

public interface MapObjectOwner {
    void changed();

    void removed(Object mapObject);

    void infoWindowShown(Marker marker);
}
