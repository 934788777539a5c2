package com.brabenia.bt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.brabenia.JSRunner;
import com.facebook.react.PackageList;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.common.LifecycleState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BtModuleTest.App.class)
public class BtModuleTest {
    /** Hosts BtModule alone. */
    public static class App extends Application implements ReactApplication {
        private final ReactNativeHost host = new ReactNativeHost(this) {
            @Override
            public boolean getUseDeveloperSupport() {
                return false;
            }

            @Override
            protected List<ReactPackage> getPackages() {
                List<ReactPackage> packages = new PackageList(this).getPackages();
                packages.add(new Pkg());
                return packages;
            }

            @Override
            protected ReactInstanceManager createReactInstanceManager() {
                ReactInstanceManagerBuilder builder = ReactInstanceManager.builder().setApplication(App.this)
                        .setBundleAssetName(getBundleAssetName()).setInitialLifecycleState(LifecycleState.BEFORE_CREATE);
                for (ReactPackage reactPackage : getPackages()) builder.addPackage(reactPackage);
                return builder.build();
            }
        };

        @Override
        public ReactNativeHost getReactNativeHost() {
            return host;
        }
    }

    public static class Host extends ReactActivity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected String getMainComponentName() {
            return "Brabenia";
        }
    }

    @Test
    public void connectWithBluetoothOffAsksToEnableItAndTellsJS() throws Exception {
        List<String> js = new ArrayList<>();
        JSRunner runner = new JSRunner(line -> {
            if (line.contains("\"event\"")) js.add(line);
        });
        Activity activity = runner.launch(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Host.class));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);

        runner.step(new JSONObject("{'module': 'BtModule', 'method': 'Connect', 'args': ['00:11:22:33:44:55']}"));
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        runner.flush();

        assertEquals("[{\"event\":\"btOnMsg\",\"data\":{\"msg\":\"BT_NOT_ENABLED\"}},"
                + " {\"event\":\"btOnMsg\",\"data\":{\"msg\":\"BT_SUCCESS\"}}]", js.toString());
    }
}
