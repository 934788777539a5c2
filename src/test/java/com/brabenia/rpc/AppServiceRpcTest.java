package com.brabenia.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
    /** Records its callbacks and answers every message to its sender. */
    public static class EchoService extends AppService {
        final List<String> events = new ArrayList<>();

        @Override
        public String getName() { return "Echo"; }

        @Override
        public void onConnect(String from) { events.add("connect " + from); }

        @Override
        public void onDisconnect(String from) { events.add("disconnect " + from); }

        @Override
        public void onMessage(String from, Bundle data) {
            events.add(from + " " + data.getString("data"));
            Bundle reply = new Bundle();
            reply.putString("data", "re " + data.getString("data"));
            send(from, reply);
        }
    }

    private static Bundle data(String s) {
        Bundle b = new Bundle();
        b.putString("data", s);
        return b;
    }

    @Test
    public void clientConnectsTalksBothWaysAndDisconnects() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, EchoService.class);
        EchoService service = Robolectric.setupService(EchoService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent().setComponent(component)));
        List<String> got = new ArrayList<>();
        AppServiceClient client = new AppServiceClient("EventBus", app, component, new Callbacks.ServiceClient() {
            @Override public void onMessage(Bundle d) { got.add(d.getString("data")); }
            @Override public void onConnect() { got.add("connected"); }
            @Override public void onDisconnect() { got.add("disconnected"); }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(client.send(data("{\"action\":\"getFdStatus\"}")));
        shadowOf(Looper.getMainLooper()).idle();
        client.disconnect();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(client.send(data("late")));
        assertEquals(Arrays.asList("connect EventBus", "EventBus {\"action\":\"getFdStatus\"}", "disconnect EventBus"),
                service.events);
        assertEquals(Arrays.asList("connected", "re {\"action\":\"getFdStatus\"}", "disconnected"), got);
    }
}
