// Stand-in for com.facebook.react.PackageList, autolinking's output: no JS packages are linked
// here, so it lists React Native's core package only, in a list the caller may add to.
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.List;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public List<ReactPackage> getPackages() {
        List<ReactPackage> packages = new ArrayList<>();
        packages.add(new MainReactPackage());
        return packages;
    }
}
