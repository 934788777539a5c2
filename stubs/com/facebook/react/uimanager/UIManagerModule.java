// Stand-in for React Native's UIManagerModule: the JS side makes, updates and nests native views
// by tag through its methods. The work runs on the UI thread in call order, and so do the
// UIBlocks that modules add, after the view operations queued before them.
package com.facebook.react.uimanager;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.List;

public class UIManagerModule extends ReactContextBaseJavaModule {
    private final NativeViewHierarchyManager mNativeViewHierarchyManager;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagers) {
        super(reactContext);
        mNativeViewHierarchyManager = new NativeViewHierarchyManager(viewManagers);
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    /** Called on the UI thread with the activity's root view. */
    public void addRootView(int tag, ViewGroup rootView) {
        // The caller picks the tag here. React Native's addRootView takes only the view and
        // returns the tag it allocates.
        mNativeViewHierarchyManager.addRootView(tag, rootView,
                new ThemedReactContext(getReactApplicationContext(), rootView.getContext()));
    }

    public void removeRootView(int tag) {
        mUiHandler.post(() -> mNativeViewHierarchyManager.removeRootView(tag));
    }

    @ReactMethod
    public void createView(int tag, String className, int rootViewTag, ReadableMap props) {
        // This stub has no shadow tree and no layout pass. The manager makes the native view
        // directly, and nothing computes its size or position from the props, unlike React Native.
        mUiHandler.post(() -> mNativeViewHierarchyManager.createView(tag, className, rootViewTag, props));
    }

    @ReactMethod
    public void updateView(int tag, String className, ReadableMap props) {
        mUiHandler.post(() -> mNativeViewHierarchyManager.updateProperties(tag, props));
    }

    @ReactMethod
    public void setChildren(int viewTag, ReadableArray childrenTags) {
        int[] indices = new int[childrenTags.size()];
        for (int i = 0; i < indices.length; i++) indices[i] = i;
        int[] tags = toInts(childrenTags);
        mUiHandler.post(() -> mNativeViewHierarchyManager.manageChildren(viewTag, null, null, tags, indices, null));
    }

    @ReactMethod
    public void manageChildren(int viewTag, ReadableArray moveFrom, ReadableArray moveTo,
                               ReadableArray addChildTags, ReadableArray addAtIndices, ReadableArray removeFrom) {
        int[] from = toInts(moveFrom), to = toInts(moveTo), tags = toInts(addChildTags),
                at = toInts(addAtIndices), remove = toInts(removeFrom);
        mUiHandler.post(() -> mNativeViewHierarchyManager.manageChildren(viewTag, from, to, tags, at, remove));
    }

    public void addUIBlock(UIBlock block) {
        mUiHandler.post(() -> block.execute(mNativeViewHierarchyManager));
    }

    private static int[] toInts(ReadableArray array) {
        if (array == null) return null;
        int[] ints = new int[array.size()];
        for (int i = 0; i < ints.length; i++) ints[i] = array.getInt(i);
        return ints;
    }
}
