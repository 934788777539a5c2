/*
 * Bridges Android Bluetooth to a React Native callback object. It checks permissions and adapter
 * state, runs discovery and bonding through broadcast receivers, and keeps one BtConnection per
 * address in connectionHashMap, built as a Gatt for BLE or an Spp for classic links. Link events
 * come back through the EventCallbacks methods, which forward to reactCb and drop the map entry on
 * close or error. When the adapter is off, connect and discovery ask the current activity to
 * enable it, and the constructor's activity-result listener replays a remembered connection once
 * the user answers. The constructor also watches adapter state and reaches the hidden PAN class by
 * reflection for tethering checks.
 */
package com.brabenia.bluetooth.transport;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.brabenia.bluetooth.react.ReactCb;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Method;
import java.util.HashMap;

    public class Base implements EventCallbacks {
    /**
     * Every BtConnection starts and ends as unavailable; newConnection sets ble or classic from
     * its isBle flag, and disconnect resets it.
     */
    enum ConnectionType {unavailable, ble, classic}
        /**
         * Event keys sent as the eventType argument of reactCb.OnBtMsg.
         */
        private static final String BT_OPENED = "btOpened";
        private static final String BT_CLOSED = "btClosed";
        private static final String BT_DISCOVERY_FINISH = "btDiscoveryFinish";
        private static final String BT_DISCOVERY_START = "btDiscoveryStart";
        private static final String BT_BOND_BONDED = "btBondBonded";
        private static final String BT_BOND_NONE = "btBondNone";
        private static final String BT_ALLOWED = "btAllowed";
        private static final String BT_DENIED = "btDenied";
        private static final String NEARBY_DENIED = "nearbyDenied";
        /**
         * Request code for the enable-Bluetooth activity; onActivityResult ignores answers
         * carrying any other code.
         */
        private static final int kBTEnReqCode = 1001;
        private static final String BT_LOG = "btLog";
        private static final String BT_DISCOVERED = "btDiscovered";
        private final ReactCb reactCb;
        /**
         * Set only when newConnection finds the adapter off and an activity to ask, and cleared by
         * onActivityResult. A second request made while waiting overwrites the first.
         */
        String pendingConnectionAddress;
        /**
         * Keyed by device address. An entry is added only after Connect is started with the
         * adapter on, and removed by connect, OnClose and OnError.
         */
        HashMap<String, BtConnection> connectionHashMap = new HashMap<>();
        ReactApplicationContext reactContext;
        String TAG = Base.class.getCanonicalName();
        /**
         * May be null on hardware without Bluetooth; startDiscovery and newConnection test for
         * null before use.
         */
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean pendingConnectionIsBle;
        /**
         * Filled by the constructor's reflection, while BTSrvInstance is set by
         * BTPanServiceListener; noparams is the empty list used both to look up and to invoke the
         * no-argument isTetheringOn.
         */
        Class<?> classBluetoothPan = null;
        Method mIsBTTetheringOn = null;
        Object BTSrvInstance = null;
        Class<?>[] noparams = {};


        /**
         * On Android 12 and later both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be granted. If
         * the adapter is missing or off, only an enable request is made and discovery is not
         * retried afterwards, so the caller must call again once btAllowed arrives.
         */
        public void startDiscovery() {
            reactCb.OnBtMsg(BT_LOG, "start device discovery");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int connectPermissionStatus = ContextCompat.checkSelfPermission(reactContext.getApplicationContext(),
                        Manifest.permission.BLUETOOTH_CONNECT);

                int scanPermissionStatus = ContextCompat.checkSelfPermission(reactContext.getApplicationContext(),
                        Manifest.permission.BLUETOOTH_SCAN);

                if (connectPermissionStatus != PackageManager.PERMISSION_GRANTED || scanPermissionStatus != PackageManager.PERMISSION_GRANTED) {
                    reactCb.OnBtMsg(NEARBY_DENIED, "Nearby Devices Permission not Granted");
                    reactCb.OnBtMsg(BT_LOG, "Nearby device permission not granted");
                    return;
                }
            }


            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                Activity activity = reactContext.getCurrentActivity();
                if (activity != null) activity.startActivityForResult(enableBtIntent, kBTEnReqCode);
                return;
            }

                // The receiver is registered before discovery starts so the started broadcast is
                // not missed; it is unregistered when the finished broadcast arrives, which lets
                // the next call register it again.
                IntentFilter intent = new IntentFilter();
                intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                intent.addAction(BluetoothDevice.ACTION_FOUND);
                reactContext.registerReceiver(discoveryBroadcastReceiver, intent);
                mBluetoothAdapter.startDiscovery();
        }

        /**
         * Stopping discovery makes Android send ACTION_DISCOVERY_FINISHED, which unregisters the
         * discovery receiver.
         */
        public void cancelDiscovery() {
            reactCb.OnBtMsg(BT_LOG, "cancel discovery called");
            mBluetoothAdapter.cancelDiscovery();
        }

        final BroadcastReceiver discoveryBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Reports "name (address)" when the device has a name, for example "Speaker
                // (00:11:22:33:44:55)", and the bare address otherwise.
                if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                    BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String deviceName = dev.getName();
                    String deviceAddress = dev.getAddress();
                    String nameAddrString;
                    if (deviceName != null)
                        nameAddrString = deviceName + " (" + deviceAddress + ")";
                    else
                        nameAddrString = dev.getAddress();
                    reactCb.OnBtMsg(BT_DISCOVERED, nameAddrString);
                } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                    reactCb.OnBtMsg(BT_DISCOVERY_START, "Started Bluetooth Discovery");
                } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    reactCb.OnBtMsg(BT_DISCOVERY_FINISH, "Finished Bluetooth Discovery");
                    reactContext.unregisterReceiver(discoveryBroadcastReceiver);

                }
            }
        };
        /**
         * Active from registerBondingListener until the first final bond state of a device whose
         * name starts with "pico0s_"; intermediate BONDING updates and other devices leave it
         * registered.
         */
        final BroadcastReceiver bondingBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    // Get the current bond state
                    int bondState     = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String deviceName = device.getName();

                    if (deviceName != null && deviceName.startsWith("pico0s_") && bondState != BluetoothDevice.BOND_BONDING) {
                        // The bond state has changed, unregister listener
                        reactContext.unregisterReceiver(bondingBroadcastReceiver);
                        // Any state other than BONDED, including the -1 default when the extra is
                        // missing, is reported as btBondNone.
                        String msg = bondState == BluetoothDevice.BOND_BONDED ? BT_BOND_BONDED : BT_BOND_NONE;
                        reactCb.OnBtMsg(msg, device.getAddress());
                    }
                }
            }
        };

        /**
         * An existing entry is reused only when its state is OPEN. Otherwise the old entry is
         * removed from the map and fully closed, so its late callbacks cannot remove the new entry
         * that newConnection builds.
         */
        public void connect(String btAddress, boolean isBle) {
            if (connectionHashMap.containsKey(btAddress)) {
                BtConnection connection = connectionHashMap.get(btAddress);
                if (connection != null)
                {
                    if (connection.deviceConnection.getConnectionState() == State.OPEN ){
                        reactCb.OnOpen(btAddress);
                        return;
                    }
                    connectionHashMap.remove(btAddress);
                    connection.deviceConnection.Close(true);
                }
            }
            // Reached when no entry exists, when the stored entry is null, or after a stale entry
            // was closed.
            newConnection(btAddress, isBle);
        }

        /**
         * When permission is missing or no activity can be asked to enable Bluetooth, it returns
         * with no connection built and no map entry.
         */
        private void newConnection(String btAddress, boolean isBle){
            reactCb.OnBtMsg(BT_LOG, "Setting up new connection, isBle: " + isBle + ", address: " + btAddress);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int connectPermissionStatus = ContextCompat.checkSelfPermission(reactContext.getApplicationContext(),
                        Manifest.permission.BLUETOOTH_CONNECT);

                int scanPermissionStatus = ContextCompat.checkSelfPermission(reactContext.getApplicationContext(),
                        Manifest.permission.BLUETOOTH_SCAN);

                if (connectPermissionStatus != PackageManager.PERMISSION_GRANTED || scanPermissionStatus != PackageManager.PERMISSION_GRANTED) {
                    reactCb.OnBtMsg(NEARBY_DENIED, "Nearby Devices Permission not Granted");
                    return;
                }
            }
            BtConnection connection = new BtConnection();
            // The link is built before the adapter check; when the adapter is off this object is
            // dropped and a fresh one is built on replay.
            connection.deviceConnection = isBle ? new Gatt(this) : new Spp(this);
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                Activity activity = reactContext.getCurrentActivity();
                if (activity != null) {
                    // Address and type are kept together so onActivityResult can rebuild the same
                    // kind of link.
                    pendingConnectionAddress = btAddress;
                    pendingConnectionIsBle= isBle;
                    activity.startActivityForResult(enableBtIntent, kBTEnReqCode);
                }
            }
            else
            {
                reactCb.OnBtMsg(BT_ALLOWED, "Bluetooth already open");
                connection.deviceConnection.Connect(btAddress, this.reactContext, this.mBluetoothAdapter);
                connection.connType = isBle ? ConnectionType.ble : ConnectionType.classic;
                // The entry is stored under the requested address, the key that the send and
                // subscription methods later look up.
                connectionHashMap.put(btAddress, connection);
                Log.d(TAG, "newConnection: " + connectionHashMap.containsKey(btAddress));
            }
        }

        /**
         * Close gets true only for classic links. The entry stays in the map until the link's
         * OnClose or OnError removes it, so lookups may still find it meanwhile.
         */
        public void disconnect(String btAddress) {
            BtConnection connection = connectionHashMap.get(btAddress);
            if (connection!= null) {
                connection.deviceConnection.Close((connection.connType == ConnectionType.classic)? true : false);
                connection.connType = ConnectionType.unavailable;
                connection.btAddress = null;
            }
        }

        /**
         * Send is called whenever an entry exists, whatever the link state; the error path is
         * taken only when no entry is found.
         */
        public void sendOverBt(String btAddress, String data) {
            if (connectionHashMap.containsKey(btAddress)) {
                BtConnection connection = connectionHashMap.get(btAddress);
                if (connection != null)
                {
                    connection.deviceConnection.Send(data);
                    return;
                }
            }
           // Errors from here go straight to reactCb, so the map is left untouched.
           reactCb.OnError(btAddress, new Exception("connection not established"));
        }

        /**
         * Follows the same lookup as sendOverBt, passing the characteristic UUID string and
         * command to the link.
         */
        public void sendCommandOnExtraChar(String address, String charUUID, String command){
            if (connectionHashMap.containsKey(address)) {
                BtConnection connection = connectionHashMap.get(address);
                if (connection != null)
                {
                    connection.deviceConnection.sendCommandOnExtraChar(charUUID, command);
                    return;
                }
            }
            reactCb.OnError(address, new Exception("connection not established"));
        }

        /**
         * Subscribe and unsubscribe use the same lookup and report a subscription error when no
         * entry exists.
         */
        public void subscribeExtraCharacteristics(String address, String charUUID){
            if (connectionHashMap.containsKey(address)) {
                BtConnection connection = connectionHashMap.get(address);
                if (connection != null)
                {
                    connection.deviceConnection.subscribeExtraCharacteristics(charUUID);
                    return;
                }
            }
            reactCb.OnError( address, new Exception("Extra char not subscribed" ));
        }

        public void unsubscribeExtraCharacteristics(String address, String charUUID){
            if (connectionHashMap.containsKey(address)) {
                BtConnection connection = connectionHashMap.get(address);
                if (connection != null)
                {
                    connection.deviceConnection.unsubscribeExtraCharacteristics(charUUID);
                    return;
                }
            }
            reactCb.OnError( address, new Exception("Extra Char not Subscribed" ));
        }

        @Override
        public void OnData( String address, byte[] data, String name) {
            // The bytes are decoded with the platform default charset, UTF-8 on Android.
            reactCb.OnData(address, new String(data), name);
        }
        @Override
        public void onSubscription(String address, String channel) {
            reactCb.onSubscription(address, channel);
        }
        @Override
        public void OnOpen(String address, String name) {
            // The device name reported by the link is not passed on.
            reactCb.OnOpen(address);
        }
        @Override
        public void OnClose(String address) {
            // Removing the entry lets a later connect build a fresh link instead of reusing a
            // closed one.
            connectionHashMap.remove(address);
            reactCb.OnClose(address);
        }
        @Override
        public void OnError(String address, Exception error) {
            connectionHashMap.remove(address);
            reactCb.OnError(address, error);
        }
        @Override
        public void OnBtMsg(String eventType, String message) { reactCb.OnBtMsg(eventType, message); }
        /**
         * RSSI readings are dropped.
         */
        @Override
        public void OnRSSI( String address, int RSSI) { }
        public Boolean isDeviceBonded(String address) {
            // getRemoteDevice throws IllegalArgumentException for a malformed address.
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            return device.getBondState() == BluetoothDevice.BOND_BONDED;
        }

        /**
         * removeBond is a hidden BluetoothDevice method, so it is called by reflection and any
         * failure is only printed. Its outcome can be seen through bondingBroadcastReceiver if
         * that is registered.
         */
        public void unpairDevice(String address) {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            try {
                Method m = device.getClass()
                        .getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            } catch (Exception e) { e.printStackTrace(); }
        }
        public void registerBondingListener() {
            reactContext.registerReceiver(bondingBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }
        public boolean isBluetoothOn() {
            return mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
        }

        public boolean isDeviceConnected(String address)
        {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            try {
                // isConnected is hidden as well; unlike unpairDevice, a reflection failure is
                // thrown to the caller wrapped in IllegalStateException.
                return (boolean)device.getClass().getMethod("isConnected").invoke(device);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public String getName() {
            return mBluetoothAdapter.getName();
        }

        public Boolean isDeviceDiscoverable() {
            // Connectable-only or none scan modes both give false.
            return mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
        }

        /**
         * While no PAN proxy is connected, or if the reflection in the constructor failed, the
         * resulting exception is caught, and the method returns false.
         */
        public boolean isTetheringOn() {
            boolean ret = false;
            try {
                ret = (boolean) mIsBTTetheringOn.invoke(BTSrvInstance, (Object[])noparams);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return ret;
        }

        /**
         * The answer arrives in onActivityResult, which also replays a pending connection if one
         * was saved.
         */
        public void requestBluetooth()
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            Activity activity = reactContext.getCurrentActivity();
            if (activity != null) activity.startActivityForResult(enableBtIntent, kBTEnReqCode);
        }


        /**
         * Registered by the constructor. On STATE_OFF every mapped link is reported as an error
         * and closed; on STATE_ON it only reports btOpened and reopens nothing; other states such
         * as TURNING_OFF are ignored.
         */
        final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        reactCb.OnBtMsg(BT_CLOSED, "Bluetooth turned off");
                        // Errors here go straight to reactCb rather than through this.OnError. A
                        // link's Close may remove its entry, so the loop runs over a copy.
                        for (BtConnection connection : connectionHashMap.values().toArray(new BtConnection[0])) {
                            reactCb.OnError(connection.deviceConnection.getAddress(), new Exception("Bluetooth turned off"));
                            connection.deviceConnection.Close(true);
                        }
                    }
                    if (state == BluetoothAdapter.STATE_ON) {
                        reactCb.OnBtMsg(BT_OPENED, "Bluetooth turned on");
                    }
                }
            }
        };
        /**
         * The activity listener and the adapter-state receiver are registered once here, so Base
         * should be built once per React context.
         */
        public Base(ReactApplicationContext reactContext, ReactCb reactCb) {
            this.reactContext = reactContext;
            this.reactCb = reactCb;
            this.reactContext.addActivityEventListener(new ActivityEventListener(){
                @Override
                public void onActivityResult(Activity activity, int requestCode, int pResultCode, Intent resultIntent) {
                    // Only enable requests are answered. A pending connection is replayed once,
                    // by the answer to the request that Connect raised, and then forgotten.
                    if (requestCode != kBTEnReqCode) return;
                    String address = pendingConnectionAddress;
                    pendingConnectionAddress = null;
                    // Success is judged by the adapter's current state rather than by pResultCode.
                    if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        // The pending address was cleared above, so if newConnection again finds
                        // the adapter off it can save a new one without being overwritten.
                        if (address != null) newConnection(address, pendingConnectionIsBle);
                        reactCb.OnBtMsg(BT_ALLOWED, "Bluetooth opened");
                    } else {
                        reactCb.OnBtMsg(BT_DENIED, "Bluetooth denied");
                    }
                }

                @Override
                public void onNewIntent(Intent intent) {
                }
            });

            reactContext.registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            try {
                // BluetoothPan is a hidden class, so it is reached through reflection
                classBluetoothPan = Class.forName("android.bluetooth.BluetoothPan");
                // If the class or method lookup fails, the proxy is never requested and
                // isTetheringOn returns false.
                mIsBTTetheringOn = classBluetoothPan.getDeclaredMethod("isTetheringOn", noparams);

                // The PAN proxy comes to BTPanServiceListener once it is connected.
                mBluetoothAdapter.getProfileProxy(this.reactContext.getApplicationContext(), new BTPanServiceListener(this.reactContext.getApplicationContext()), BluetoothProfile.PAN);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Keeps the PAN proxy while it is connected.
         */
        public class BTPanServiceListener implements BluetoothProfile.ServiceListener {
            private final Context context;
            public BTPanServiceListener(Context context) {
                this.context = context;
            }

            @Override
            public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
                Log.i(TAG, "BTPan proxy connected");
                // This proxy is the object mIsBTTetheringOn is invoked on.
                BTSrvInstance = bluetoothProfile;

            }

            @Override
            public void onServiceDisconnected(int i) {
                BTSrvInstance = null;

            }
        }

        /**
         * One link per address together with its type; disconnect clears btAddress and resets
         * connType.
         */
        static class BtConnection {
            private DeviceConnection deviceConnection;
            public ConnectionType connType = ConnectionType.unavailable;
            public String btAddress;

        }
    }
