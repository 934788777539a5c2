// Stand-in for the Google Maps renderer's Projection: Web Mercator from the camera. The world is
// 256 dp wide at zoom 0 and doubles with each zoom level; the camera target is the view's centre
// and the bearing turns the map. Tilt is not drawn: the map is seen from straight above.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double TILE_DP = 256;
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final double cos;
    private final double sin;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        worldSize = TILE_DP * density * Math.pow(2, camera.zoom);
        centerX = worldX(camera.target.longitude) * worldSize;
        centerY = worldY(camera.target.latitude) * worldSize;
        cos = Math.cos(Math.toRadians(camera.bearing));
        sin = Math.sin(Math.toRadians(camera.bearing));
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) * worldSize - centerX;
        double dy = worldY(location.latitude) * worldSize - centerY;
        // the nearer way round the world
        dx -= Math.rint(dx / worldSize) * worldSize;
        return new Point((int) Math.round(width / 2.0 + dx * cos + dy * sin),
                (int) Math.round(height / 2.0 - dx * sin + dy * cos));
    }

    public LatLng fromScreenLocation(Point point) {
        double rx = point.x - width / 2.0;
        double ry = point.y - height / 2.0;
        double x = (centerX + rx * cos - ry * sin) / worldSize;
        double y = (centerY + rx * sin + ry * cos) / worldSize;
        return new LatLng(latitude(y), longitude(x));
    }

    public VisibleRegion getVisibleRegion() {
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(fromScreenLocation(new Point(0, 0)))
                .include(fromScreenLocation(new Point(width, 0)))
                .include(fromScreenLocation(new Point(0, height)))
                .include(fromScreenLocation(new Point(width, height)))
                .build();
        return new VisibleRegion(bounds);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double worldY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        double lng = x * 360 - 180;
        return lng - Math.floor((lng + 180) / 360) * 360;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
