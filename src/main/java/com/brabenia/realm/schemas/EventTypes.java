/*
 * Stored event type row; the primary key allows one row per typeId, which timeline records link to
 * and share.
 */
package com.brabenia.realm.schemas;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class EventTypes extends RealmObject {
    @PrimaryKey
    public int typeId;

    public EventTypes() {
    }

    public int getTypeId() {
        return typeId;
    }
}
