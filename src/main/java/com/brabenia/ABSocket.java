/*
 * Keeps one websocket open to a URL, pings it on a timer and passes server JSON to an
 * IABwsCallback. connect replaces any OkHttpWS client, wires it to messageHandler and arms a 10 s
 * ping timer. Each server message is posted to the creating thread's Handler, which resets the
 * tick count and moves to 50 s pinging, while seven timer ticks in a row with no message force a
 * reconnect. A socket error schedules one reconnect after wsDelayTime, with delayedStartCalled
 * stopping repeats. The timer fields and abwsUrl are read under the instance lock, because Timer
 * threads touch them. encodeLoc and createPacket build byte payloads for sendBuff.
 */
package com.brabenia;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brabenia.Interface.IABwsCallback;
import com.brabenia.Interface.IWSMessageHandler;
import com.brabenia.Interface.IWebSocketClient;
import com.gartavia.schemas.AV;
import com.gartavia.schemas.WSMsg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import okio.ByteString;

import org.json.JSONObject;

public class ABSocket {

  private static String TAG = "com.brabenia.ABSocket";

  // Ping - Pong Intervals (in ms)
  static final int relaxedPingDur = 50 * 1000;
  /**
   * Used right after connect, and whenever a relaxed tick passes with no message in between.
   */
  static final int aggresivePingDur = 10 * 1000;

  /**
   * Read into a local before each use, so a concurrent disconnect that nulls it cannot fail
   * between the null check and the call.
   */
  IWebSocketClient ws = null;
  String abwsUrl;
  private Float floatZero = 0.0f;
  int wsDelayTime = 5 * 1000;
  IABwsCallback wsListener = null;
  private AvroCodec ac = new AvroCodec();
  Timer pingTimer = null;
  /**
   * Set only by startRelaxedPingPong, and cleared after the first relaxed tick, so a second tick
   * with no message in between drops to the 10 s interval.
   */
  boolean gotPong;
  /**
   * Counts timer ticks since the last message or connect, and reaches 7 only when no message
   * arrives.
   */
  int checkNum = 0;
  /**
   * Set only by a server "ready" action, and required by getWSState alongside an open socket.
   */
  boolean serverReady = false;
  /**
   * True while a delayed reconnect is pending, so restart and further errors do not stack another
   * connect on top of it.
   */
  private boolean delayedStartCalled = false;
  /**
   * Bound to the constructing thread's Looper, so that thread must have one, since myLooper
   * returns null otherwise.
   */
  private final Handler mainHandler;

  public ABSocket(IABwsCallback wsListener) {
    this.wsListener = wsListener;
    this.mainHandler = new Handler(Looper.myLooper());
  }

  IWSMessageHandler messageHandler =
      new IWSMessageHandler() {
        @Override
        public void onError(Exception e) {
          // onOpen and onClose do nothing, so an error is the only client event that triggers a
          // reconnect, and readiness waits for the server.
          startWSDelayed();
        }

        @Override
        public void onOpen() {}

        @Override
        public void onClose() {}

        @Override
        public void onMessage(String message) throws Exception {
          // Text messages are treated as pongs.
          mainHandler.post(
              new Runnable() {
                @Override
                public void run() {
                  startRelaxedPingPong();
                }
              });
        }

        @Override
        public void onMessage(JSONObject json) throws Exception {
          mainHandler.post(
              new Runnable() {
                @Override
                public void run() {
                  // optString avoids an exception when "a" is missing: {"a":"ready"} calls
                  // onWsReady(true), while {"a":"ready","d":{...}} passes only d to onMsg, though
                  // both set serverReady.
                  if (json.optString("a").equals("ready")) {
                    serverReady = true;
                    if (json.has("d")) {
                      wsListener.onMsg(json.optJSONObject("d"));
                    } else {
                      wsListener.onWsReady(true);
                    }
                  } else {
                    wsListener.onMsg(json);
                  }
                  startRelaxedPingPong();
                }
              });
        }
      };

  /**
   * Any received message counts as a pong, so checkNum restarts from zero and the next check is 50
   * s away.
   */
  private synchronized void startRelaxedPingPong() {
    gotPong = true;
    checkNum = 0;
    ping(ABSocket.relaxedPingDur);
  }

