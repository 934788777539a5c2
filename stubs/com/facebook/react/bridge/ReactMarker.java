// Stand-in for React Native's ReactMarker: performance markers go to marker listeners, and none
// are registered here.
package com.facebook.react.bridge;

public class ReactMarker {
    public static void logMarker(ReactMarkerConstants name) {
    }
}
