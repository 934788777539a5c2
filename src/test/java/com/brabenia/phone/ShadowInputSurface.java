/*
 * Gives an encoder's input surface a software canvas: lockHardwareCanvas hands out a canvas over a
 * new ARGB_8888 bitmap sized from the encoder's input format, and unlockCanvasAndPost copies that
 * bitmap's pixels into a free input buffer of the encoder. A surface whose encoder field is null
 * keeps its usual behaviour in both methods. The field is set from outside, by
 * ShadowSurfaceEncoder.createInputSurface, and a post must follow a lock, since it reads the
 * bitmap the lock made.
 */
package com.brabenia.phone;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for an encoder's input surface (see ShadowSurfaceEncoder): each posted frame's pixels
 * go to the encoder. Other surfaces are Robolectric's own (native graphics).
 */
@Implements(Surface.class)
public class ShadowInputSurface extends ShadowNativeSurface {
    @RealObject private Surface surface;
    /**
     * Package-visible so ShadowSurfaceEncoder can attach its codec; null means an ordinary
     * surface.
     */
    MediaCodec encoder;
    private Bitmap frame;

    @ForType(Surface.class)
    interface SurfaceReflector {
        @Direct
        Canvas lockHardwareCanvas();
    }

    @Implementation
    protected Canvas lockHardwareCanvas() {
        // The @Direct reflector runs Surface's real method rather than this shadow's, so the call
        // does not come back here.
        if (encoder == null) return reflector(SurfaceReflector.class, surface).lockHardwareCanvas();
        MediaFormat format = encoder.getInputFormat();
        frame = Bitmap.createBitmap(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), Bitmap.Config.ARGB_8888);
        return new Canvas(frame);
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        if (encoder == null) {
            super.unlockCanvasAndPost(canvas);
            return;
        }
        // A timeout of 0 asks for a buffer without waiting; a negative index means none is free.
        int index = encoder.dequeueInputBuffer(0);
        if (index < 0) return; // the encoder is busy: the frame is dropped
        frame.copyPixelsToBuffer(encoder.getInputBuffer(index));
        // The byte count is width × height × 4; for 1920 × 1080 that is 8,294,400 bytes, the input
        // size ShadowSurfaceEncoder.CONFIG gives. The timestamp is uptime in microseconds, as
        // queueInputBuffer expects.
        encoder.queueInputBuffer(index, 0, frame.getByteCount(), SystemClock.uptimeMillis() * 1000, 0);
    }
}
