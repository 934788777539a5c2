package com.brabenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptSide;
import com.facebook.react.uimanager.UIManagerModule;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the JS side of the app under Robolectric. It launches an activity of the Application that
 * Robolectric made, then plays steps, each one JSON object:
 * {"module": "EventBus", "method": "SendToNative", "args": [...]} calls a @ReactMethod (Callback
 * and Promise parameters take no argument: the JS side fills them);
 * {"view": "RangeSlider", "tag": 2, "props": {...}, "children": [3, 4], "parent": 1, "index": 0}
 * creates a view by tag, gives it the views of "children" and places it in its parent (the root
 * view if not given, none if null; at the end if no index). As in React Native, a view's children
 * should be made before it is placed. There is no layout engine: a view fills its parent.
 * {"wait": 1000} lets the main looper and the worker threads run for that many ms.
 * After each step it hands out, one JSON line each, what reached JS and the app's new log lines.
 * As on a device, the app's own services are made when first started or bound, and a bind gets
 * the service's onBind binder. They then stay; Robolectric records starts and binds alike, so
 * onStartCommand is not called.
 */
public class JSRunner {
    private final Consumer<String> out;
    private int logsShown = 0;
    private int rootTag = 1;
    private final Map<String, Service> services = new HashMap<>();
    private ActivityController<? extends Activity> launched;

    public JSRunner(Consumer<String> out) {
        this.out = out;
        JavaScriptSide.received.clear();
    }

