// Stand-in for Fresco: the image pipeline and the drawee controllers that load through it.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipeline;

public class Fresco {
    private static ImagePipeline sImagePipeline;

    public static synchronized void initialize(Context context) {
        // Later calls keep the first pipeline in this stub, whereas Fresco logs a warning and
        // initializes again.
        if (sImagePipeline == null) sImagePipeline = new ImagePipeline(context);
    }

    public static synchronized ImagePipeline getImagePipeline() {
        if (sImagePipeline == null) throw new NullPointerException("Fresco has not been initialized!");
        return sImagePipeline;
    }

    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder(getImagePipeline());
    }
}
