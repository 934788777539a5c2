// Stand-in for the Google Maps renderer's JointType codes for polyline joints.
package com.google.android.gms.maps.model;

public final class JointType {
    public static final int ROUND = 2;

    private JointType() {
    }
}
