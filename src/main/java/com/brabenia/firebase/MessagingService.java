/*
 * Receives Firebase Cloud Messaging data messages and new registration tokens. Each data message's
 * notif JSON is tagged with its priority and notification and appended to a shared static array. A
 * single static Timer is restarted on every message, so NotifManager.publishNotif gets the array
 * only after two seconds pass with no new message. New tokens go to the JavaScript side as a small
 * JSON string.
 */
package com.brabenia.firebase;

import android.util.Log;

import com.brabenia.NotifManager;
import com.brabenia.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {
    private static Timer timer = new Timer();
    private static JSONArray arr = new JSONArray();
    private static final String TAG = MessagingService.class.getCanonicalName();
    private long SENDER_ID;
    private NotifManager nm;

    @Override
    public void onCreate() {
        String senderId = this.getResources().getString(R.string.gcm_defaultSenderId);
        SENDER_ID = Long.parseLong(senderId);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The class lock guards arr and timer, which are static and shared with the timer thread.
        synchronized (MessagingService.class) {
            if (message.getData().size() > 0) {
                try {
                    JSONObject jobj = new JSONObject(message.getData().get("notif"));
                    // True only when the sender asked for high priority, read from the original
                    // priority rather than the delivered one.
                    jobj.put("priority", message.getOriginalPriority() == RemoteMessage.PRIORITY_HIGH);

                    jobj.put("notification_payload", message.getNotification());

                    arr.put(jobj);

                    if (null != timer) {
                        // Cancelling drops the pending publish, so a burst keeps extending the
                        // wait: messages at 0 s, 1.5 s and 3 s give one publish at 5 s holding all
                        // three.
                        timer.cancel();
                    }

                    // batch notifications arriving within 2 seconds into one publish
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            JSONArray batch;
                            synchronized (MessagingService.class) {
                                // Swapping in a new array under the lock lets later messages start
                                // a fresh batch while this one is published outside the lock.
                                batch = arr;
                                arr = new JSONArray();
                            }
                            NotifManager.publishNotif(batch);
                        }
                    }, 2000);
                } catch (Exception e) {
                    Log.e(TAG, "onMessageReceived timer ", e);
                }
            }
        }
    }

    @Override
    public void onDeletedMessages() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    @Override
    public void onSendError(String msgId, Exception err) {
        super.onSendError(msgId, err);
    }

    @Override
    public void onNewToken(final String token) {
        if (null == token || token.isEmpty()) {
            return;
        }

        try {
            JSONObject obj = new JSONObject();
            obj.put("a", "FCM_TOKEN");
            obj.put("d", token);
            broadcastData(obj.toString());
        } catch (Exception e) {
            Log.e(TAG, "onTokenRefresh ", e);
        }
    }

    void broadcastData(String data) {
        com.brabenia.eb.Module.emitToJS(data);
    }
}
