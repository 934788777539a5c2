/*
 * Runs WebSocket connections for JavaScript, each keyed by the integer id passed to connect, and
 * reports open, close, failure and message events back through the device event emitter.
 * JavaScript can send text, base64 binary or empty frames by id. A binary frame whose first two
 * bytes are one of four device header ids is parsed by Helper into a location event, re-encoded
 * with Avro and handed to the static TLHelper. Any other binary frame is Avro-decoded and routed
 * by schema id, either to TLHelper or into a per-connection list of ride events that is sorted and
 * written to Realm on the WSNATIVE handler thread. Frames that no handler claims reach JavaScript
 * as base64 binary messages. mWebSocketConnections is the shared state: onOpen fills it, and
 * close, failures and invalidate remove entries.
 */
package com.brabenia.ws;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.brabenia.AvroCodec;
import com.brabenia.Constants;
import com.brabenia.db.RealmHelper;
import com.brabenia.db.ServerRideEventModel;
import com.brabenia.firebase.Crashlytics;
import com.brabenia.parser.Helper;
import com.brabenia.timeline.TLHelper;
import com.facebook.common.logging.FLog;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.network.ForwardingCookieHandler;
import com.gartavia.schemas.ALBEvent;
import com.gartavia.schemas.AV;
import com.gartavia.schemas.Event;
import com.gartavia.schemas.Loc_Event;
import com.gartavia.schemas.PseudoEvent;
import com.gartavia.schemas.TimelineEvent;

