// Stand-in for React Native's JSBundleLoader: says which script the JS side runs.
package com.facebook.react.bridge;

public class JSBundleLoader {
    private final String mScript;

    private JSBundleLoader(String script) {
        mScript = script;
    }

    /** Runs the bundle in fileName; assetUrl is its source URL, for stack traces. */
    public static JSBundleLoader createFileLoader(String fileName, String assetUrl, boolean loadSynchronously) {
        return new JSBundleLoader(fileName);
    }

    /** Runs the bundle packaged in the APK's assets, for example assets://index.android.bundle. */
    public static JSBundleLoader createAssetLoader(String assetUrl) {
        return new JSBundleLoader(assetUrl);
    }

    public void loadScript(CatalystInstance instance) {
        instance.loadScript(mScript);
    }
}
