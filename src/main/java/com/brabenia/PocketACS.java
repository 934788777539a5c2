/*
 * An accessibility service that watches the volume keys for a two-key hold. When the initial
 * presses of volume up and volume down land within 25 ms of each other and neither is released for
 * 3 seconds, it sends an "ACSFallCmd" command with the stored default id to the background
 * service. The RPC client to that service is created on the ThreadManager worker thread once the
 * accessibility service connects. Key events always return false, so the volume still changes as
 * usual.
 */
package com.brabenia;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.brabenia.rpc.AppServiceClient;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PocketACS extends AccessibilityService implements com.brabenia.rpc.Callbacks.ServiceClient {
    /**
     * Event times in ms of the latest initial press of each key. Both are 0 until that key is
     * first pressed.
     */
    private long vDownEventTs = 0, vUpEventTs = 0;
    private boolean startDetectLongPress = false;
    private Timer timer;
    private AppServiceClient bsClient;
    private final String NAME = "CustomAccessibilityService";
    private static final String TAG = PocketACS.class.getName();

    @Override
    public void onServiceConnected() {

        // The worker thread is set up lazily if no other component has done so yet.
        if( ThreadManager.getWorkerHandler() == null ) {
            ThreadManager.init();
        }
        ThreadManager.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                bsClient = new AppServiceClient(NAME,PocketACS.this, new ComponentName(PocketACS.this, BackgroundService.class), PocketACS.this);
            }
        });

    }



    @Override
    public void onConnect() {

    }
    @Override
    public void onDisconnect() {

    }

    @Override
    public void onMessage(Bundle bundle) {
        bundle.getString("data");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Empty
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        long currentTime = event.getEventTime();
        // Only the first down event of a press counts, so auto-repeat while holding does not move
        // the timestamps.
        if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
                && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                vDownEventTs = currentTime;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                vUpEventTs = currentTime;
            }
            // This check will ensure that the event is comming from both(down and up) volume keys.
            if (Math.abs(vDownEventTs - vUpEventTs) < 25) {
                startDetectLongPress = true;
                // Sequence for both keypress happened, can be filterred out using timestamp
                startTimerForLongPress();
            } else {
                startDetectLongPress = false;
            }
        } else if (action == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                // Releasing either key before the timer fires cancels it, so only an unbroken
                // 3-second hold sends the command.
                if (startDetectLongPress) {
                    // It's a normal keypress and Reset the timer for long press
                    resetTimer();
                }
                startDetectLongPress = false;
            }
        }
        // return true if you wnant to listen only
        // return false if you want the system to do the default actions as well
        // for example : in my current situation lowering down the Volume
        return false;
    }

    /**
     * Any earlier timer is cancelled first, so only one is ever pending. The task runs on the
     * Timer's own thread and clears the flag after sending, so one hold sends at most once.
     */
    private void startTimerForLongPress() {
        resetTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (startDetectLongPress) {
                    sendFallActionToBGS();
                    startDetectLongPress = false;
                }
            }
        }, 3000L);
    }

    private void resetTimer() {
        if (timer != null) {
            timer.cancel();
            // purge drops cancelled tasks, and nulling the field lets the next start create a
            // fresh Timer.
            timer.purge();
            timer = null;
        }
    }

    private void sendFallActionToBGS() {
        int defFF = getDefFFVidFromPref();
         // -1 is the preference default, and any negative value means no id is stored, so nothing
         // is sent.
         if(defFF < 0)
             return;
        JSONObject o = new JSONObject();
        try {
            o.put("action", "ACSFallCmd");
            JSONObject data = new JSONObject();
            data.put("defVid",defFF);
            o.putOpt("data",  data);
            sendToBGS(o.toString());
        } catch (JSONException ex) {
            Log.e(TAG,"sendFallActionToBGS exception ", ex );
        }
    }

    private void sendToBGS(String sMsg) {
        Bundle b = new Bundle();
        // Wrapped under "data", the same bundle key MapCaptureService reads its commands from.
        b.putString("data", sMsg);
        bsClient.send(b);
    }


    private int getDefFFVidFromPref() {
        SharedPreferences sharedPref = getSharedPreferences("fallDetectionPref", Context.MODE_PRIVATE);
        return sharedPref.getInt("def_FFVid", -1);
    }

    @Override
    public void onInterrupt() {
        // Empty
    }
}
