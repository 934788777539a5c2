/*
 * Builds a schema-version 11 Realm file from RideModules, strips ServerDailyRide.avs through a
 * DynamicRealm and stores one row. It then reopens the same file at version 12 with Migration. The
 * row must keep its idx and read avs as 0, so the migration adds the field back.
 */
package com.brabenia.db;

import static org.junit.Assert.assertEquals;

import com.brabenia.realm.modules.RideModules;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    @Test
    public void version11FileIsBroughtTo12() {
        Realm.init(RuntimeEnvironment.getApplication());
        RealmConfiguration v11 = new RealmConfiguration.Builder().name("old.realm").schemaVersion(11)
                .modules(new RideModules()).build();
        // The first open writes the current schema at version 11, avs included, which is why the
        // field is removed by hand.
        Realm.getInstance(v11).close();
        DynamicRealm old = DynamicRealm.getInstance(v11);
        old.executeTransaction(realm -> {
            // a version 11 file has no ServerDailyRide.avs yet
            realm.getSchema().get("ServerDailyRide").removeField("avs");
            realm.createObject("ServerDailyRide", "7_1700000000").setInt("vid", 7);
        });
        old.close();

        RealmConfiguration v12 = new RealmConfiguration.Builder().name("old.realm").schemaVersion(12)
                .migration(new Migration()).modules(new RideModules()).build();
        Realm realm = Realm.getInstance(v12);
        ServerDailyRide day = realm.where(ServerDailyRide.class).equalTo("vid", 7).findFirst();
        assertEquals("7_1700000000", day.realmGet$idx());
        assertEquals(0, day.realmGet$avs(), 0);
        realm.close();
    }
}
