/*
 * Groups the five ride-related model classes into one Realm module, so a configuration that uses
 * it sees only these classes in its schema.
 */
package com.brabenia.realm.modules;

import com.brabenia.db.AppRideStats;
import com.brabenia.db.LocalRideEventModel;
import com.brabenia.db.NotifReadData;
import com.brabenia.db.ServerDailyRide;
import com.brabenia.db.ServerRideEventModel;

import io.realm.annotations.RealmModule;

@RealmModule(classes = {
    AppRideStats.class,
    LocalRideEventModel.class,
    NotifReadData.class,
    ServerDailyRide.class,
    ServerRideEventModel.class

})
public class RideModules {

}
