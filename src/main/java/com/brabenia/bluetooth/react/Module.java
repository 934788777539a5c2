/*
 * React Native module exposed to JS as "Bluetooth". It forwards JS calls to a Base transport and
 * turns the ReactCb callbacks it receives from Base into device events for JS. Query methods call
 * their JS Callback once with Base's answer before returning. The constructor creates Base with
 * this module as its ReactCb, so Base's reports arrive in the On* methods below.
 */
package com.brabenia.bluetooth.react;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brabenia.bluetooth.transport.Base;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nullable;

public class Module extends ReactContextBaseJavaModule implements ReactCb {

    Base btTransportBase;

    private final ReactApplicationContext reactContext;

    String TAG = Module.class.getCanonicalName();


    public Module(ReactApplicationContext reactContext) {
        super();
        this.reactContext = reactContext;
        btTransportBase = new Base(reactContext, this);
    }

    @Override
    public String getName() {
        // React Native lists the module under this name in NativeModules.
        return "Bluetooth";
    }


    /*
    Starts discovery of nearby Bluetooth devices
     */
    @ReactMethod
    public void startDiscovery(){
        btTransportBase.startDiscovery();
    }

    @ReactMethod
    public void cancelDiscovery(){
        btTransportBase.cancelDiscovery();
    }

    @ReactMethod
    public void Connect(String address, boolean isBle){
        Log.d(TAG, "Connect: address " + address + " isBle " + isBle);
        btTransportBase.connect(address, isBle);
    }

    /**
     * isDeviceBonded and the other query methods invoke cb exactly once, on the calling thread,
     * with whatever Base returns.
     */
    @ReactMethod
    public void isDeviceBonded(String address, Callback cb) {
        cb.invoke(btTransportBase.isDeviceBonded(address));
    }

    @ReactMethod
    public void unpairDevice(String address) {
        btTransportBase.unpairDevice(address);
    }

    @ReactMethod
    public void listenForPairing() {
        btTransportBase.registerBondingListener();
    }

    @ReactMethod
    public void isBluetoothOn(Callback cb) {
        cb.invoke(btTransportBase.isBluetoothOn());
    }

    @ReactMethod
    public void getAdapterName(Callback cb) {
        cb.invoke(btTransportBase.getName());
    }

    @ReactMethod
    public void isBtTetheringOn(Callback cb) {
        cb.invoke(btTransportBase.isTetheringOn());
    }
    @ReactMethod
    public void isDeviceDiscoverable(Callback cb) {cb.invoke(btTransportBase.isDeviceDiscoverable());}

    @ReactMethod
    public void requestBluetooth() {
        btTransportBase.requestBluetooth();
    }

    @ReactMethod
    public void isDeviceConnected(String address, Callback cb) {
        cb.invoke(btTransportBase.isDeviceConnected(address));
    }


