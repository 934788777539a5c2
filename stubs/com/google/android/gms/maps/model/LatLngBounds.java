// Stand-in for the Google Maps renderer's LatLngBounds: a box from its south-west to its
// north-east corner.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** The middle of the box; a box that crosses the antimeridian is centred across it. */
    public LatLng getCenter() {
        double west = southwest.longitude;
        double east = northeast.longitude < west ? northeast.longitude + 360 : northeast.longitude;
        double lng = (west + east) / 2;
        return new LatLng((southwest.latitude + northeast.latitude) / 2, lng > 180 ? lng - 360 : lng);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLngBounds && ((LatLngBounds) o).southwest.equals(southwest)
                && ((LatLngBounds) o).northeast.equals(northeast);
    }

    @Override
    public int hashCode() {
        return southwest.hashCode() * 31 + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        /** Widens the box to the point, eastwards or westwards, whichever widens it less. */
        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            // Longitudes arrive as given, since this stub's LatLng does not wrap them as the real
            // one does, so an edge such as 190 can be kept outside -180 to 180.
            double lng = point.longitude;
            if (Double.isNaN(west)) {
                west = lng;
                east = lng;
            } else if (!contains(lng)) {
                if (eastwards(west, lng) < eastwards(lng, east)) {
                    east = lng;
                } else {
                    west = lng;
                }
            }
            return this;
        }

        private boolean contains(double lng) {
            return west <= east ? west <= lng && lng <= east : west <= lng || lng <= east;
        }

        private static double eastwards(double from, double to) {
            return ((to - from) % 360 + 360) % 360;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
