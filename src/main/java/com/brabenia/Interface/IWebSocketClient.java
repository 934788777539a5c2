/*
 * WebSocket client contract: one of four ready states, sending text, JSON or okio ByteString
 * messages, and closing.
 */
package com.brabenia.Interface;

import okio.ByteString;

import org.json.JSONObject;

public interface IWebSocketClient {
    enum ReadyState {
        CONNECTING,
        OPEN,
        CLOSING,
        CLOSED,
    }
    ReadyState getReadyState();
    void sendMessage(String message);
    void sendMessage(JSONObject message);
    void sendMessage(ByteString bytesArray);
    void close();
}
