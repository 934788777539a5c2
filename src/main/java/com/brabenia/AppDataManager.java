/*
 * Static helpers that erase the app's stored data and build launch Intents for the fall and safe
 * parking screens. cleanData clears several SharedPreferences files, in-memory timeline data, the
 * notification manager, the main and dynamic Realm stores, and each listed friend's timeline
 * Realm. The Intent builders copy URLs and strings from the "FALL_ACTIVITY_INFO" and "SP_INFO"
 * preference files, which cleanData empties, so after a clean those extras are null.
 */
package com.brabenia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.brabenia.db.RealmHelper;
import com.brabenia.dynamicrealm.DynamicRealmHelper;
import com.brabenia.realm.dal.Helper;
import com.facebook.react.bridge.ReadableArray;

import io.realm.DynamicRealm;
import io.realm.Realm;

public class AppDataManager {
  public static void cleanData(ReadableArray friendsVids, Context context) {
    // commit writes to disk at once, so each file is empty before the next step runs.
    context.getSharedPreferences("APP_HOSTS", Context.MODE_PRIVATE).edit().clear().commit();
    context.getSharedPreferences("NOTIF_INFO", Context.MODE_PRIVATE).edit().clear().commit();
    context.getSharedPreferences("FALL_ACTIVITY_INFO", Context.MODE_PRIVATE).edit().clear().commit();

    context.getSharedPreferences("SP_INFO", Context.MODE_PRIVATE).edit().clear().commit();
    com.brabenia.ws.Module.tlHelper.removeAllInMemData();

    NotifManager.destroy();

    context.getSharedPreferences("fallDetectionPref", Context.MODE_PRIVATE)
      .edit()
      .clear()
      .commit();
    context.getSharedPreferences("liveSharePref", Context.MODE_PRIVATE).edit().clear().commit();

    RealmHelper.readWrite(new RealmHelper.WriteCB() {
        @Override
        public void exec(Realm realm) {
          realm.deleteAll();
        }
      });
    DynamicRealmHelper.getDynamicRealm(true, new DynamicRealmHelper.DynamicRealmCB() {
        @Override
        public void exec(DynamicRealm realm) {
          // Realm only allows deleteAll inside a write transaction, so it is wrapped in begin and
          // commit here.
          realm.beginTransaction();
          realm.deleteAll();
          realm.commitTransaction();
        }
      });

    // Each vid opens its own timeline Realm through a callback; an empty array deletes no
    // timelines.
    for (int i = 0; i < friendsVids.size(); i++) {
      Helper.getTimelineRealm(friendsVids.getInt(i), new Helper.realmInstanceCb() {
          @Override
          public void onInstance(Realm tlRealm) {
            tlRealm.deleteAll();
          }
        });
    }
  }

  public static Intent getFallActivityIntent(
    Context context,
    boolean isFallOrCrash,
    long dc,
    int notifVid
  ) {
    Intent intent = new Intent(context, FallActivity.class);

    SharedPreferences sharedPreferences = context.getSharedPreferences(
      "FALL_ACTIVITY_INFO",
      Context.MODE_PRIVATE
    );
    // Missing keys become null extras, which the activity receives as absent strings.
    intent.putExtra("H_INS", sharedPreferences.getString("H_INS", null));
    intent.putExtra("USD", sharedPreferences.getString("USD", null));
    intent.putExtra("EMC", sharedPreferences.getString("EMC", null));
    intent.putExtra("VEH", sharedPreferences.getString("VEH", null));

    intent.putExtra("dc", dc);
    intent.putExtra("notifVid", notifVid);
    // Example: isFallOrCrash true adds the "AO_REPORT_FALL_URL" extra, false adds "CCU"; the
    // extra's name is the key itself.
    String key = isFallOrCrash ? "AO_REPORT_FALL_URL" : "CCU";
    intent.putExtra(key, sharedPreferences.getString(key, null));
    // Needed to start an activity from a Context that is not an Activity, such as a service or
    // receiver.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // setIdentifier exists from API 29, and it counts in Intent equality, so this Intent stays
      // apart from others that match it.
      intent.setIdentifier("fallActivity");
    }

    return intent;
  }

  public static Intent getSafeParkingIntent(
    Context context,
    int vid,
    long dc,
    boolean igTyp,
    double lat,
    double lng,
    int spTyp,
    int spId
  ) {
    // Location and spot fields go into a Bundle that putExtras merges, so they arrive as plain
    // extras next to the others.
    Bundle data = new Bundle();
    data.putDouble("lat", lat);
    data.putDouble("lng", lng);
    data.putInt("spTyp", spTyp);
    data.putInt("spId", spId);

    Intent intent = new Intent(context, SafeParkingActivity.class);

    SharedPreferences safeParkingSharedPref = context.getSharedPreferences(
      "SP_INFO",
      Context.MODE_PRIVATE
    );

    // The "CCU" URL is read from the fall activity preferences, not from the safe parking ones.
    SharedPreferences hostPref = context.getSharedPreferences(
      "FALL_ACTIVITY_INFO",
      Context.MODE_PRIVATE
    );

    intent.putExtra("updateUrl", safeParkingSharedPref.getString("SP_UPDATE", null));
    intent.putExtra("deleteUrl", safeParkingSharedPref.getString("SP_DELETE", null));
    intent.putExtra("bikeImg", safeParkingSharedPref.getString("TWO_WHEELER_IMG", null));
    intent.putExtra("carImg", safeParkingSharedPref.getString("FOUR_WHEELER_IMG", null));
    intent.putExtra("ignition", igTyp);

    intent.putExtra("CCU", hostPref.getString("CCU", null));
    intent.putExtra("dc", dc);
    intent.putExtra("vid", vid);
    intent.putExtras(data);

    return intent;
  }
}
