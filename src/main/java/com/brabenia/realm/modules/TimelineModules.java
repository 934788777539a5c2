/*
 * Limits a Realm schema to the two timeline classes; Helper's configurations use this module.
 */
package com.brabenia.realm.modules;

import com.brabenia.realm.schemas.EventTypes;
import com.brabenia.realm.schemas.TimelineEvents;

import io.realm.annotations.RealmModule;

@RealmModule(classes = {
    TimelineEvents.class,
        EventTypes.class
})
public class TimelineModules {
}
