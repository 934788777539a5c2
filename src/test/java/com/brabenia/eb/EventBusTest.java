package com.brabenia.eb;

import static org.junit.Assert.assertTrue;

import com.brabenia.JSRunner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app as AppRun starts it. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
    @Test
    public void readyJSGetsTheNetworkCheck() throws Exception {
        List<String> js = new ArrayList<>();
        JSRunner runner = new JSRunner(js::add);
        runner.launch(null);
        runner.play(new JSONArray("[{'module': 'EventBus', 'method': 'SendToNative', 'args': ['{\"action\":\"ready\"}']},"
                + "{'module': 'EventBus', 'method': 'SendToNative', 'args': ['{\"action\":\"chkNet\",\"data\":\"localhost\"}']}]"));

        boolean arrived = false;
        for (String line : js) {
            JSONObject message = new JSONObject(line);
            if ("EB_MESSAGE".equals(message.optString("event"))) {
                JSONObject data = new JSONObject(message.getString("data"));
                arrived |= data.getString("a").equals("CHECK_INTERNET") && data.getString("d").equals("127.0.0.1");
            }
        }
        assertTrue(js.toString(), arrived);
    }
}
