// Stand-in for React Native's core package (com.facebook.react.shell.MainReactPackage): it sets up
// Fresco and has the core views that JS nests native views in, RCTView and RCTText.
package com.facebook.react.shell;

import android.widget.FrameLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.text.ReactTextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // React Native's package returns its core modules here and sets up Fresco through one of
        // them; this stub initializes Fresco directly and returns no modules.
        Fresco.initialize(reactContext);
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // React Native has many more view managers, and its RCTView is not a plain FrameLayout.
        return Arrays.<ViewManager>asList(new ViewGroupManager<FrameLayout>() {
            @Override
            public String getName() {
                return "RCTView";
            }

            @Override
            protected FrameLayout createViewInstance(ThemedReactContext context) {
                return new FrameLayout(context);
            }
        }, new ViewManager<ReactTextView>() {
            @Override
            public String getName() {
                return "RCTText";
            }

            @Override
            protected ReactTextView createViewInstance(ThemedReactContext context) {
                return new ReactTextView(context);
            }
        });
    }
}
