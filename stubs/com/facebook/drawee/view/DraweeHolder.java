// Stand-in for Fresco's DraweeHolder: holds a hierarchy and a controller, which loads while the
// holder is attached.
package com.facebook.drawee.view;

import android.content.Context;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

public class DraweeHolder {
    private final GenericDraweeHierarchy mHierarchy;
    private AbstractDraweeController mController;
    private boolean mAttached;

    private DraweeHolder(GenericDraweeHierarchy hierarchy) {
        mHierarchy = hierarchy;
    }

    public static DraweeHolder create(GenericDraweeHierarchy hierarchy, Context context) {
        return new DraweeHolder(hierarchy);
    }

    public AbstractDraweeController getController() {
        return mController;
    }

    public void setController(AbstractDraweeController controller) {
        if (mAttached && mController != null) mController.onDetach();
        // Unlike Fresco's holder, this stub never gives the controller the hierarchy, so nothing
        // is drawn.
        mController = controller;
        if (mAttached && controller != null) controller.onAttach();
    }

    public void onAttach() {
        if (mAttached) return;
        mAttached = true;
        if (mController != null) mController.onAttach();
    }

    public void onDetach() {
        if (!mAttached) return;
        mAttached = false;
        if (mController != null) mController.onDetach();
    }
}
