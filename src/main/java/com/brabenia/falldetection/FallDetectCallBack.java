/*
 * Receives the notification that FallDetection has decided a fall occurred.
 */
package com.brabenia.falldetection;

public interface FallDetectCallBack {
    void onFallDetect();
}
