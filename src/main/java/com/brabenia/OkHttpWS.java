/*
 * Adapts an OkHttp WebSocket to IWebSocketClient. The constructor starts connecting at once, and
 * the listener forwards open, text messages, close and failure to the IWSMessageHandler while
 * updating a ReadyState. Sends use the socket captured in onOpen. Before open or after a failure,
 * they are logged and dropped. Listener callbacks run on OkHttp's own threads, so the handler is
 * called off the constructor's thread.
 */
package com.brabenia;

import android.util.Log;

import com.brabenia.Interface.IWSMessageHandler;
import com.brabenia.Interface.IWebSocketClient;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpWS implements IWebSocketClient {
    WebSocket webSocket;
    public static final String TAG = OkHttpWS.class.getName();
    OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(5, TimeUnit.MINUTES)
            .build();
    IWSMessageHandler mHandler;
    /**
     * CONNECTING once the constructor runs, OPEN after onOpen, and CLOSED after a close or a
     * failure.
     */
    private ReadyState readyState = ReadyState.CLOSED;
    public OkHttpWS(String wsUrl, IWSMessageHandler handler) {
        mHandler = handler;
        Request request = new Request.Builder().url(wsUrl).build();
        readyState = ReadyState.CONNECTING;
        client.newWebSocket(request,(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                readyState = ReadyState.OPEN;
                // The socket is only stored here, so any send made before the connection opens
                // finds null.
                OkHttpWS.this.webSocket = webSocket;
                mHandler.onOpen();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
               try {
                   // Each text frame is first parsed as JSON. A JSONException, whether from
                   // parsing or from inside the handler, falls through to delivering the raw
                   // string. Any other error from the handler is only logged.
                   mHandler.onMessage(new JSONObject(text));

               } catch (JSONException e) {
                   // json exception so most probably a string
                try {
                      mHandler.onMessage(text);
                }catch (Exception e2) {
                    Log.e(TAG, "OkHttpWS onMessage for str: "+ text,e2 );
                }
               }catch (Exception e2) {
                Log.e(TAG, "OkHttpWS onMessage for json: "+ text,e2 );

               }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // binary messages are ignored
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                readyState = ReadyState.CLOSED;
                mHandler.onClose();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                readyState = ReadyState.CLOSED;
                // Clearing the reference makes later sends log "websocket is null" instead of
                // writing to a failed socket.
                OkHttpWS.this.webSocket = null;
                mHandler.onError(new Exception("OkHttpWS failure",t));
            }
        }));

    }

    @Override
    public void close() {
        // Sends close code 1000, a normal closure. The state only changes when onClosed arrives,
        // and nothing happens if the socket never opened.
        if (webSocket != null) {
            try {
                webSocket.close(1000,"kick");
            }
            catch (Exception e) {
                Log.e(TAG,"webSocket.close error",e);
            }

        }
    }

    @Override
    public void sendMessage(JSONObject msg) {
        if (webSocket != null) {
            try {
                webSocket.send(msg.toString());
            }catch (Exception e) {
                Log.e(TAG,"sendMessage error", e );
            }
        }
        else {
            Log.e(TAG,"websocket is null" );
        }
    }
    @Override
    public void sendMessage(String msg) {
        if (webSocket != null) {
            try {
                webSocket.send(msg);
            }catch (Exception e) {
                Log.e(TAG,"sendMessage string",e);
            }
        }
        else {
            Log.e(TAG,"websocket is null" );
        }
    }


    @Override
    public void sendMessage(ByteString bytes) {
        if (webSocket != null) {
            try {
                webSocket.send(bytes);
            }catch (Exception e) {
                Log.e(TAG,"sendMessage error", e);
            }
        }
        else {
            Log.e(TAG,"websocket is null" );
        }
    }


    @Override
    public ReadyState getReadyState() {
        return readyState;
    }
}
