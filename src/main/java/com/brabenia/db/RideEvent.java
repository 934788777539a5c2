/*
 * Lets a ride model add one location point through saveLocation.
 */
package com.brabenia.db;

import android.location.Location;

public interface RideEvent {

    public void saveLocation(Location location);

}