    /**
     * Asks the system to make the adapter discoverable for 60 seconds. With no current activity,
     * cb gets false at once. Otherwise the system returns the granted duration as the result code,
     * or 0 (RESULT_CANCELED) on refusal, so cb gets true only when the user accepts.
     */
    @ReactMethod
    public void startDiscoverability(final Callback cb) {
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
        final Activity currentActivity = reactContext.getCurrentActivity();
        if (currentActivity == null) {
            cb.invoke(false);
            return;
        }
        // The listener is registered before the activity starts, so it is already in place when
        // the result arrives.
        reactContext.addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // The listener waits for the result carrying 4321, then removes itself and runs
                // cb.
                // 4321 must match the request code passed to startActivityForResult below.
                if (requestCode == 4321) {
                    reactContext.removeActivityEventListener(this);
                    cb.invoke(resultCode != 0);
                }
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        });
        currentActivity.startActivityForResult(discoverableIntent, 4321);
    }

    @ReactMethod
    public void SendOverBT(String address, String msg){
        btTransportBase.sendOverBt(address, msg);
    }

    @ReactMethod
    public void sendCommandOnExtraChar(String address, String data, String characteristic, boolean isIndication){
        // Only indication requests are forwarded; with isIndication false the call does nothing
        // and no event follows. The subscribe and unsubscribe methods below behave the same way.
        if(isIndication) {
            btTransportBase.sendCommandOnExtraChar(address, data, characteristic);
        }
    }

    @ReactMethod
    public void subscribeExtraCharacteristics(String address, String characteristic, boolean isIndication) {
        if(isIndication) {
            btTransportBase.subscribeExtraCharacteristics(address, characteristic);
        }
    }
    @ReactMethod
    public void unsubscribeExtraCharacteristics(String address, String characteristic, boolean isIndication) {
        if(isIndication) {
            btTransportBase.unsubscribeExtraCharacteristics(address, characteristic);
        }
    }

    @ReactMethod
    public void Disconnect(String address){
        btTransportBase.disconnect(address);
    }

    /**
     * Opens the system Settings tethering screen. The entry key enable_bluetooth_tethering is set
     * both as a direct extra and inside the args bundle, and the bundle is also passed as start
     * options. FLAG_ACTIVITY_NEW_TASK is needed because an application Context, not an activity,
     * starts it. Failures such as a missing Settings component are caught and only printed.
     */
    @ReactMethod
    public void moveAndHighlightTethering() {
        Intent in = new Intent(Intent.ACTION_MAIN, null);
        in.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cn = new ComponentName("com.android.settings",
                "com.android.settings.TetherSettings");
        in.setComponent(cn);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString(":settings:fragment_args_key", "enable_bluetooth_tethering");
        in.putExtra(":settings:fragment_args_key", "enable_bluetooth_tethering");
        in.putExtra(":settings:show_fragment_args", bundle);
        try {
            reactContext.getApplicationContext().startActivity(in, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void OnOpen(String address){
        Log.d(TAG, "OnOpen: ");
        WritableMap params = Arguments.createMap();
        params.putString("address", address);
        sendEventToReactFromAndroid(CONN_EVENT_OPEN, params);
    }

    /**
     * JS receives connOnData with address, data and uuid.
     */
    @Override
    public void OnData(String address, String data, String uuid) {
        Log.d(TAG, "OnData: ");
        WritableMap params = Arguments.createMap();
        params.putString("address", address);
        params.putString("data", data);
        params.putString("uuid", uuid);
        sendEventToReactFromAndroid(CONN_EVENT_DATA, params);
    }

    @Override
    public void OnClose(String address) {
        Log.d(TAG, "OnClose: ");
        WritableMap params = Arguments.createMap();
        params.putString("address", address);
        sendEventToReactFromAndroid(CONN_EVENT_CLOSE, params);
    }

    @Override
    public void OnBtMsg(String action, String msg ) {
        Log.d(TAG, "OnMsg: ");
        WritableMap params = Arguments.createMap();
        params.putString("action", action);
        params.putString("data", msg);
        sendEventToReactFromAndroid(BT_MSG, params);
    }

    /**
     * e.getMessage() can be null, and JS then receives a null error field.
     */
    @Override
    public void OnError(String address, Exception e) {
        Log.e(TAG, "OnError: ", e);
        WritableMap params = Arguments.createMap();
        params.putString("address", address);
        params.putString("error", e.getMessage());
        sendEventToReactFromAndroid(CONN_EVENT_ERROR, params);
    }

    @Override
    public void onSubscription(String address, String characteristic) {
        WritableMap params = Arguments.createMap();
        params.putString("address", address);
        params.putString("characteristic", characteristic);
        params.putString("msg", "Subscribed/Unsubscribed Successfully");
        sendEventToReactFromAndroid(CONN_EVENT_SUBSCRIBED, params);
    }

    /**
     * Emits through RCTDeviceEventEmitter; JS subscribers registered for eventName receive the
     * map.
     */
    private void sendEventToReactFromAndroid(String eventName, @Nullable WritableMap message) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, message);
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Required by the JS event emitter; nothing to do here
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Required by the JS event emitter; nothing to do here
    }

    /**
     * JS must subscribe with exactly these strings to receive the events emitted above.
     */
    private static final String CONN_EVENT_OPEN = "connOnOpen";
    private static final String CONN_EVENT_DATA = "connOnData";
    private static final String CONN_EVENT_CLOSE = "connOnClose";
    private static final String CONN_EVENT_ERROR = "connOnError";
    private static final String CONN_EVENT_EXTRA_DATA = "connOnExtraData";
    private static final String CONN_EVENT_SUBSCRIBED = "connOnSubscription";
    private static final String CONN_MSG = "connOnMsg";
    private static final String BT_MSG = "btMsg";
}
