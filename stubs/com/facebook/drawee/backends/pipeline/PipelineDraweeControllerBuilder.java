// Stand-in for Fresco's PipelineDraweeControllerBuilder: a controller that loads one request
// through the image pipeline.
package com.facebook.drawee.backends.pipeline;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

public class PipelineDraweeControllerBuilder {
    private final ImagePipeline mImagePipeline;
    private ImageRequest mImageRequest;
    private BaseControllerListener<? super ImageInfo> mControllerListener;

    PipelineDraweeControllerBuilder(ImagePipeline imagePipeline) {
        mImagePipeline = imagePipeline;
    }

    public PipelineDraweeControllerBuilder setImageRequest(ImageRequest imageRequest) {
        mImageRequest = imageRequest;
        return this;
    }

    public PipelineDraweeControllerBuilder setControllerListener(BaseControllerListener<? super ImageInfo> listener) {
        mControllerListener = listener;
        return this;
    }

    /** Fresco reuses the old controller's objects; here a new controller is always built. */
    public PipelineDraweeControllerBuilder setOldController(AbstractDraweeController oldController) {
        return this;
    }

    /**
     * Each call returns a new anonymous controller built from this builder's pipeline, request and
     * listener, where Fresco's builder gives a PipelineDraweeController.
     */
    public AbstractDraweeController build() {
        return new AbstractDraweeController(mImagePipeline, mImageRequest, mControllerListener) {
        };
    }
}
