/*
 * A Realm-stored record keyed by vid that holds two timestamps and a list of integer types. Every
 * constructor creates the types list, so a newly constructed object has a non-null list, and the
 * three-argument form seeds it with one type.
 */
package com.brabenia.db;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class NotifReadData extends RealmObject {
    @PrimaryKey
    public int vid;

    public long wts;

    public long latestwts;

    public RealmList<Integer> types;

    public NotifReadData() {

        this.types = new RealmList<Integer>();
    }

    /**
     * Sets latestwts and leaves wts at 0 with an empty list.
     */
    public NotifReadData(int vid, long latestwts) {

        this.types = new RealmList<Integer>();
        this.vid = vid;
        this.latestwts = latestwts;
    }

    /**
     * Sets wts and one type and leaves latestwts at 0, the reverse of the two-argument form.
     */
    public NotifReadData(int vid, long wts, int type) {

        this.types = new RealmList<Integer>();
        this.vid = vid;
        this.wts = wts;
        this.types.add(type);
    }

    public long realmGet$latestwts() {
        return latestwts;
    }

    public RealmList<Integer> realmGet$types() {
        return types;
    }

    public int realmGet$vid() {
        return vid;
    }

    public long realmGet$wts() {
        return wts;
    }

    public void realmSet$latestwts(long latestwts) {
        this.latestwts = latestwts;
    }

    public void realmSet$types(RealmList<Integer> types) {
        this.types = types;
    }

    public void realmSet$vid(int vid) {
        this.vid = vid;
    }

    public void realmSet$wts(long wts) {
        this.wts = wts;
    }
}
