/*
 * Routes every Realm persistence request for five model classes (ServerRideEventModel,
 * ServerDailyRide, NotifReadData, LocalRideEventModel and AppRideStats) to the static methods of
 * that class's proxy type. Schema, naming and construction calls arrive with a Class or a class
 * name and are matched by exact equality. Copy and insert calls arrive with an object, so the
 * model class is found first: a managed object is a proxy instance whose superclass is the model
 * class. The only shared state is the unmodifiable MODEL_CLASSES set, plus the BaseRealm object
 * context that newInstance fills before building a proxy and always clears afterwards.
 */
package io.realm;

import android.util.JsonReader;

import com.brabenia.db.AppRideStats;
import com.brabenia.db.LocalRideEventModel;
import com.brabenia.db.NotifReadData;
import com.brabenia.db.ServerDailyRide;
import com.brabenia.db.ServerRideEventModel;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mediator for one Realm module: each override below holds one branch per model class and ends
 * in getMissingProxyClassException for any class outside those branches, so adding a model class
 * means adding a branch to every method.
 */
@RealmModule
class RideModulesMediator extends RealmProxyMediator {

    /**
     * Fixed set of the five model classes this mediator serves, built once when the class is
     * loaded and returned as-is by getModelClasses.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // The initial capacity of 5 matches the five classes added below.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(5);
        modelClasses.add(ServerRideEventModel.class);
        modelClasses.add(ServerDailyRide.class);
        modelClasses.add(NotifReadData.class);
        modelClasses.add(LocalRideEventModel.class);
        modelClasses.add(AppRideStats.class);
        // Wrapping the set as unmodifiable keeps callers of getModelClasses from adding or
        // removing classes from this shared static instance.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Builds a new map on each call, pairing each model class with the schema its proxy expects,
     * so the two can be compared with the schema actually stored in the Realm file.
     */
    @Override
    public java.util.Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(5);
        infoMap.put(ServerRideEventModel.class, com_brabenia_db_ServerRideEventModelRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ServerDailyRide.class, com_brabenia_db_ServerDailyRideRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(NotifReadData.class, com_brabenia_db_NotifReadDataRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(LocalRideEventModel.class, com_brabenia_db_LocalRideEventModelRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(AppRideStats.class, com_brabenia_db_AppRideStatsRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    /**
     * Looks up column info for one model class from the given schema info by handing the schema to
     * that class's proxy.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // checkClass runs before dispatch, so invalid input fails there before any proxy is asked
        // for column info.
        checkClass(clazz);

        if (clazz.equals(ServerRideEventModel.class)) {
            return com_brabenia_db_ServerRideEventModelRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ServerDailyRide.class)) {
            return com_brabenia_db_ServerDailyRideRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(NotifReadData.class)) {
            return com_brabenia_db_NotifReadDataRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(LocalRideEventModel.class)) {
            return com_brabenia_db_LocalRideEventModelRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(AppRideStats.class)) {
            return com_brabenia_db_AppRideStatsRealmProxy.createColumnInfo(schemaInfo);
        } else {
            // Reached by any class that matches none of the five branches.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Maps a model class to the short name used for its table; these five strings are exactly the
     * names getClazzImpl accepts, so the two methods are inverses.
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        // The returned name has no package part, so "com.brabenia.db.ServerRideEventModel"
        // resolves to "ServerRideEventModel".
        if (clazz.equals(ServerRideEventModel.class)) {
            return "ServerRideEventModel";
        } else if (clazz.equals(ServerDailyRide.class)) {
            return "ServerDailyRide";
        } else if (clazz.equals(NotifReadData.class)) {
            return "NotifReadData";
        } else if (clazz.equals(LocalRideEventModel.class)) {
            return "LocalRideEventModel";
        } else if (clazz.equals(AppRideStats.class)) {
            return "AppRideStats";
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Reverses getSimpleClassNameImpl; the match uses String.equals, so it is case-sensitive and
     * "appridestats" would fall through to the exception.
     */
    @Override
    public Class<? extends RealmModel> getClazzImpl(String className) {
        checkClassName(className);

        if (className.equals("ServerRideEventModel")) {
            return ServerRideEventModel.class;
        } else if (className.equals("ServerDailyRide")) {
            return ServerDailyRide.class;
        } else if (className.equals("NotifReadData")) {
            return NotifReadData.class;
        } else if (className.equals("LocalRideEventModel")) {
            return LocalRideEventModel.class;
        } else if (className.equals("AppRideStats")) {
            return AppRideStats.class;
        } else {
            // Unlike the class-based branches, this exception is built from the unmatched name
            // string.
            throw getMissingProxyClassException(className);
        }
    }

    /**
     * Returns true for any of the five model classes and for any subclass of them, because
     * isAssignableFrom is used instead of equals; a proxy type such as
     * com_brabenia_db_NotifReadDataRealmProxy counts too. Any other class gets false here, with no
     * exception.
     */
    @Override
    public boolean hasPrimaryKeyImpl(Class<? extends RealmModel> clazz) {
        return ServerRideEventModel.class.isAssignableFrom(clazz)
                || ServerDailyRide.class.isAssignableFrom(clazz)
                || NotifReadData.class.isAssignableFrom(clazz)
                || LocalRideEventModel.class.isAssignableFrom(clazz)
                || AppRideStats.class.isAssignableFrom(clazz);
    }

    /**
     * Creates the proxy object that backs a row: the realm, row, column info and field options are
     * placed in the object context first so the proxy can pick them up while it is constructed.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The same context object is filled before construction and cleared in the finally block,
        // so the order set, construct, clear must be kept.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // Set before checkClass and the constructors, so whatever runs during construction
            // sees this realm, row and column info.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // If this check throws, the finally block still clears the context that was just set.
            checkClass(clazz);

            if (clazz.equals(ServerRideEventModel.class)) {
                // clazz.cast confirms the new proxy is a subtype of the requested model class
                // before it is returned as E.
                return clazz.cast(new com_brabenia_db_ServerRideEventModelRealmProxy());
            } else if (clazz.equals(ServerDailyRide.class)) {
                return clazz.cast(new com_brabenia_db_ServerDailyRideRealmProxy());
            } else if (clazz.equals(NotifReadData.class)) {
                return clazz.cast(new com_brabenia_db_NotifReadDataRealmProxy());
            } else if (clazz.equals(LocalRideEventModel.class)) {
                return clazz.cast(new com_brabenia_db_LocalRideEventModelRealmProxy());
            } else if (clazz.equals(AppRideStats.class)) {
                return clazz.cast(new com_brabenia_db_AppRideStatsRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Clearing in finally keeps one call's row and realm from staying in the context after
            // this method returns or throws.
            objectContext.clear();
        }
    }

    /**
     * Returns the same unmodifiable set on every call; mutating it throws
     * UnsupportedOperationException.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Copies an object into the Realm, or updates the stored object when update is true, by
     * routing to the proxy's copyOrUpdate along with that class's column info from the realm
     * schema.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") final Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // Example: a managed ServerDailyRide is a com_brabenia_db_ServerDailyRideRealmProxy, so
        // its superclass is ServerDailyRide and this chain picks the ServerDailyRide branch; an
        // unmanaged ServerDailyRide is matched by its own class.
        if (clazz.equals(ServerRideEventModel.class)) {
            // The column info returned by the schema is cast to this proxy's own column info type;
            // the cache and import flags are passed through unchanged to the proxy.
            return clazz.cast(com_brabenia_db_ServerRideEventModelRealmProxy.copyOrUpdate(realm, (com_brabenia_db_ServerRideEventModelRealmProxy.ServerRideEventModelColumnInfo) realm.getSchema().getColumnInfo(ServerRideEventModel.class), (ServerRideEventModel) obj, update, cache, flags));
        } else if (clazz.equals(ServerDailyRide.class)) {
            return clazz.cast(com_brabenia_db_ServerDailyRideRealmProxy.copyOrUpdate(realm, (com_brabenia_db_ServerDailyRideRealmProxy.ServerDailyRideColumnInfo) realm.getSchema().getColumnInfo(ServerDailyRide.class), (ServerDailyRide) obj, update, cache, flags));
        } else if (clazz.equals(NotifReadData.class)) {
            return clazz.cast(com_brabenia_db_NotifReadDataRealmProxy.copyOrUpdate(realm, (com_brabenia_db_NotifReadDataRealmProxy.NotifReadDataColumnInfo) realm.getSchema().getColumnInfo(NotifReadData.class), (NotifReadData) obj, update, cache, flags));
        } else if (clazz.equals(LocalRideEventModel.class)) {
            return clazz.cast(com_brabenia_db_LocalRideEventModelRealmProxy.copyOrUpdate(realm, (com_brabenia_db_LocalRideEventModelRealmProxy.LocalRideEventModelColumnInfo) realm.getSchema().getColumnInfo(LocalRideEventModel.class), (LocalRideEventModel) obj, update, cache, flags));
        } else if (clazz.equals(AppRideStats.class)) {
            return clazz.cast(com_brabenia_db_AppRideStatsRealmProxy.copyOrUpdate(realm, (com_brabenia_db_AppRideStatsRealmProxy.AppRideStatsColumnInfo) realm.getSchema().getColumnInfo(AppRideStats.class), (AppRideStats) obj, update, cache, flags));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts one object through its proxy and returns the long value the proxy's insert produces;
     * the caller owns the cache and passes it in.
     */
    @Override
    public long insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") final Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        // No checkClass call here; a class that matches none of the branches reaches the exception
        // at the end.
        if (clazz.equals(ServerRideEventModel.class)) {
            return com_brabenia_db_ServerRideEventModelRealmProxy.insert(realm, (ServerRideEventModel) object, cache);
        } else if (clazz.equals(ServerDailyRide.class)) {
            return com_brabenia_db_ServerDailyRideRealmProxy.insert(realm, (ServerDailyRide) object, cache);
        } else if (clazz.equals(NotifReadData.class)) {
            return com_brabenia_db_NotifReadDataRealmProxy.insert(realm, (NotifReadData) object, cache);
        } else if (clazz.equals(LocalRideEventModel.class)) {
            return com_brabenia_db_LocalRideEventModelRealmProxy.insert(realm, (LocalRideEventModel) object, cache);
        } else if (clazz.equals(AppRideStats.class)) {
            return com_brabenia_db_AppRideStatsRealmProxy.insert(realm, (AppRideStats) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts a whole collection; an empty collection does nothing at all, because every step sits
     * inside the first hasNext check.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object;
        // One cache, sized to the collection, is shared by the first element's insert and the
        // insert of the rest, so both calls work from the same map.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") final Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            // Only the first element's class decides the branch; later elements are not checked
            // here, so the collection must hold objects of a single model class.
            if (clazz.equals(ServerRideEventModel.class)) {
                com_brabenia_db_ServerRideEventModelRealmProxy.insert(realm, (ServerRideEventModel) object, cache);
            } else if (clazz.equals(ServerDailyRide.class)) {
                com_brabenia_db_ServerDailyRideRealmProxy.insert(realm, (ServerDailyRide) object, cache);
            } else if (clazz.equals(NotifReadData.class)) {
                com_brabenia_db_NotifReadDataRealmProxy.insert(realm, (NotifReadData) object, cache);
            } else if (clazz.equals(LocalRideEventModel.class)) {
                com_brabenia_db_LocalRideEventModelRealmProxy.insert(realm, (LocalRideEventModel) object, cache);
            } else if (clazz.equals(AppRideStats.class)) {
                com_brabenia_db_AppRideStatsRealmProxy.insert(realm, (AppRideStats) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // The iterator is already past the first element, so the proxy's iterator-based insert
            // receives only the remaining elements and the first is not inserted twice.
            if (iterator.hasNext()) {
                if (clazz.equals(ServerRideEventModel.class)) {
                    com_brabenia_db_ServerRideEventModelRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ServerDailyRide.class)) {
                    com_brabenia_db_ServerDailyRideRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(NotifReadData.class)) {
                    com_brabenia_db_NotifReadDataRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(LocalRideEventModel.class)) {
                    com_brabenia_db_LocalRideEventModelRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(AppRideStats.class)) {
                    com_brabenia_db_AppRideStatsRealmProxy.insert(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Same routing as the single-object insert, but to the proxy's insertOrUpdate, returning the
     * long value that call produces.
     */
    @Override
    public long insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") final Class<RealmModel> clazz = (Class<RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(ServerRideEventModel.class)) {
            return com_brabenia_db_ServerRideEventModelRealmProxy.insertOrUpdate(realm, (ServerRideEventModel) obj, cache);
        } else if (clazz.equals(ServerDailyRide.class)) {
            return com_brabenia_db_ServerDailyRideRealmProxy.insertOrUpdate(realm, (ServerDailyRide) obj, cache);
        } else if (clazz.equals(NotifReadData.class)) {
            return com_brabenia_db_NotifReadDataRealmProxy.insertOrUpdate(realm, (NotifReadData) obj, cache);
        } else if (clazz.equals(LocalRideEventModel.class)) {
            return com_brabenia_db_LocalRideEventModelRealmProxy.insertOrUpdate(realm, (LocalRideEventModel) obj, cache);
        } else if (clazz.equals(AppRideStats.class)) {
            return com_brabenia_db_AppRideStatsRealmProxy.insertOrUpdate(realm, (AppRideStats) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Collection form of insertOrUpdate: empty input does nothing, the first element picks the
     * proxy, and the rest of the iterator goes to that same proxy with a shared cache.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object;
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") final Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            // Example: for a list of three AppRideStats, the first goes through the single-object
            // call here and the other two go through the iterator call below.
            if (clazz.equals(ServerRideEventModel.class)) {
                com_brabenia_db_ServerRideEventModelRealmProxy.insertOrUpdate(realm, (ServerRideEventModel) object, cache);
            } else if (clazz.equals(ServerDailyRide.class)) {
                com_brabenia_db_ServerDailyRideRealmProxy.insertOrUpdate(realm, (ServerDailyRide) object, cache);
            } else if (clazz.equals(NotifReadData.class)) {
                com_brabenia_db_NotifReadDataRealmProxy.insertOrUpdate(realm, (NotifReadData) object, cache);
            } else if (clazz.equals(LocalRideEventModel.class)) {
                com_brabenia_db_LocalRideEventModelRealmProxy.insertOrUpdate(realm, (LocalRideEventModel) object, cache);
            } else if (clazz.equals(AppRideStats.class)) {
                com_brabenia_db_AppRideStatsRealmProxy.insertOrUpdate(realm, (AppRideStats) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Skipped for a one-element collection, since that element was already handled above.
            if (iterator.hasNext()) {
                if (clazz.equals(ServerRideEventModel.class)) {
                    com_brabenia_db_ServerRideEventModelRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ServerDailyRide.class)) {
                    com_brabenia_db_ServerDailyRideRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(NotifReadData.class)) {
                    com_brabenia_db_NotifReadDataRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(LocalRideEventModel.class)) {
                    com_brabenia_db_LocalRideEventModelRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(AppRideStats.class)) {
                    com_brabenia_db_AppRideStatsRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Builds an object of the requested class from a JSONObject, passing the update flag to the
     * proxy; JSONException from parsing propagates to the caller.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        // The class is checked up front because, unlike the copy and insert methods, routing here
        // depends on the caller-supplied class and not on an object.
        checkClass(clazz);

        if (clazz.equals(ServerRideEventModel.class)) {
            return clazz.cast(com_brabenia_db_ServerRideEventModelRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ServerDailyRide.class)) {
            return clazz.cast(com_brabenia_db_ServerDailyRideRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(NotifReadData.class)) {
            return clazz.cast(com_brabenia_db_NotifReadDataRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(LocalRideEventModel.class)) {
            return clazz.cast(com_brabenia_db_LocalRideEventModelRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(AppRideStats.class)) {
            return clazz.cast(com_brabenia_db_AppRideStatsRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Builds an object of the requested class by letting the proxy read from the JsonReader; there
     * is no update flag on this path, and IOException from reading propagates.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader) throws IOException {
        checkClass(clazz);

        if (clazz.equals(ServerRideEventModel.class)) {
            return clazz.cast(com_brabenia_db_ServerRideEventModelRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ServerDailyRide.class)) {
            return clazz.cast(com_brabenia_db_ServerDailyRideRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(NotifReadData.class)) {
            return clazz.cast(com_brabenia_db_NotifReadDataRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(LocalRideEventModel.class)) {
            return clazz.cast(com_brabenia_db_LocalRideEventModelRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(AppRideStats.class)) {
            return clazz.cast(com_brabenia_db_AppRideStatsRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Makes an unmanaged copy of a managed object, routed by the object's superclass, which is the
     * model class only when realmObject is a proxy instance.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // The object is expected to be a managed proxy, whose superclass is the model class
        @SuppressWarnings("unchecked") final Class<E> superclass = (Class<E>) realmObject.getClass().getSuperclass();

        if (superclass.equals(ServerRideEventModel.class)) {
            // Each proxy receives a starting depth of 0 and maxDepth as its limit, with the
            // caller's cache passed through unchanged.
            return superclass.cast(com_brabenia_db_ServerRideEventModelRealmProxy.createDetachedCopy((ServerRideEventModel) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(ServerDailyRide.class)) {
            return superclass.cast(com_brabenia_db_ServerDailyRideRealmProxy.createDetachedCopy((ServerDailyRide) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(NotifReadData.class)) {
            return superclass.cast(com_brabenia_db_NotifReadDataRealmProxy.createDetachedCopy((NotifReadData) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(LocalRideEventModel.class)) {
            return superclass.cast(com_brabenia_db_LocalRideEventModelRealmProxy.createDetachedCopy((LocalRideEventModel) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(AppRideStats.class)) {
            return superclass.cast(com_brabenia_db_AppRideStatsRealmProxy.createDetachedCopy((AppRideStats) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(superclass);
        }
    }

    /**
     * None of the five model classes is embedded, so each branch returns false; an unknown class
     * throws instead of returning false.
     */
    @Override
    public <E extends RealmModel> boolean isEmbedded(Class<E> clazz) {
        if (clazz.equals(ServerRideEventModel.class)) {
            return false;
        } else if (clazz.equals(ServerDailyRide.class)) {
            return false;
        } else if (clazz.equals(NotifReadData.class)) {
            return false;
        } else if (clazz.equals(LocalRideEventModel.class)) {
            return false;
        } else if (clazz.equals(AppRideStats.class)) {
            return false;
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Resolves the model class from realmObject's superclass, which expects a managed proxy, and
     * then throws.
     */
    @Override
    public <E extends RealmModel> void updateEmbeddedObject(Realm realm, E unmanagedObject, E realmObject, java.util.Map<RealmModel, RealmObjectProxy> cache, java.util.Set<ImportFlag> flags) {
        // None of the model classes is embedded, so this always throws
        @SuppressWarnings("unchecked") final Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(ServerRideEventModel.class)) {
            // The exception is given the fully qualified model class name, not the short name used
            // by getSimpleClassNameImpl.
            throw getNotEmbeddedClassException("com.brabenia.db.ServerRideEventModel");
        } else if (clazz.equals(ServerDailyRide.class)) {
            throw getNotEmbeddedClassException("com.brabenia.db.ServerDailyRide");
        } else if (clazz.equals(NotifReadData.class)) {
            throw getNotEmbeddedClassException("com.brabenia.db.NotifReadData");
        } else if (clazz.equals(LocalRideEventModel.class)) {
            throw getNotEmbeddedClassException("com.brabenia.db.LocalRideEventModel");
        } else if (clazz.equals(AppRideStats.class)) {
            throw getNotEmbeddedClassException("com.brabenia.db.AppRideStats");
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns the constant true to the base mediator on every call.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
