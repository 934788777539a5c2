/*
 * Upgrades the Realm schema step by step from an older stored version. Each step is guarded by the
 * version it upgrades from and ends by incrementing oldVersion, so one call on a database at
 * version 3 runs the steps for 3 through 11 in order. newVersion is not consulted, and the last
 * step, from 11, adds its field without incrementing. Versions below 1 or above 11 match no step
 * and leave the schema unchanged.
 */
package com.brabenia.db;

import android.util.Log;

import com.brabenia.firebase.Crashlytics;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class Migration implements RealmMigration {

    private static final String TAG = Migration.class.getName();

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        Log.d(TAG, "Typed migrate: ");

        try {
            RealmSchema schema = realm.getSchema();
            // With no schema, nothing is changed.
            if (schema == null) return;

            // Step from 1 creates three classes and extends the existing ServerRideEventModel.
            // AppRideStats must exist before LocalRideEventModel and ServerRideEventModel link to
            // it through schema.get. The AppRideStats and LocalRideEventModel fields match the
            // Java models, apart from tag, which a later step adds.
            if (oldVersion == 1L) {

                schema
                        .create("ServerDailyRide")
                        .addField("idx", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("dst", int.class, FieldAttribute.INDEXED)
                        .addField("dur", int.class, FieldAttribute.INDEXED)
                        .addField("vid", int.class, FieldAttribute.INDEXED)
                        .addField("sdt", long.class, FieldAttribute.INDEXED)
                        .addField("snap", byte[].class)
                        .addField("cost", double.class)
                        .addField("fuelConsumption", double.class);

                schema
                        .create("AppRideStats")
                        .addField("rideid", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("ec", int.class)
                        .addField("tps", double.class)
                        .addField("dur", long.class)
                        .addField("dst", double.class)
                        .addField("fln", double.class)
                        .addField("flt", double.class)
                        .addField("lastTs", long.class)
                        .addField("prevlt", double.class)
                        .addField("prevln", double.class)
                        .addField("serverStopped", boolean.class, FieldAttribute.INDEXED);

                schema
                        .create("LocalRideEventModel")
                        .addField("rideid", long.class, FieldAttribute.PRIMARY_KEY)
                        .addField("ec", int.class)
                        .addField("ackId", int.class)
                        .addField("isr", boolean.class)
                        .addField("vid", int.class)
                        .addField("isSynced", boolean.class)
                        .addRealmListField("ts", Long.class)
                        .addRealmListField("spd", Float.class)
                        .addRealmListField("lat", Double.class)
                        .addRealmListField("lng", Double.class)
                        .addRealmListField("hepe", Float.class)
                        .addRealmObjectField("rs", schema.get("AppRideStats"));

                schema
                        .get("ServerRideEventModel")
                        .addField("ackId", int.class)
                        .addField("isr", boolean.class)
                        .addField("vid", int.class)
                        .addRealmListField("spd", Float.class)
                        .addRealmListField("hepe", Float.class)
                        .addRealmListField("lAngle", Float.class)
                        .addRealmObjectField("rs", schema.get("AppRideStats"));
                // Incrementing lets the next guard match within the same call.
                oldVersion++;
            }

            if (oldVersion == 2L) {

                schema
                        .get("ServerRideEventModel")
                        .addField("syncing", boolean.class, FieldAttribute.INDEXED);

                oldVersion++;
            }

            if (oldVersion == 3L) {
                schema.get("ServerDailyRide").addField("rideCount", int.class);

                oldVersion++;
            }

            // The fd field added here is removed by the step from 6, so a database older than 5
            // gains and loses it in one run.
            if (oldVersion == 4L) {
                schema.get("ServerRideEventModel").addField("fd", boolean.class);
                schema.get("LocalRideEventModel").addField("fd", boolean.class);

                oldVersion++;
            }

            if (oldVersion == 5L) {
                schema.get("ServerDailyRide").addField("vehType", int.class).addRealmListField("pubTransTypes", Integer.class);

                oldVersion++;
            }

            if (oldVersion == 6L) {
                schema.get("ServerRideEventModel").removeField("fd");
                schema.get("LocalRideEventModel").removeField("fd");

                oldVersion++;
            }

            if (oldVersion == 7L) {

                // Matches the NotifReadData model, keyed by vid.
                schema
                        .create("NotifReadData")
                        .addField("vid", int.class, FieldAttribute.PRIMARY_KEY)
                        .addField("wts", long.class)
                        .addField("latestwts", long.class)
                        .addRealmListField("types", Integer.class);

                oldVersion++;
            }

            if (oldVersion == 8L) {

                // A newly added boolean field starts as false, so transform sets refresh to true
                // on every existing ServerDailyRide object.
                schema
                        .get("ServerDailyRide")
                        .addField("refresh", boolean.class)
                        .transform((obj) -> obj.setBoolean("refresh", true));

                oldVersion++;
            }

            if (oldVersion == 9L) {

                schema
                        .get("ServerDailyRide")
                        .addField("tps", int.class, FieldAttribute.INDEXED)//top speed
                        .addField("rideStartTs", int.class);

                oldVersion++;
            }

            if (oldVersion == 10L) {

                // tag is a list of strings here but a single string on the two ride event classes,
                // matching LocalRideEventModel.tag.
                schema
                        .get("ServerDailyRide")
                        .addRealmListField("tag", String.class);

                schema
                        .get("ServerRideEventModel")
                        .addField("tag", String.class);

                schema
                        .get("LocalRideEventModel")
                        .addField("tag", String.class);

                oldVersion++;
            }

            // Final step, so nothing increments after it.
            if (oldVersion == 11L) {

                schema
                        .get("ServerDailyRide")
                        .addField("avs", double.class);
            }

        } catch (NullPointerException n) {
            // An exception thrown by any step, for example from a missing class, is recorded, and
            // the remaining steps are skipped. migrate then rethrows it so the version is not bumped.
            Crashlytics.recordNativeException(n);
            throw n;
        }
    }
}
