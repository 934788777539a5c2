/*
 * Calls the Firebase module through a JSRunner as JS would, and reads back the log lines its
 * Analytics and Crashlytics sides emit, told apart by the tags FirebaseAnalytics and
 * FirebaseCrashlytics. call() clears the collected lines before each step so only that call's
 * output is inspected, and event() takes the first Analytics message. State set by earlier calls,
 * such as user id, properties, default parameters and the collection flag, carries into later
 * events in the same test.
 */
package com.brabenia.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brabenia.JSRunner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Firebase module, as JS calls it, reaching the Analytics and Crashlytics services. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseModuleTest {
    private final List<String> js = new ArrayList<>();
    private final JSRunner runner = new JSRunner(js::add);

    @Before
    public void start() throws Exception {
        runner.launch(null);
    }

    /** Calls Firebase's method; returns the messages of the service tag ("Analytics" or "Crashlytics"). */
    private List<JSONObject> call(String tag, String method, Object... args) throws Exception {
        // Clearing first means output of earlier calls never matches.
        js.clear();
        runner.step(new JSONObject().put("module", "Firebase").put("method", method).put("args", new JSONArray(args)));
        List<JSONObject> got = new ArrayList<>();
        for (String line : js) {
            JSONObject message = new JSONObject(line);
            // Error lines are kept whatever their tag, which is how forceCrash's failure is read.
            if (message.has("error") || ("Firebase" + tag).equals(message.optString("tag"))) got.add(message);
        }
        return got;
    }

    private String event(String method, Object... args) throws Exception {
        List<JSONObject> logged = call("Analytics", method, args);
        // null when the call logged nothing to Analytics.
        return logged.isEmpty() ? null : logged.get(0).getString("msg");
    }

    @Test
    public void analyticsGetsEventsWithTheirParameters() throws Exception {
        // Numbers reach the event as doubles, 7 becoming 7.0; with nothing set yet, user is null
        // and the session timeout 1800000 ms.
        assertEquals("event ride_shared {vid=7.0} user=null properties={} sessionTimeout=1800000",
                event("logEvent", "ride_shared", new JSONObject("{'vid': 7}")));
        call("Analytics", "setUserId", "u5");
        call("Analytics", "setUserProperty", "plan", "plus");
        // A property with a null value is left out, so only city and plan show in later events.
        call("Analytics", "setUserProperties", new JSONArray("[{'name': 'city', 'value': 'Pune'}, {'name': 'lang', 'value': null}]"));
        // The fractional timeout is cut to 600000.
        call("Analytics", "setSessionTimeoutDuration", 600000.9);
        call("Analytics", "setDefaultParameters", new JSONObject("{'build': 'hw'}"));
        // The explicit success argument true wins over success false in the extra parameters, and
        // the default build=hw is merged in.
        assertEquals("event login {build=hw, method=otp, screen=start, success=true} user=u5 properties={city=Pune, plan=plus} sessionTimeout=600000",
                event("logLogin", "otp", true, new JSONObject("{'screen': 'start', 'success': false}")));
        assertTrue(event("logSignup", new JSONObject("{'method': 'otp'}")).startsWith("event sign_up {build=hw, method=otp}"));
        // A null screen class comes out as MainActivity.
        assertTrue(event("setCurrentScreen", "Rides", null).startsWith("event screen_view {build=hw, screen_class=MainActivity, screen_name=Rides}"));

        String checkout = event("logCheckout", new JSONObject("{'value': 1499}"),
                new JSONObject("{'price': 1499, 'id': 'plus_12', 'coupon': 'NEW', 'discount': null, 'veh_type': 'bike'}"));
        assertTrue(checkout, checkout.startsWith("event begin_checkout {build=hw, currency=INR, items=[Bundle[{"));
        // The item gets item_id from id, the item_ prefix on veh_type, a quantity of 1.0 and no
        // null discount; the top-level value 1499 becomes 1499.0 and currency INR is added.
        assertTrue(checkout, checkout.contains("item_id=plus_12") && checkout.contains("coupon=NEW") && checkout.contains("item_veh_type=bike")
                && checkout.contains("quantity=1.0") && !checkout.contains("discount") && checkout.contains("value=1499.0"));
        String purchase = event("logPurchase", new JSONObject("{'value': 1499}"), new JSONObject("{'price': 1499, 'id': 'plus_12'}"));
        assertTrue(purchase, purchase.startsWith("event purchase {build=hw, currency=INR, items=[Bundle[{") && purchase.contains("price=1499.0"));

        call("Analytics", "setAnalyticsCollectionEnabled", false);
        // With collection disabled, no Analytics line is logged at all.
        assertEquals(null, event("logEvent", "ride_shared", null));
        call("Analytics", "setAnalyticsCollectionEnabled", true);
        assertTrue(event("logEvent", "ride_shared", null).startsWith("event ride_shared"));
    }

    @Test
    public void crashReportsCarryTheJSErrorAndUser() throws Exception {
        call("Crashlytics", "setUserId", "u5");
        JSONObject error = new JSONObject("{'message': 'x is undefined', 'isUnhandledRejection': false, 'frames': [{'fn': 'render', 'file': 'App.js'}]}");
        // The JS error becomes a non-fatal report naming the user set just before.
        JSONObject report = call("Crashlytics", "recordException", error).get(0);
        assertEquals("non-fatal (user u5)", report.getString("msg"));
        assertEquals("com.brabenia.firebase.Crashlytics$JavaScriptError: x is undefined", report.getString("throwable"));
        error.put("isUnhandledRejection", true);
        // isUnhandledRejection true picks the other throwable class, with the same message.
        assertEquals("com.brabenia.firebase.Crashlytics$UnhandledPromiseRejection: x is undefined",
                call("Crashlytics", "recordException", error).get(0).getString("throwable"));

        assertEquals("opened rides", call("Crashlytics", "log", "opened rides").get(0).getString("msg"));
        String crash = call("Crashlytics", "forceCrash", "now").get(0).getString("error");
        // forceCrash shows up as an error line ending in a RuntimeException carrying the given
        // word.
        assertTrue(crash, crash.endsWith("java.lang.RuntimeException: Test forceCrash now"));
    }
}
