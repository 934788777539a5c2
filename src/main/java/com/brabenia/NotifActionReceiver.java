/*
 * Handles taps on notification action buttons. Three string extras each select an action, and all
 * of them are checked, so one intent can trigger several. "StopCall" cancels the fall timer.
 * "DismissNotif" removes a notification. "ToggleSafeParking" removes a notification and switches
 * safe parking off with the ids, type and url carried in the intent.
 */
package com.brabenia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

public class NotifActionReceiver extends BroadcastReceiver {
    private final static String TAG = NotifActionReceiver.class.getName();
    @Override
    public void onReceive(Context context, Intent intent) {
        String notifActionText = intent.getStringExtra("FallActionButton");
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (notifActionText != null) {
            if (notifActionText.equals("StopCall") ) {
                FallHelper.cancelTimer();
            }
        }
        Bundle extras = intent.getExtras();
        String notifId = intent.getStringExtra("DismissNotifButton");
        if (notifId != null) {
            if (notifId.equals("DismissNotif")) {
                // The notification id travels as a long and is cut to an int. It is 1 when the
                // extra is missing.
                notificationManager.cancel((int)extras.getLong("notifId", 1L));
            }
        }
        String spId = intent.getStringExtra("ToggleSafeParkingButton");
        if (spId != null) {
            if (spId.equals("ToggleSafeParking")) {
                notificationManager.cancel((int)extras.getLong("notifId", 1L));
                SafeParkingHelper.deactivateSafeParking(
                        intent.getIntExtra("spId", 1),
                        intent.getIntArrayExtra("vehIdArr"),
                        intent.getIntExtra("spTyp", 0),
                        intent.getStringExtra("url")
                );
            }
        }
    }
}
