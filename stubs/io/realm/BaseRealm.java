// Stand-in for Realm Java's BaseRealm: what Realm and DynamicRealm share (the store of the file,
// transactions, close). Instances are cached per thread and configuration file, counted by opens.
package io.realm;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

/**
 * No method here checks the calling thread; Realm throws IllegalStateException when an instance is
 * used from a thread other than the one that opened it.
 */
abstract class BaseRealm implements Closeable {

    private static final ThreadLocal<Map<String, BaseRealm>> CACHE = ThreadLocal.withInitial(HashMap::new);

    final RealmConfiguration configuration;
    final Store store;
    private int references = 1;
    private boolean inTransaction;
    private boolean closed;

    BaseRealm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = Store.open(configuration);
    }

    private static String cacheKey(Class<?> type, RealmConfiguration configuration) {
        return type.getSimpleName() + ":" + configuration.file.getAbsolutePath();
    }

    static BaseRealm cached(Class<?> type, RealmConfiguration configuration) {
        BaseRealm realm = CACHE.get().get(cacheKey(type, configuration));
        if (realm != null) realm.references++;
        return realm;
    }

    void cache() {
        CACHE.get().put(cacheKey(getClass(), configuration), this);
    }

    public void beginTransaction() {
        if (configuration.readOnly) {
            throw new IllegalStateException("Write transactions cannot be used when a Realm is marked as read-only.");
        }
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction.");
        store.writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        try {
            store.commit();
        } finally {
            inTransaction = false;
            store.writeLock.unlock();
        }
    }

    public void cancelTransaction() {
        checkInTransaction();
        try {
            store.rollback();
        } finally {
            inTransaction = false;
            store.writeLock.unlock();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void deleteAll() {
        checkInTransaction();
        store.deleteAll();
    }

    void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    @Override
    public void close() {
        if (closed) return;
        if (--references > 0) return;
        if (inTransaction) cancelTransaction();
        closed = true;
        String key = cacheKey(getClass(), configuration);
        if (CACHE.get().get(key) == this) CACHE.get().remove(key);
        synchronized (store.listened) {
            store.listened.removeIf(results -> results.realm == this);
        }
        store.release();
    }
}
