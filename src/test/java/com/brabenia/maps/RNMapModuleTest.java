package com.brabenia.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.brabenia.JSRunner;
import com.facebook.react.PackageList;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.common.LifecycleState;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = RNMapModuleTest.App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RNMapModuleTest {
    /** Hosts the maps package alone. */
    public static class App extends Application implements ReactApplication {
        private final ReactNativeHost host = new ReactNativeHost(this) {
            @Override
            public boolean getUseDeveloperSupport() {
                return false;
            }

            @Override
            protected List<ReactPackage> getPackages() {
                List<ReactPackage> packages = new PackageList(this).getPackages();
                packages.add(new RNMapPkg());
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
    public void jsConfiguresMapAndAddsPolylineAndMarker() throws Exception {
        List<String> js = new ArrayList<>();
        JSRunner runner = new JSRunner(line -> {
            if (line.contains("\"event\"")) js.add(line);
        });
        Activity activity = runner.launch(new Intent(RuntimeEnvironment.getApplication(), Host.class));
        runner.step(new JSONObject("{'view': 'RNMap', 'tag': 2}"));
        runner.step(new JSONObject("{'wait': 100}"));
        assertTrue(js.toString(), js.toString().contains("\"event\":\"onMapReady\""));

        runner.step(new JSONObject("{'module': 'RNMapModule', 'method': 'configure', 'args': [2, {'region':"
                + " {'latitude': 12.97, 'longitude': 77.59, 'latitudeDelta': 0.02, 'longitudeDelta': 0.02}}]}"));
        runner.step(new JSONObject("{'module': 'RNMapModule', 'method': 'createPoly', 'args': [2, 'route',"
                + " {'color': '#FF0000', 'width': 12, 'points': [{'latitude': 12.965, 'longitude': 77.585},"
                + " {'latitude': 12.975, 'longitude': 77.595}]}]}"));
        runner.step(new JSONObject("{'module': 'RNMapModule', 'method': 'createMarker', 'args': [2, 'bike',"
                + " {'coords': {'latitude': 12.965, 'longitude': 77.595}}]}"));
        runner.step(new JSONObject("{'wait': 100}"));

        RNMapView view = (RNMapView) activity.findViewById(2);
        GoogleMap map = view.map;
        assertEquals(12.97, map.getCameraPosition().target.latitude, 1e-6);

        // The polyline crosses the middle of the region in its colour.
        Bitmap[] snapshot = new Bitmap[1];
        map.snapshot(bitmap -> snapshot[0] = bitmap);
        shadowOf(Looper.getMainLooper()).idle();
        Point middle = map.getProjection().toScreenLocation(new LatLng(12.97, 77.59));
        assertEquals(Color.RED, snapshot[0].getPixel(middle.x, middle.y));

        // A tap just above the marker's anchor (bottom centre) reaches JS as onMarkerClick.
        Point marker = map.getProjection().toScreenLocation(new LatLng(12.965, 77.595));
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, marker.x, marker.y - 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, marker.x, marker.y - 5, 0));
        runner.flush();
        assertTrue(js.toString(), js.get(js.size() - 1).contains("\"event\":\"onMarkerClick\""));
    }
}
