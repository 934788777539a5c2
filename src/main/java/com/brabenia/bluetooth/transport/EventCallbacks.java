/*
 * Callbacks Base implements to receive link events, namely data, open, close, error, RSSI,
 * messages and subscriptions, most of which it forwards to reactCb.
 */
package com.brabenia.bluetooth.transport;

interface EventCallbacks {
    void OnData(String address, byte[] data, String name);
    void OnOpen(String address, String name);
    void OnClose(String address);
    void OnError(String address, Exception error);
    void OnRSSI(String address, int RSSI);
    void OnBtMsg(String eventType, String message);
    void onSubscription(String channel, String message);
}
