// Stand-in for React Native's RedBoxHandler: developer support (the red error box) is off here.
package com.facebook.react.devsupport.interfaces;

public interface RedBoxHandler {
}
