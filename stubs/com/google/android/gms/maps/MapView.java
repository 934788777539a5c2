// Stand-in for the Google Maps renderer's MapView: a FrameLayout whose first child is a
// FrameLayout holding the map's TextureView, with the compass and the watermark above it (tagged
// "GoogleMapCompass" and "GoogleWatermark"). The map is drawn onto the view itself; after each
// drawn frame the TextureView's listener hears onSurfaceTextureUpdated. Taps and one-finger drags
// go to the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final TextureView surface;
    private final View compass;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, new GoogleMapOptions());
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        setWillNotDraw(false);
        map = new GoogleMap(this, options);

        FrameLayout surfaceHolder = new FrameLayout(context);
        surface = new TextureView(context);
        // The map is drawn beneath it, on this view: a drawn frame of the TextureView must not hide it.
        surface.setOpaque(false);
        surface.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        surfaceHolder.addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(surfaceHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        float dp = getResources().getDisplayMetrics().density;
        // A plain white dial that takes no clicks and never turns; the Maps SDK's compass points
        // north and, when tapped, turns the camera back to bearing 0 and tilt 0.
        compass = new View(context);
        GradientDrawable dial = new GradientDrawable();
        dial.setShape(GradientDrawable.OVAL);
        dial.setColor(Color.WHITE);
        dial.setStroke(Math.round(2 * dp), Color.GRAY);
        compass.setBackground(dial);
        compass.setTag("GoogleMapCompass");
        compass.setVisibility(GONE);
        LayoutParams compassParams = new LayoutParams(Math.round(40 * dp), Math.round(40 * dp), Gravity.TOP | Gravity.START);
        compassParams.setMargins(Math.round(12 * dp), Math.round(12 * dp), 0, 0);
        addView(compass, compassParams);

        TextView watermark = new TextView(context);
        watermark.setText("Map");
        watermark.setTextColor(Color.DKGRAY);
        watermark.setTag("GoogleWatermark");
        LayoutParams watermarkParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        watermarkParams.setMargins(Math.round(8 * dp), 0, 0, Math.round(8 * dp));
        addView(watermark, watermarkParams);
    }

    /**
     * These lifecycle calls do nothing here and the map draws without them; the Maps SDK needs
     * them forwarded from the activity or fragment, onCreate first, before its map loads and
     * shows.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.destroy();
    }

    /** The map is ready once the view has been created: the callback runs on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        map.draw(canvas, getWidth(), getHeight());
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                boolean first = !dragging;
                if (first && Math.hypot(x - downX, y - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    return true;
                }
                dragging = true;
                map.drag(x - lastX, y - lastY, first);
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.dragEnded();
                } else {
                    map.tap(x, y);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    void cameraChanged(boolean showCompass) {
        compass.setVisibility(showCompass ? VISIBLE : GONE);
    }

    void frameRendered() {
        TextureView.SurfaceTextureListener listener = surface.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureUpdated(surface.getSurfaceTexture());
        }
    }
}
