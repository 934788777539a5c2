// Stand-in for React Native's @ReactProp: marks a view manager's setter for the JS prop name.
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
    String name();

    /** The value a boolean setter gets when JS sets the prop to null. */
    boolean defaultBoolean() default false;
}
