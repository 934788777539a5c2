// Stand-in for React Native's ReactInstanceManagerBuilder.
package com.facebook.react;

import android.app.Application;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.interfaces.RedBoxHandler;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManagerBuilder {
    private final List<ReactPackage> mPackages = new ArrayList<>();
    private Application mApplication;
    private JSBundleLoader mJSBundleLoader;
    private String mJSBundleAssetUrl;
    private LifecycleState mInitialLifecycleState;

    ReactInstanceManagerBuilder() {
    }

    public ReactInstanceManagerBuilder setApplication(Application application) {
        mApplication = application;
        return this;
    }

    /** The module path on a development server; there is none here. */
    public ReactInstanceManagerBuilder setJSMainModulePath(String jsMainModulePath) {
        return this;
    }

    /** Developer support needs a development server; there is none here. */
    public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean useDeveloperSupport) {
        return this;
    }

    /**
     * This stub ignores the handler, which React Native passes to its developer support.
     */
    public ReactInstanceManagerBuilder setRedBoxHandler(RedBoxHandler redBoxHandler) {
        return this;
    }

    /**
     * This stub ignores the factory, whereas React Native makes the JS executor with it or picks a
     * default when it is null.
     */
    public ReactInstanceManagerBuilder setJavaScriptExecutorFactory(JavaScriptExecutorFactory factory) {
        return this;
    }

    public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState initialLifecycleState) {
        mInitialLifecycleState = initialLifecycleState;
        return this;
    }

    public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) {
        mPackages.add(reactPackage);
        return this;
    }

    public ReactInstanceManagerBuilder setJSBundleLoader(JSBundleLoader jsBundleLoader) {
        mJSBundleLoader = jsBundleLoader;
        mJSBundleAssetUrl = null;
        return this;
    }

    public ReactInstanceManagerBuilder setBundleAssetName(String jsBundleAssetName) {
        mJSBundleAssetUrl = jsBundleAssetName == null ? null : "assets://" + jsBundleAssetName;
        mJSBundleLoader = null;
        return this;
    }

    public ReactInstanceManager build() {
        Assertions.assertNotNull(mApplication, "Application property has not been set with this builder");
        // React Native asks for a bundle only when developer support is off, but this stub always
        // does.
        Assertions.assertCondition(mJSBundleLoader != null || mJSBundleAssetUrl != null,
                "JS Bundle File or Asset URL has to be provided");
        Assertions.assertNotNull(mInitialLifecycleState, "Initial lifecycle state was not set");
        return new ReactInstanceManager(mApplication, mPackages,
                mJSBundleLoader != null ? mJSBundleLoader : JSBundleLoader.createAssetLoader(mJSBundleAssetUrl),
                mInitialLifecycleState);
    }
}
