// Stand-in for React Native's ReactMarkerConstants: the markers the code logs.
package com.facebook.react.bridge;

public enum ReactMarkerConstants {
    BUILD_REACT_INSTANCE_MANAGER_START,
    BUILD_REACT_INSTANCE_MANAGER_END
}
