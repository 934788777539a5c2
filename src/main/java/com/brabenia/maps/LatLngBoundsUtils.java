package com.brabenia.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class LatLngBoundsUtils {
    /**
     * Share of the larger span by which an edge must move to count as a change.
     */
    private static final double kEdgeShare = 0.01;

    /**
     * True when any edge of a lies farther from the same edge of b than kEdgeShare of the larger of
     * the two spans on that axis. For example, with 1° of latitude in view, a 0.005° pan counts as
     * the same bounds and a 0.02° pan does not.
     */
    public static boolean BoundsAreDifferent(LatLngBounds a, LatLngBounds b) {
        double latEps = kEdgeShare * Math.max(latSpan(a), latSpan(b));
        double lngEps = kEdgeShare * Math.max(lngSpan(a), lngSpan(b));
        return Math.abs(a.southwest.latitude - b.southwest.latitude) > latEps
                || Math.abs(a.northeast.latitude - b.northeast.latitude) > latEps
                || lngDistance(a.southwest.longitude, b.southwest.longitude) > lngEps
                || lngDistance(a.northeast.longitude, b.northeast.longitude) > lngEps;
    }

    private static double latSpan(LatLngBounds b) {
        return b.northeast.latitude - b.southwest.latitude;
    }

    /**
     * Bounds that cross the antimeridian have east below west, so 360 is added.
     */
    private static double lngSpan(LatLngBounds b) {
        double span = b.northeast.longitude - b.southwest.longitude;
        return span < 0 ? span + 360 : span;
    }

    /**
     * The shorter way round, so 179.9 and -179.9 are 0.2 apart.
     */
    private static double lngDistance(double x, double y) {
        double d = Math.abs(x - y) % 360;
        return Math.min(d, 360 - d);
    }
}
