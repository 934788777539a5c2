// Stand-in for Fresco's ImageRequestBuilder.
package com.facebook.imagepipeline.request;

import android.net.Uri;

public class ImageRequestBuilder {
    private final Uri mSourceUri;

    private ImageRequestBuilder(Uri sourceUri) {
        mSourceUri = sourceUri;
    }

    public static ImageRequestBuilder newBuilderWithSource(Uri uri) {
        return new ImageRequestBuilder(uri);
    }

    /**
     * A null source passes through here, where Fresco's build throws.
     */
    public ImageRequest build() {
        return new ImageRequest(mSourceUri);
    }
}
