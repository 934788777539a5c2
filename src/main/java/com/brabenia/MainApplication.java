/*
 * Configures the default Realm database in every process. Only in the main React process, the one
 * whose name lacks "notifservice", does it load native libraries and create the fall, safe-parking
 * and notification singletons. Its ReactNativeHost builds the ReactInstanceManager itself so that
 * the JavaScript bundle loads from the app's data directory. getJSBundleFile copies the index.js
 * and language.realm assets there when the versionCode changes or the bundle is missing, and
 * createLoader wraps that path in a file loader. If copying fails, the builder falls back to the
 * bundle shipped in assets.
 */
package com.brabenia;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.brabenia.db.Migration;
import com.brabenia.eb.Pkg;
import com.brabenia.maps.RNMapPkg;
import com.brabenia.realm.modules.RideModules;
import com.facebook.infer.annotation.Assertions;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.ReactMarker;
import com.facebook.react.bridge.ReactMarkerConstants;
import com.facebook.react.common.LifecycleState;
import com.facebook.soloader.SoLoader;

import io.realm.CompactOnLaunchCallback;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
  private static final String TAG = MainApplication.class.getCanonicalName();
  public static final String VERSION_INFO_PREF = "VERSION_INFO";

  /**
   * File name and schema version of the default Realm. The version is given to RealmConfiguration
   * together with Migration, so files at an older schema version go through that migration.
   */
  public static final String kRealmFile = "brabenia.android.realm";
  public static final long kSchemaVersion = 12L;

  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          // Developer support is off, so createReactInstanceManager passes false to the builder.
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          // Autolinked packages come first, then the manual ones in this order.
          // createReactInstanceManager calls this again and registers each package returned.
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // Packages that cannot be autolinked are added manually here
           packages.add(new Pkg());
           packages.add(new com.brabenia.ws.Pkg());
           packages.add(new com.brabenia.bt.Pkg());
          packages.add(new com.brabenia.rv.Pkg());
          packages.add(new com.brabenia.slider.Pkg());
          packages.add(new com.brabenia.nativebl.Pkg());
          packages.add(new com.brabenia.firebase.Pkg());
          packages.add(new RNMapPkg());
          packages.add(new com.brabenia.bluetooth.react.Pkg());
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index.js";
        }
        
        // Pairs an asset name inside the APK with an absolute destination path.
        class AssetTransfer {
          String inputPath;
          String outputPath;

          AssetTransfer(String i, String o) {
            inputPath = i;
            outputPath = o;
          }
        }

        // Copies assets in list order in 1 MB chunks and skips any whose destination is already a
        // regular file, unless overwrite is set. The result reflects the last asset processed. The
        // first failure logs, stops the loop and returns false, and an empty list also returns
        // false.
        boolean transferAssetsToData(ArrayList<AssetTransfer> assets, boolean overwrite) {
          boolean alreadyCopied = false;
          InputStream is;

          for (AssetTransfer at : assets) {
            try {
              //Check if the asset file already exists
              File f = new File(at.outputPath);

              if (!f.exists() || !f.isFile() || overwrite) {
                is = getAssets().open(at.inputPath);
                try (InputStream in = is; OutputStream os = new FileOutputStream(at.outputPath)) {
                Log.d(TAG, "transferAssetsToData: i: "+at.inputPath +" o: "+at.outputPath);
                byte[] buffer = new byte[1024 * 1024]; //1 mb buffer
                int length;

                while ((length = in.read(buffer)) != -1) {
                  os.write(buffer, 0, length);
                }

                os.flush();
                }
              }

              // Set after a skipped copy and a completed copy alike, so an asset that was already
              // present counts as success.
              alreadyCopied = true;
            } catch (Exception e) {
              alreadyCopied = false;
              Log.w(TAG, "transferAssetsToData: ", e);
              break;
            }
          }

          return alreadyCopied;
        }
        
        @Override
        protected String getJSBundleFile() {
          // Override the default loading mechanism to load the bundle from the data directory.
          String bundleFile = getBundleFilePath(MainApplication.this);
          // Example: versionCode 42 with a saved prevVer of 41 is a mismatch, so both assets are
          // recopied with overwrite. With prevVer 42 and index.js present, only missing files are
          // copied.
          boolean shouldTransferAssetsToData = false;
          int version = 0, prevVer;

          try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
          } catch (Exception e) {
            e.printStackTrace();
          }

          SharedPreferences sharedPreferences = getSharedPreferences(VERSION_INFO_PREF, MODE_PRIVATE);
          prevVer=sharedPreferences.getInt("prevVer", 0);

          boolean versionMismatch = version != prevVer;
          File f = new File(bundleFile);
          boolean fileExists = f.exists() && f.isFile();

          Log.d("MainApplication", "version: "+version+", prevVer: "+prevVer);
          if (versionMismatch || !fileExists) {
            shouldTransferAssetsToData = true;
          }

          if (shouldTransferAssetsToData) {
            //Mark that we are going to start transferring the assets
            sharedPreferences.edit().putInt("prevVer", -1).apply();
          }

          ArrayList<AssetTransfer> assets = new ArrayList<>();

          // language.realm goes under the data directory's "files" subdirectory, while the bundle
          // goes to the data directory root.
          assets.add(new AssetTransfer("language.realm", getDataDir(MainApplication.this)+"/files/language.realm"));
          assets.add(new AssetTransfer(getBundleAssetName(), bundleFile));
          // Only versionMismatch forces overwriting. A missing bundle with an unchanged version is
          // still copied, because absent files are never skipped.
          boolean done = transferAssetsToData(assets, versionMismatch);
          if (done) {
            if (shouldTransferAssetsToData) {
              sharedPreferences.edit().putInt("prevVer", version).apply();
            }
            return bundleFile;
          } else {
            // createLoader then returns null and the builder uses the asset bundle. If prevVer was
            // just set to -1, it stays -1, so the next launch retries.
            return null;
          }
        }
        
        JSBundleLoader createLoader() {
          String bf = getJSBundleFile();
          final JSBundleLoader loader;
          if (bf != null) {
            loader = JSBundleLoader.createFileLoader(bf, "assets://dummy", false);
          } else {
            loader = null;
          }
          return loader;
        }
        
        // Follows the default ReactNativeHost construction but swaps in createLoader's file
        // loader. Only when that loader is null is getBundleAssetName asserted non-null and used
        // instead.
        @Override
        protected ReactInstanceManager createReactInstanceManager() {
          ReactMarker.logMarker(ReactMarkerConstants.BUILD_REACT_INSTANCE_MANAGER_START);
          ReactInstanceManagerBuilder builder =
              ReactInstanceManager.builder()
                  .setApplication(MainApplication.this)
                  .setJSMainModulePath(getJSMainModuleName())
                  .setUseDeveloperSupport(getUseDeveloperSupport())
                  .setRedBoxHandler(getRedBoxHandler())
                  .setJavaScriptExecutorFactory(getJavaScriptExecutorFactory())
                  .setInitialLifecycleState(LifecycleState.BEFORE_CREATE);

          for (ReactPackage reactPackage : getPackages()) {
            builder.addPackage(reactPackage);
          }

          JSBundleLoader jsBundleLoader = createLoader();
          if (jsBundleLoader != null) {
            builder.setJSBundleLoader(jsBundleLoader);
          } else {
            Assertions.assertNotNull(getBundleAssetName());
            builder.setBundleAssetName(getBundleAssetName());
          }

          ReactInstanceManager instance = builder.build();
          ReactMarker.logMarker(ReactMarkerConstants.BUILD_REACT_INSTANCE_MANAGER_END);
          return instance;
        }
      };

  public static String getDataDir(Context context){
    ApplicationInfo info = context.getApplicationInfo();
    return info.dataDir;
  }

  /**
   * Yields "<dataDir>/index.js", the same path getJSBundleFile copies to and returns.
   */
  public static String getBundleFilePath(Context context){
    String bundleFileName = "index.js";
    return getDataDir(context)+"/"+bundleFileName;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // using this starting in the application's onCreate callback so that we can detect
    // our foreground notif  running process vs the actual react native application process
    boolean isReactApp = !isBGService(this);

    Realm.init(this);
    // Built and set as the default in every process, before the background-service process returns
    // below.
    RealmConfiguration realmConfig = new RealmConfiguration.Builder().name(kRealmFile).schemaVersion(kSchemaVersion).migration(new Migration()).modules(new RideModules()).compactOnLaunch(new CompactOnLaunchCallback() {
      // Makes the size check run only on the first call for this callback instance. Later calls
      // return false, as does every call in the background-service process.
      boolean firstRun = false;
      @Override
      public boolean shouldCompact(long totalBytes, long usedBytes) {
        if(firstRun||!isReactApp){
          return false;
        }

        firstRun = true;
        // Example: totalBytes of 30 MB and usedBytes of 15 MB leave 15 MB unused, which is above
        // 10 MB, so the file is compacted. With 25 MB used, the 5 MB unused is below the threshold
        // and nothing happens.
        int REALM_COMPACT_SIZE_THRESHOLD = 10 * 1024*1024; //10MB

        long unusedSize = totalBytes - usedBytes;
        boolean shouldCompact = (unusedSize > REALM_COMPACT_SIZE_THRESHOLD);
        Log.d(MainApplication.TAG, String.format("shouldCompact:%b totalBytes:%d, usedBytes:%d", shouldCompact, totalBytes, usedBytes));
        return shouldCompact;
      }
    }).build();
    Realm.setDefaultConfiguration(realmConfig);

    // The notifservice process stops here and never loads native libraries or creates the three
    // helper singletons.
    if(!isReactApp){
      return;
    }

    SoLoader.init(this, /* native exopackage */ false);
    FallHelper.createSingleInstance(this);
    SafeParkingHelper.createSingleInstance(this);
    NotifManager.createSingletonInstance(this);
  }
  /**
   * Finds the current pid among the running app processes and checks whether its name contains
   * "notifservice". A missing ActivityManager, a null process list or no matching pid all return
   * false, so onCreate then treats the process as the React app.
   */
  private boolean isBGService(Context context) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> runningProcesses = null;

    if (am != null) {
      runningProcesses = am.getRunningAppProcesses();
    }

    if (runningProcesses == null) {
      return false;
    }

    int pid = android.os.Process.myPid();

    for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
      if (processInfo.pid == pid) {
        if (processInfo.processName.contains("notifservice")) {
          Log.d(TAG, "isBGService");
          return true;
        }
        // The search ends at the first matching pid, whether or not its name matched.
        break;
      }
    }

    return false;
  }
}
