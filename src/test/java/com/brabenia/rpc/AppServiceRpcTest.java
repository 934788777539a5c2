/*
 * Binds a real AppServiceClient to a RecordingService through Robolectric's bind shadow, lets the
 * main looper deliver the connection, then disconnects. The test checks that the service heard
 * connect and disconnect in that order, that the client's own callbacks did the same, and that the
 * client refuses to send afterwards.
 */
package com.brabenia.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppServiceRpcTest {
    /**
     * Records its callbacks. Messages both ways run from the start in eb.EventBusTest; this is the
     * leaving client, which BackgroundService does not show.
     */
    public static class RecordingService extends AppService {
        /**
         * Filled in callback order, as "connect X" or "disconnect X", where X is the name the
         * client gave.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public String getName() { return "Recording"; }

        @Override
        public void onConnect(String from) { events.add("connect " + from); }

        @Override
        public void onDisconnect(String from) { events.add("disconnect " + from); }

        @Override
        public void onMessage(String from, Bundle data) { }
    }

    @Test
    public void disconnectReachesBothSidesAndEndsSending() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, RecordingService.class);
        RecordingService service = Robolectric.setupService(RecordingService.class);
        // Makes bindService for this component hand over the binder the service itself returns, so
        // the client talks to the in-process service.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent().setComponent(component)));
        List<String> got = new ArrayList<>();
        // "EventBus" is the name the service receives as from, as the events assertion shows.
        AppServiceClient client = new AppServiceClient("EventBus", app, component, new Callbacks.ServiceClient() {
            @Override public void onMessage(Bundle d) { }
            @Override public void onConnect() { got.add("connected"); }
            @Override public void onDisconnect() { got.add("disconnected"); }
        });
        // Binding and the connect callbacks are posted to the main looper; without idling here,
        // neither side would have heard the connection yet.
        shadowOf(Looper.getMainLooper()).idle();

        client.disconnect();
        // A second idle delivers the disconnect to both sides before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // After disconnect, send reports false instead of delivering.
        assertFalse(client.send(new Bundle()));
        assertEquals(Arrays.asList("connect EventBus", "disconnect EventBus"), service.events);
        assertEquals(Arrays.asList("connected", "disconnected"), got);
    }
}
