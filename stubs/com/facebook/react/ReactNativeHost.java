// Stand-in for React Native's ReactNativeHost: holds the app's ReactInstanceManager, made on
// first use by createReactInstanceManager and dropped by clear.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.facebook.react.devsupport.interfaces.RedBoxHandler;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) mReactInstanceManager = createReactInstanceManager();
        return mReactInstanceManager;
    }

    public boolean hasInstance() {
        return mReactInstanceManager != null;
    }

    /** Destroys the manager and its context; the next getReactInstanceManager makes a new one. */
    public void clear() {
        if (mReactInstanceManager != null) {
            mReactInstanceManager.destroy();
            mReactInstanceManager = null;
        }
    }

    protected abstract ReactInstanceManager createReactInstanceManager();

    protected final Application getApplication() {
        return mApplication;
    }

    /** No developer support here, so no red box. */
    protected RedBoxHandler getRedBoxHandler() {
        return null;
    }

    /** Null: the JS side here is no engine that a factory makes. */
    protected JavaScriptExecutorFactory getJavaScriptExecutorFactory() {
        return null;
    }

    protected String getJSMainModuleName() {
        return "index.android";
    }

    /** A bundle file to run instead of the asset; null runs the asset. */
    protected String getJSBundleFile() {
        return null;
    }

    protected String getBundleAssetName() {
        return "index.android.bundle";
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();
}
