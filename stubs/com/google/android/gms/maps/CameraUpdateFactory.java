// Stand-in for the Google Maps renderer's CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    /**
     * Fitted zooms are capped at 21 here wherever the map is and whatever its type; in the Maps
     * SDK the highest zoom depends on both.
     */
    static final float MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(target, zoom, current.tilt, current.bearing);
            }
        };
    }

    /** Fits the bounds into the map's view; the view must have been laid out. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                if (width == 0 || height == 0) {
                    throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                            + " Most likely, layout has not yet occurred for the map view.");
                }
                return fit(bounds, width, height, padding, density);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
            final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density) {
                return fit(bounds, width, height, padding, density);
            }
        };
    }

    /** The highest zoom at which the bounds fit in the box less padding, north up, centred. */
    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        double world = Projection.TILE_DP * density;
        double zoomX = log2(Math.max(1, width - 2 * padding) / ((east - west) * world));
        double zoomY = log2(Math.max(1, height - 2 * padding) / ((south - north) * world));
        float zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        return new CameraPosition(center, zoom, 0, 0);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
