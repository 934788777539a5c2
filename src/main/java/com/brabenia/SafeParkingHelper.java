/*
 * Keeps one process-wide helper that runs a one-second countdown and sends JSON POST requests with
 * a cookie. It reports ticks, finish, cancellation and request results to every registered
 * SafeParkingHelperCallback. createSingleInstance must run before any other static method, because
 * each static wrapper dereferences singleInstance. The timer field and the performingNetIo flag
 * are the shared state; timer changes go through synchronized methods. Request results arrive on
 * OkHttp's callback thread and are passed to listeners there. deactivateSafeParking and cancelCall
 * each build a body string and send it through requestToURL.
 */
package com.brabenia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;

import com.brabenia.Interface.SafeParkingHelperCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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

public class SafeParkingHelper {
    public static String TAG = SafeParkingHelper.class.getCanonicalName();
    private static SafeParkingHelper singleInstance;
    /**
     * A copy-on-write list lets the timer thread and the network callback thread iterate while
     * listeners are added or removed elsewhere, without ConcurrentModificationException.
     */
    private List<SafeParkingHelperCallback> listeners = new CopyOnWriteArrayList<>();
    private Context mContext;
    /**
     * Holds the running countdown, or null when none runs; _startTimer replaces it, and
     * onTimerFinished or _cancelTimer sets it back to null.
     */
    public Timer timer;
    SafeParkingHelper(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Later calls are ignored, so the Context passed on the first call stays in use as long as the
     * static field holds the instance.
     */
    public static void createSingleInstance(Context mContext) {
        if (singleInstance != null) return;
        singleInstance = new SafeParkingHelper(mContext);
    }

    /**
     * Like every static entry point here, this throws NullPointerException if createSingleInstance
     * has not run yet.
     */
    public static void addListener(SafeParkingHelperCallback listener) {
        singleInstance._addListener(listener);
    }

    public static void removeListener(SafeParkingHelperCallback listener) {
        singleInstance._removeListener(listener);
    }

    private void _addListener(SafeParkingHelperCallback listener) {
        listeners.add(listener);
    }

    private void _removeListener(SafeParkingHelperCallback listener) {
        listeners.remove(listener);
    }

    static void startTimer(long interval) {
        singleInstance._startTimer(interval);
    }

    /**
     * Any running timer is cancelled first, so at most one countdown runs. The first run comes
     * after one second and then one runs each second; each run reports endTs minus now. For
     * interval 5000 that gives about 4000, 3000, 2000 and 1000, and the fifth run reaches endTs
     * and finishes instead of ticking.
     */
    private synchronized void _startTimer(long interval) {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
        this.timer = new Timer();
        // A task from a replaced timer compares timer with its own captured Timer and sees a
        // mismatch, so it cannot finish the newer countdown.
        final Timer current = this.timer;
        long endTs = System.currentTimeMillis() + interval;
        this.timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long currentTs = System.currentTimeMillis();
                if (currentTs >= endTs) {
                    // Taking the helper's lock makes the staleness check and onTimerFinished
                    // atomic with respect to _startTimer and _cancelTimer.
                    synchronized (SafeParkingHelper.this) {
                        if (timer == current) onTimerFinished();
                    }
                    return;
                }
                for (SafeParkingHelperCallback listener : listeners) {
                    listener.onSPNTick(endTs - currentTs);
                }
            }
        }, 1000, 1000);
    }

    public static void cancelTimer() {
        singleInstance._cancelTimer();
    }

    public static void deactivateSafeParking(int idx, int[] safeParkingVehicleIds, int spTyp, String skipUrl) {
        singleInstance._deactivateSafeParking(idx, safeParkingVehicleIds, spTyp, skipUrl);
    }

    /**
     * A non-null skipUrl is used as it is. Otherwise the URL comes from SP_INFO: SP_UPDATE when
     * spTyp is 2, SP_DELETE for any other type, and null if the key is absent. spTyp 1 omits
     * skipTill; every other spTyp sends it. Both bodies carry typ 4.
     */
    private void _deactivateSafeParking(int idx, int[] safeParkingVehicleIds, int spTyp, String skipUrl) {
        String url;
        if (skipUrl == null) {
            SharedPreferences prefs = mContext.getSharedPreferences("SP_INFO", Context.MODE_PRIVATE);
            if (spTyp == 2) {
                url = prefs.getString("SP_UPDATE", null);
            } else {
                url = prefs.getString("SP_DELETE", null);
            }
        } else {
            url = skipUrl;
        }
        String body;
        if (spTyp == 1) {
            // Arrays.toString yields a JSON-compatible array, so idx 0 with ids {3, 7} gives
            // {"idx": 0, "vehIdArr": [3, 7], "spTyp": 1, "typ": 4}.
            body = "{\"idx\": " + idx + ", \"vehIdArr\": " + Arrays.toString(safeParkingVehicleIds) + ", \"spTyp\": " + spTyp + ", \"typ\": " + 4 + "}";
        } else {
            // skipTill is the next local midnight in epoch milliseconds; a call at 18:30 gives
            // 00:00:00.000 of the following day.
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);
            tomorrow.set(Calendar.HOUR_OF_DAY, 0); // Set the calendar to 12 AM
            tomorrow.set(Calendar.MINUTE, 0);       // Set the minute to 0
            tomorrow.set(Calendar.SECOND, 0);       // Set the second to 0
            tomorrow.set(Calendar.MILLISECOND, 0);  // Set the millisecond to 0
            body = "{\"idx\": " + idx + ", \"vehIdArr\": " + Arrays.toString(safeParkingVehicleIds) + ", \"spTyp\": " + spTyp + ", \"skipTill\": " + tomorrow.getTimeInMillis() + ", \"typ\": " + 4 + "}";
        }
        // If no cookie is found, requestToURL sends nothing and reports a failure string to the
        // listeners.
        requestToURL(url, body, getCookieForUrl(url), new HttpCallBack() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // This clears the flag that _cancelCall checks, even though this path never sets
                // it.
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
     * Runs on the timer thread under the lock and announces onSPNFinish instead of
     * onSPNTimerCancelled. java.util.Timer allows cancel from inside a running task and makes that
     * run the last.
     */
    private synchronized void onTimerFinished() {
        if (timer == null) return;;
        this.timer.cancel();
        this.timer.purge();
        for (SafeParkingHelperCallback listener : listeners) {
            listener.onSPNFinish();
        }
        this.timer = null;
    }

    private synchronized void _cancelTimer() {
        // Once a countdown has finished or been cancelled, timer is null, so listeners hear
        // onSPNTimerCancelled only when a live countdown is actually stopped.
        if (this.timer == null) return;;
        this.timer.cancel();
        this.timer.purge();
        for (SafeParkingHelperCallback listener : listeners) {
            listener.onSPNTimerCancelled();
        }
        this.timer = null;
    }

    private String getCookieForUrl(String url) {
        // The WebView cookie store is tried first, then AUTH_COOKIE in FALL_ACTIVITY_INFO. Only
        // the cookie's presence is logged, never its value.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie == null) {
            cookie = mContext.getSharedPreferences("FALL_ACTIVITY_INFO", Context.MODE_PRIVATE).getString("AUTH_COOKIE", null);
        }
        Log.d(TAG, "cookie present " + (cookie != null));
        return cookie;
    }

    private void sucessCall(JSONObject resp) {
        // org.json's optString returns an empty string for a missing key, so listeners receive ""
        // rather than null.
        String data = resp.optString("data");
        for (SafeParkingHelperCallback listener : listeners) {
            listener.onSPNStopCallSuccess(data);
        }
    }

    private void errorCall(JSONObject resp) {
        String data = resp.optString("data");
        for (SafeParkingHelperCallback listener : listeners) {
            listener.onSPNStopCallFailure(data);
        }
    }

    public static void cancelCall(long ts, int vId, String url) {
        singleInstance._cancelCall(ts, vId, url);
    }

    /**
     * Set while a cancelCall request is in flight and cleared by the request callbacks. While it
     * is set, further cancelCall requests are refused.
     */
    private boolean performingNetIo = false;
    private void _cancelCall(long ts, int vId, String url) {
        // A ts of -1, a null URL or a request already in flight fails at once, with no network
        // call.
        if (ts == -1 || url == null || performingNetIo) {
            for (SafeParkingHelperCallback listener:listeners) {
                listener.onSPNStopCallFailure("Error Stopping the call");
            }
            return;
        }
        performingNetIo = true;
        String cookie = getCookieForUrl(url);
        // A missing cookie clears the flag and returns without telling any listener.
        if (cookie == null) {
            performingNetIo = false;
            return;
        }
        // ts 1000 with vId 5 gives {"ts": 1000, "vid": 5, "t": 204}.
        String body = "{\"ts\": " + ts + ", \"vid\": " + vId + ", \"t\": " + 204 + "}";
        requestToURL(url, body, cookie, new HttpCallBack() {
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
     * Outcome interface inside this class; each JSONObject passed to it has its "data" field
     * forwarded to the listeners.
     */
    private interface HttpCallBack {
        void onResponse(JSONObject resp);
        void onFailure(JSONObject resp);
    }
    /**
     * A null body, cookie or callback sends nothing and gives every listener the failure string.
     * Otherwise a new OkHttpClient posts the body as UTF-8 JSON with the cookie header. enqueue
     * makes the request asynchronous, so both outcomes are handled on an OkHttp thread.
     */
    void requestToURL(String url, String requestBody, String cookie, HttpCallBack cb) {
        if (requestBody == null || cookie == null || cb == null) {
            if (listeners.size() > 0) {
                for (SafeParkingHelperCallback listener:listeners) {
                    listener.onSPNStopCallFailure("Error Stopping the call");
                }
            }
            return;
        }
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, requestBody);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("cookie", cookie)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors such as timeouts or refused connections become a synthetic
                // {"data": "Error stopping call."} failure.
                Log.e(TAG, "IOException cancelCall: " + e);
                try {
                    cb.onFailure(new JSONObject().put("data", "Error stopping call."));
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JSONObject resp = new JSONObject(response.body().string());
                    // Only status 200 counts as success; any other status passes the parsed body
                    // to onFailure. A body that is not JSON is logged and reported to
                    // onFailure.
                    if (response.code() == 200) {
                        cb.onResponse(resp);
                    } else {
                        cb.onFailure(resp);
                    }
                } catch (Exception e) {
                    // The try also wraps the cb calls, so an exception thrown from cb.onResponse
                    // leads to a further onFailure call.
                    Log.e(TAG, "Exception cancelCall: " + e);
                    try {
                        cb.onFailure(new JSONObject().put("data", "Error stopping call."));
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }
        });
    }
}
