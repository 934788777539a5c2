/*
 * Callback reporting socket readiness as a boolean and each incoming JSON message.
 */
package com.brabenia.Interface;

import org.json.JSONObject;

public interface IABwsCallback {
    void onWsReady(boolean isReady);
    void onMsg(JSONObject jsonObject);
}
