// Stand-in for the Google Maps renderer's OnMapsSdkInitializedCallback.
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
