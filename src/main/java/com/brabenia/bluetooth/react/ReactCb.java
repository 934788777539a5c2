/*
 * Six callbacks, implemented by Module, report connection open, data with UUID, close, errors,
 * adapter messages and subscription results.
 */
package com.brabenia.bluetooth.react;

public interface ReactCb {
    void OnOpen(String address);
    void OnData(String address, String data, String uuid);
    void OnClose(String address);
    void OnError(String address, Exception e);
    void OnBtMsg(String action, String msg);
    void onSubscription(String address, String characteristic);
}
