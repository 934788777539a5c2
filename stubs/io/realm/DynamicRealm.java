// Stand-in for Realm Java's DynamicRealm: objects of classes named by string, and the schema, on
// the object store of the configuration's file.
package io.realm;

public class DynamicRealm extends BaseRealm {

    public interface Transaction {
        void execute(DynamicRealm realm);
    }

    DynamicRealm(RealmConfiguration configuration) {
        super(configuration);
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        DynamicRealm realm = (DynamicRealm) cached(DynamicRealm.class, configuration);
        if (realm == null) {
            realm = new DynamicRealm(configuration);
            realm.cache();
        }
        return realm;
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        Store.Table table = store.tables.get(className);
        if (table == null) {
            throw new IllegalArgumentException("Class does not exist in the Realm and cannot be queried: " + className);
        }
        return new RealmQuery<>(this, table, null, null);
    }

    public DynamicRealmObject createObject(String className, Object primaryKeyValue) {
        checkInTransaction();
        Store.Table table = store.tables.get(className);
        if (table == null) throw new IllegalArgumentException("Class does not exist in the Realm: " + className);
        if (table.primaryKey == null) throw new IllegalArgumentException("'" + className + "' has no primary key");
        Object key = Store.normalize(table.property(table.primaryKey).kind, primaryKeyValue);
        if (table.findByPrimaryKey(key) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + key + " in '" + className + "'");
        }
        Store.Row row = table.newRow();
        row.set(table.primaryKey, key);
        return new DynamicRealmObject(this, row);
    }

    public RealmSchema getSchema() {
        return new RealmSchema(this);
    }

    /**
     * A null transaction is not refused up front: a write transaction is begun, the call fails
     * with NullPointerException, and the transaction is cancelled. Realm throws
     * IllegalArgumentException before it begins.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }
}
