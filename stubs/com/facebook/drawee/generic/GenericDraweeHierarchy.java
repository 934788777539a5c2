// Stand-in for Fresco's GenericDraweeHierarchy: how a drawee would show its image. Nothing is
// drawn here; the callers only read the image.
package com.facebook.drawee.generic;

import com.facebook.drawee.drawable.ScalingUtils;

public class GenericDraweeHierarchy {
    final ScalingUtils.ScaleType mActualImageScaleType;
    final int mFadeDuration;

    GenericDraweeHierarchy(ScalingUtils.ScaleType actualImageScaleType, int fadeDuration) {
        mActualImageScaleType = actualImageScaleType;
        mFadeDuration = fadeDuration;
    }
}
