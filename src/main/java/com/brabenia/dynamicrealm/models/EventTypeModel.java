/*
 * Wraps one integer event type with a vid, tagged with EventType's suffix and class; both
 * constructors reduce their input to that int.
 */
package com.brabenia.dynamicrealm.models;

import com.brabenia.dynamicrealm.EventType;

public class EventTypeModel extends BaseModel {
    public int type;

    @Deprecated
    public EventTypeModel(int vid, EventType t) {
        super(vid, EventType.SUFFIX, EventType.class);
        this.type = t.getType();
    }

    @Deprecated
    public EventTypeModel(int vid, int t) {
        super(vid, EventType.SUFFIX, EventType.class);
        this.type = t;
    }
}
