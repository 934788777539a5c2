// Stand-in for React Native's NativeViewHierarchyManager: the views that JS made, by tag, and the
// operations on them; UIManagerModule runs these on the UI thread.
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;
import android.util.SparseArray;

import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class NativeViewHierarchyManager {
    private final Map<String, ViewManager> mViewManagers = new HashMap<>();
    private final SparseArray<View> mTagsToViews = new SparseArray<>();
    private final SparseArray<ViewManager> mTagsToViewManagers = new SparseArray<>();
    private final SparseArray<ThemedReactContext> mRootContexts = new SparseArray<>();
    private final ViewGroupManager<ViewGroup> mRootViewManager = new ViewGroupManager<ViewGroup>() {
        @Override
        public String getName() {
            return "RootView";
        }

        @Override
        protected ViewGroup createViewInstance(ThemedReactContext reactContext) {
            throw new UnsupportedOperationException("Root views are made by the activity");
        }
    };

    NativeViewHierarchyManager(List<ViewManager> viewManagers) {
        for (ViewManager viewManager : viewManagers) mViewManagers.put(viewManager.getName(), viewManager);
    }

    public View resolveView(int tag) {
        View view = mTagsToViews.get(tag);
        if (view == null) {
            // React Native throws IllegalViewOperationException for an unknown tag; this stub
            // throws IllegalArgumentException instead, so code that catches the former will not
            // catch this.
            throw new IllegalArgumentException("Trying to resolve view with tag " + tag + " which doesn't exist");
        }
        return view;
    }

    void addRootView(int tag, ViewGroup rootView, ThemedReactContext context) {
        rootView.setId(tag);
        mTagsToViews.put(tag, rootView);
        mTagsToViewManagers.put(tag, mRootViewManager);
        mRootContexts.put(tag, context);
    }

    void removeRootView(int tag) {
        View rootView = mTagsToViews.get(tag);
        if (rootView != null) dropView(rootView);
        mRootContexts.remove(tag);
    }

    void createView(int tag, String className, int rootTag, ReadableMap props) {
        ViewManager viewManager = mViewManagers.get(className);
        if (viewManager == null) throw new IllegalArgumentException("No ViewManager defined for class " + className);
        ThemedReactContext context = mRootContexts.get(rootTag);
        if (context == null) throw new IllegalArgumentException("No root view with tag " + rootTag);
        mTagsToViews.put(tag, viewManager.createView(tag, context, props));
        mTagsToViewManagers.put(tag, viewManager);
    }

    void updateProperties(int tag, ReadableMap props) {
        // Here an unknown tag throws NullPointerException, because the manager lookup runs before
        // resolveView. React Native checks the tag first and throws IllegalViewOperationException.
        mTagsToViewManagers.get(tag).updateProperties(resolveView(tag), props);
    }

    /**
     * Children at moveFrom go to moveTo, those at removeFrom are removed and dropped, and the views
     * of addChildTags are added at addAtIndices; indices are those of the children before the call.
     */
    void manageChildren(int tag, int[] moveFrom, int[] moveTo, int[] addChildTags, int[] addAtIndices,
                        int[] removeFrom) {
        ViewGroup parent = (ViewGroup) resolveView(tag);
        ViewGroupManager viewManager = (ViewGroupManager) mTagsToViewManagers.get(tag);
        TreeSet<Integer> toRemove = new TreeSet<>(Collections.reverseOrder());
        TreeMap<Integer, View> toAdd = new TreeMap<>();
        List<View> toDrop = new ArrayList<>();
        for (int i = 0; moveFrom != null && i < moveFrom.length; i++) {
            toRemove.add(moveFrom[i]);
            toAdd.put(moveTo[i], parent.getChildAt(moveFrom[i]));
        }
        for (int i = 0; removeFrom != null && i < removeFrom.length; i++) {
            toRemove.add(removeFrom[i]);
            toDrop.add(parent.getChildAt(removeFrom[i]));
        }
        for (int i = 0; addChildTags != null && i < addChildTags.length; i++) {
            toAdd.put(addAtIndices[i], resolveView(addChildTags[i]));
        }
        for (int index : toRemove) viewManager.removeViewAt(parent, index);
        for (Map.Entry<Integer, View> add : toAdd.entrySet()) viewManager.addView(parent, add.getValue(), add.getKey());
        for (View view : toDrop) dropView(view);
    }

    /** Drops a JS view and the JS views inside it; their managers' onDropViewInstance is called. */
    private void dropView(View view) {
        int tag = view.getId();
        ViewManager viewManager = mTagsToViewManagers.get(tag);
        if (viewManager == null || mTagsToViews.get(tag) != view) return;
        if (viewManager instanceof ViewGroupManager) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) dropView(group.getChildAt(i));
        }
        viewManager.onDropViewInstance(view);
        mTagsToViews.remove(tag);
        mTagsToViewManagers.remove(tag);
    }
}
