// Stand-in for React Native's UIBlock: work a module queues to run on the UI thread with the views.
package com.facebook.react.uimanager;

public interface UIBlock {
    void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}
