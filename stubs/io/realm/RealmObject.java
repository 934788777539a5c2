// Stand-in for Realm Java's RealmObject: the base of the stored model classes; a managed object is
// tied to its row in the store.
package io.realm;

public abstract class RealmObject implements RealmModel {

    Store.Row row;

    public final void deleteFromRealm() {
        if (row == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        if (!row.deleted) row.table.store.delete(row);
    }
}
