// Stand-in for Realm Java's Realm (its core is an Android-only native library): typed objects
// read and written through their declared fields, on the object store of the configuration's file.
package io.realm;

import android.content.Context;

import java.util.Collection;
import java.util.IdentityHashMap;

public class Realm extends BaseRealm {

    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private Realm(RealmConfiguration configuration) {
        super(configuration);
        try {
            store.openTyped(configuration);
        } catch (RuntimeException e) {
            store.release();
            throw e;
        }
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
        // Each call resets the default configuration, even one set by setDefaultConfiguration;
        // Realm sets it only on the first init and ignores later calls.
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(configuration);
    }

    /**
     * A null configuration fails here with NullPointerException; Realm throws
     * IllegalArgumentException instead.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        Realm realm = (Realm) cached(Realm.class, configuration);
        if (realm == null) {
            realm = new Realm(configuration);
            realm.cache();
        }
        return realm;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> RealmQuery<E> where(Class<? extends E> clazz) {
        return new RealmQuery<>(this, store.tableFor(clazz), (Class<E>) clazz, null);
    }

    public void insert(RealmModel object) {
        checkInTransaction();
        store.copyIn((RealmObject) object, false, new IdentityHashMap<>());
    }

    public void insert(Collection<? extends RealmModel> objects) {
        checkInTransaction();
        IdentityHashMap<Object, Store.Row> done = new IdentityHashMap<>();
        for (RealmModel object : objects) store.copyIn((RealmObject) object, false, done);
    }

    public void insertOrUpdate(RealmModel object) {
        checkInTransaction();
        store.copyIn((RealmObject) object, true, new IdentityHashMap<>());
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        checkInTransaction();
        IdentityHashMap<Object, Store.Row> done = new IdentityHashMap<>();
        for (RealmModel object : objects) store.copyIn((RealmObject) object, true, done);
    }

    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        return store.copyOut(realmObject, new IdentityHashMap<>());
    }
}
