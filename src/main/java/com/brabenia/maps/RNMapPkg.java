package com.brabenia.maps;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the map view manager, RNMapManager, and the module that drives its views,
 * RNMapModule, with React Native.
 */
public class RNMapPkg implements ReactPackage {
    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactApplicationContext) {
        return Collections.<ViewManager>singletonList(new RNMapManager(reactApplicationContext));
    }

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactApplicationContext) {
        return Collections.<NativeModule>singletonList(new RNMapModule(reactApplicationContext));
    }
}
