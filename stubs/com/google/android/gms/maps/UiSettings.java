// Stand-in for the Google Maps renderer's UiSettings. Of the gestures, taps (marker clicks) and
// one-finger drags (scrolling) are taken here.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean compassEnabled = true;
    boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    /** No toolbar is drawn here. */
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
