// Stand-in for React Native's ReactInstanceManager. It makes one ReactApplicationContext with
// every package's native modules and view managers (React Native does this on a background
// thread; here it runs at once), has the JS side run the bundle, runs the app in the activity's
// root view, and passes the host activity's lifecycle, results and new intents to the context.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final JSBundleLoader mBundleLoader;
    private LifecycleState mLifecycleState;
    private ReactApplicationContext mCurrentReactContext;
    private Activity mCurrentActivity;
    private final Map<ViewGroup, Integer> mRootTags = new HashMap<>();
    /** Root tags are 1, 11, 21 ..., as the JS side numbers its views between them. */
    private int mNextRootTag = 1;

    ReactInstanceManager(Application application, List<ReactPackage> packages, JSBundleLoader bundleLoader,
                         LifecycleState initialLifecycleState) {
        mApplication = application;
        mPackages = new ArrayList<>(packages);
        mBundleLoader = bundleLoader;
        mLifecycleState = initialLifecycleState;
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void createReactContextInBackground() {
        // A second call returns at once here, whereas React Native asserts that the initial
        // context is created only once.
        if (mCurrentReactContext != null) return;
        ReactApplicationContext context = new ReactApplicationContext(mApplication);
        List<NativeModule> modules = new ArrayList<>();
        List<ViewManager> viewManagers = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) modules.addAll(reactPackage.createNativeModules(context));
        for (ReactPackage reactPackage : mPackages) viewManagers.addAll(reactPackage.createViewManagers(context));
        modules.add(new UIManagerModule(context, viewManagers));
        CatalystInstance catalystInstance = new CatalystInstance(modules);
        context.initializeWithInstance(catalystInstance);
        catalystInstance.initialize();
        mBundleLoader.loadScript(catalystInstance);
        mCurrentReactContext = context;
        if (mLifecycleState == LifecycleState.RESUMED) context.onHostResume(mCurrentActivity);
    }

    /** Makes rootView the root of the app component moduleName and has JS run it there. */
    public void attachRootView(ViewGroup rootView, String moduleName) {
        createReactContextInBackground();
        int rootTag = mNextRootTag;
        mNextRootTag += 10;
        mRootTags.put(rootView, rootTag);
        mCurrentReactContext.getNativeModule(UIManagerModule.class).addRootView(rootTag, rootView);
        mCurrentReactContext.getCatalystInstance().runApplication(moduleName, rootTag);
    }

    /** Drops the views that JS made in rootView. */
    public void detachRootView(ViewGroup rootView) {
        Integer rootTag = mRootTags.remove(rootView);
        if (rootTag != null && mCurrentReactContext != null) {
            mCurrentReactContext.getNativeModule(UIManagerModule.class).removeRootView(rootTag);
        }
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        if (mCurrentReactContext != null && mLifecycleState != LifecycleState.RESUMED) {
            mCurrentReactContext.onHostResume(activity);
        }
        mLifecycleState = LifecycleState.RESUMED;
    }

    /**
     * This stub ignores the activity argument, while React Native asserts that it is the current
     * activity.
     */
    public void onHostPause(Activity activity) {
        if (mCurrentReactContext != null && mLifecycleState == LifecycleState.RESUMED) {
            mCurrentReactContext.onHostPause();
        }
        mLifecycleState = LifecycleState.BEFORE_RESUME;
    }

    /** Only the current activity's destroy moves the context to BEFORE_CREATE. */
    public void onHostDestroy(Activity activity) {
        if (activity == mCurrentActivity) {
            moveToBeforeCreateLifecycleState();
            mCurrentActivity = null;
        }
    }

    private void moveToBeforeCreateLifecycleState() {
        if (mCurrentReactContext != null) {
            if (mLifecycleState == LifecycleState.RESUMED) {
                mCurrentReactContext.onHostPause();
                mLifecycleState = LifecycleState.BEFORE_RESUME;
            }
            if (mLifecycleState == LifecycleState.BEFORE_RESUME) mCurrentReactContext.onHostDestroy();
        }
        mLifecycleState = LifecycleState.BEFORE_CREATE;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        // Unlike React Native, this stub does not emit an ACTION_VIEW intent's URI to JS, so no
        // url event reaches JS. Only the context gets the intent.
        if (mCurrentReactContext != null) mCurrentReactContext.onNewIntent(mCurrentActivity, intent);
    }

    public void destroy() {
        moveToBeforeCreateLifecycleState();
        for (ViewGroup rootView : new ArrayList<>(mRootTags.keySet())) detachRootView(rootView);
        if (mCurrentReactContext != null) {
            mCurrentReactContext.destroy();
            mCurrentReactContext = null;
        }
        mCurrentActivity = null;
    }
}
