/*
 * Presents a list of raw DynamicRealmObject rows as a typed List<E> by wrapping each element
 * whenever it is read. Reads (get, iterator, list iterators, and the results of set and remove)
 * pass the raw element through DRealmObject.CreateInstance with the stored class, so every access
 * builds a fresh wrapper. Writes unwrap the wrapper's obj field and store that raw object. Size,
 * membership and index lookups go to the backing list and compare raw objects, not wrappers. Every
 * change made through this view lands directly in the backing list that getRawList returns.
 */
package com.brabenia.dynamicrealm;

import io.realm.DynamicRealmObject;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class DRealmIterable<E extends DRealmObject> extends AbstractList<E> implements List<E> {

    private final List<DynamicRealmObject> list;
    /**
     * The class needs a public constructor taking a DynamicRealmObject, because CreateInstance
     * looks it up with getConstructor; without one, every element comes back as null.
     */
    private final Class<E> clazz;

    @Deprecated
    private DRealmIterable(List<DynamicRealmObject> list, Class<E> clazz)
    {
        this.list = list;
        this.clazz = clazz;
    }

    @Deprecated
    public static <E extends DRealmObject> DRealmIterable<E> CreateInstance(List<DynamicRealmObject> list, Class<E> clazz) {
        // A null list gives a null view rather than an empty one, so callers such as
        // TimelineData.getTypes pass that null on.
        if(list == null) {
            return null;
        }

        return new DRealmIterable<>(list, clazz);
    }

    public List<DynamicRealmObject> getRawList() {
        return list;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        // Null gives false, and any non-null argument is cast, so a value that is not a
        // DRealmObject throws ClassCastException.
        return o != null && list.contains(((DRealmObject)o).obj);
    }

    @Override
    public Iterator<E> iterator() {
        list.toArray();

        return new Iterator<E>() {

            final Iterator<DynamicRealmObject> iterator = list.iterator();

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public E next() {
                // The iterator has no remove override, so removing through it is unsupported;
                // removal has to go through listIterator.
                return DRealmObject.CreateInstance(iterator.next(), clazz);
            }
        };
    }

    @Override
    public E get(int index) {
        return DRealmObject.CreateInstance(list.get(index), clazz);
    }

    @Override
    public E set(int index, E object) {
        // The object must be non-null because its obj field is read; the return value wraps the
        // raw element that was at the index before.
        return DRealmObject.CreateInstance(list.set(index, object.obj), clazz);
    }

    @Override
    public void add(int index, E object) {
        list.add(index, object.obj);
    }

    @Override
    public E remove(int index) {
        return DRealmObject.CreateInstance(list.remove(index), clazz);
    }

    @Override
    public int indexOf(Object o) {
        // Null maps to -1, the List result for an absent element; matching is by raw object
        // identity or equality, as the backing list defines it.
        return o != null ? list.indexOf(((DRealmObject)o).obj) : -1;
    }

    @Override
    public int lastIndexOf(Object o) {
        return o != null ? list.lastIndexOf(((DRealmObject)o).obj) : -1;
    }

    @Override
    public ListIterator<E> listIterator() {
        return new DIterator(0);
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return new DIterator(index);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        return false;
    }

    /**
     * The cursor lives in the backing list's iterator; this class only wraps elements on next and
     * previous and unwraps them on set and add.
     */
    private class DIterator implements ListIterator<E> {

        final ListIterator<DynamicRealmObject> iterator;

        private DIterator(int index)
        {
            // The index may range from 0 to size inclusive; outside that range the backing list
            // throws IndexOutOfBoundsException.
            iterator = list.listIterator(index);
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public E next() {
            return DRealmObject.CreateInstance(iterator.next(), clazz);
        }

        @Override
        public boolean hasPrevious() {
            return iterator.hasPrevious();
        }

        @Override
        public E previous() {
            return DRealmObject.CreateInstance(iterator.previous(), clazz);
        }

        @Override
        public int nextIndex() {
            return iterator.nextIndex();
        }

        @Override
        public int previousIndex() {
            return iterator.previousIndex();
        }

        @Override
        public void remove() {
            iterator.remove();
        }

        @Override
        public void set(E e) {
            iterator.set(e.obj);
        }

        @Override
        public void add(E e) {
            iterator.add(e.obj);
        }
    };

}
