/*
 * Holds the vid, suffix string and DRealmObject subclass that each concrete model passes up
 * through its constructor.
 */
package com.brabenia.dynamicrealm.models;

import com.brabenia.dynamicrealm.DRealmObject;

public abstract class BaseModel {
    public final int vid;
    public final String suffix;
    public final Class clazz;

    <T extends DRealmObject> BaseModel(int vid, String suffix, Class<T> clazz) {
        this.vid = vid;
        this.clazz = clazz;
        this.suffix = suffix;
    }
}
