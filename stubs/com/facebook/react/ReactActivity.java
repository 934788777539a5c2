// Stand-in for React Native's ReactActivity: an AppCompatActivity whose content is the root view
// of the JS app getMainComponentName, and which passes its lifecycle, results and new intents to
// the ReactInstanceManager.
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Unlike React Native's ReactActivity, this stub forwards no back presses, key events or
 * permission results to React, so the activity handles back presses itself.
 */
public abstract class ReactActivity extends AppCompatActivity {
    private FrameLayout mReactRootView;

    protected String getMainComponentName() {
        return null;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    protected ReactInstanceManager getReactInstanceManager() {
        return getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getMainComponentName() != null) {
            // A plain FrameLayout stands in for React Native's ReactRootView here.
            mReactRootView = new FrameLayout(this);
            getReactInstanceManager().attachRootView(mReactRootView, getMainComponentName());
            setContentView(mReactRootView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getReactNativeHost().hasInstance()) getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getReactNativeHost().hasInstance()) getReactInstanceManager().onHostPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReactRootView != null && getReactNativeHost().hasInstance()) {
            getReactInstanceManager().detachRootView(mReactRootView);
        }
        mReactRootView = null;
        if (getReactNativeHost().hasInstance()) getReactInstanceManager().onHostDestroy(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getReactNativeHost().hasInstance()) {
            getReactInstanceManager().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (getReactNativeHost().hasInstance()) getReactInstanceManager().onNewIntent(intent);
    }
}
