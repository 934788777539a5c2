// Stand-in for the Google Maps renderer's RoundCap: a polyline end drawn round.
package com.google.android.gms.maps.model;

public final class RoundCap {
}
