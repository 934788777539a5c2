// Stand-in for the Google Maps renderer's BitmapDescriptorFactory: icons from bitmaps, and the
// default pin, which the renderer draws itself.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }

    public static BitmapDescriptor defaultMarker() {
        // The real default marker is the SDK's own pin image; this stub paints a 40 by 60 pixel
        // pin itself.
        Bitmap pin = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pin);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(234, 67, 53));
        Path path = new Path();
        path.moveTo(20, 60);
        path.lineTo(4, 28);
        path.lineTo(36, 28);
        path.close();
        canvas.drawPath(path, paint);
        canvas.drawCircle(20, 20, 18, paint);
        paint.setColor(Color.rgb(120, 20, 15));
        canvas.drawCircle(20, 20, 6, paint);
        return new BitmapDescriptor(pin);
    }
}
