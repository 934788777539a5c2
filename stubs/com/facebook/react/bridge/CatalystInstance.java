// Stand-in for React Native's CatalystInstance, the bridge to the JS engine: it keeps the native
// modules, runs the JS side's calls to their @ReactMethods on the native modules thread, and hands
// the JS modules' calls (events) to the JS side.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class CatalystInstance {
    private static final String TAG = "CatalystInstance";
    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private final HandlerThread mNativeModulesThread = new HandlerThread("mqt_native_modules");
    private final Handler mNativeModulesHandler;
    private volatile boolean mDestroyed;

    private final DeviceEventManagerModule.RCTDeviceEventEmitter mDeviceEventEmitter =
            (eventName, data) -> sendToJS(JavaScriptSide.message("event", eventName, "data", data));
    private final RCTEventEmitter mEventEmitter = (targetTag, eventName, event) ->
            sendToJS(JavaScriptSide.message("event", eventName, "tag", targetTag, "data", event));

    public CatalystInstance(List<NativeModule> modules) {
        for (NativeModule module : modules) mModules.put(module.getName(), module);
        mNativeModulesThread.start();
        mNativeModulesHandler = new Handler(mNativeModulesThread.getLooper());
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : mModules.values()) {
            if (nativeModuleInterface.isInstance(module)) return nativeModuleInterface.cast(module);
        }
        return null;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return jsInterface.cast(mDeviceEventEmitter);
        }
        if (jsInterface == RCTEventEmitter.class) return jsInterface.cast(mEventEmitter);
        throw new IllegalArgumentException("No JS module " + jsInterface.getName() + " on the JS side");
    }

    private void sendToJS(org.json.JSONObject message) {
        if (mDestroyed) {
            Log.w(TAG, "Calling JS after the bridge was destroyed: " + message);
            return;
        }
        JavaScriptSide.send(message);
    }

    /** Runs the bundle: the JS side gets each module's constants, then is told which script it runs. */
    public void loadScript(String sourceURL) {
        for (NativeModule module : mModules.values()) {
            Object constants = module instanceof ReactContextBaseJavaModule ? ((ReactContextBaseJavaModule) module).getConstants() : null;
            if (constants != null) sendToJS(JavaScriptSide.message("constants", module.getName(), "values", constants));
        }
        sendToJS(JavaScriptSide.message("loadScript", sourceURL));
    }

    /** Runs the registered app component in the root view with this tag. */
    public void runApplication(String appKey, int rootTag) {
        sendToJS(JavaScriptSide.message("runApplication", appKey, "rootTag", rootTag));
    }

    /**
     * A call from JS: the @ReactMethod of that name of the module of that name gets args, one JSON
     * value for each parameter but Callback and Promise ones, which the JS side fills itself. It
     * runs on the native modules thread; this returns when it has returned and rethrows what it
     * threw.
     */
    public void callNativeMethod(String moduleName, String methodName, JSONArray args) throws Throwable {
        NativeModule module = mModules.get(moduleName);
        if (module == null) throw new IllegalArgumentException("No native module " + moduleName);
        Method method = null;
        // As in React Native, a @ReactMethod need not be public.
        for (Class<?> c = module.getClass(); c != null && method == null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && m.isAnnotationPresent(ReactMethod.class)) method = m;
            }
        }
        if (method == null) throw new IllegalArgumentException(moduleName + " has no method " + methodName);
        method.setAccessible(true);
        String name = moduleName + "." + methodName;
        Class<?>[] types = method.getParameterTypes();
        Object[] params = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Callback.class) params[i] = JavaScriptSide.callback(name);
            else if (types[i] == Promise.class) params[i] = JavaScriptSide.promise(name);
            else params[i] = JavaScriptSide.toParameter(JavaScriptSide.fromJSON(args.opt(next++)), types[i]);
        }
        if (next != args.length()) {
            throw new IllegalArgumentException(name + " got " + args.length() + " arguments, expected " + next);
        }
        final Method target = method;
        final Throwable[] thrown = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        mNativeModulesHandler.post(() -> {
            try {
                target.invoke(module, params);
            } catch (InvocationTargetException e) {
                thrown[0] = e.getCause();
            } catch (Throwable e) {
                thrown[0] = e;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(60, TimeUnit.SECONDS)) throw new IllegalStateException(name + " did not return");
        if (thrown[0] != null) throw thrown[0];
    }

    /** Calls initialize on every module once all of them exist. */
    public void initialize() {
        for (NativeModule module : mModules.values()) module.initialize();
    }

    public void destroy() {
        mDestroyed = true;
        for (NativeModule module : mModules.values()) module.invalidate();
        mNativeModulesThread.quitSafely();
    }
}
