// Stand-in for Fresco's ImagePipeline: decodes the image of a file:, content:, asset:, res: or
// http(s): URI with BitmapFactory on a background thread and keeps it by URI, as Fresco's memory
// cache does, so fetches of one URI share one decode.
package com.facebook.imagepipeline.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImagePipeline {
    private final Context mContext;
    private final ExecutorService mDecodeExecutor = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "FrescoDecodeExecutor");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Uri, CompletableFuture<CloseableImage>> mImages = new HashMap<>();

    public ImagePipeline(Context context) {
        mContext = context.getApplicationContext();
    }

    public DataSource<CloseableReference<CloseableImage>> fetchDecodedImage(ImageRequest imageRequest,
                                                                            Object callerContext) {
        final Uri uri = imageRequest.getSourceUri();
        final CompletableFuture<CloseableImage> image;
        synchronized (mImages) {
            // Decoded images stay in this map for the pipeline's whole life with no size limit,
            // unlike Fresco's memory cache, which evicts entries to stay within its limits.
            image = mImages.computeIfAbsent(uri, u -> CompletableFuture.supplyAsync(() -> decode(u), mDecodeExecutor));
        }
        image.whenComplete((result, error) -> {
            if (error != null) {
                synchronized (mImages) {
                    mImages.remove(uri, image);
                }
            }
        });
        return new DataSource<CloseableReference<CloseableImage>>() {
            private boolean mClosed;

            @Override
            public synchronized CloseableReference<CloseableImage> getResult() {
                if (mClosed || !image.isDone() || image.isCompletedExceptionally()) return null;
                return CloseableReference.of(image.join());
            }

            @Override
            public synchronized boolean close() {
                boolean wasOpen = !mClosed;
                // Unlike Fresco's data sources, closing here only sets a flag: the shared decode
                // goes on, and subscribers still get their callback after close.
                mClosed = true;
                return wasOpen;
            }

            @Override
            public void subscribe(DataSubscriber<CloseableReference<CloseableImage>> subscriber, Executor executor) {
                image.whenComplete((result, error) -> executor.execute(() -> {
                    if (error == null) subscriber.onNewResult(this);
                    else subscriber.onFailure(this);
                }));
            }
        };
    }

    private CloseableImage decode(Uri uri) {
        Bitmap bitmap;
        try {
            if ("res".equals(uri.getScheme())) {
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), Integer.parseInt(uri.getLastPathSegment()));
            } else {
                try (InputStream in = open(uri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (bitmap == null) throw new IllegalArgumentException("Cannot decode the image of " + uri);
        return new CloseableStaticBitmap(bitmap);
    }

    private InputStream open(Uri uri) throws IOException {
        switch (String.valueOf(uri.getScheme())) {
            case "file":
                return new FileInputStream(uri.getPath());
            case "content":
                return mContext.getContentResolver().openInputStream(uri);
            case "asset":
                return mContext.getAssets().open(uri.getPath().substring(1));
            case "http":
            case "https":
                return new URL(uri.toString()).openStream();
            default:
                throw new IOException("Unsupported URI " + uri);
        }
    }
}
