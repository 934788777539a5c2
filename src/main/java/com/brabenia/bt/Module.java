/*
 * Makes Bluetooth serial connections available to React Native JavaScript as the module named
 * BtModule. Connect checks the default adapter and, when it is on, creates one SPP per address and
 * stores it in conns. Send and Close look the connection up by address. SPP calls back through the
 * EventCallbacks methods here, and each callback becomes a JavaScript device event that carries
 * the address. When Bluetooth is off, Connect asks the current activity to turn it on, and an
 * activity listener reports the outcome as a btOnMsg event.
 */
package com.brabenia.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;

import javax.annotation.Nullable;

public class Module extends ReactContextBaseJavaModule implements SPP.EventCallbacks {

    /**
     * Event names emitted to JavaScript. Every payload has address, plus data for btOnData and
     * error for btOnError, while btOnMsg carries only msg.
     */
    private static final String BT_EVENT_OPEN = "btOnOpen";
    private static final String BT_EVENT_DATA = "btOnData";
    private static final String BT_EVENT_CLOSE = "btOnClose";
    private static final String BT_EVENT_ERROR = "btOnError";
    private static final String BT_MSG = "btOnMsg";

    /**
     * Values of msg in btOnMsg events: Connect sends BT_NOT_SUPPORTED and BT_NOT_ENABLED, and the
     * enable-request result sends BT_SUCCESS or BT_FAILED.
     */
    private static final String MSG_BT_NOT_SUPPORTED = "BT_NOT_SUPPORTED";
    private static final String MSG_BT_FAILED = "BT_FAILED";
    private static final String MSG_BT_SUCCESS = "BT_SUCCESS";
    private static final String MSG_BT_NOT_ENABLED = "BT_NOT_ENABLED";
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores results with any
     * other code.
     */
    private final static int REQUEST_ENABLE_BT = 1001;

    private static String TAG = "com.brabenia.bt.Module";

    ReactApplicationContext reactContext;
    /**
     * Connections keyed by device address. Every access holds its lock because JavaScript calls
     * and SPP callbacks such as OnError arrive on different threads.
     */
    HashMap<String, SPP> conns = new HashMap<>();

    public Module(ReactApplicationContext reactContext) {

        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "BtModule";
    }

    @ReactMethod
    public void Send(String address, String data) {
        SPP s;
        synchronized (this.conns) {
            s = this.conns.get(address);
        }
        if (s != null) {
            s.Send(data);
        }
    }

    /**
     * Returns before the socket opens because the SPP constructor starts its own thread; success
     * arrives later as btOnOpen. A second Connect for an address already in conns does nothing, so
     * a connection must be closed or fail before it can be retried.
     */
    @ReactMethod
    public void Connect(String address) {

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter == null) {

            WritableMap msg = Arguments.createMap();
            msg.putString("msg", Module.MSG_BT_NOT_SUPPORTED);
            this.sendEventToReactFromAndroid(Module.BT_MSG, msg);

        } else if (!btAdapter.isEnabled()) {

            WritableMap msg = Arguments.createMap();
            msg.putString("msg", Module.MSG_BT_NOT_ENABLED);
            this.sendEventToReactFromAndroid(Module.BT_MSG, msg);
            // The enable request does not reconnect: after btOnMsg with BT_SUCCESS, JavaScript has
            // to call Connect again. With no current activity, only the BT_NOT_ENABLED message is
            // sent.
            Activity activity = this.getCurrentActivity();
            if (activity != null) {
                // Added here and removed in onActivityResult, so the listener is registered only
                // while an enable request is pending.
                reactContext.addActivityEventListener(mActivityEventListener);
                activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Module.REQUEST_ENABLE_BT);
            }

        } else {
            synchronized (this.conns) {
                if (!this.conns.containsKey(address)) {

                    this.conns.put(address, new SPP(address, this));
                }
            }
        }

    }

    /**
     * Closing from JavaScript emits btOnClose through the SPP's OnClose callback.
     */
    @ReactMethod
    public void Close(String address) {
        this.Close(address, true);
    }

    /**
     * Removing the entry before closing lets a later Connect for the same address create a fresh
     * SPP even while the old socket is still closing. A false sendEvent suppresses btOnClose when
     * an error event is sent instead.
     */
    private void Close(String address, boolean sendEvent) {
        SPP s;
        synchronized (this.conns) {
            s = this.conns.remove(address);
        }
        if (s != null) {

            s.Close(sendEvent);
        }
    }

    @Override
    public void OnOpen(SPP s) {
        WritableMap msg = Arguments.createMap();
        msg.putString("address", s.address);
        this.sendEventToReactFromAndroid(Module.BT_EVENT_OPEN, msg);
    }

    @Override
    public void OnData(SPP s, String data) {

        WritableMap msg = Arguments.createMap();
        msg.putString("address", s.address);
        msg.putString("data", data);
        this.sendEventToReactFromAndroid(Module.BT_EVENT_DATA, msg);
    }

    @Override
    public void OnClose(SPP s) {
        WritableMap msg = Arguments.createMap();
        msg.putString("address", s.address);
        this.sendEventToReactFromAndroid(Module.BT_EVENT_CLOSE, msg);
    }

    @Override
    public void OnError(SPP s, Exception e) {
        // Dropping the connection first, with no close event, means JavaScript sees btOnError
        // rather than btOnClose for a failed link, and the address becomes free for Connect.
        this.Close(s.address, false);
        WritableMap msg = Arguments.createMap();
        msg.putString("address", s.address);
        msg.putString("error", e.getMessage());
        this.sendEventToReactFromAndroid(Module.BT_EVENT_ERROR, msg);
    }

    private void sendEventToReactFromAndroid(String eventName, @Nullable WritableMap params) {

        this.reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }


    /**
     * Reads the adapter state again instead of relying on resultCode, so BT_SUCCESS is reported
     * only if Bluetooth is now on.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            Log.d(Module.TAG, "onActivityResult intent: " + data);
            if (requestCode == Module.REQUEST_ENABLE_BT) {
                // Only the enable request's result unregisters the listener.
                reactContext.removeActivityEventListener(mActivityEventListener);

                WritableMap msg = Arguments.createMap();
                msg.putString("msg", BluetoothAdapter.getDefaultAdapter().isEnabled() ? MSG_BT_SUCCESS : MSG_BT_FAILED);
                sendEventToReactFromAndroid(BT_MSG, msg);
            }
        }
    };

    /**
     * No-op methods that JavaScript can call for listener bookkeeping; events are emitted whether
     * or not they are called.
     */
    @ReactMethod
    public void addListener(String eventName) {

    }

    @ReactMethod
    public void removeListeners(Integer count) {

    }
}
