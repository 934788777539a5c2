// Stand-in for React Native's NativeModule: a Java object that the JS side reaches by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    /** Called once every module of the context has been created. */
    void initialize();

    /** Called when the context is torn down. */
    void invalidate();
}
