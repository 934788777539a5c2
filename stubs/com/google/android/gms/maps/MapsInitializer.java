// Stand-in for the Google Maps renderer's MapsInitializer: the renderer here needs no loading, so
// it is ready at once with the renderer asked for.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    public enum Renderer {
        LEGACY,
        LATEST
    }

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context, Renderer preferred,
            OnMapsSdkInitializedCallback callback) {
        final Renderer renderer = preferred != null ? preferred : Renderer.LATEST;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapsSdkInitialized(renderer));
        }
        return ConnectionResult.SUCCESS;
    }
}