  /**
   * Cancels the previous Timer and starts a new one, so at most one tick is pending. Example after
   * a message: ticks at 50 s and 100 s, then every 10 s, and the seventh at 150 s restarts.
   */
  public synchronized void ping(final int dur) {
    Timer timer = pingTimer;
    if (timer != null) timer.cancel();
    pingTimer = new Timer();
    pingTimer.schedule(
        new TimerTask() {
          @Override
          public void run() {
            synchronized (ABSocket.this) {
              // abwsUrl is null after disconnect, so a tick already waiting on the lock exits
              // without rescheduling.
              if (abwsUrl == null) return;
              checkNum++;
              if (checkNum >= 7) restart(); // kill and restart
              else {
                if (gotPong) {
                  // The nested call takes the same lock again, which Java allows because monitors
                  // are reentrant.
                  ping(dur);
                  gotPong = false;
                } else ping(ABSocket.aggresivePingDur); // 10s
                if (ws != null) ws.sendMessage("p");
              }
            }
          }
        },
        dur);
  }

  public void sendBuff(ByteString buffer) {
    buffer.toByteArray();
    IWebSocketClient socket = ws;
    // With no client, the data is dropped without an error.
    if (socket == null) return;
    socket.sendMessage(buffer);
  }

  public void sendMsg(String msg) {
    IWebSocketClient socket = ws;
    if (socket == null) return;
    socket.sendMessage(msg);
  }

  public void connect(String url) {
    delayedStartCalled = false;
    serverReady = false;
    abwsUrl = url;
    // A null or empty URL still resets the flags and stores the URL, but opens nothing.
    if ((abwsUrl == null) || (abwsUrl.isEmpty())) return;
    IWebSocketClient socket = ws;
    // The old client is closed before it is replaced, so its handler stops feeding this object.
    if (socket != null) socket.close();
    ws = new OkHttpWS(abwsUrl, messageHandler);
    synchronized (this) {
      checkNum = 0;
      // Starts counting from zero at the 10 s interval, so a server that never answers leads to a
      // restart within about 70 s.
      ping(ABSocket.aggresivePingDur);
    }
  }

  private void restart() {
    // Posted, so connect runs on the Handler's thread and not on the Timer thread; it is skipped
    // when a delayed reconnect is already queued.
    mainHandler.post(
        new Runnable() {
          @Override
          public void run() {
            if (delayedStartCalled) return;
            connect(ABSocket.this.abwsUrl);
          }
        });
  }

  private void startWSDelayed() {
    if (delayedStartCalled) return;
    delayedStartCalled = true;
    mainHandler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            // The flag is cleared first, or restart would see it set and return without
            // reconnecting.
            ABSocket.this.delayedStartCalled = false;
            restart();
          }
        },
        wsDelayTime);
  }

  public void disconnect() {
    synchronized (this) {
      abwsUrl = null;
      Timer timer = pingTimer;
      if (timer != null) timer.cancel();
      pingTimer = null;
    }
    IWebSocketClient socket = ws;
    if (socket != null) socket.close();
    ws = null;
    serverReady = false;
    // The listener is told the link is down on every call, even when nothing was connected.
    wsListener.onWsReady(false);
  }

  public boolean getWSState() {
    IWebSocketClient socket = ws;
    return (socket != null)
        && (socket.getReadyState() == IWebSocketClient.ReadyState.OPEN)
        && serverReady;
  }

  /**
   * Encodes a location as an Avro message prefixed with its length.
   *
   * @param loc location to be encoded
   * @return byte[] contains raw bytes which can be sent over socket
   */
  public byte[] encodeLoc(Location loc) {
    WSMsg msg = new WSMsg();
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] encoded = null;
    msg.setTs(loc.getTime());
    msg.setLat(loc.getLatitude());
    msg.setLng(loc.getLongitude());
    // A missing speed or accuracy is sent as 0.
    msg.setSpd(loc.hasSpeed() ? loc.getSpeed() : floatZero.floatValue());
    msg.setHepe(loc.hasAccuracy() ? loc.getAccuracy() : floatZero.floatValue());
    try {
      // The encoded bytes already begin with the two-byte schema id, and Utils.shortToByteArray
      // adds the length in front of that; if Encode returns null, reading its length throws and
      // this returns null.
      encoded = ac.Encode(msg, AV.SCHEMA.ALB_IN_MSG);
      bos.write(Utils.shortToByteArray((short) encoded.length));
      bos.write(encoded);
      byte[] ret = bos.toByteArray();
      bos.close();
      return ret;
    } catch (Exception e) {
      Log.e(TAG, "Avro Encode exception ", e);
      return null;
    }
  }

  /**
   * Writes type and vid through Utils.intToByteArray, then the raw data, and returns null if any
   * write fails.
   */
  public byte[] createPacket(int type, int vid, byte[] data) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    try {
      dos.write(Utils.intToByteArray(type));
      dos.write(Utils.intToByteArray(vid));
      dos.write(data);
      dos.flush();
      byte[] ret = bos.toByteArray();
      bos.close();
      return ret;
    } catch (Exception e) {
      Log.e(TAG, "error while creating packet", e);
      return null;
    }
  }
}
