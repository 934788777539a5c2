// Stand-in for Fresco's CloseableStaticBitmap: a decoded still image held as a Bitmap.
package com.facebook.imagepipeline.image;

import android.graphics.Bitmap;

public class CloseableStaticBitmap extends CloseableImage {
    private final Bitmap mBitmap;

    public CloseableStaticBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getUnderlyingBitmap() {
        return mBitmap;
    }
}
