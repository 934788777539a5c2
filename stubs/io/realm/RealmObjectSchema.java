// Stand-in for Realm Java's RealmObjectSchema: the fields of one stored class.
package io.realm;

import java.util.Arrays;

public class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final BaseRealm realm;
    final Store.Table table;

    RealmObjectSchema(BaseRealm realm, Store.Table table) {
        this.realm = realm;
        this.table = table;
    }

    private RealmObjectSchema add(Store.Property p) {
        realm.checkInTransaction();
        if (table.properties.containsKey(p.name)) {
            throw new IllegalArgumentException("Field already exists in '" + table.name + "': " + p.name);
        }
        table.properties.put(p.name, p);
        for (Store.Row r : table.rows) r.values.put(p.name, p.defaultValue());
        realm.store.version++;
        return this;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        Store.Property p = Store.Property.ofType(fieldName, fieldType);
        if (p.kind == Store.Kind.OBJECT) throw new IllegalArgumentException("Use addRealmObjectField() instead to add fields that link to other RealmObjects: " + fieldName);
        // FieldAttribute.REQUIRED is ignored here, so a boxed or String field stays nullable,
        // while Realm makes it required.
        p.indexed = Arrays.asList(attributes).contains(FieldAttribute.INDEXED);
        add(p);
        // The key is set without checking the existing values for duplicates or for a key already
        // set, both of which Realm rejects.
        if (Arrays.asList(attributes).contains(FieldAttribute.PRIMARY_KEY)) table.primaryKey = fieldName;
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        return add(Store.Property.listOf(fieldName, primitiveType));
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        Store.Property p = new Store.Property(fieldName, Store.Kind.LIST);
        p.objectClass = objectSchema.table.name;
        return add(p);
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        Store.Property p = new Store.Property(fieldName, Store.Kind.OBJECT);
        p.objectClass = objectSchema.table.name;
        p.optional = true;
        return add(p);
    }

    public RealmObjectSchema removeField(String fieldName) {
        realm.checkInTransaction();
        if (table.properties.remove(fieldName) == null) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + table.name + "': " + fieldName);
        }
        if (fieldName.equals(table.primaryKey)) table.primaryKey = null;
        for (Store.Row r : table.rows) r.values.remove(fieldName);
        realm.store.version++;
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (Store.Row r : realm.store.snapshot(table)) function.apply(new DynamicRealmObject(realm, r));
        return this;
    }
}
