/*
 * Opens DynamicRealm files by name, runs callbacks against them, and writes and reads timeline
 * data whose tables are created on demand. Writes go through _writeMultiple, which opens
 * "dynamic.realm", puts all models in one transaction and calls each model class's static
 * createRealmObject by reflection. If that call fails and the target table is missing, the class's
 * static createSchema is invoked and the write is tried again. Reads build the per-tenant table
 * name and run the callback on a query over it. After a failure on a missing table, they create
 * the schema and repeat the read on a freshly opened realm.
 */
package com.brabenia.dynamicrealm;

import android.util.Log;

import com.brabenia.dynamicrealm.models.BaseModel;
import com.brabenia.dynamicrealm.models.TimelineDataModel;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class DynamicRealmHelper {

    private static String TAG = DynamicRealmHelper.class.getCanonicalName();

    /**
     * The helper opens and closes the realm, so the callback should use it only until exec
     * returns.
     */
    public interface DynamicRealmCB
    {
        void exec(DynamicRealm dRealm);
    }

    /**
     * Any exception thrown here, including JSONException, is caught by _read and treated as a
     * failed read.
     */
    public interface ReadCB
    {
        void exec(RealmQuery<DynamicRealmObject> query) throws JSONException;
    }

    @Deprecated
    public static void getDynamicRealm(boolean closeOnExit, DynamicRealmCB callback)
    {
        // Every call opens "dynamic.realm". If closeOnExit is false, the instance is left open.
        RealmConfiguration cfg = new RealmConfiguration.Builder().name("dynamic.realm").build();
        DynamicRealm dRealm = DynamicRealm.getInstance(cfg);
        // Only a transaction begun by the callback itself is cancelled on failure; an outer
        // transaction is left to whoever opened it.
        boolean wasInTransaction = dRealm.isInTransaction();

        try {
            callback.exec(dRealm);
        } catch (RuntimeException e) {
            if (!wasInTransaction && dRealm.isInTransaction()) {
                dRealm.cancelTransaction();
            }
            // Only unchecked exceptions can arrive here, because exec declares none.
            throw e;
        } finally {
            if(closeOnExit) {
                dRealm.close();
            }
        }
    }

    public static void readFromLangRealm(DynamicRealmCB callback)
    {
        // A read-only copy of the bundled "language.realm" asset, so callbacks can query it but
        // not write to it.
        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .name("language.realm")
                .assetFile("language.realm")
                .readOnly()
                .build();
        DynamicRealm realm = DynamicRealm.getInstance(realmConfig);
        try {
            callback.exec(realm);
        } finally {
            realm.close();
        }
    }

    public static void readFromJSRealm(DynamicRealmCB callback)
    {
        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .name("default.realm")
                .build();
        DynamicRealm realm = DynamicRealm.getInstance(realmConfig);
        try {
            callback.exec(realm);
        } finally {
            realm.close();
        }
    }

    @Deprecated
    public static void writeTimelineData(TimelineDataModel tsd) {
        List<TimelineDataModel> tsdList = new ArrayList<>();
        tsdList.add(tsd);
        _writeMultiple(tsdList);
    }

    @Deprecated
    public static <E extends BaseModel> void writeModels(List<E> models) {
        _writeMultiple(models);
    }

    private static <E extends BaseModel> void _writeMultiple(final List<E> models) {

        getDynamicRealm(true, new DynamicRealmCB() {
            @Override
            public void exec(DynamicRealm realm) {
                // If this instance is already in a transaction, the models join it and the commit
                // is left to its owner.
                boolean inTransaction = realm.isInTransaction();
                if(!inTransaction) {
                    realm.beginTransaction();
                }

                // Each model supplies its own wrapper class, so a single list can mix TimelineData
                // and EventType models.
                for (E model : models) {
                    _write(realm, model, model.clazz);
                }

                if(!inTransaction) {
                    realm.commitTransaction();
                }
            }
        });
    }

    /**
     * getMethod matches parameter types exactly, so the model's runtime class must equal the
     * parameter type that the wrapper's createRealmObject declares.
     */
    public static <T extends DRealmObject, E extends BaseModel> void _write(DynamicRealm realm, E model, Class<T> clazz)
    {
        // The vid is prefixed to the suffix as TimelineData names its tables: vid 7 with
        // "_TimelineData" gives "7_TimelineData". EventTypes is one table shared by all vids.
        String suffix = model.clazz == EventType.class ? model.suffix : (model.vid + model.suffix);

        try {
            Method createObj = clazz.getMethod("createRealmObject", DynamicRealm.class, model.getClass());
            createObj.invoke(null, realm, model);
        } catch (Exception e) {
            e.printStackTrace();
            // The write is retried only when the table is absent. If the table exists, for example
            // when a TimelineDataModel's fromTs is already a primary key in its table,
            // createObject throws, the stack trace is printed and that model is not written.
            if(!realm.getSchema().contains(suffix)) {
                // This runs inside the open write transaction; the schema methods detect that and
                // neither begin nor commit one.
                createSchema(model.vid, realm, clazz);
                Log.d(TAG, "schema not found for " + suffix);
                _write(realm, model, clazz);
            }
        }
    }

    @Deprecated
    public static void readWriteTimelineData(final int tenantId, final ReadCB callback) {
        // With the transaction flag set, changes the callback makes to the query results are
        // committed when it returns normally.
        _read(tenantId, TimelineData.SUFFIX, true, TimelineData.class, callback);
    }

    @Deprecated
    public static void readTimelineData(final int tenantId, final ReadCB callback) {
        _read(tenantId, TimelineData.SUFFIX, false, TimelineData.class, callback);
    }

    private static <T extends DRealmObject> void _read(final int tenantId, final String suffix, final boolean isTransactional, final Class<T> clazz, final ReadCB callback)
    {
        // Tenant 12 with "_TimelineData" gives "12_TimelineData".
        final String schemaName = tenantId + suffix;
        // A one-element array lets the anonymous callback set a flag that is read after
        // getDynamicRealm has closed the realm.
        final boolean[] attemptAgain = {false};

        getDynamicRealm(true, new DynamicRealmCB() {
            @Override
            public void exec(DynamicRealm realm) {
                // A transaction is begun only when one is asked for and none is already open on
                // this instance.
                boolean shouldIT = isTransactional && !realm.isInTransaction();
                try {
                    if (shouldIT) {
                        realm.beginTransaction();
                    }
                    RealmQuery<DynamicRealmObject> query = realm.where(schemaName);
                    callback.exec(query);
                    if (shouldIT) {
                        realm.commitTransaction();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (shouldIT) {
                        // This discards partial changes before the schema check, so createSchema
                        // below begins and commits its own transaction.
                        realm.cancelTransaction();
                    }

                    // For example, realm.where on a tenant whose table does not exist yet throws;
                    // the table is then created empty and the read runs again.
                    if (!realm.getSchema().contains(schemaName)) {
                        createSchema(tenantId, realm, clazz);
                        attemptAgain[0] = true;
                    }
                }
            }
        });

        // The retry runs outside the callback, so the first realm is already closed and the new
        // attempt opens its own.
        if(attemptAgain[0]) {
            _read(tenantId, suffix, isTransactional, clazz, callback);
        }
    }

    @Deprecated
    public static <T extends DRealmObject> void createSchema(int tenantId, DynamicRealm realm, Class<T> clazz)
    {
        try {
            // The target is a public static createSchema(int, DynamicRealm) on clazz. Failures,
            // including a missing method, are only logged, so callers find out only because the
            // table is still absent.
            Method createSchema = clazz.getMethod("createSchema", int.class, DynamicRealm.class);
            createSchema.invoke(null, tenantId, realm);
        } catch (Exception e) {
            Log.e(TAG, "createSchema: "+ tenantId, e);
        }
    }

    public static void dumpDummyEvents(final int count)
    {
        long start = System.currentTimeMillis();

        Log.d(TAG, "started dumpDummyEvents: " + System.currentTimeMillis());

        List<TimelineDataModel> allTimelineEvents = new ArrayList<>();

        Log.d(TAG, "dump done in: " + (System.currentTimeMillis() - start) + " ms");
    }

}
