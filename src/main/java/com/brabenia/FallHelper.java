/*
 * Process-wide singleton that runs the fall countdown and sends the call-related HTTP requests,
 * reporting both to registered FallHelperCallback listeners. createSingleInstance must run before
 * any other static method, since each of them calls through the fh field. A java.util.Timer fires
 * once a second and passes the remaining time to onTick until the deadline, when onFinish is sent;
 * cancelTimer stops it and sends onTimerCancelled instead. cancelCall and initiateCall_AO post
 * JSON with the auth cookie through requestToURL, and the reply reaches listeners as
 * onStopCallSuccess or onStopCallFailure. While one request is pending, performingNetIo makes a
 * further request fail or be skipped.
 */
package com.brabenia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;

import com.brabenia.Interface.FallHelperCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FallHelper {
    public static String TAG = "com.brabenia.FallHelper";

    private static FallHelper fh;
    public Timer timer;
    /**
     * A copy-on-write list lets the timer and network threads iterate while the activity adds or
     * removes itself, without a ConcurrentModificationException.
     */
    private List<FallHelperCallback> listeners = new CopyOnWriteArrayList<>();
    private Context mContext;
    private boolean performingNetIo = false; // if in between some network activity or waiting for server response

    private FallHelper (Context c) {
        mContext = c;
    }

    /**
     * Later calls keep the first instance and its context.
     */
    public static void createSingleInstance (Context c) {
        if (fh != null) return;
        fh = new FallHelper(c);
    }

    public static void addListener (FallHelperCallback listener) {
        fh._addListener(listener);
    }

    public static void removeListener (FallHelperCallback listener) {
        fh._removeListener(listener);
    }

    private void _addListener (FallHelperCallback listener) {
        listeners.add(listener);
    }

    private void _removeListener (FallHelperCallback listener) {
        listeners.remove(listener);
    }

    static void startTimer(long micro) {
        fh._startTimer(micro);
    }

    /**
     * micro is added to currentTimeMillis, so it is a duration in milliseconds. Any running timer
     * is cancelled first, without notifying listeners. For example, micro 30000 started at time t
     * begins ticking at t+1000 with about 29000 ms left, and the first run at or after t+30000
     * finishes instead of ticking.
     */
    private synchronized void _startTimer (final long micro) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        timer  = new Timer();
        // ownTimer lets a task from a replaced timer, one already running when the replacement
        // happened, see that timer has changed and skip finishing the new one.
        final Timer ownTimer = timer;
        final long endTs = System.currentTimeMillis() + micro;
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run()
            {
                final long curTs = System.currentTimeMillis();
                if (curTs >= endTs) {
                    // Locks the same monitor as the synchronized methods, so no cancel or restart
                    // can happen between the timer check and the finish.
                    synchronized (FallHelper.this) {
                        if (timer == ownTimer) onTimerFinished();
                    }
                    return;
                }

                // Ticks run on the Timer's own thread, outside the lock.
                for(final FallHelperCallback fhc : listeners) {
                    fhc.onTick(endTs - curTs);
                }
            }
        }, 1000, 1000);
    }

    public static void cancelTimer () {
        fh._cancelTimer();
    }

    /**
     * A timer may be cancelled from inside its own task; the running task completes and no further
     * runs follow. timer is set to null after the callbacks, so a later cancelTimer finds nothing
     * to cancel.
     */
    private synchronized void onTimerFinished () {
        if (timer == null) return;
        timer.cancel();
        timer.purge();

        for (final FallHelperCallback fhc : listeners) {
            fhc.onFinish();
        }

        timer = null;
    }

    /**
     * When no timer is running, it returns without calling onTimerCancelled.
     */
    private synchronized void _cancelTimer () {
        if (timer == null) return;
        timer.cancel();
        timer.purge();

        for (final FallHelperCallback fhc : listeners) {
            fhc.onTimerCancelled();
        }

        timer = null;
    }

    /*
     * Gets auth cookie for the request URL
     */
    private String getCookieForUrl (String url) {
        //Falls back to the stored cookie if the cookie manager has none

        String cookie = CookieManager.getInstance().getCookie(url); // get cookie
        // Returns null when neither source has a cookie; both request methods then stop without
        // sending.
        if (cookie == null) {
            SharedPreferences sp = mContext.getSharedPreferences("FALL_ACTIVITY_INFO", Context.MODE_PRIVATE);
            cookie = sp.getString("AUTH_COOKIE", null);
        }

        return cookie;
    }

    /*
     * Calls the success callbacks
     */
    private void sucessCall (JSONObject response) {
        // Without a "data" field the listeners get the generic success text. _cancelCall fills in
        // "data" itself beforehand, so this default appears only for initiateCall_AO replies.
        String message = response.optString("data", null);
        if (message == null) {
            message = "Call successfully initiated to your emergency contacts";
        }
        for (FallHelperCallback fhc: listeners) {
            fhc.onStopCallSuccess(message);
        }
    }

    /*
     * In case we get error
     */
    private void errorCall (JSONObject response) {
        // The server's "data" text is passed on as the failure message when present.
        String message = response.optString("data", null);
        String defaultMessage = "Error Stopping call";

        if (message == null) {
            message = defaultMessage;
        }
        for (FallHelperCallback fhc: listeners) {
            fhc.onStopCallFailure(message);
        }
    }

    public static void cancelCall(long notificationTS, int vid, String CCURL) {
        fh._cancelCall(notificationTS, vid, CCURL);
    }

    /*
     * Cancel call
     * notificationTS: notifiaction time stamp
     * EMCVid: Emergency contact id
     * CCURL: cancel call remote URL
     */
    private void _cancelCall(long notificationTS, int EMCVid, String CCURL) {
        // A timestamp of -1, a null URL or a request still pending fails at once with a generic
        // message, without touching the network.
        if (notificationTS == -1 ||
            CCURL == null ||
            performingNetIo) { // we are not bothering with pending responses to previous network request
            String setMessage = "Error Stopping the call";

            for (FallHelperCallback fhc : listeners) {
                fhc.onStopCallFailure(setMessage);
            }

            return;
        }

        String cookie = getCookieForUrl(CCURL); // get cookie
        // With no cookie it returns without any listener callback.
        if (cookie == null) return;

        // The flag is set before sending and cleared in both callbacks below, so the gate reopens
        // whatever the outcome.
        performingNetIo = true;

        //local settings
        String l_val = "\"ts\": " + notificationTS + ", \"vid\": " + EMCVid;
        // The body is built by string concatenation; ts 1234 and vid 2 give {"ts": 1234, "vid":
        // 2}.
        String raw_json = "{" + l_val + "}";

        requestToURL(CCURL, raw_json, cookie, new HttpCallBack() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                performingNetIo = false;
                // A null or missing "data" field is replaced, so listeners get a stopped message
                // instead of sucessCall's default.
                if (jsonObject.isNull("data")) {
                    try {
                        jsonObject.put("data", "Call successfully stopped");
                    } catch (JSONException je) { je.printStackTrace(); }
                }
                sucessCall(jsonObject);
            }
            @Override
            public void onFailure(JSONObject jsonObject) {
                performingNetIo = false;
                errorCall(jsonObject);
            }
        });
    }


    /*
     * Initiate call for ao
     */

    public static void initiateCall_AO (String url, int notifVid, String jsonstring) {
        fh._initiateCall_AO(url, notifVid, jsonstring);
    }

    void _initiateCall_AO (String url, int notifVid, String jsonstring) {
        // The cookie is read before the arguments are checked. Any failed check returns silently,
        // with no listener callback.
        String cookie = getCookieForUrl(url); // get cookie
        if (cookie == null ||
            jsonstring == null || url == null || notifVid < 0 ||
            performingNetIo) { // we are not bothering with pending responses to previous network request
            return;
        }

        performingNetIo = true;
        JSONObject json = Utils.getJSON(JSONObject.class, jsonstring);
        try {
            // The payload's vid is set to notifVid, replacing any value the JSON string carried.
            json.put("vid", notifVid);
        } catch (JSONException je) {
            Log.e(TAG, "initiateCall_AO json exception", je);
        }

        requestToURL(url, json.toString(), cookie, new HttpCallBack() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                performingNetIo = false;
                sucessCall(jsonObject);
            }
            @Override
            public void onFailure(JSONObject jsonObject) {
                performingNetIo = false;
                errorCall(jsonObject);
            }
        });
    }



    /**
     * Lets the request code hand a parsed JSON reply to separate success and failure paths.
     */
    private interface HttpCallBack {
        void onResponse (JSONObject resp);
        void onFailure (JSONObject resp);
    }


    /*
     * Posts the JSON to the URL with the auth cookie
     */

    void requestToURL (String URL, String json, String cookie, HttpCallBack cb) {
        // Null inputs are reported as a stop failure to any listeners, and nothing is sent.
        if (json == null || cookie == null || cb == null) {
            if (listeners.size() > 0) {
                final String setMessage = "Error Stopping the call";
                for (FallHelperCallback fhc : listeners) {
                    fhc.onStopCallFailure(setMessage);
                }
            }

            return;
        }

        final String OUR_CHARSET = "application/json; charset=utf-8";

        // A new OkHttpClient is built for each request.
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse(OUR_CHARSET);

        RequestBody body = RequestBody.create(JSON, json);
        Request request = (new Request.Builder())
                .url(URL)
                .addHeader("cookie", cookie)
                .post(body)
                .build();

        // enqueue returns at once; the callbacks below run later on OkHttp's background thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Something went wrong
                Log.e(TAG, "IOException cancelCall: " + e);
                try {
                    // Network errors become a JSON object with a "data" message, so callers handle
                    // them like server errors.
                    cb.onFailure(new JSONObject().put("data", "Error stopping call."));
                } catch (JSONException je) { je.printStackTrace();}
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is parsed as JSON before the status is checked. Only exactly 200
                    // counts as success; any other code passes the server's body to onFailure. A
                    // non-JSON body goes to the catch below.
                    JSONObject body = new JSONObject(response.body().string());
                    int resCode = response.code();

                    if (resCode == 200) {
                        cb.onResponse(body);
                    } else {
                        cb.onFailure(body);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception cancelCall: " + e);
                    try {
                        cb.onFailure(new JSONObject().put("data", "Error stopping call."));
                    } catch (JSONException je) { je.printStackTrace();}
                }
            }
        });
    }
}
