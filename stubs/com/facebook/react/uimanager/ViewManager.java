// Stand-in for React Native's ViewManager: makes the native view of one JS component name and
// sets its props through the @ReactProp setters.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.JavaScriptSide;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public void onDropViewInstance(T view) {
    }

    public Map getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    /** Makes the view of a JS tag (its id) and sets its props. */
    public T createView(int reactTag, ThemedReactContext reactContext, ReadableMap props) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        updateProperties(view, props);
        return view;
    }

    /** Calls the setter of each prop given; a null prop sets the setter's default. */
    public void updateProperties(T view, ReadableMap props) {
        if (props == null) return;
        for (ReadableMapKeySetIterator keys = props.keySetIterator(); keys.hasNextKey(); ) {
            String name = keys.nextKey();
            for (Method setter : getClass().getMethods()) {
                ReactProp prop = setter.getAnnotation(ReactProp.class);
                if (prop == null || !prop.name().equals(name)) continue;
                Class<?> type = setter.getParameterTypes()[1];
                Object value = JavaScriptSide.value(props, name);
                if (value == null && type == boolean.class) value = prop.defaultBoolean();
                else if (value == null && type.isPrimitive()) value = 0;
                try {
                    setter.invoke(this, view, JavaScriptSide.toParameter(value, type));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException("Error while updating prop " + name, e.getCause());
                }
            }
        }
    }
}
