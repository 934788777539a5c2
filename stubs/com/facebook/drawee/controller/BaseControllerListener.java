// Stand-in for Fresco's BaseControllerListener: hears a drawee controller's final image or its failure.
package com.facebook.drawee.controller;

import android.graphics.drawable.Animatable;

public class BaseControllerListener<INFO> {
    public void onFinalImageSet(String id, INFO imageInfo, Animatable animatable) {
    }

    public void onFailure(String id, Throwable throwable) {
    }
}
