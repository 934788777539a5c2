// Stand-in for React Native's JavaScriptExecutorFactory: no JS engine is made here.
package com.facebook.react.bridge;

public interface JavaScriptExecutorFactory {
}
