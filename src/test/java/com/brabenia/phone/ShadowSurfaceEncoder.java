package com.brabenia.phone;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stands in for the phone's video encoder: Robolectric's codec, with the input surface that an
 * encoder has (ShadowInputSurface), where what is drawn is the next frame's input. Each frame is
 * compressed on its own, as a PNG image.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceEncoder extends ShadowMediaCodec {
    /** Frames up to 1920 x 1080. */
    static final CodecConfig CONFIG = new CodecConfig(1920 * 1080 * 4, 1 << 20, new CodecConfig.Codec() {
        private int width, height;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (!in.hasRemaining()) return;
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.copyPixelsFromBuffer(in);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.PNG, 100, png);
            out.put(png.toByteArray());
        }
    });

    @RealObject private MediaCodec codec;
    private boolean started;

    @Override
    @Implementation
    protected void native_start() {
        super.native_start();
        started = true;
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        ((ShadowInputSurface) Shadow.extract(surface)).encoder = codec;
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        // As on the phone, an encoder that has not started takes no end of stream.
        if (!started) throw new IllegalStateException("signalEndOfInputStream before start");
        codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, SystemClock.uptimeMillis() * 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}
