// Stand-in for Realm Java's DynamicRealmObject: one object read and written by field name.
package io.realm;

import java.util.List;

public class DynamicRealmObject {

    final BaseRealm realm;
    final Store.Row row;

    DynamicRealmObject(BaseRealm realm, Store.Row row) {
        this.realm = realm;
        this.row = row;
    }

    public boolean hasField(String fieldName) {
        return row.table.properties.containsKey(fieldName);
    }

    /** Integers come back as Long, links as DynamicRealmObject. */
    @SuppressWarnings("unchecked")
    public <E> E get(String fieldName) {
        Object v = row.get(fieldName);
        if (v instanceof Store.Row) return (E) new DynamicRealmObject(realm, (Store.Row) v);
        if (row.table.property(fieldName).objectClass != null && v != null) return (E) getList(fieldName);
        return (E) v;
    }

    /** A null in an optional field reads as 0 (or false) through the primitive getters. */
    private Number number(String fieldName) {
        // Realm throws RealmException when a primitive getter would return null; here such a
        // getter gives 0.
        Object v = row.get(fieldName);
        return v == null ? 0 : (Number) v;
    }

    public int getInt(String fieldName) {
        return number(fieldName).intValue();
    }

    public long getLong(String fieldName) {
        return number(fieldName).longValue();
    }

    public double getDouble(String fieldName) {
        return number(fieldName).doubleValue();
    }

    public boolean getBoolean(String fieldName) {
        return Boolean.TRUE.equals(row.get(fieldName));
    }

    public String getString(String fieldName) {
        return (String) row.get(fieldName);
    }

    public byte[] getBlob(String fieldName) {
        return (byte[]) row.get(fieldName);
    }

    /** A list of objects. */
    public RealmList<DynamicRealmObject> getList(String fieldName) {
        // Builds a new list of wrappers on each call, so adding or removing elements does not
        // change the object; Realm returns a managed list that does.
        RealmList<DynamicRealmObject> list = new RealmList<>();
        for (Object o : (List<?>) row.get(fieldName)) list.add(new DynamicRealmObject(realm, (Store.Row) o));
        return list;
    }

    /** A list of values, as stored: changes to it change the object. */
    @SuppressWarnings("unchecked")
    public <E> RealmList<E> getList(String fieldName, Class<E> primitiveType) {
        return (RealmList<E>) row.get(fieldName);
    }

    private void set(String fieldName, Object value) {
        realm.checkInTransaction();
        row.set(fieldName, value);
    }

    public void setInt(String fieldName, int value) {
        set(fieldName, (long) value);
    }

    public void setLong(String fieldName, long value) {
        set(fieldName, value);
    }

    public void setDouble(String fieldName, double value) {
        set(fieldName, value);
    }

    public void setBoolean(String fieldName, boolean value) {
        set(fieldName, value);
    }

    public void setBlob(String fieldName, byte[] value) {
        set(fieldName, value);
    }

    /** Replaces the list's elements with those given (objects or values). */
    public <E> void setList(String fieldName, RealmList<E> list) {
        RealmList<Object> copy = new RealmList<>();
        // A null list clears the field here; Realm refuses it with IllegalArgumentException.
        if (list != null) {
            for (E e : list) copy.add(e instanceof DynamicRealmObject ? ((DynamicRealmObject) e).row : e);
        }
        set(fieldName, copy);
    }

    public DynamicRealm getDynamicRealm() {
        return (DynamicRealm) realm;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DynamicRealmObject && ((DynamicRealmObject) o).row == row;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(row);
    }
}
