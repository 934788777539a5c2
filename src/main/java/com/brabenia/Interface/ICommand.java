/*
 * Command contract: runs with an id and JSON arguments; may throw JSONException.
 */
package com.brabenia.Interface;

import org.json.JSONException;
import org.json.JSONObject;

public interface ICommand {
    void execute(String id, JSONObject args) throws JSONException;
}
