// Stand-in for Realm Java's RealmList: the list type of model fields (values or objects). The
// list of a managed object is changed only inside a write transaction.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class RealmList<E> extends ArrayList<E> {
    /** The store of the managed object that holds this list; null while unmanaged. */
    Store store;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }

    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return get(0);
    }

    public E last() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return get(size() - 1);
    }

    @Override
    public boolean add(E object) {
        checkWriting();
        return super.add(object);
    }

    @Override
    public void add(int location, E object) {
        checkWriting();
        super.add(location, object);
    }

    @Override
    public boolean addAll(Collection<? extends E> objects) {
        checkWriting();
        return super.addAll(objects);
    }

    @Override
    public E set(int location, E object) {
        checkWriting();
        return super.set(location, object);
    }

    @Override
    public E remove(int location) {
        checkWriting();
        return super.remove(location);
    }

    @Override
    public boolean remove(Object object) {
        checkWriting();
        return super.remove(object);
    }

    @Override
    public void clear() {
        checkWriting();
        super.clear();
    }

    private void checkWriting() {
        if (store != null) store.checkWriting();
    }
}
