// Stand-in for Realm Java's RealmSchema: the classes stored in a Realm file.
package io.realm;

public class RealmSchema {

    private final BaseRealm realm;

    RealmSchema(BaseRealm realm) {
        this.realm = realm;
    }

    /**
     * Class names are not checked here for being empty or too long, as Realm checks them.
     */
    public RealmObjectSchema create(String className) {
        realm.checkInTransaction();
        synchronized (realm.store) {
            if (realm.store.tables.containsKey(className)) {
                throw new IllegalArgumentException("Class already exists: " + className);
            }
            Store.Table table = new Store.Table(realm.store, className);
            realm.store.tables.put(className, table);
            return new RealmObjectSchema(realm, table);
        }
    }

    public RealmObjectSchema get(String className) {
        Store.Table table = realm.store.tables.get(className);
        return table == null ? null : new RealmObjectSchema(realm, table);
    }

    public boolean contains(String className) {
        return realm.store.tables.containsKey(className);
    }
}
