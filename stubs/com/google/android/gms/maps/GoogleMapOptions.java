// Stand-in for the Google Maps renderer's GoogleMapOptions: the first camera and UI settings of a
// MapView.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    CameraPosition camera;
    final UiSettings ui = new UiSettings();

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        ui.compassEnabled = enabled;
        return this;
    }

    /** No toolbar is drawn here. */
    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        return this;
    }

    /** Only taps and one-finger drags are taken here, so only the scroll switch matters. */
    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        ui.scrollGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    /** Ambient mode is for watches; nothing here changes with it. */
    public GoogleMapOptions ambientEnabled(boolean enabled) {
        return this;
    }
}
