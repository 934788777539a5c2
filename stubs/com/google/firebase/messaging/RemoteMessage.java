// Stand-in for Firebase Cloud Messaging's RemoteMessage (Google's servers): one push message, read
// from intent extras. Extras "google.priority" ("high" or "normal") and
// "google.notification.title" / ".body" / ".click_action" are the message's own; every other
// string extra is its data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;
    private static final String META = "google.";
    private static final String NOTIFICATION = "google.notification.";

    private final Map<String, String> data = new HashMap<>();
    private final int originalPriority;
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        Bundle b = extras != null ? extras : new Bundle();
        for (String key : b.keySet()) {
            Object value = b.get(key);
            // Keys such as "from", "collapse_key" and "message_type", and those starting with
            // "gcm.", end up in the data here; Firebase leaves them out of getData.
            if (!key.startsWith(META) && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        String priority = b.getString(META + "priority");
        originalPriority = "high".equals(priority) ? PRIORITY_HIGH
                : "normal".equals(priority) ? PRIORITY_NORMAL : PRIORITY_UNKNOWN;
        String title = b.getString(NOTIFICATION + "title");
        String body = b.getString(NOTIFICATION + "body");
        String clickAction = b.getString(NOTIFICATION + "click_action");
        notification = title != null || body != null || clickAction != null
                ? new Notification(title, body, clickAction) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public int getOriginalPriority() {
        return originalPriority;
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * Holds only title, body and click action; Firebase's Notification also has icon, sound, tag,
     * color, channel and more.
     */
    public static class Notification {
        private final String title;
        private final String body;
        private final String clickAction;

        Notification(String title, String body, String clickAction) {
            this.title = title;
            this.body = body;
            this.clickAction = clickAction;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getClickAction() {
            return clickAction;
        }

        @Override
        public String toString() {
            return "Notification{title=" + title + ", body=" + body + ", clickAction=" + clickAction + "}";
        }
    }
}
