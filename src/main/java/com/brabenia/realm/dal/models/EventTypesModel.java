/*
 * Plain holder pairing a type id with a vid, built either from raw values or from a stored
 * EventTypes row.
 */
package com.brabenia.realm.dal.models;

import com.brabenia.realm.schemas.EventTypes;

public class EventTypesModel {
    public int typeId;
    public int vid;

    public EventTypesModel(int vid, int typeId){
        this.vid = vid;
        this.typeId = typeId;
    }

    public EventTypesModel(int vid, EventTypes et){
        this.vid = vid;
        this.typeId = et.getTypeId();
    }
}
