/*
 * Wrapper and schema for the single shared table named by SUFFIX, whose only column is the integer
 * primary key typeId. TimelineData rows link to these rows through their type list.
 */
package com.brabenia.dynamicrealm;

import com.brabenia.dynamicrealm.models.EventTypeModel;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmObjectSchema;

public class EventType extends DRealmObject {

    public static String SUFFIX = "EventTypes";
    public static String TYPE_ID = "typeId";

    @Deprecated
    public static void createSchema(int tenantId, DynamicRealm realm)
    {
        boolean wasNotInTransaction = !realm.isInTransaction();

        if(wasNotInTransaction) {
            realm.beginTransaction();
        }

        // create throws if the table already exists, so callers check contains first, as
        // TimelineData.createSchema does.
        RealmObjectSchema objectSchema = realm.getSchema().create(SUFFIX);
        objectSchema.addField(TYPE_ID, int.class, FieldAttribute.PRIMARY_KEY);

        if(wasNotInTransaction) {
            realm.commitTransaction();
        }
    }

    @Deprecated
    public static DynamicRealmObject createRealmObject(DynamicRealm realm, EventTypeModel eventTypeModel)
    {
        // The type value becomes the primary key; inserting a type that is already present throws.
        return realm.createObject(SUFFIX, eventTypeModel.type);
    }

    @Deprecated
    public EventType(DynamicRealmObject dObj) {
        super(dObj);
    }

    @Deprecated
    public int getType() {
        return obj.getInt(TYPE_ID);
    }

}
