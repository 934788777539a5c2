// Stand-in for Fresco's GenericDraweeHierarchyBuilder.
package com.facebook.drawee.generic;

import android.content.res.Resources;

import com.facebook.drawee.drawable.ScalingUtils;

public class GenericDraweeHierarchyBuilder {
    private ScalingUtils.ScaleType mActualImageScaleType;
    private int mFadeDuration;

    /**
     * This stub ignores the resources, which Fresco's builder keeps for its drawables.
     */
    public GenericDraweeHierarchyBuilder(Resources resources) {
    }

    public GenericDraweeHierarchyBuilder setActualImageScaleType(ScalingUtils.ScaleType scaleType) {
        mActualImageScaleType = scaleType;
        return this;
    }

    public GenericDraweeHierarchyBuilder setFadeDuration(int fadeDuration) {
        mFadeDuration = fadeDuration;
        return this;
    }

    public GenericDraweeHierarchy build() {
        return new GenericDraweeHierarchy(mActualImageScaleType, mFadeDuration);
    }
}
