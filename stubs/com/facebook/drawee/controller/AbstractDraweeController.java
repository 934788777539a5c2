// Stand-in for Fresco's drawee controller: once attached, it fetches its request through the
// image pipeline and tells its listener the final image, or the failure, on the UI thread.
package com.facebook.drawee.controller;

import android.os.Handler;
import android.os.Looper;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

public abstract class AbstractDraweeController {
    private static int sNextId;
    private final String mId;
    private final ImagePipeline mImagePipeline;
    private final ImageRequest mImageRequest;
    private final BaseControllerListener<? super ImageInfo> mControllerListener;
    private DataSource<CloseableReference<CloseableImage>> mDataSource;

    protected AbstractDraweeController(ImagePipeline imagePipeline, ImageRequest imageRequest,
                                       BaseControllerListener<? super ImageInfo> controllerListener) {
        synchronized (AbstractDraweeController.class) {
            mId = String.valueOf(sNextId++);
        }
        mImagePipeline = imagePipeline;
        mImageRequest = imageRequest;
        mControllerListener = controllerListener;
    }

    public void onAttach() {
        if (mDataSource != null) return;
        final DataSource<CloseableReference<CloseableImage>> dataSource =
                mImagePipeline.fetchDecodedImage(mImageRequest, null);
        mDataSource = dataSource;
        Handler uiThread = new Handler(Looper.getMainLooper());
        dataSource.subscribe(new DataSubscriber<CloseableReference<CloseableImage>>() {
            @Override
            public void onNewResult(DataSource<CloseableReference<CloseableImage>> source) {
                CloseableReference<CloseableImage> image = source.getResult();
                try {
                    if (image != null && mDataSource == source && mControllerListener != null) {
                        mControllerListener.onFinalImageSet(mId, image.get(), null);
                    }
                } finally {
                    // The image reference is closed as soon as the listener returns, unlike
                    // Fresco's controller, which keeps the fetched image until the controller
                    // releases it.
                    CloseableReference.closeSafely(image);
                }
            }

            @Override
            public void onFailure(DataSource<CloseableReference<CloseableImage>> source) {
                if (mDataSource == source && mControllerListener != null) {
                    // Fresco passes the data source's failure cause here, but this stub always
                    // passes null.
                    mControllerListener.onFailure(mId, null);
                }
            }
        }, uiThread::post);
    }

    public void onDetach() {
        if (mDataSource != null) mDataSource.close();
        mDataSource = null;
    }
}
