/*
 * Writes a ride holding one location fix through RealmHelper, finds it again by vid and isr with
 * RealmHelper.read, and checks the stored fields and that the Realm file exists on disk.
 */
package com.brabenia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.brabenia.MainApplication;

import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RealmHelperTest {

    /** MainApplication.onCreate has made its configuration the default one. */
    @Test
    public void storedRideIsReadBackThroughAQuery() {
        ServerRideEventModel ride = new ServerRideEventModel(42, 7, RealmHelper.getARSid("s", 42));
        Location fix = new Location("gps");
        // 1_000_000 here is expected back as 1000 in ts, so the time is kept divided by 1000.
        fix.setTime(1_000_000);
        fix.setLatitude(12.9);
        fix.setLongitude(77.6);
        ride.saveLocation(fix);
        RealmHelper.write(false, ride);

        // An array so the anonymous callback can set it; it stays 0 unless onResultAvailable runs
        // before read returns.
        int[] found = {0};
        RealmHelper.read(ServerRideEventModel.class, new RealmHelper.ReadCB<ServerRideEventModel>() {
            @Override
            public void onQueryBuild(RealmQuery<ServerRideEventModel> query) {
                // Finding the row with isr true shows the stored ride has that flag set.
                query.equalTo("vid", 7).equalTo("isr", true);
            }

            @Override
            public void onResultAvailable(RealmResults<ServerRideEventModel> rr) {
                found[0] = rr.size();
                ServerRideEventModel stored = rr.first();
                assertEquals(42, stored.realmGet$rideid());
                assertEquals(Long.valueOf(1000), stored.realmGet$ts().get(0));
                assertEquals("S_42", stored.realmGet$rs().realmGet$rideid());
            }
        });

        assertEquals(1, found[0]);
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), MainApplication.kRealmFile).exists());
    }
}
