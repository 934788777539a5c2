// Stand-in for Fresco's ScalingUtils: how a drawee scales its image.
package com.facebook.drawee.drawable;

public class ScalingUtils {
    public enum ScaleType {
        FIT_CENTER
    }
}
