/*
 * Drives the app's Bluetooth module through a JSRunner on Robolectric's shadowed adapter, devices,
 * RFCOMM sockets and GATT objects. Each test sends module calls with call, then plays the system's
 * side by sending broadcasts, answering activity results or calling the GATT callback, and steps
 * the runner so the app's work runs. Everything the module sends toward JS passes through heard,
 * which filters it into js. Tests then compare js either exactly and in order, or through
 * assertHeard as an unordered list that is cleared after each check. The RFCOMM socket of each
 * device is reached through ShadowRfcommDevice, which the class configuration installs.
 */
package com.brabenia.bluetooth;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.brabenia.JSRunner;
import com.brabenia.bt.ShadowRfcommDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothPan;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** The Bluetooth module in the started app, on the device's adapter, RFCOMM sockets and GATT. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommDevice.class)
public class BluetoothTest {
    private static final String A = "00:11:22:33:44:55";
    private static final String B = "00:11:22:33:44:66";
    private static final String C = "00:11:22:33:44:77";
    /**
     * Characteristic UUIDs the GATT test builds its service from: SendOverBT writes and
     * notifications go through MAIN, while GSM and GNSS are used only when their string form is
     * passed to the ExtraChar and ExtraCharacteristics calls.
     */
    private static final UUID MAIN = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID GSM = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID GNSS = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9e");
    /** What reached JS: callbacks as "Bluetooth.method [args]", events as "name {data}", no btLog lines. */
    private final List<String> js = new ArrayList<>();
    /**
     * Robolectric's application, used to send broadcasts to the module and to read activities
     * started outside the screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadowed default adapter, whose enabled state, name and scan mode the tests set
     * directly.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private JSRunner runner;
    /**
     * Shadow of the launched activity, used to fetch the requests the module starts for a result
     * and to answer them with receiveResult.
     */
    private ShadowActivity activity;
    /** The phone's PAN profile, which the app asks the adapter for at its start. */
    private BluetoothProfile pan;