    /**
     * Robolectric keeps static fields from one test to the next, while a phone starts a new
     * process: the app's singletons are dropped (their countdowns stopped) and made again.
     */
    public static void newProcess(Application app) throws Exception {
        for (Class<?> c : new Class<?>[] {FallHelper.class, SafeParkingHelper.class, NotifManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != c && f.getType() != NotificationManager.class) continue;
                f.setAccessible(true);
                Object helper = f.get(null);
                Timer countdown = helper == null || c == NotifManager.class ? null : (Timer) c.getField("timer").get(helper);
                if (countdown != null) countdown.cancel();
                f.set(null, null);
            }
        }
        Utils.isInBackground = true;
        app.onCreate();
    }

    /** Launches the intent's activity, or the app's launcher activity when the intent is null. */
    public Activity launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo[] appServices = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo service : appServices == null ? new ServiceInfo[0] : appServices) {
            ComponentName name = new ComponentName(app, service.name);
            Intent bind = new Intent().setComponent(name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, binderOf(service.name, bind));
        }
        if (intent == null) intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        launched = Robolectric.buildActivity(activityClass, intent).setup();
        flush();
        return launched.get();
    }

    /** Closes the launched activity as the user does: pause, stop, destroy. */
    public void close() {
        launched.pause().stop().destroy();
        flush();
    }

    public void play(JSONArray steps) throws Exception {
        for (int i = 0; i < steps.length(); i++) step(steps.getJSONObject(i));
    }

    public void step(JSONObject step) {
        try {
            if (step.has("wait")) {
                waitFor(step.getLong("wait"));
            } else if (step.has("view")) {
                createView(step);
            } else {
                JSONArray args = step.optJSONArray("args");
                call(step.getString("module"), step.getString("method"), args == null ? new JSONArray() : args);
            }
        } catch (Throwable e) {
            StackTraceElement[] at = e.getStackTrace();
            out.accept(line(JavaScriptSide.message("error", step + ": " + e, "at", at.length > 0 ? at[0].toString() : null)));
        }
        flush();
    }

    private CatalystInstance bridge() {
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext().getCatalystInstance();
    }

    private void call(String module, String method, JSONArray args) throws Throwable {
        bridge().callNativeMethod(module, method, args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void createView(JSONObject step) throws Throwable {
        int tag = step.getInt("tag");
        call("UIManager", "createView",
                new JSONArray().put(tag).put(step.getString("view")).put(rootTag).put(step.optJSONObject("props")));
        if (step.has("children")) call("UIManager", "setChildren", new JSONArray().put(tag).put(step.getJSONArray("children")));
        if (step.has("parent") && step.isNull("parent")) return;
        int parent = step.optInt("parent", rootTag);
        int[] index = {step.optInt("index", -1)};
        if (index[0] < 0) {
            bridge().getNativeModule(UIManagerModule.class).addUIBlock(
                    views -> index[0] = ((ViewGroup) views.resolveView(parent)).getChildCount());
            shadowOf(Looper.getMainLooper()).idle();
        }
        call("UIManager", "manageChildren", new JSONArray().put(parent).put(JSONObject.NULL).put(JSONObject.NULL)
                .put(new JSONArray().put(tag)).put(new JSONArray().put(index[0])).put(JSONObject.NULL));
    }

    /** A JS call of module.method with these arguments (Callback and Promise take none). */
    public void call(String module, String method, Object... args) throws Exception {
        step(new JSONObject().put("module", module).put("method", method).put("args", new JSONArray(args)));
    }

    /**
     * The first message in js (what reached JS, as JSON) that matches, taken out of it with all
     * before it; the app runs meanwhile, up to ms.
     */
    public JSONObject await(List<JSONObject> js, int ms, Predicate<JSONObject> wanted) throws Exception {
        for (int waited = 0; waited < ms; waited += 50) {
            for (int i = 0; i < js.size(); i++) {
                if (wanted.test(js.get(i))) return js.subList(0, i + 1).remove(i);
            }
            step(new JSONObject().put("wait", 50));
        }
        throw new AssertionError("JS got only " + js);
    }

    /** A line that reached JS, as JSON. */
    public static JSONObject json(String line) {
        try {
            return new JSONObject(line);
        } catch (JSONException e) {
            throw new IllegalArgumentException(line, e);
        }
    }

    /** Lets BackgroundService's worker thread finish what it was given. */
    public static void idleService() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // only this sandbox's: another test class's sandbox has its own HandlerThread class
            if (thread.getName().equals("BackgroundServiceThread") && thread instanceof HandlerThread) shadowOf(((HandlerThread) thread).getLooper()).idle();
        }
    }

    /** Runs the main looper on a clock that keeps pace with the worker threads' real time. */
    private void waitFor(long ms) throws InterruptedException {
        for (long waited = 0; waited < ms; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's service, made (onCreate) on first use, as Android does on the first start or bind. */
    private Service service(String className) throws ClassNotFoundException {
        Service service = services.get(className);
        if (service == null) {
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(Class.forName(className).asSubclass(Service.class));
            service = controller.get();
            // Kept before onCreate: creating runs the main looper, where the next bind may wait.
            services.put(className, service);
            controller.create();
        }
        return service;
    }

    /** What binding the service gives: its onBind binder, asked for when the client first uses it. */
    private IBinder binderOf(String className, Intent bind) {
        IBinder[] binder = {null};
        return (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : className;
                    }
                    if (binder[0] == null) binder[0] = service(className).onBind(bind);
                    try {
                        return method.invoke(binder[0], args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /** Hands out what reached JS since the last flush, then the app's new log lines. */
    public void flush() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() == null || !app.getPackageName().equals(started.getComponent().getPackageName())) continue;
            try {
                service(started.getComponent().getClassName());
            } catch (Exception e) {
                out.accept(line(JavaScriptSide.message("error", "starting " + started + ": " + e)));
            }
        }
        List<JSONObject> messages = new ArrayList<>();
        JavaScriptSide.received.drainTo(messages);
        for (JSONObject message : messages) {
            if (message.has("runApplication")) rootTag = message.optInt("rootTag");
            out.accept(line(message));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem log = logs.get(logsShown);
            out.accept(line(JavaScriptSide.message("log", String.valueOf("??VDIWEA".charAt(log.type)), "tag", log.tag,
                    "msg", log.msg, "throwable", log.throwable == null ? null : log.throwable.toString())));
        }
    }

    /** org.json writes a slash escaped; JSON reads it the same unescaped. */
    private static String line(JSONObject message) {
        return message.toString().replace("\\/", "/");
    }
}
