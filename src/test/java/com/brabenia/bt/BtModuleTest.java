/*
 * Checks BtModule end to end on a shadowed RFCOMM socket. The run covers a Connect while Bluetooth
 * is off, the enable request answered, data in and out, a requested close, and a hang-up the
 * module did not ask for. Only lines for events whose name starts with btOn are kept in js, in
 * order. The final checks compare the first six exactly and require a seventh that is btOnError.
 */
package com.brabenia.bt;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.brabenia.JSRunner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** BtModule in the started app, on the device's RFCOMM socket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommDevice.class)
public class BtModuleTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final List<String> js = new ArrayList<>();
    private JSRunner runner;

    @Test
    public void connectSendAndCloseReachJSAfterTheEnableRequest() throws Exception {
        // Keeps raw lines containing "event":"btOn, so btOnMsg, btOnOpen, btOnData, btOnClose and
        // btOnError are kept as printed.
        runner = new JSRunner(line -> {
            if (line.contains("\"event\":\"btOn")) js.add(line);
        });
        Activity activity = runner.launch(null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);

        // With the adapter off, this reports BT_NOT_ENABLED and starts ACTION_REQUEST_ENABLE;
        // answering OK after enabling reports BT_SUCCESS.
        call("Connect", ADDRESS);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        call("Connect", ADDRESS);
        // Three events by now: the two messages and the first btOnOpen.
        await(3);
        ShadowBluetoothSocket socket = socket(adapter);
        // é is one byte in ISO-8859-1, and the expected btOnData is hié, so each byte comes back
        // as one character.
        socket.getInputStreamFeeder().write("hi\u00e9".getBytes(ISO_8859_1));
        await(4);
        call("Send", ADDRESS, "ping");
        byte[] sent = new byte[16];
        assertEquals("ping", new String(sent, 0, socket.getOutputStreamSink().read(sent), ISO_8859_1));
        call("Close", ADDRESS);
        // The device hangs up after the requested close: that is no error.
        socket.getInputStreamFeeder().close();
        call("Connect", ADDRESS);
        await(6);
        // This time the device hangs up with no Close, which the test expects as the seventh
        // event, btOnError.
        socket(adapter).getInputStreamFeeder().close();
        await(7);

        String address = "{\"address\":\"" + ADDRESS + "\"";
        assertEquals(js.toString(), "[{\"event\":\"btOnMsg\",\"data\":{\"msg\":\"BT_NOT_ENABLED\"}},"
                + " {\"event\":\"btOnMsg\",\"data\":{\"msg\":\"BT_SUCCESS\"}},"
                + " {\"event\":\"btOnOpen\",\"data\":" + address + "}},"
                + " {\"event\":\"btOnData\",\"data\":" + address + ",\"data\":\"hi\u00e9\"}},"
                + " {\"event\":\"btOnClose\",\"data\":" + address + "}},"
                + " {\"event\":\"btOnOpen\",\"data\":" + address + "}}]", js.subList(0, 6).toString());
        // Only the start of the error event is checked; requiring exactly 7 after await's extra
        // wait fails the test if any other btOn event arrived.
        assertTrue(js.toString(), js.size() == 7 && js.get(6).startsWith("{\"event\":\"btOnError\",\"data\":" + address));
    }

    private void call(String method, Object... args) throws Exception {
        runner.step(new JSONObject().put("module", "BtModule").put("method", method).put("args", new JSONArray(args)));
    }

    /** The socket of the device's last RFCOMM link. */
    private static ShadowBluetoothSocket socket(BluetoothAdapter adapter) {
        return shadowOf(((ShadowRfcommDevice) Shadow.extract(adapter.getRemoteDevice(ADDRESS))).socket);
    }

    /** Lets the link's thread run until JS has heard count events, then a little longer. */
    private void await(int count) throws Exception {
        // Up to 250 steps of wait 20 until count events, then one wait of 50 so late extra events
        // are also caught.
        for (int i = 0; i < 250 && js.size() < count; i++) runner.step(new JSONObject().put("wait", 20));
        runner.step(new JSONObject().put("wait", 50));
    }
}