    /**
     * Requests the PAN proxy, which the listener stores in pan, and makes a runner with heard as
     * its sink. It then launches the app with no intent and only afterwards turns the adapter on,
     * so every test begins with Bluetooth enabled.
     */
    @Before
    public void startApp() throws Exception {
        adapter.getProfileProxy(app, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                pan = proxy;
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.PAN);
        runner = new JSRunner(this::heard);
        activity = shadowOf(runner.launch(null));
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Without the nearby permissions, the first start only reports nearbyDenied and leaves the
     * adapter idle. A named device shows as the name with its address in parentheses, and an
     * unnamed one as the address alone.
     */
    @Test
    public void discoveryNeedsNearbyPermissionAndReportsUntilFinished() throws Exception {
        call("startDiscovery");
        assertFalse(adapter.isDiscovering());
        grantNearby();
        call("startDiscovery");
        assertTrue(adapter.isDiscovering());
        BluetoothDevice helmet = device(A, "Helmet");
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, helmet));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(B)));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Arrives after DISCOVERY_FINISHED, and the expected list has no third btDiscovered, so
        // results after the finish are not reported.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, helmet));
        call("cancelDiscovery");

        assertFalse(adapter.isDiscovering());
        assertEquals(Arrays.asList(msg("nearbyDenied", "Nearby Devices Permission not Granted"),
                msg("btDiscoveryStart", "Started Bluetooth Discovery"), msg("btDiscovered", "Helmet (" + A + ")"),
                msg("btDiscovered", B), msg("btDiscoveryFinish", "Finished Bluetooth Discovery")), js);
    }

    /**
     * Bond state is set on the shadow, so isDeviceBonded reads false, then true, then false again
     * after unpairDevice. Of the four bond broadcasts, only the pico device reaching BOND_BONDED
     * is expected in js; the Phone device and the pico's BONDING and BOND_NONE steps give nothing.
     */
    @Test
    public void pairingIsReadRemovedAndHeardForPicoDevices() throws Exception {
        BluetoothDevice pico = device(A, "pico0s_1");
        call("isDeviceBonded", A);
        shadowOf(pico).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(pico).setCreatedBond(true);
        call("isDeviceBonded", A);
        call("unpairDevice", A);
        call("isDeviceBonded", A);
        call("listenForPairing");
        bond(device(B, "Phone"), BluetoothDevice.BOND_BONDED);
        bond(pico, BluetoothDevice.BOND_BONDING);
        bond(pico, BluetoothDevice.BOND_BONDED);
        bond(pico, BluetoothDevice.BOND_NONE);

        assertEquals(Arrays.asList("Bluetooth.isDeviceBonded [false]", "Bluetooth.isDeviceBonded [true]",
                "Bluetooth.isDeviceBonded [false]", msg("btBondBonded", A)), js);
    }

    @Test
    public void adapterStateNameScanModeAndRequests() throws Exception {
        grantNearby();
        adapter.setName("Rider phone");
        // This scan mode is what makes isDeviceDiscoverable answer true below.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        call("getAdapterName");
        // Read three times around the shadow toggles, giving false, true, false.
        call("isBtTetheringOn");
        ((ShadowBluetoothPan) Shadow.extract(pan)).setBluetoothTetheringOn(true);
        call("isBtTetheringOn");
        ((ShadowBluetoothPan) Shadow.extract(pan)).setBluetoothTetheringOn(false);
        call("isBtTetheringOn");
        call("isDeviceDiscoverable");
        call("startDiscoverability");
        ShadowActivity.IntentForResult asked = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, asked.intent.getAction());
        // The discoverability request asks for 60 seconds.
        assertEquals(60, asked.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        call("requestBluetooth"); // answered first, the discoverability answer still comes
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // As Android does for this request, the answer carries the duration, 60, as its result
        // code rather than RESULT_OK. Only now does startDiscoverability answer true, after
        // btAllowed.
        activity.receiveResult(asked.intent, 60, null);
        call("moveAndHighlightTethering");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.settings.TetherSettings", settings.getComponent().getClassName());
        assertEquals("enable_bluetooth_tethering", settings.getStringExtra(":settings:fragment_args_key"));

        // A connection that waited for Bluetooth is dropped when the user refuses; a later request
        // does not bring it back.
        shadowOf(adapter).setEnabled(false);
        // Reads false here, and true at the second call after the test enables the adapter and
        // answers OK.
        call("isBluetoothOn");
        call("Connect", A, false);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        call("requestBluetooth");
        asked = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        activity.receiveResult(asked.intent, Activity.RESULT_OK, null);
        call("isBluetoothOn");
        // With the app closed there is no screen to ask from.
        runner.close();
        // With no screen, this answers false instead of starting a request.
        call("startDiscoverability");

        assertEquals(Arrays.asList("Bluetooth.getAdapterName [\"Rider phone\"]", "Bluetooth.isBtTetheringOn [false]", "Bluetooth.isBtTetheringOn [true]",
                "Bluetooth.isBtTetheringOn [false]",
                "Bluetooth.isDeviceDiscoverable [true]", msg("btAllowed", "Bluetooth opened"), "Bluetooth.startDiscoverability [true]",
                "Bluetooth.isBluetoothOn [false]", msg("btDenied", "Bluetooth denied"),
                msg("btAllowed", "Bluetooth opened"), "Bluetooth.isBluetoothOn [true]", "Bluetooth.startDiscoverability [false]"), js);
    }

    /**
     * Three links in turn: an RFCOMM link to A that first waits for Bluetooth, a GATT link to B
     * chosen by the true flag, and an RFCOMM link to C that ends together with A when Bluetooth
     * turns off.
     */
    @Test
    public void sppAndGattLinksCarryDataUntilClosedOrBluetoothTurnsOff() throws Exception {
        grantNearby();
        shadowOf(adapter).setEnabled(false);
        call("Connect", A, false);
        Intent asked = activity.getNextStartedActivityForResult().intent;
        shadowOf(adapter).setEnabled(true);
        activity.receiveResult(asked, Activity.RESULT_OK, null);
        // await counts matching lines in js, which still holds everything since the last
        // assertHeard; that is why the reconnect below waits for a second connOnOpen.
        await(conn("connOnOpen", A), 1);
        socket(A).getInputStreamFeeder().write("$GPS,1\r\n".getBytes());
        // SPP data has no characteristic, so it comes tagged with the fixed uuid text shown.
        await(conn("connOnData", A, "data", "$GPS,1\r\n", "uuid", "no char for spp"), 1);
        call("SendOverBT", A, "~L1\r\n");
        byte[] sent = new byte[16];
        // The text reaches the socket's output unchanged: five bytes come back from the sink.
        assertEquals("~L1\r\n", new String(sent, 0, socket(A).getOutputStreamSink().read(sent)));
        call("Disconnect", A);
        // Closing the input after Disconnect is expected to give only connOnClose, with no error.
        socket(A).getInputStreamFeeder().close();
        call("Connect", A, false);
        await(conn("connOnOpen", A), 2);
        assertHeard(msg("btAllowed", "Bluetooth already open"), msg("btAllowed", "Bluetooth opened"), conn("connOnOpen", A),
                conn("connOnData", A, "data", "$GPS,1\r\n", "uuid", "no char for spp"), conn("connOnClose", A),
                msg("btAllowed", "Bluetooth already open"), conn("connOnOpen", A));

        call("Connect", B, true);
        BluetoothDevice device = adapter.getRemoteDevice(B);
        // Index 0 is the only BluetoothGatt on the device, the one the module's Connect made.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic main = characteristic(service, MAIN);
        BluetoothGattCharacteristic gsm = characteristic(service, GSM);
        characteristic(service, GNSS);
        shadowOf(gatt).addDiscoverableService(service);
        // After this, js gets connOnSubscription for MAIN and connOnOpen, as the next assertHeard
        // expects.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        main.setValue("OK"); // a notification, as the stack hands it on
        // Calls the module's callback directly with the value, which it reports as connOnData
        // tagged with MAIN's uuid.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, main, main.getValue());
        // Writes complete later, as on a device: the test answers each one. A write the busy
        // stack turns down waits for the next one; chunks fit the payload in UTF-8 bytes.
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        // The saved module callback is called by hand below, while the shadow holds an empty one
        // until it is put back after the writes.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});
        // This refused write of ~L1 is not lost: it is written when the next send comes, as the
        // loop's first check shows.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        call("SendOverBT", B, "~L1");
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        String chunk = "x".repeat(244);
        // 249 bytes in all: 244 x characters then hello, sent as a 244-byte chunk and the 5-byte
        // rest.
        call("SendOverBT", B, chunk + "hello");
        // 123 é characters are 246 UTF-8 bytes; 122 of them (244 bytes) fill one chunk and the
        // last é goes alone, so no character is split.
        call("SendOverBT", B, "\u00e9".repeat(123));
        // Each check sees the next queued chunk only after the previous write is answered, so one
        // write is outstanding at a time.
        for (String written : new String[] {"~L1", chunk, "hello", "\u00e9".repeat(122), "\u00e9"}) {
            assertEquals(written, new String(shadowOf(gatt).getLatestWrittenBytes(), UTF_8));
            app.onCharacteristicWrite(gatt, main, BluetoothGatt.GATT_SUCCESS);
        }
        call("sendCommandOnExtraChar", B, "AT+CSQ", GSM.toString(), true);
        assertEquals("AT+CSQ", gsm.getStringValue(0));
        // A message sent while that write is in flight follows it on the main characteristic.
        call("SendOverBT", B, "~L2");
        app.onCharacteristicWrite(gatt, gsm, BluetoothGatt.GATT_SUCCESS);
        // ~L2 reached MAIN only after the GSM write was answered, and GSM still holds AT+CSQ.
        assertEquals("~L2 AT+CSQ", main.getStringValue(0) + " " + gsm.getStringValue(0));
        app.onCharacteristicWrite(gatt, main, BluetoothGatt.GATT_SUCCESS);
        shadowOf(gatt).setGattCallback(app);
        call("subscribeExtraCharacteristics", B, GNSS.toString(), true);
        // Subscribing writes the enable value to the notification descriptor and unsubscribing
        // writes the disable value; each gives connOnSubscription for GNSS.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        call("unsubscribeExtraCharacteristics", B, GNSS.toString(), true);
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // With the device marked connected on the shadow, isDeviceConnected answers true.
        shadowOf(device).setConnected(true);
        call("isDeviceConnected", B);
        call("Disconnect", B);
        // This event closes the gatt and gives connOnClose; B then has no link, so the late send
        // gives connOnError.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        call("SendOverBT", B, "late");
        String subscribed = "Subscribed/Unsubscribed Successfully";
        assertHeard(msg("btAllowed", "Bluetooth already open"), conn("connOnSubscription", B, "characteristic", MAIN.toString(), "msg", subscribed),
                conn("connOnOpen", B), conn("connOnData", B, "data", "OK", "uuid", MAIN.toString()),
                conn("connOnSubscription", B, "characteristic", GNSS.toString(), "msg", subscribed),
                conn("connOnSubscription", B, "characteristic", GNSS.toString(), "msg", subscribed),
                "Bluetooth.isDeviceConnected [true]", conn("connOnClose", B), conn("connOnError", B, "error", "connection not established"));

        // Turning Bluetooth off ends every link, each leaving the map.
        call("Connect", C, false);
        await(conn("connOnOpen", C), 1);
        shadowOf(adapter).setEnabled(false);
        // One STATE_OFF broadcast gives btClosed, then connOnError and connOnClose for each open
        // link: A from the reconnect above, and C. B, already closed, is not listed.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // A has left the map, so this send reports connection not established.
        call("SendOverBT", A, "late");
        assertHeard(msg("btAllowed", "Bluetooth already open"), conn("connOnOpen", C), msg("btClosed", "Bluetooth turned off"),
                conn("connOnError", A, "error", "Bluetooth turned off"), conn("connOnClose", A),
                conn("connOnError", C, "error", "Bluetooth turned off"), conn("connOnClose", C),
                conn("connOnError", A, "error", "connection not established"));
        // Ends both sockets' input so nothing is left waiting on them after the test.
        for (String address : new String[] {A, C}) socket(address).getInputStreamFeeder().close();
    }

    /**
     * Callbacks named Bluetooth.* are kept as name plus args, with a trailing #number removed,
     * e.g. Bluetooth.isBluetoothOn#3 becomes Bluetooth.isBluetoothOn. Events are kept when they
     * start with conn, or when they are btMsg with a data action other than btLog; since && binds
     * tighter than ||, the btLog check applies only to btMsg. Other lines are dropped, and an
     * unparsable line fails the test through IllegalStateException.
     */
    private void heard(String line) {
        try {
            JSONObject message = new JSONObject(line);
            String event = message.optString("event");
            if (message.optString("callback").startsWith("Bluetooth.")) {
                js.add(message.getString("callback").replaceFirst("#\\d+$", "") + " " + message.get("args"));
            } else if (event.startsWith("conn") || event.equals("btMsg") && !message.getJSONObject("data").optString("action").equals("btLog")) {
                js.add(event + " " + message.get("data"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** JS heard these lines, in any order, since the last check. */
    private void assertHeard(String... lines) {
        // Sorting both lists ignores order but still requires each line the same number of times;
        // js is cleared before the compare, so the next check starts empty.
        List<String> expected = new ArrayList<>(Arrays.asList(lines));
        List<String> heard = new ArrayList<>(js);
        js.clear();
        expected.sort(null);
        heard.sort(null);
        assertEquals(expected, heard);
    }

    /**
     * Builds the btMsg line as heard records it, e.g. msg("btDenied", "Bluetooth denied") gives
     * btMsg {"action":"btDenied","data":"Bluetooth denied"}.
     */
    private static String msg(String action, String data) throws JSONException {
        return "btMsg " + new JSONObject().put("action", action).put("data", data);
    }

    /**
     * Extra arguments are read as key, value pairs after address, and an odd count throws on the
     * missing value. For example conn("connOnError", "00:11:22:33:44:66", "error", "x") gives
     * connOnError {"address":"00:11:22:33:44:66","error":"x"}.
     */
    private static String conn(String event, String address, String... more) throws JSONException {
        JSONObject data = new JSONObject().put("address", address);
        for (int i = 0; i < more.length; i += 2) data.put(more[i], more[i + 1]);
        return event + " " + data;
    }

    /**
     * Each call is one runner step carrying module, method and args; any answer comes back through
     * heard, not as a return value.
     */
    private void call(String method, Object... args) throws Exception {
        runner.step(new JSONObject().put("module", "Bluetooth").put("method", method).put("args", new JSONArray(args)));
    }

    /**
     * The zero-wait step after sending gives the runner a turn, so the broadcast's effects can
     * reach js before the next statement.
     */
    private void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        runner.step(new JSONObject().put("wait", 0));
    }

    private void bond(BluetoothDevice device, int state) throws Exception {
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    /**
     * Without these two permissions, discovery only reports nearbyDenied.
     */
    private void grantNearby() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * Gives the remote device a name, so reports show it as name (address).
     */
    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** A characteristic that notifies and takes writes, with its notification descriptor. */
    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid) {
        // Notify and write let the module subscribe and write; the descriptor is where subscribe
        // and unsubscribe write their values.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** The socket of the device's last RFCOMM link. */
    private ShadowBluetoothSocket socket(String address) {
        // Each Connect makes a new socket, so this is called again after a reconnect to reach the
        // current one.
        return shadowOf(((ShadowRfcommDevice) Shadow.extract(adapter.getRemoteDevice(address))).socket);
    }

    /** Lets the links' threads run until the line has reached JS that many times. */
    private void await(String line, int times) throws Exception {
        // Gives up without failing after 250 steps of wait 20; the assertion that follows then
        // shows what was missing.
        for (int i = 0; i < 250 && Collections.frequency(js, line) < times; i++) runner.step(new JSONObject().put("wait", 20));
    }
}
