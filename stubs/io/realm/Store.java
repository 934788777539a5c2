// Stand-in for Realm Java's storage core (an Android-only native library): one object store per
// Realm file, shared by every instance opened on it, saved to and loaded from that file as a JSON
// document (schema version, classes with their fields and primary key, objects).
package io.realm;

import android.content.Context;

import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {

    enum Kind {
        INTEGER("int"), BOOLEAN("bool"), FLOAT("float"), DOUBLE("double"), STRING("string"),
        BINARY("data"), DATE("date"), OBJECT("object"), LIST("list");

        final String json;

        Kind(String json) {
            this.json = json;
        }

        static Kind of(String json) {
            for (Kind k : values()) {
                if (k.json.equals(json)) return k;
            }
            throw new IllegalArgumentException("Unknown field type: " + json);
        }
    }

    /** One field of a class: its kind, and for a typed class the Java field that holds it. */
    static final class Property {
        final String name;
        final Kind kind;
        Kind elementKind;        // a list of values
        String objectClass;      // a link, or a list of links
        boolean optional;
        boolean indexed;
        Field field;
        Class<?> javaType;       // the field's type, or a list's element type

        Property(String name, Kind kind) {
            this.name = name;
            this.kind = kind;
        }

        static Property ofType(String name, Class<?> type) {
            Property p = new Property(name, kindOf(type));
            p.optional = !type.isPrimitive();
            p.javaType = type;
            if (p.kind == Kind.OBJECT) p.objectClass = type.getSimpleName();
            return p;
        }

        static Property listOf(String name, Class<?> elementType) {
            Property p = new Property(name, Kind.LIST);
            p.javaType = elementType;
            Kind k = kindOf(elementType);
            if (k == Kind.OBJECT) p.objectClass = elementType.getSimpleName();
            else p.elementKind = k;
            return p;
        }

        static Kind kindOf(Class<?> t) {
            if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                    || t == short.class || t == Short.class || t == byte.class || t == Byte.class) return Kind.INTEGER;
            if (t == boolean.class || t == Boolean.class) return Kind.BOOLEAN;
            if (t == float.class || t == Float.class) return Kind.FLOAT;
            if (t == double.class || t == Double.class) return Kind.DOUBLE;
            if (t == String.class) return Kind.STRING;
            if (t == byte[].class) return Kind.BINARY;
            if (t == Date.class) return Kind.DATE;
            if (RealmModel.class.isAssignableFrom(t)) return Kind.OBJECT;
            throw new IllegalArgumentException("Realm doesn't support this field type: " + t.getName());
        }

        Object defaultValue() {
            if (kind == Kind.LIST) return new RealmList<>();
            if (optional) return null;
            switch (kind) {
                case INTEGER: return 0L;
                case BOOLEAN: return false;
                case FLOAT: return 0f;
                case DOUBLE: return 0d;
                case STRING: return "";
                default: return null;
            }
        }

        /** Same stored shape: kind, list element and linked class. */
        boolean sameShape(Property o) {
            return kind == o.kind && elementKind == o.elementKind
                    && (objectClass == null ? o.objectClass == null : objectClass.equals(o.objectClass));
        }
    }

    static final class Table {
        final Store store;
        final String name;
        String primaryKey;
        final LinkedHashMap<String, Property> properties = new LinkedHashMap<>();
        final List<Row> rows = new ArrayList<>();

        Table(Store store, String name) {
            this.store = store;
            this.name = name;
        }

        Property property(String field) {
            Property p = properties.get(field);
            if (p == null) throw new IllegalArgumentException("Field not found in '" + name + "': " + field);
            return p;
        }

        Row findByPrimaryKey(Object value) {
            if (primaryKey == null) throw new IllegalArgumentException("'" + name + "' has no primary key");
            for (Row r : rows) {
                if (same(r.get(primaryKey), value)) return r;
            }
            return null;
        }

        Row newRow() {
            Row r = new Row(this);
            for (Property p : properties.values()) r.values.put(p.name, p.defaultValue());
            synchronized (store) {
                rows.add(r);
                store.version++;
            }
            return r;
        }
    }

    /**
     * One object. Its values are kept in `values`, or, once a typed object stands for it, in that
     * object's declared fields.
     */
    static final class Row {
        final Table table;
        final Map<String, Object> values = new HashMap<>();
        RealmObject instance;
        boolean deleted;

        Row(Table table) {
            this.table = table;
        }

        Object get(String field) {
            Property p = table.property(field);
            Property typed = instance == null ? null : typedProperties(instance.getClass()).get(field);
            if (typed != null) return table.store.toGeneric(instance, typed);
            Object v = values.get(field);
            if (v instanceof Row && ((Row) v).deleted) return null;
            if (p.kind == Kind.LIST && p.objectClass != null && v != null) {
                ((List<?>) v).removeIf(o -> ((Row) o).deleted);
            }
            return v;
        }

        void set(String field, Object value) {
            Property p = table.property(field);
            value = normalize(p.kind, value);
            Property typed = instance == null ? null : typedProperties(instance.getClass()).get(field);
            if (typed != null) table.store.setTyped(instance, typed, value);
            else values.put(field, value);
            table.store.version++;
        }
    }

    private static final Map<String, Store> OPEN = new HashMap<>();
    private static final Map<Class<?>, LinkedHashMap<String, Property>> TYPED = new ConcurrentHashMap<>();

    final File file;
    final boolean readOnly;
    long schemaVersion = -1;   // -1: no schema version set yet
    final LinkedHashMap<String, Table> tables = new LinkedHashMap<>();
    final ReentrantLock writeLock = new ReentrantLock();
    /** Counts changes, so that live results know when to look again. */
    volatile long version;
    private String committed;
    private int openCount;
    final List<RealmResults<?>> listened = new ArrayList<>();

    private Store(RealmConfiguration config) {
        file = config.file;
        readOnly = config.readOnly;
    }

    static Store open(RealmConfiguration config) {
        synchronized (Store.class) {
            Store s = OPEN.get(config.file.getAbsolutePath());
            if (s == null) {
                s = new Store(config);
                s.load(config);
                OPEN.put(config.file.getAbsolutePath(), s);
            }
            s.openCount++;
            return s;
        }
    }

    void release() {
        synchronized (Store.class) {
            if (--openCount == 0) OPEN.remove(file.getAbsolutePath());
        }
    }

    private void load(RealmConfiguration config) {
        try {
            if (!file.exists() && config.assetFile != null) {
                Context context = Realm.applicationContext;
                file.getParentFile().mkdirs();
                try (InputStream in = context.getAssets().open(config.assetFile)) {
                    Files.copy(in, file.toPath());
                }
            }
            // A read-only configuration whose file and asset are both missing opens as an empty
            // store here, whereas Realm fails to open it.
            if (!file.exists()) {
                if (!readOnly) save();
                return;
            }
            committed = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            fromJson(new JSONObject(committed));
            CompactOnLaunchCallback compact = config.compactOnLaunch;
            if (compact != null && !readOnly) {
                long used = toJson().getBytes(StandardCharsets.UTF_8).length;
                if (compact.shouldCompact(file.length(), used)) save();
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot open Realm file " + file, e);
        }
    }

    /** Runs once per typed instance: creates, migrates or checks the schema of its classes. */
    void openTyped(RealmConfiguration config) {
        if (config.modelClasses.isEmpty()) return;
        writeLock.lock();
        try {
            if (schemaVersion < 0) {
                for (Class<? extends RealmModel> c : config.modelClasses) tableFor(c);
                schemaVersion = config.schemaVersion;
                save();
                return;
            }
            if (schemaVersion > config.schemaVersion) {
                throw new IllegalArgumentException("Provided schema version " + config.schemaVersion
                        + " is less than last set version " + schemaVersion + ".");
            }
            if (schemaVersion < config.schemaVersion && config.migration != null) {
                DynamicRealm dynamic = new DynamicRealm(config);
                try {
                    dynamic.beginTransaction();
                    config.migration.migrate(dynamic, schemaVersion, config.schemaVersion);
                    checkSchema(config);
                    schemaVersion = config.schemaVersion;
                    dynamic.commitTransaction();
                } finally {
                    if (dynamic.isInTransaction()) dynamic.cancelTransaction();
                    dynamic.close();
                }
                return;
            }
            // For a mismatch found here, with no migration run, Realm throws
            // RealmMigrationNeededException rather than the IllegalStateException thrown below.
            checkSchema(config);
            if (schemaVersion != config.schemaVersion) {
                schemaVersion = config.schemaVersion;
                save();
            }
        } finally {
            writeLock.unlock();
        }
    }

    private void checkSchema(RealmConfiguration config) {
        StringBuilder errors = new StringBuilder();
        for (Class<? extends RealmModel> c : config.modelClasses) {
            Table t = tables.get(c.getSimpleName());
            if (t == null) {
                errors.append("\n- Class '").append(c.getSimpleName()).append("' has been added.");
                continue;
            }
            Map<String, Property> typed = typedProperties(c);
            for (Property p : typed.values()) {
                Property stored = t.properties.get(p.name);
                if (stored == null) errors.append("\n- Property '").append(t.name).append('.').append(p.name).append("' has been added.");
                else if (!stored.sameShape(p)) errors.append("\n- Property '").append(t.name).append('.').append(p.name).append("' has been changed.");
            }
            for (String name : t.properties.keySet()) {
                if (!typed.containsKey(name)) errors.append("\n- Property '").append(t.name).append('.').append(name).append("' has been removed.");
            }
        }
        if (errors.length() > 0) {
            throw new IllegalStateException("Migration is required due to the following errors:" + errors);
        }
    }

    // ---- typed classes

    static LinkedHashMap<String, Property> typedProperties(Class<?> cls) {
        LinkedHashMap<String, Property> props = TYPED.get(cls);
        if (props != null) return props;
        props = new LinkedHashMap<>();
        for (Class<?> c = cls; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                Property p = RealmList.class.isAssignableFrom(f.getType())
                        ? Property.listOf(f.getName(), (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0])
                        : Property.ofType(f.getName(), f.getType());
                p.indexed = f.isAnnotationPresent(Index.class);
                f.setAccessible(true);
                p.field = f;
                props.put(p.name, p);
            }
        }
        TYPED.put(cls, props);
        return props;
    }

    Table tableFor(Class<?> cls) {
        synchronized (this) {
            Table t = tables.get(cls.getSimpleName());
            if (t != null) return t;
            t = new Table(this, cls.getSimpleName());
            for (Property p : typedProperties(cls).values()) {
                t.properties.put(p.name, p);
                if (p.field.isAnnotationPresent(PrimaryKey.class)) t.primaryKey = p.name;
            }
            tables.put(t.name, t);
            return t;
        }
    }

    /** The typed object that stands for a row, made on first use. */
    @SuppressWarnings("unchecked")
    <E> E materialize(Row row, Class<E> cls) {
        if (row == null || row.deleted) return null;
        if (row.instance != null) return (E) row.instance;
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            RealmObject obj = (RealmObject) constructor.newInstance();
            obj.row = row;
            row.instance = obj;
            for (Property p : typedProperties(cls).values()) {
                // From here on the row's values live in the object's fields, so model setters
                // change data by plain assignment, with no transaction check and no version bump,
                // and live results keep their earlier filtering and order until some other change;
                // Realm's managed setters throw outside a transaction.
                setTyped(obj, p, row.values.remove(p.name));
            }
            return (E) obj;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + cls.getName(), e);
        }
    }

    void setTyped(RealmObject obj, Property p, Object generic) {
        Object value;
        if (p.kind == Kind.OBJECT) {
            value = materialize((Row) generic, p.javaType);
        } else if (p.kind == Kind.LIST) {
            RealmList<Object> list = new RealmList<>();
            if (generic != null) {
                for (Object o : (List<?>) generic) {
                    if (p.objectClass != null) {
                        if (!((Row) o).deleted) list.add(materialize((Row) o, p.javaType));
                    } else {
                        list.add(o instanceof Number ? number((Number) o, p.javaType) : o);
                    }
                }
            }
            list.store = this;
            value = list;
        } else if (generic instanceof Number) {
            value = number((Number) generic, p.field.getType());
        } else {
            value = generic;
        }
        try {
            if (value == null && p.field.getType().isPrimitive()) return;
            p.field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    Object toGeneric(RealmObject obj, Property p) {
        try {
            Object v = p.field.get(obj);
            if (v == null) return p.kind == Kind.LIST ? new RealmList<>() : null;
            if (p.kind == Kind.OBJECT) {
                Row r = rowOf((RealmObject) v);
                if (r != null && r.instance != v) p.field.set(obj, r.instance);
                return r;
            }
            if (p.kind == Kind.LIST && p.objectClass != null) {
                @SuppressWarnings("unchecked") List<Object> list = (List<Object>) v;
                RealmList<Row> rows = new RealmList<>();
                for (int i = 0; i < list.size(); i++) {
                    Row r = rowOf((RealmObject) list.get(i));
                    if (r == null) continue;
                    if (r.instance != list.get(i)) list.set(i, r.instance);
                    rows.add(r);
                }
                return rows;
            }
            return normalize(p.kind, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The row of an object. An unmanaged object put into a managed one's field joins this Realm, as
     * Realm's managed setters copy it in; the field then holds the managed object.
     */
    private Row rowOf(RealmObject obj) {
        if (obj.row != null && obj.row.table.store == this) return obj.row.deleted ? null : obj.row;
        Row r = copyIn(obj, true, new IdentityHashMap<>());
        materialize(r, obj.getClass());
        return r;
    }

    /** Writes an object and the objects it links into this store (insert / insertOrUpdate). */
    Row copyIn(RealmObject obj, boolean update, IdentityHashMap<Object, Row> done) {
        if (obj.row != null && obj.row.table.store == this && !obj.row.deleted) return obj.row;
        Row row = done.get(obj);
        if (row != null) return row;
        Table t = tableFor(obj.getClass());
        try {
            if (t.primaryKey != null) {
                Object pk = normalize(t.property(t.primaryKey).kind, typedProperties(obj.getClass()).get(t.primaryKey).field.get(obj));
                row = t.findByPrimaryKey(pk);
                if (row != null && !update) {
                    // Realm throws RealmPrimaryKeyConstraintException in this case.
                    throw new IllegalArgumentException("Primary key value already exists: " + pk + " in '" + t.name + "'");
                }
            }
            if (row == null) row = t.newRow();
            done.put(obj, row);
            for (Property p : typedProperties(obj.getClass()).values()) {
                Object v = p.field.get(obj);
                Object generic;
                if (p.kind == Kind.OBJECT) {
                    generic = v == null ? null : copyIn((RealmObject) v, update, done);
                } else if (p.kind == Kind.LIST) {
                    RealmList<Object> list = new RealmList<>();
                    if (v != null) {
                        for (Object o : (List<?>) v) list.add(p.objectClass != null ? copyIn((RealmObject) o, update, done) : normalize(p.elementKind, o));
                    }
                    generic = list;
                } else {
                    generic = v;
                }
                row.set(p.name, generic);
            }
            return row;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An unmanaged deep copy (copyFromRealm). */
    @SuppressWarnings("unchecked")
    <E> E copyOut(E obj, IdentityHashMap<Object, Object> done) {
        if (obj == null) return null;
        Object copy = done.get(obj);
        if (copy != null) return (E) copy;
        try {
            Constructor<?> constructor = obj.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            copy = constructor.newInstance();
            done.put(obj, copy);
            for (Property p : typedProperties(obj.getClass()).values()) {
                Object v = p.field.get(obj);
                if (v instanceof RealmObject) {
                    v = copyOut(v, done);
                } else if (v instanceof List) {
                    RealmList<Object> list = new RealmList<>();
                    for (Object o : (List<?>) v) list.add(o instanceof RealmObject ? copyOut(o, done) : o instanceof byte[] ? ((byte[]) o).clone() : o);
                    v = list;
                } else if (v instanceof byte[]) {
                    v = ((byte[]) v).clone();
                }
                p.field.set(copy, v);
            }
            return (E) copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + obj.getClass().getName(), e);
        }
    }

    void delete(Row row) {
        checkWriting();
        synchronized (this) {
            row.deleted = true;
            row.table.rows.remove(row);
            version++;
        }
    }

    void deleteAll() {
        checkWriting();
        synchronized (this) {
            for (Table t : tables.values()) {
                for (Row r : t.rows) r.deleted = true;
                t.rows.clear();
            }
            version++;
        }
    }

    void checkWriting() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    synchronized List<Row> snapshot(Table table) {
        return new ArrayList<>(table.rows);
    }

    // ---- transactions

    void commit() {
        String json;
        synchronized (this) {
            adoptLinkedObjects();
            json = toJson();
            version++;
        }
        write(json);
        committed = json;
        List<RealmResults<?>> toNotify;
        synchronized (listened) {
            toNotify = new ArrayList<>(listened);
        }
        for (RealmResults<?> results : toNotify) results.onCommit();
    }

    void rollback() {
        synchronized (this) {
            for (Table t : tables.values()) {
                // Every row, including ones committed earlier, is marked deleted and the tables
                // are rebuilt from the last committed JSON, so each managed object taken before
                // cancelling is tied to a deleted row, whereas in Realm objects that existed
                // before the transaction stay valid.
                for (Row r : t.rows) r.deleted = true;
            }
            tables.clear();
            schemaVersion = -1;
            try {
                if (committed != null) fromJson(new JSONObject(committed));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            version++;
        }
    }

    private void save() {
        String json;
        synchronized (this) {
            json = toJson();
        }
        write(json);
        committed = json;
    }

    private void write(String json) {
        if (readOnly) return;
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write Realm file " + file, e);
        }
    }

    /** Reads every typed link once, so that unmanaged objects set on managed ones get their rows. */
    private void adoptLinkedObjects() {
        int before;
        int after = -1;
        do {
            before = after;
            for (Table t : new ArrayList<>(tables.values())) {
                for (Row r : new ArrayList<>(t.rows)) {
                    if (r.instance == null) continue;
                    for (Property p : t.properties.values()) {
                        if (p.objectClass != null) r.get(p.name);
                    }
                }
            }
            after = 0;
            for (Table t : tables.values()) after += t.rows.size();
        } while (after != before);
    }

    // ---- file form

    String toJson() {
        try {
            JSONObject root = new JSONObject();
            root.put("schemaVersion", schemaVersion);
            JSONArray classes = new JSONArray();
            for (Table t : tables.values()) {
                JSONObject c = new JSONObject();
                c.put("name", t.name);
                if (t.primaryKey != null) c.put("primaryKey", t.primaryKey);
                JSONArray fields = new JSONArray();
                for (Property p : t.properties.values()) {
                    JSONObject f = new JSONObject();
                    f.put("name", p.name);
                    f.put("type", p.kind.json);
                    if (p.elementKind != null) f.put("elementType", p.elementKind.json);
                    if (p.objectClass != null) f.put("objectClass", p.objectClass);
                    if (p.optional) f.put("optional", true);
                    if (p.indexed) f.put("indexed", true);
                    fields.put(f);
                }
                c.put("fields", fields);
                JSONArray objects = new JSONArray();
                for (Row r : t.rows) objects.put(rowJson(r));
                c.put("objects", objects);
                classes.put(c);
            }
            root.put("classes", classes);
            return root.toString(1) + "\n";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject rowJson(Row r) throws JSONException {
        JSONObject o = new JSONObject();
        for (Property p : r.table.properties.values()) {
            Object v = r.get(p.name);
            if (p.kind == Kind.LIST) {
                JSONArray a = new JSONArray();
                for (Object e : (List<?>) v) a.put(p.objectClass != null ? ref((Row) e) : jsonValue(p.elementKind, e));
                o.put(p.name, a);
            } else {
                o.put(p.name, p.kind == Kind.OBJECT ? (v == null ? JSONObject.NULL : ref((Row) v)) : jsonValue(p.kind, v));
            }
        }
        return o;
    }

    private static Object ref(Row r) {
        Table t = r.table;
        return t.primaryKey != null ? jsonValue(t.property(t.primaryKey).kind, r.get(t.primaryKey)) : t.rows.indexOf(r);
    }

    private static Object jsonValue(Kind kind, Object v) {
        if (v == null) return JSONObject.NULL;
        switch (kind) {
            case INTEGER: return ((Number) v).longValue();
            case FLOAT:
            case DOUBLE:
                double d = kind == Kind.FLOAT ? Double.parseDouble(Float.toString(((Number) v).floatValue())) : ((Number) v).doubleValue();
                return Double.isNaN(d) || Double.isInfinite(d) ? Double.toString(d) : (Object) d;
            case BINARY: return Base64.getEncoder().encodeToString((byte[]) v);
            case DATE: return ((Date) v).getTime();
            default: return v;
        }
    }

    private static Object fromJsonValue(Kind kind, Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        switch (kind) {
            case INTEGER: return ((Number) v).longValue();
            case FLOAT: return v instanceof String ? Float.parseFloat((String) v) : ((Number) v).floatValue();
            case DOUBLE: return v instanceof String ? Double.parseDouble((String) v) : ((Number) v).doubleValue();
            case BINARY: return Base64.getDecoder().decode((String) v);
            case DATE: return new Date(((Number) v).longValue());
            default: return v;
        }
    }

    private void fromJson(JSONObject root) throws JSONException {
        schemaVersion = root.optLong("schemaVersion", -1);
        JSONArray classes = root.getJSONArray("classes");
        for (int i = 0; i < classes.length(); i++) {
            JSONObject c = classes.getJSONObject(i);
            Table t = new Table(this, c.getString("name"));
            t.primaryKey = c.optString("primaryKey", null);
            JSONArray fields = c.getJSONArray("fields");
            for (int j = 0; j < fields.length(); j++) {
                JSONObject f = fields.getJSONObject(j);
                Property p = new Property(f.getString("name"), Kind.of(f.getString("type")));
                if (f.has("elementType")) p.elementKind = Kind.of(f.getString("elementType"));
                p.objectClass = f.optString("objectClass", null);
                p.optional = f.optBoolean("optional");
                p.indexed = f.optBoolean("indexed");
                t.properties.put(p.name, p);
            }
            tables.put(t.name, t);
        }
        // values first, links once every object exists
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < classes.length(); i++) {
                JSONObject c = classes.getJSONObject(i);
                Table t = tables.get(c.getString("name"));
                JSONArray objects = c.getJSONArray("objects");
                for (int j = 0; j < objects.length(); j++) {
                    JSONObject o = objects.getJSONObject(j);
                    Row r = pass == 0 ? new Row(t) : t.rows.get(j);
                    for (Property p : t.properties.values()) {
                        if ((p.objectClass != null) != (pass == 1)) continue;
                        Object v = o.opt(p.name);
                        if (p.kind == Kind.LIST) {
                            RealmList<Object> list = new RealmList<>();
                            JSONArray a = v instanceof JSONArray ? (JSONArray) v : new JSONArray();
                            for (int k = 0; k < a.length(); k++) {
                                list.add(p.objectClass != null ? deref(p.objectClass, a.get(k)) : fromJsonValue(p.elementKind, a.get(k)));
                            }
                            r.values.put(p.name, list);
                        } else if (p.kind == Kind.OBJECT) {
                            r.values.put(p.name, v == null || v == JSONObject.NULL ? null : deref(p.objectClass, v));
                        } else {
                            r.values.put(p.name, o.has(p.name) ? fromJsonValue(p.kind, v) : p.defaultValue());
                        }
                    }
                    if (pass == 0) t.rows.add(r);
                }
            }
        }
    }

    private Row deref(String className, Object ref) {
        Table t = tables.get(className);
        if (t.primaryKey == null) return t.rows.get(((Number) ref).intValue());
        return t.findByPrimaryKey(fromJsonValue(t.property(t.primaryKey).kind, ref));
    }

    // ---- values

    /** Realm's own value types: integers as Long, floats as Float, doubles as Double. */
    static Object normalize(Kind kind, Object v) {
        if (!(v instanceof Number)) return v;
        switch (kind) {
            case INTEGER: return ((Number) v).longValue();
            case FLOAT: return ((Number) v).floatValue();
            case DOUBLE: return ((Number) v).doubleValue();
            default: return v;
        }
    }

    static Object number(Number n, Class<?> t) {
        if (t == int.class || t == Integer.class) return n.intValue();
        if (t == long.class || t == Long.class) return n.longValue();
        if (t == short.class || t == Short.class) return n.shortValue();
        if (t == byte.class || t == Byte.class) return n.byteValue();
        if (t == float.class || t == Float.class) return n.floatValue();
        if (t == double.class || t == Double.class) return n.doubleValue();
        return n;
    }

    static boolean integral(Object o) {
        return o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte;
    }

    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (integral(a) && integral(b)) return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date) return ((Date) a).compareTo((Date) b);
        if (a instanceof Boolean && b instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        return a.toString().compareTo(b.toString());
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof byte[] && b instanceof byte[]) return java.util.Arrays.equals((byte[]) a, (byte[]) b);
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return a.equals(b);
    }

    /** A key under which equal values fall together (distinct). */
    static Object key(Object v) {
        if (v instanceof Number) return integral(v) ? (Object) ((Number) v).longValue() : (Object) ((Number) v).doubleValue();
        if (v instanceof byte[]) return java.util.Arrays.toString((byte[]) v);
        return v;
    }

    static Set<Row> identitySet(List<Row> rows) {
        Set<Row> set = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        set.addAll(rows);
        return set;
    }
}
