// Stand-in for Fresco's ImageInfo: what a drawee controller reports about its final image.
package com.facebook.imagepipeline.image;

public interface ImageInfo {
}
