/*
 * Socket lifecycle handler: open, error and close, with messages arriving as parsed JSON or raw
 * text.
 */
package com.brabenia.Interface;

import org.json.JSONObject;

public interface IWSMessageHandler {
    void onOpen();
    void onError(Exception error);
    void onMessage(JSONObject message) throws Exception;
    void onMessage(String message) throws Exception;
    void onClose();
}
