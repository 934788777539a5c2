// Stand-in for the Google Maps renderer's CircleOptions.
package com.google.android.gms.maps.model;

/**
 * Unlike the library's options, these hold only centre and radius.
 */
public final class CircleOptions {
    LatLng center;
    double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double meters) {
        radius = meters;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
