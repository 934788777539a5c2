/*
 * Opens a separate Realm file for each vid, limited to the timeline classes, and passes it to
 * caller callbacks under different transaction rules. getTimelineRealm wraps the callback in its
 * own transaction and closes the Realm afterwards. readTimelineEvents hands out a query with no
 * transaction. readWriteTimelineEvents and writeTLE begin a transaction only when none is already
 * open, so they can run inside a caller's transaction. getOpenTimelineRealm leaves the Realm open,
 * so the caller owns closing it.
 */
package com.brabenia.realm.dal;

import android.util.Log;

import com.brabenia.Utils;
import com.brabenia.firebase.Crashlytics;
import com.brabenia.realm.dal.models.TimelineEventsModel;
import com.brabenia.realm.modules.TimelineModules;
import com.brabenia.realm.schemas.TimelineEvents;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
    private static final String TAG = Helper.class.getName();
    /**
     * Every configuration built below uses this value, so all timeline files are opened at the
     * same schema version.
     */
    static int timelineSchemaVersion = 1;

    public interface timelineRealmQueryCb{
        void onRealmQuery(RealmQuery<TimelineEvents> rq);
    }

    public interface realmInstanceCb{
        void onInstance(Realm r);
    }

    /**
     * Example: vid 42 gives the file name "42.timeline.realm", so each vid has its own database
     * file.
     */
    private static RealmConfiguration getRealmConfig(int vid){
        return new RealmConfiguration.Builder()
                .name(vid+".timeline.realm")
                .schemaVersion(timelineSchemaVersion)
                .modules(new TimelineModules())
                .build();
    }



    public static void getTimelineRealm(int vid, final realmInstanceCb cb){
        Realm realm = Realm.getInstance(getRealmConfig(vid));
        try {
            realm.beginTransaction();
            cb.onInstance(realm);
            realm.commitTransaction();
        } finally {
            // An open transaction remains here only when the callback or the commit threw;
            // cancelling it discards the partial writes before close.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * Neither starts a transaction nor closes the Realm; the callback or caller must close it, or
     * the instance stays open.
     */
    public static void getOpenTimelineRealm(int vid, final realmInstanceCb cb){
        Realm realm = Realm.getInstance(getRealmConfig(vid));
        cb.onInstance(realm);
    }

    public static void readTimelineEvents(int vid, final timelineRealmQueryCb cb){
        Realm realm = Realm.getInstance(getRealmConfig(vid));
        try {
            // Query results are only usable while the Realm is open, so the callback must consume
            // them before the close below.
            cb.onRealmQuery(realm.where(TimelineEvents.class));
        } finally {
            realm.close();
        }
    }

    public static void readWriteTimelineEvents(int vid, final timelineRealmQueryCb cb){
        Realm realm = Realm.getInstance(getRealmConfig(vid));
        // Realm caches one instance per thread and configuration, so a caller's open write
        // transaction shows up here; that transaction is left for the caller to commit or cancel.
        boolean wasInTxn = realm.isInTransaction();
        try {
            if(!wasInTxn){
                realm.beginTransaction();
            }
            cb.onRealmQuery(realm.where(TimelineEvents.class));
            if(!wasInTxn){
                realm.commitTransaction();
            }
        } finally {
            if (!wasInTxn && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * Writes into the caller's Realm; the caller keeps ownership and must close it.
     */
    public static void writeTimelineEvent(Realm r, TimelineEventsModel tle){
        writeTLE(r, tle);
    }

    public static void writeTimelineEvent(int vid, TimelineEventsModel tle){
        Realm r = Realm.getInstance(getRealmConfig(vid));
        writeTLE(r, tle);
        r.close();
    }

    /**
     * Starts a transaction only when none is open, so the same code serves standalone writes and
     * writes made inside a caller's transaction.
     */
    private static void writeTLE(Realm r, TimelineEventsModel tleModel){
        boolean wasInTxn = r.isInTransaction();
        if(!wasInTxn){
            r.beginTransaction();
        }
        try{
            TimelineEvents tle = new TimelineEvents(r, tleModel);
            tle.insertTimeline(r);
        }catch (Exception e){
            Log.e(TAG, "writeTLE: ", e);
            Crashlytics.recordNativeException(e);
            // Ask the JS side to perform a key migration
            try {
                Utils.sendToJS("PERFORM_KEY_MIGRATION", new JSONObject().put("vid", tleModel.vid)
                        .put("fromTs", tleModel.fromTs));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        if(!wasInTxn){
            r.commitTransaction();
        }
    }
}
