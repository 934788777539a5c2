package com.brabenia.db;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One row per vehicle id.
 */
public class NotifReadData extends RealmObject {
    @PrimaryKey
    public int vid;

    public long wts;

    public long latestwts;

    public RealmList<Integer> types;

    public NotifReadData() {

        // Every constructor creates the list, so types is non-null for objects built here.
        this.types = new RealmList<Integer>();
    }

    public NotifReadData(int vid, long latestwts) {

        this.types = new RealmList<Integer>();
        this.vid = vid;
        this.latestwts = latestwts;
    }

    /**
     * This constructor leaves latestwts at 0, and the two-argument one leaves wts at 0.
     */
    public NotifReadData(int vid, long wts, int type) {

        this.types = new RealmList<Integer>();
        this.vid = vid;
        this.wts = wts;
        this.types.add(type);
    }
}
