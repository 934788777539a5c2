// Stand-in for Realm Java's RealmResults: live results of a query, looked at again after each
// change; change listeners hear of the ranges a commit deleted, inserted and changed.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class RealmResults<E> extends AbstractList<E> {

    final BaseRealm realm;
    private final RealmQuery<E> query;
    private List<Store.Row> rows;
    private long evaluatedAt = -1;
    private final List<Object[]> listeners = new ArrayList<>();   // {listener, handler}
    private List<Store.Row> notifiedRows;
    private Map<Store.Row, String> notifiedValues;

    RealmResults(RealmQuery<E> query) {
        this.realm = query.realm;
        this.query = query;
    }

    List<Store.Row> rows() {
        long version = realm.store.version;
        // Results are re-evaluated as soon as the shared store's version changes, on any thread,
        // whereas Realm advances a thread's view only on its looper's next event or on refresh or
        // beginTransaction.
        if (rows == null || evaluatedAt != version) {
            rows = query.evaluate();
            evaluatedAt = version;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return query.object(rows().get(location));
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Iterates over the results as they were when iteration began. */
    @Override
    public Iterator<E> iterator() {
        Iterator<Store.Row> it = new ArrayList<>(rows()).iterator();
        return new Iterator<E>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public E next() {
                return query.object(it.next());
            }
        };
    }

    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(0);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, query.table, query.clazz, this);
    }

    public RealmResults<E> sort(String fieldName) {
        return query.copy().sort(fieldName).findAll();
    }

    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        List<Store.Row> all = new ArrayList<>(rows());
        for (Store.Row r : all) realm.store.delete(r);
        return !all.isEmpty();
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        Looper looper = Looper.myLooper();
        // On a thread without a Looper the listener is kept and later called directly on the
        // committing thread, whereas Realm's addChangeListener throws IllegalStateException there.
        Object[] entry = {listener, looper != null ? new Handler(looper) : null};
        synchronized (realm.store.listened) {
            if (listeners.isEmpty()) {
                remember(rows());
                realm.store.listened.add(this);
            }
            listeners.add(entry);
        }
        deliver(entry, new OrderedCollectionChangeSet(OrderedCollectionChangeSet.State.INITIAL, new int[0], new int[0], new int[0]));
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        synchronized (realm.store.listened) {
            listeners.removeIf(entry -> entry[0] == listener);
            if (listeners.isEmpty()) realm.store.listened.remove(this);
        }
    }

    public void removeAllChangeListeners() {
        synchronized (realm.store.listened) {
            listeners.clear();
            realm.store.listened.remove(this);
        }
    }

    private void remember(List<Store.Row> current) {
        notifiedRows = new ArrayList<>(current);
        notifiedValues = new IdentityHashMap<>();
        for (Store.Row r : current) notifiedValues.put(r, print(r));
    }

    private String print(Store.Row r) {
        try {
            return realm.store.rowJson(r).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** After a commit: tells the listeners what changed in these results, if anything did. */
    void onCommit() {
        List<Store.Row> now = query.evaluate();
        Set<Store.Row> before = Store.identitySet(notifiedRows);
        Set<Store.Row> after = Store.identitySet(now);
        List<Integer> deletions = new ArrayList<>();
        List<Integer> insertions = new ArrayList<>();
        List<Integer> changes = new ArrayList<>();
        for (int i = 0; i < notifiedRows.size(); i++) {
            if (!after.contains(notifiedRows.get(i))) deletions.add(i);
        }
        for (int i = 0; i < now.size(); i++) {
            Store.Row r = now.get(i);
            if (!before.contains(r)) insertions.add(i);
            else if (!notifiedValues.get(r).equals(print(r))) changes.add(i);
        }
        remember(now);
        if (deletions.isEmpty() && insertions.isEmpty() && changes.isEmpty()) return;
        OrderedCollectionChangeSet changeSet = new OrderedCollectionChangeSet(OrderedCollectionChangeSet.State.UPDATE,
                toArray(deletions), toArray(insertions), toArray(changes));
        List<Object[]> entries;
        synchronized (realm.store.listened) {
            entries = new ArrayList<>(listeners);
        }
        for (Object[] entry : entries) deliver(entry, changeSet);
    }

    private static int[] toArray(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Object[] entry, OrderedCollectionChangeSet changeSet) {
        Runnable call = () -> {
            boolean registered;
            synchronized (realm.store.listened) {
                registered = listeners.contains(entry);
            }
            if (registered) ((OrderedRealmCollectionChangeListener<RealmResults<E>>) entry[0]).onChange(this, changeSet);
        };
        if (entry[1] != null) ((Handler) entry[1]).post(call);
        else call.run();
    }
}