import io.realm.Realm;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public final class Module extends ReactContextBaseJavaModule {

  private static String TAG = "com.brabenia.ws.Module";

  /**
   * Maps connection id to its live socket. OkHttp callback threads and bridge method calls both
   * read and write it, hence the concurrent map.
   */
  private final Map<Integer, WebSocket> mWebSocketConnections =
    new ConcurrentHashMap<>();

  private ReactContext mReactContext;

  private ForwardingCookieHandler mCookieHandler;
  /**
   * Posts to the WSNATIVE thread. Opening the Realm, writing rides and closing the Realm are all
   * posted here, so one thread owns the module's Realm instance.
   */
  private final Handler mainHandler;

  /**
   * Opened and closed only on mainHandler's thread, because a Realm instance is bound to the
   * thread that opened it.
   */
  private Realm realm;

  public Module(ReactApplicationContext reactContext) {
    super(reactContext);
    mReactContext = reactContext;
    mCookieHandler = new ForwardingCookieHandler(reactContext);
    mainHandler = new Handler(mainHandlerThread.getLooper());
    // The handler queue is first-in first-out, so any ride write posted later runs after this
    // open.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        realm = Realm.getDefaultInstance();
      }
    });

    // tlHelper is static, so each new module replaces it. Its JSON replies go out through this
    // module's send, which emits websocketFailed and websocketClosed when the id has no socket.
    tlHelper = new TLHelper(new TLHelper.WSComm() {
      @Override
    public void sendJSON(int id, JSONObject jsonObject) {
      send(jsonObject.toString(), id);
      }
    });
  }

  public static TLHelper tlHelper;

  /**
   * Looked up from the React context on the first emitted event and reused after that.
   */
  private DeviceEventManagerModule.RCTDeviceEventEmitter emitter = null;

  // Set once the bridge is invalidated; no events are emitted to JS after that.
  boolean isBeingDestroyed = false;

  private void sendEvent(String eventName, WritableMap params) {
    if(isBeingDestroyed) return;
    if(emitter == null) {
      emitter = mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    }
    emitter.emit(eventName, params);
  }

  /**
   * Static, so every module instance shares this one thread. The instance initializer starts it,
   * so its looper exists before any constructor builds a Handler on it.
   */
  private static final HandlerThread mainHandlerThread = new HandlerThread(
    "WSNATIVE",
    -16) {
    {
      start();
    }
  };

  @Override
  public String getName() {
    return "WSModule";
  }

  @ReactMethod
  public void connect(String url, @Nullable ReadableArray protocols, @Nullable final ReadableMap options, final int id) {
    // Each connect builds its own client. A read timeout of 0 lets a socket stay idle
    // indefinitely.
    OkHttpClient client = new OkHttpClient.Builder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .writeTimeout(10, TimeUnit.SECONDS)
      .readTimeout(0, TimeUnit.MINUTES) // Disables timeouts for streams
      .build();


    Request.Builder builder = new Request.Builder()
      .tag(id)
      .url(url);

    // Uses only the first Cookie value stored for the origin derived from the URL.
    String cookie = this.getCookie(url);
    if (cookie != null) {
      builder.addHeader("Cookie", cookie);
    }

    // A default origin is added unless the given headers contain the key "origin". Header values
    // that are not strings are skipped with a warning.
    if (options != null && options.hasKey("headers") && options.getType("headers").equals(ReadableType.Map)) {
      ReadableMap headers = options.getMap("headers");
      ReadableMapKeySetIterator iterator = headers.keySetIterator();

      if (!headers.hasKey("origin")) {
        builder.addHeader("origin", getDefaultOrigin(url));
      }

      while (iterator.hasNextKey()) {
        String key = iterator.nextKey();
        if (ReadableType.String.equals(headers.getType(key))) {
          builder.addHeader(key, headers.getString(key));
        } else {
          FLog.w("ReactNative", "Ignoring: requested " + key + ", value not a string");
        }
      }
    } else {
      builder.addHeader("origin", getDefaultOrigin(url));
    }

    // Protocols are trimmed, and empty ones or ones containing a comma are dropped before the rest
    // are joined. For example, [" chat ", "", "a,b", "v2"] becomes "chat,v2". If every entry is
    // dropped, no protocol header is sent.
    if (protocols != null && protocols.size() > 0) {
      StringBuilder protocolsStrBuilder = new StringBuilder("");
      for(int i = 0; i < protocols.size(); i++) {
        String protocol = protocols.getString(i).trim();
        if (!protocol.isEmpty() && !protocol.contains(",")) {
          protocolsStrBuilder.append(protocol).append(",");
        }
      }
      if(protocolsStrBuilder.length() > 0) {
        // Removes the trailing comma left by the loop.
        protocolsStrBuilder.replace(protocolsStrBuilder.length()-1, protocolsStrBuilder.length(), "");
        builder.addHeader("Sec-WebSocket-Protocol", protocolsStrBuilder.toString());
      }
    }

    // One listener object per connection, so the codec, the share flag and the ride event list are
    // never shared between sockets.
    client.newWebSocket(builder.build(), new WebSocketListener() {
      private final AvroCodec avro = new AvroCodec();
      boolean shareWS = false;

      //create array of all the events received in a trip
      private List<ALBEvent> albEvtList = new ArrayList<>();

      {
        // Read once per connection. When true, reportEC is skipped and the flag is passed on to
        // createRide.
        shareWS = options != null && options.hasKey("share") && options.getBoolean("share");

      }

      Comparator ascendingComp = new Comparator<Event>() {
        public int compare(Event e1, Event e2) {
          return (int) (e1.ts - e2.ts);
        }
      };

      // Orders ride events by timestamp, oldest first, before a ride is stored.
      Comparator ascendingCompAlb = new Comparator<ALBEvent>() {
        public int compare(ALBEvent e1, ALBEvent e2) {
          return (int) (e1.ts - e2.ts);
        }
      };

      @Override
      public void onOpen(WebSocket webSocket, Response response) {
        // The socket is registered only once the handshake succeeds, so send, sendBinary and ping
        // called before then find no client.
        mWebSocketConnections.put(id, webSocket);

        WritableMap params = Arguments.createMap();
        params.putInt("id", id);
        sendEvent("websocketOpen", params);
      }

      @Override
      public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answers the server's close, so onClosed follows and lets the socket go.
        webSocket.close(code, reason);
      }

      @Override
      public void onClosed(WebSocket webSocket, int code, String reason) {
        Log.d(TAG, "onClosed: " + reason);
        // The two-argument remove deletes the entry only if it still maps to this socket, so a
        // newer connection that reused the id is kept.
        mWebSocketConnections.remove(id, webSocket);
        tlHelper.onWSDisconnect();
        WritableMap params = Arguments.createMap();
        params.putInt("id", id);
        params.putInt("code", code);
        params.putString("reason", reason);
        sendEvent("websocketClosed", params);
      }

      @Override
      public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        mWebSocketConnections.remove(id, webSocket);
        tlHelper.onWSDisconnect();
        notifyWebSocketFailed(id, t.getMessage());
      }

      @Override
      public void onMessage(WebSocket webSocket, String text) {
        WritableMap params = Arguments.createMap();
        params.putInt("id", id);
        params.putString("type", "text");
        params.putString("data", text);
        sendEvent("websocketMessage", params);
      }

      @Override
      public void onMessage(WebSocket webSocket, ByteString bytes) {
        // true means the frame was consumed. A thrown exception is recorded and the frame is
        // dropped without reaching JavaScript.
        try {
          if (handleData(webSocket, bytes))
            return;
        } catch (Exception e) {
          Crashlytics.recordNativeException(e);
          return;
        }

        WritableMap params = Arguments.createMap();
        params.putInt("id", id);
        params.putString("type", "binary");
        params.putString("data", bytes.base64());
        sendEvent("websocketMessage", params);
      }

      private boolean handleData(WebSocket webSocket, ByteString bytes) {

        // Equals the frame's byte length, because a freshly wrapped buffer has all of its bytes
        // remaining.
        int fsize  = ByteBuffer.wrap(bytes.toByteArray()).remaining();

        int id2 = getParserHeader(bytes.toByteArray());
        // A matching header id always takes the device parser path, whatever the rest of the frame
        // contains.
        if(id2 == Constants.PCB4_RES_HEADER_ID || id2 == Constants.PCB4_RT_HEADER_ID || id2 == Constants.WIRELESS_HEADER || id2 == Constants.WIRELESS_RT_HEADER) {
          return handleBrabeniaData(webSocket, null, bytes, id2, fsize);
        }else {
          //Avro decode
          AvroCodec.DecodeResult res = new AvroCodec.DecodeResult();
          // A decode failure is only logged. If obj or schema is still null afterwards, false is
          // returned and the frame goes to JavaScript as base64.
          try {
            avro.Decode(bytes.toByteArray(), res);
          } catch (Exception ex) {
            Crashlytics.recordNativeException(ex);
            Log.e(TAG, "Avro Decode exception " + ex);
          }

          if (res.obj != null && res.schema != null) {
            // Schema routing to TLHelper is tried first. Only if it declines do the ride event
            // schemas get a chance.
            boolean brabeniaData = handleBrabeniaData(webSocket, res, bytes, 0, 0);
            if (!brabeniaData) {
              return handlePocketData(webSocket, res);
            } else
              return brabeniaData;
          } else
            return false;
        }
      }

      // With a device header id, the raw frame is parsed through Helper's static state. Otherwise
      // the id is ignored and res.schema selects the TLHelper call. Returning true consumes the
      // frame.
      private boolean handleBrabeniaData(WebSocket webSocket, AvroCodec.DecodeResult res, ByteString bytes, int id, int fsize) {
        AvroCodec codec = new AvroCodec();
        if (id == Constants.PCB4_RT_HEADER_ID || id == Constants.PCB4_RES_HEADER_ID || id == Constants.WIRELESS_HEADER || id == Constants.WIRELESS_RT_HEADER) {

          byte[] data = bytes.toByteArray();
          try {
            // A parse error is only printed. getLocationEvent then decides whether there is
            // anything to forward.
            Helper.parseData(data, fsize);
          } catch (Exception e) {
            e.printStackTrace();
          }
          Loc_Event event = Helper.getLocationEvent();

          if (event == null) {
            // A frame that yields no location event is still consumed, so it never reaches
            // JavaScript.
            return true;
          }
          // If encoding throws, this empty array is what TLHelper receives.
          byte[] avroData = new byte[0];
          try {
            // The real-time headers use the real-time schema, the others RES_FILTER.
            avroData = codec.Encode(event, (id == Constants.PCB4_RT_HEADER_ID || id == Constants.WIRELESS_RT_HEADER ? AV.SCHEMA.A_LOC_EVT_REAL_TIME : AV.SCHEMA.A_LOC_EVT_RES_FILTER));
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (id == Constants.PCB4_RT_HEADER_ID || id == Constants.WIRELESS_RT_HEADER) {

            // Real-time location data also goes to JavaScript as a text websocketMessage before
            // TLHelper handles it.
            onMessage(webSocket, tlHelper.getRealTimeDataFormatForJS(event));
            // Helper state is cleared before the TLHelper call, on both header paths.
            Helper.cleanUp();
            return tlHelper.handleRTLocationData(event, avroData, data);
          } else if (id == Constants.PCB4_RES_HEADER_ID || id == Constants.WIRELESS_HEADER) {
            Helper.cleanUp();
            return tlHelper.handleLocationData(event, avroData, data);
          }
        } else if (res.schema.getId() == AV.SCHEMA.A_LOC_EVT_RES_FILTER.getId()) {
          Loc_Event event = (Loc_Event)res.obj;
          // The Avro frame itself serves as the encoded data, and there is no raw device payload.
          return tlHelper.handleLocationData(event, bytes.toByteArray(), null);
        }  else if (res.schema.getId() == AV.SCHEMA.A_LOC_EVT_REAL_TIME.getId()) {
          Loc_Event event = (Loc_Event) res.obj;

          onMessage(webSocket, tlHelper.getRealTimeDataFormatForJS(event));

          return tlHelper.handleRTLocationData(event, bytes.toByteArray(), null);
        } else if (res.schema.getId() == AV.SCHEMA.A_REQ_TIMELINE_EVENT.getId()) {
          return tlHelper.handleTimelineEvents((TimelineEvent) res.obj);
        } else if (res.schema.getId() == AV.SCHEMA.A_REQ_PSEUDO_EVENT.getId()) {
          return tlHelper.handlePseudoEvents((PseudoEvent) res.obj);
        }
        return false;
      }

      // Handles the ride event schemas. It returns true for both of them, and false for any other
      // schema so that the frame falls through to JavaScript.
      private boolean handlePocketData(WebSocket webSocket, AvroCodec.DecodeResult res) {
        if (res.schema.getId() == AV.SCHEMA.ALB_RES_FILTER.getId()) {
         final ALBEvent albEvent = (ALBEvent)res.obj;
         // A nonzero timestamp marks an ordinary ride event. Unless the connection is shared,
         // reportEC(0) runs at every thousandth collected event, for example at sizes 1000 and
         // 2000.
         if(albEvent.ts != 0) {

           albEvtList.add(albEvent);
           if(!shareWS) {
             if ((albEvtList.size() % 1000) == 0) {
               RealmHelper.reportEC(0);
             }
           }

         }else {
           // An event with ts == 0 ends the ride: store the collected events
           if (albEvtList.size() != 0) {

             // The list is swapped out before posting, so frames arriving later fill a fresh list
             // while the handler thread sorts and stores the old one. albEvent is captured for its
             // rideid.
             final List<ALBEvent> albEvtCopyList = albEvtList;
             albEvtList = new ArrayList<>();
             mainHandler.post(new Runnable() {
               @Override
               public void run() {
                 long startTime = System.currentTimeMillis();
                 Collections.sort(albEvtCopyList, ascendingCompAlb);
                 ServerRideEventModel model = new ServerRideEventModel();

                 JSONObject stats = RealmHelper.createRide(albEvent.rideid, model, albEvtCopyList, shareWS);

                 // createRide fills in the event count. The model is saved only when the count is
                 // at least 2.
                 int len = model.realmGet$ec();

                 if(len >= 2) {
                   // A ride end that arrives after invalidate closed the module's Realm writes
                   // through an instance of its own.
                   Realm r = realm.isClosed() ? Realm.getDefaultInstance() : realm;
                   r.beginTransaction();
                   r.insertOrUpdate(model);
                   r.commitTransaction();
                   // Closes only an instance it opened itself, never the module's own Realm.
                   if (r != realm) r.close();
                 }

                 // Stats are reported and the list is emptied whether or not the ride was saved.
                 RealmHelper.reportStats(stats);
                 albEvtCopyList.clear();
               }
             });

           }else {
             // A ride end with no collected events reports that ride id, unless the connection is
             // shared.
             if(!shareWS) {
               RealmHelper.reportEC(albEvent.rideid);
             }
           }
         }
        } else if (res.schema.getId() == AV.SCHEMA.ALB_EVENT_REAL_TIME.getId()) {

          // A real-time event is sent to JavaScript as text JSON of the form
          // {"a":"rtEvent","d":{...}}, with d parsed from the event's string form. A JSON error is
          // only printed, and the frame still counts as consumed.
          Event event = (Event)res.obj;

          try {
            JSONObject rtevt = new JSONObject();
            rtevt.put("a", "rtEvent");

            rtevt.put("d", new JSONObject(event.toString()));
            onMessage(webSocket, rtevt.toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }

        } else
          return false;

        return true;
      }


    });

    // Shuts down the client's dispatcher executor once connect has handed it the handshake, so the
    // executor takes no new work and its threads can end when idle.
    client.dispatcher().executorService().shutdown();
  }

  // Reads the first two bytes (little endian) as an unsigned header id; 0 on failure.
  private int getParserHeader(byte[] rawBase64Bytes) {
    int id2 = 0;
    try {
      ByteBuffer bb = ByteBuffer.wrap(rawBase64Bytes);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      // For example, the bytes 0x34 0x12 give 0x1234, which is 4660. A frame shorter than two
      // bytes throws and yields 0.
      id2 = Short.toUnsignedInt(bb.getShort());

    } catch (Exception e) {
      e.printStackTrace();
    }
    return id2;
  }



  @ReactMethod
  public void close(int code, String reason, int id) {
    WebSocket client = mWebSocketConnections.get(id);
    if (client == null) {
      // WebSocket is already closed
      return;
    }

    try {
      client.close(code, reason);
      mWebSocketConnections.remove(id);
    } catch (Exception e) {
      FLog.e("ReactNative", "Could not close WebSocket connection for id " + id, e);
    }
  }

  @ReactMethod
  public void send(String message, int id) {
    WebSocket client = mWebSocketConnections.get(id);

    if (client == null) {
      WritableMap params = Arguments.createMap();
      params.putInt("id", id);
      params.putString("message", "client is null");
      sendEvent("websocketFailed", params);

      WritableMap params2 = Arguments.createMap();
      params2.putInt("id", id);
      params2.putInt("code", 0);
      params2.putString("reason", "client is null");
      sendEvent("websocketClosed", params2);
      mWebSocketConnections.remove(id);
      return;
    }

    try {
      client.send(message);
    } catch (Exception e) {
      notifyWebSocketFailed(id, e.getMessage());
    }
  }

  @ReactMethod
  public void sendBinary(String base64String, int id) {
    WebSocket client = mWebSocketConnections.get(id);

    if (client == null) {
      WritableMap params = Arguments.createMap();
      params.putInt("id", id);
      params.putString("message", "client is null");
      sendEvent("websocketFailed", params);

      WritableMap params2 = Arguments.createMap();
      params2.putInt("id", id);
      params2.putInt("code", 0);
      params2.putString("reason", "client is null");
      sendEvent("websocketClosed", params2);
      mWebSocketConnections.remove(id);
      return;
    }

    try {
      client.send(ByteString.decodeBase64(base64String));
    } catch (Exception e) {
      notifyWebSocketFailed(id, e.getMessage());
    }
  }

  @ReactMethod
  public void ping(int id) {
    WebSocket client = mWebSocketConnections.get(id);

    if (client == null) {
      WritableMap params = Arguments.createMap();
      params.putInt("id", id);
      params.putString("message", "client is null");
      sendEvent("websocketFailed", params);

      WritableMap params2 = Arguments.createMap();
      params2.putInt("id", id);
      params2.putInt("code", 0);
      params2.putString("reason", "client is null");
      sendEvent("websocketClosed", params2);
      mWebSocketConnections.remove(id);
      return;
    }

    try {
      client.send(ByteString.EMPTY);
    } catch (Exception e) {
      notifyWebSocketFailed(id, e.getMessage());
    }
  }

  /**
   * @param id ID of the WebSocket connection which failed with an error
   * @param message the detailed message for the error
   */
  private void notifyWebSocketFailed(int id, String message) {
    WritableMap params = Arguments.createMap();
    params.putInt("id", id);
    params.putString("message", message);
    sendEvent("websocketFailed", params);
  }

  /**
   * Just so Native Event Emitter doesn't complain.
   */
  @ReactMethod
  public void addListener(String eventName) {}

  /**
   * Just so Native Event Emitter doesn't complain.
   */
  @ReactMethod
  public void removeListeners(Integer count) {}

  /**
   * Get the default origin header for a given URI.
   *
   * ws/wss map to http/https; http/https are kept; any other scheme gives an
   * empty scheme. The port is appended only when the URI has one.
   *
   * @param url the WebSocket URL
   * @return the origin built from the URL's scheme, host and port
   */
  private static String getDefaultOrigin(String url) {
    try {
      URI uri = new URI(url);
      String scheme = "";
      if (uri.getScheme().equals("wss")) {
        scheme = "https";
      } else if (uri.getScheme().equals("ws")) {
        scheme = "http";
      } else if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
        scheme += uri.getScheme();
      }

      if (uri.getPort() != -1) {
        return String.format("%s://%s:%s", scheme, uri.getHost(), uri.getPort());
      } else {
        return String.format("%s://%s/", scheme, uri.getHost());
      }
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Unable to set " + url + " as default origin header");
    }
  }

  /**
   * Returns the first stored Cookie header for the URL's default origin, or null if there is none.
   * URI and IO errors are rethrown as IllegalArgumentException.
   */
  private String getCookie(String url) {
    try {
      URI origin = new URI(getDefaultOrigin(url));
      Map<String, List<String>> header = mCookieHandler.get(origin, new HashMap<String, List<String>>());
      List<String> cookieList = header.get("Cookie");
      if (cookieList == null || cookieList.isEmpty()) {
        return null;
      }
      return cookieList.get(0);
    } catch (URISyntaxException | IOException e) {
      throw new IllegalArgumentException("Unable to get cookie from " + url);
    }
  }

  @Override
  public void invalidate() {
    super.invalidate();
    // Set before the sockets are closed, so their later onClosed callbacks emit nothing to the
    // discarded bridge.
    isBeingDestroyed = true;
    for (WebSocket client : mWebSocketConnections.values()) {
      try {
        // Code 1001 is the standard WebSocket "going away" status.
        client.close(1001, "reload bridge");
      } catch (Exception e) {
        FLog.e("ReactNative", "Could not close WebSocket connection", e);
      }
    }

    mWebSocketConnections.clear();

    // Close this module's Realm on the thread that opened it, after any queued work.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (realm != null && !realm.isClosed()) {
          realm.close();
        }
      }
    });
  }
}
