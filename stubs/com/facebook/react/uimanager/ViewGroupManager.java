// Stand-in for React Native's ViewGroupManager: a ViewManager whose views hold JS children.
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;

public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T> {
    public void addView(T parent, View child, int index) {
        parent.addView(child, index);
    }

    public void removeViewAt(T parent, int index) {
        parent.removeViewAt(index);
    }
}
