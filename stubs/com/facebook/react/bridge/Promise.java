// Stand-in for React Native's Promise: the JS promise that a native method settles.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
