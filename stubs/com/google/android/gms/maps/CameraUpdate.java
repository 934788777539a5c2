// Stand-in for the Google Maps renderer's CameraUpdate: a move, worked out against the map's
// camera and size when the map applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current, int width, int height, float density);
}
