/*
 * Shared static helpers for a React Native app. They convert between org.json values and React
 * Native bridge maps and arrays, and pack or unpack little-endian integers. Most lookups read
 * records through DynamicRealmHelper callbacks, each writing its result into a one-element array
 * that the outer method returns once the read call comes back. Labels come from a language realm
 * that falls back to the "en" table, and events go to JavaScript as JSON text. The two static
 * update fields link checkForUpdates to finishDownloadedUpdate, so checkForUpdates must have run
 * before a downloaded flexible update can be completed.
 */
package com.brabenia;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.brabenia.dynamicrealm.DynamicRealmHelper;
import com.brabenia.firebase.Crashlytics;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.gartavia.schemas.Loc_Event;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = Utils.class.getName();
    public static boolean isInBackground = true;

    /**
     * Walks every key of the JSONObject and copies it into a new bridge map, recursing into nested
     * objects and arrays so the whole tree is converted.
     */
    public static WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = new WritableNativeMap();

        // Order of keys in the result follows the JSONObject iterator; the map itself does not
        // depend on it.
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else {
                // Any type not matched above, such as a Long or JSONObject.NULL, is stored as its
                // toString text, so the JavaScript side receives a string for it.
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    /**
     * Same type dispatch as convertJsonToMap, but by index, so elements keep their order and
     * nested structures are converted recursively.
     */
    public static WritableArray convertJsonToArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = new WritableNativeArray();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(convertJsonToArray((JSONArray) value));
            } else if (value instanceof  Boolean){
                array.pushBoolean((Boolean) value);
            } else if (value instanceof  Integer){
                array.pushInt((Integer) value);
            } else if (value instanceof  Double){
                array.pushDouble((Double) value);
            } else if (value instanceof  String){
                array.pushString((String) value);
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }

    /**
     * Reverse of convertJsonToMap: builds a JSONObject from a bridge map, recursing through nested
     * maps and arrays.
     */
    public static JSONObject convertMapToJson(ReadableMap readableMap) throws JSONException {
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    // A null bridge value becomes JSONObject.NULL so the key is kept instead of
                    // being dropped.
                    object.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    object.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    // Every number is read as a double, since the bridge type Number does not say
                    // whether it was an integer.
                    object.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    object.put(key, readableMap.getString(key));
                    break;
                case Map:
                    object.put(key, convertMapToJson(readableMap.getMap(key)));
                    break;
                case Array:
                    object.put(key, convertArrayToJson(readableMap.getArray(key)));
                    break;
            }
        }
        return object;
    }

    /**
     * Builds a JSONArray from a bridge array in index order, recursing into nested maps and
     * arrays.
     */
    public static JSONArray convertArrayToJson(ReadableArray readableArray) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                // Null elements are skipped here, so the result can be shorter than the input and
                // every later element moves one place forward.
                case Null:
                    break;
                case Boolean:
                    array.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    array.put(readableArray.getDouble(i));
                    break;
                case String:
                    array.put(readableArray.getString(i));
                    break;
                case Map:
                    array.put(convertMapToJson(readableArray.getMap(i)));
                    break;
                case Array:
                    array.put(convertArrayToJson(readableArray.getArray(i)));
                    break;
            }
        }
        return array;
    }

    /**
     * Packs an int as four little-endian bytes, lowest byte first; for example 0x01020304 gives
     * {0x04, 0x03, 0x02, 0x01}. The unsigned shift keeps the sign bit out of the upper bytes.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[] {
                (byte)(value),
                (byte)(value >>> 8),
                (byte)(value >>> 16),
                (byte)(value >>> 24) };
    }

    /**
     * Returns the byte as an unsigned value from 0 to 255; for example (byte) 0xF0 gives 240
     * instead of -16.
     */
    public static int byteToIntLE(byte data) {
        return data & 0xFF;
    }

    /**
     * Reads four little-endian bytes starting at offset, so data must hold at least offset + 4
     * bytes. Bytes {0x04, 0x03, 0x02, 0x01} at offset 0 give 0x01020304.
     */
    public static int byteArrayToIntLE(byte[] data, int offset) {
        int number = 0;
        for (byte b = 0 ; b < 4; b++ ){
            // Masking with 0xFF stops a negative byte from sign-extending and setting every higher
            // bit of number before the shift.
            number |= (data[b + offset] & 0xFF) << (b * 8);
        }
        return number;
    }

    /**
     * Two little-endian bytes, low byte first; for example 0x1234 gives {0x34, 0x12}.
     */
    public static byte[] shortToByteArray(short value) {
        return new byte[] {
                (byte)(value),
                (byte)(value >>> 8)};
    }

    /**
     * data must hold exactly two bytes: more overflows the two-byte buffer on put, and fewer
     * leaves getShort without enough bytes after the flip.
     */
    public static short byteArrayToShortLE(byte[] data){
        ByteBuffer buffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data);
        buffer.flip();//need flip
        // flip sets the limit to the bytes written and moves the position back to 0, so getShort
        // reads them from the start.
        return buffer.getShort();
    }

    /**
     * Eight little-endian bytes from the buffer's backing array; for example 1L gives {1, 0, 0, 0,
     * 0, 0, 0, 0}.
     */
    public static byte[] longToByteArray(long value) {
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(value);
        return buffer.array();
    }

    /**
     * data must be exactly eight bytes, for the same buffer reasons as byteArrayToShortLE; the
     * flip moves reading back to the first byte.
     */
    public static long byteArrayToLongLE(byte[] data){
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data);
        buffer.flip();//need flip
        return buffer.getLong();
    }

    /**
     * Returns true only when the resolved Bikes row exists and its prod field equals 2; any other
     * case leaves the default false.
     */
    public static boolean checkAOCap(int vid) {
        // One-element array because the anonymous callback can write to an element of a captured
        // local but cannot reassign the local itself.
        boolean[] ret = { false };
        DynamicRealmHelper.readFromJSRealm(new DynamicRealmHelper.DynamicRealmCB() {
            @Override
            public void exec(DynamicRealm realm) {
                int vehicleId = vid;
                // vid 0 means the user's currently selected vehicle
                if (vid == 0 && realm.getSchema().contains("User")) {
                    int selVeh = 0;
                    DynamicRealmObject user = realm.where("User").findFirst();
                    if (user != null && user.hasField("selVeh")) {
                        selVeh = user.getInt("selVeh");
                    }
                    vehicleId = selVeh;
                }

                // If vid was 0 and there is no User schema, no User row, or no selVeh field,
                // vehicleId stays 0 and no Bikes lookup is made.
                if (vehicleId > 0) {
                    DynamicRealmObject bicycle = realm.where("Bikes")
                            .equalTo("idx", vehicleId).findFirst();
                    if (bicycle != null) {
                        ret[0] = bicycle.getInt("prod") == 2;
                    }
                }
            }
        });
        return ret[0];
    }

    /**
     * Returns a new array holding every element except the one at index; the input array is left
     * as it was. An index that is negative or past the end removes nothing and gives a full copy.
     */
    public static JSONArray removeAndGetNewJSONArray(JSONArray jsonArray, int index){
        JSONArray tNotificationsArray = new JSONArray();
        for(int i=0; i<jsonArray.length(); i++){
            if(i != index){
                try {
                    tNotificationsArray.put(jsonArray.get(i));
                } catch (JSONException e) {
                    Crashlytics.recordNativeException(e);
                    e.printStackTrace();
                }
            }
        }
        return tNotificationsArray;
    }

    /**
     * When an event is passed, the answer comes only from its temp value being -1 and the realm is
     * not read.
     */
    public static boolean checkBrabeniaGo(int vid, Loc_Event event) {
        boolean[] isWireless = { false };
        if (event != null) return (event.getTemp() == -1);
        DynamicRealmHelper.readFromJSRealm(new DynamicRealmHelper.DynamicRealmCB() {
            @Override
            public void exec(DynamicRealm realm) {
                try {
                    DynamicRealmObject vehicle = realm.where("Bikes")
                            .equalTo("idx", vid).findFirst();
                    // A vid with no Bikes row counts as true here.
                    if (vehicle == null) {
                        isWireless[0] = true;
                    }
                    else if (vehicle.hasField("hwtyp") && vehicle.get("hwtyp") != null) {
                        // The dynamic get returns the stored integer as a Long, hence the cast to
                        // long before comparing with 2. Rows without hwtyp, or with it null, stay
                        // false.
                        isWireless[0] = ((long) vehicle.get("hwtyp")) == 2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return isWireless[0];
    }

    /**
     * Created on the first checkForUpdates call and reused; finishDownloadedUpdate needs it to
     * complete a flexible update.
     */
    static AppUpdateManager appUpdateManager;
    /**
     * The listener now registered, kept so that a later checkForUpdates call can unregister it
     * first and only one listener stays active.
     */
    static InstallStateUpdatedListener installStateListener;
    /**
     * The manager is kept in a static field so that finishDownloadedUpdate can complete the
     * flexible update later. It is made on the first call and kept.
     */
    public static void checkForUpdates(boolean forceUpdate, Activity activity){
        if (appUpdateManager == null) appUpdateManager = AppUpdateManagerFactory.create(activity.getApplicationContext());
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        // The request code and update type both follow forceUpdate: true means an immediate
        // update, false a flexible one.
        int updateRequestCode = (forceUpdate ? Constants.APP_IMMEDIATE_UPDATE_REQ_CODE : Constants.APP_FLEXIBLE_UPDATE_REQ_CODE);
        // A fresh listener per call; once a flexible download finishes it sends an ASK_TO_RESTART
        // event with an empty payload to JavaScript, which can then call finishDownloadedUpdate.
        InstallStateUpdatedListener installStateUpdatedListener = state -> {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                try {
                    sendToJS("ASK_TO_RESTART", new JSONObject());
                } catch (JSONException e) {
                    Crashlytics.recordNativeException(e);
                    e.printStackTrace();
                }
            }
        };
        // Runs asynchronously when the Play update info arrives; when no update is available
        // nothing starts and no listener is registered.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, (forceUpdate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE), activity, updateRequestCode);
                    // Only flexible updates download in the background and report progress through
                    // the listener, so immediate updates skip registration.
                    if (!forceUpdate){
                        if (installStateListener != null) appUpdateManager.unregisterListener(installStateListener);
                        appUpdateManager.registerListener(installStateUpdatedListener);
                        installStateListener = installStateUpdatedListener;
                    }
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Installs an already downloaded flexible update; it does nothing until checkForUpdates has
     * created the manager.
     */
    public static void finishDownloadedUpdate(){
        if (appUpdateManager != null) {
            appUpdateManager.completeUpdate();
        }
    }

    /**
     * Same structure as checkBrabeniaGo: an event decides by temp being -2, otherwise the Bikes
     * row decides.
     */
    public static boolean checkBrabeniaLite(int vid, Loc_Event event) {
        boolean[] isLite = { false };
        if (event != null) return (event.getTemp() == -2);
        DynamicRealmHelper.readFromJSRealm(new DynamicRealmHelper.DynamicRealmCB() {
            @Override
            public void exec(DynamicRealm realm) {
                try {
                    DynamicRealmObject vehicle = realm.where("Bikes")
                            .equalTo("idx", vid).findFirst();
                    // A vid with no Bikes row counts as true here as well.
                    if (vehicle == null) {
                        isLite[0] = true;
                    }
                    else if (vehicle.hasField("hwtyp")) {
                        // hwtyp value 3 means true; an exception while reading is printed and
                        // leaves the result false.
                        isLite[0] = (vehicle.getInt("hwtyp") == 3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return isLite[0];
    }

    /**
     * True only when the Bikes row exists and its typ field equals 5; a missing row or field gives
     * false.
     */
    public static boolean isVehTypOther(int vid) {
        boolean[] isVehTypOther = { false };
        DynamicRealmHelper.readFromJSRealm(new DynamicRealmHelper.DynamicRealmCB() {
            @Override
            public void exec(DynamicRealm realm) {
                try {
                    DynamicRealmObject vehicle = realm.where("Bikes")
                            .equalTo("idx", vid).findFirst();
                    if (vehicle == null) return;
                    if (vehicle.hasField("typ")) {
                        isVehTypOther[0] = vehicle.getInt("typ") == 5;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return isVehTypOther[0];
    }

    /**
     * True when any FuelLogs row has idx equal to vid; nothing else in the row is checked.
     */
    public static boolean isFuelLogUpdated(int vid) {
        boolean[] isFLUpdated = { false };
        DynamicRealmHelper.readFromJSRealm(new DynamicRealmHelper.DynamicRealmCB() {
            @Override
            public void exec(DynamicRealm realm) {
                try {
                    DynamicRealmObject fuelLog = realm.where("FuelLogs")
                            .equalTo("idx", vid).findFirst();
                    if (fuelLog != null) {
                        isFLUpdated[0] = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return isFLUpdated[0];
    }
    /**
     * Returns the raw typ field of the Bikes row, or 0 when the row or the field is missing.
     */
    public static int getVehicleType(int vid) {
        int[] isVehTypOther = { 0 };
        DynamicRealmHelper.readFromJSRealm(new DynamicRealmHelper.DynamicRealmCB() {
            @Override
            public void exec(DynamicRealm realm) {
                try {
                    DynamicRealmObject vehicle = realm.where("Bikes")
                            .equalTo("idx", vid).findFirst();
                    if (vehicle == null) return;
                    if (vehicle.hasField("typ")) {
                        isVehTypOther[0] = vehicle.getInt("typ");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return isVehTypOther[0];
    }


    /**
     * Carries the parameters for getLabel and getMultipleLabel. getLabel uses key, while
     * getMultipleLabel uses keys and beginsWithKey; which fields are set depends on the
     * constructor used.
     */
    public static class LabelQuery {
        String lang;
        String key;
        ArrayList<String> props;
        String[] keys;
        String beginsWithKey;
        /**
         * The only constructor that sets props, used by getLabel to insert values into a resArr
         * label.
         */
        LabelQuery(String key, ArrayList<String> props, String lang) {
            this.lang = lang;
            // Every constructor resolves a null lang through getAppLang at construction time,
            // which reads the app realm.
            if (lang == null) {
                this.lang = getAppLang();
            }
            this.key = key;
            this.props = props;
        }
        /**
         * isBegins true stores the key as a prefix for getMultipleLabel; false stores it as the
         * exact key that getLabel needs.
         */
        public LabelQuery(String key, String lang, boolean isBegins) {
            this.lang = lang;
            if (lang == null) {
                this.lang = getAppLang();
            }
            if (isBegins) this.beginsWithKey = key;
            else this.key = key;
        }
        /**
         * Sets both an exact key list and a prefix, so getMultipleLabel runs both lookups and
         * merges them into one map.
         */
        public LabelQuery(String keyBeginsWith, String[] keys, String lang) {
            this.lang = lang;
            if (lang == null) {
                this.lang = getAppLang();
            }
            this.beginsWithKey = keyBeginsWith;
            this.keys = keys;
        }
        /**
         * Exact keys only, as used by getCalendarResources.
         */
        LabelQuery(String[] keys, String lang) {
            this.lang = lang;
            if (lang == null) {
                this.lang = getAppLang();
            }
            this.keys = keys;
        }
    }

    /**
     * Looks up one row by exact key in the table named by the language, falling back to "en".
     * Returns null when the query has no key, and an empty string when neither table has the key.
     */
    public static String getLabel(final LabelQuery query) {
        final String[] label = { "" };
        // The log suggests getMultipleLabel when a prefix was given instead of a key.
        if (query.key == null || query.key.isEmpty()) {
            Log.e(TAG, "getLabel: wrong LabelQuery instance provided"+(query.beginsWithKey == null || query.beginsWithKey.isEmpty() ? "" : ", use getMultipleLabel for beginsWith query instead"));
            return null;
        }
        DynamicRealmHelper.readFromLangRealm(new DynamicRealmHelper.DynamicRealmCB() {
            @Override
            public void exec(DynamicRealm realm) {
                // An empty language falls back to "en"; this also changes lang on the passed query
                // object.
                if (query.lang == null || query.lang.isEmpty()) query.lang = "en";
                realm.where(query.lang).equalTo("key", query.key).findFirst();
                DynamicRealmObject dro = realm.where(query.lang).equalTo("key", query.key).findFirst();
                // English is tried only when the selected language lacks the key, so "en" is never
                // queried twice.
                if (dro == null && !query.lang.equals("en")) dro = realm.where("en").equalTo("key", query.key).findFirst();
                if (dro == null) return;
                label[0] = dro.getString("res");
                // With no plain res, the label is built from resArr, with the matching entry of
                // props after each part. For example resArr ["You have", "trips"] and props ["3"]
                // give "You have 3 trips". Only the first constructor sets props; without it the
                // parts are joined alone.
                if (label[0] == null) {
                    RealmList<String> resArr = dro.getList("resArr", String.class);
                    StringBuilder labelBuilder = new StringBuilder();
                    for (int i=0; i<resArr.size(); i++) {
                        if (i > 0) labelBuilder.append(" ");
                        labelBuilder.append(resArr.get(i));
                        
                        if (query.props != null && i <= query.props.size() - 1) {
                            labelBuilder.append(" ").append(query.props.get(i));
                        }
                    }
                    label[0] = labelBuilder.toString();
                }
            }
        });
        return label[0];
    }

    /**
     * Returns a map from key to its res text, built from exact keys, a key prefix, or both.
     * Returns null when the query has neither.
     */
    public static HashMap<String, String> getMultipleLabel(final LabelQuery query) {
        boolean hasKeys = (query.keys != null && query.keys.length > 0);
        boolean hasBeginsWithKeys = (query.beginsWithKey != null && !query.beginsWithKey.isEmpty());
        if (!hasKeys && !hasBeginsWithKeys) {
            Log.e(TAG, "getMultipleLabel: wrong LabelQuery instance provided");
            return null;
        }
        HashMap<String, String> resHM = new HashMap<>();
        boolean finalHasKeys = hasKeys;
        boolean finalHasBeginsWithKeys = hasBeginsWithKeys;
        DynamicRealmHelper.readFromLangRealm(new DynamicRealmHelper.DynamicRealmCB() {
            @Override
            public void exec(DynamicRealm realm) {
                // Both language tables are loaded once; the narrower queries below filter these
                // results instead of the whole realm.
                RealmResults<DynamicRealmObject> langPack = realm.where(query.lang).findAll();
                RealmResults<DynamicRealmObject> enPack = realm.where("en").findAll();
                // Keys found in neither table are left out of the map, so callers must handle
                // missing entries. A repeated key just writes the same entry again.
                if (finalHasKeys) {
                    RealmResults<DynamicRealmObject> langResults = langPack.where().in("key", query.keys).findAll();
                    RealmResults<DynamicRealmObject> enResults = enPack.where().in("key", query.keys).findAll();
                    // For each key the selected language wins and English is used only as a
                    // fallback.
                    for (String key: query.keys) {
                        DynamicRealmObject lang_dro = langResults.where().equalTo("key", key).findFirst();
                        DynamicRealmObject en_dro = enResults.where().equalTo("key", key).findFirst();
                        if (lang_dro != null) resHM.put(lang_dro.getString("key"), lang_dro.getString("res"));
                        else if (en_dro != null) resHM.put(en_dro.getString("key"), en_dro.getString("res"));
                    }
                }
                // Every key with the prefix in either table ends up in the map. For example with
                // lang "hi" and prefix "DAY_", where hi has DAY_AB_0 and en has DAY_AB_0 and
                // DAY_AB_1, the result holds the hi text for DAY_AB_0 and the en text for
                // DAY_AB_1.
                if (finalHasBeginsWithKeys) {
                    RealmResults<DynamicRealmObject> langResults = langPack.where().beginsWith("key", query.beginsWithKey).findAll();
                    RealmResults<DynamicRealmObject> enResults = enPack.where().beginsWith("key", query.beginsWithKey).findAll();
                    // Only res is read here; unlike getLabel, resArr is not joined, so a row
                    // without res maps to null.
                    for (DynamicRealmObject lang_dro: langResults) {
                        resHM.put(lang_dro.getString("key"), lang_dro.getString("res"));
                    }
                    // fill in English entries, preferring the selected language where present
                    for (DynamicRealmObject en_dro: enResults) {
                        DynamicRealmObject lang_dro = langResults.where().equalTo("key", en_dro.getString("key")).findFirst();
                        DynamicRealmObject en_dro2 = enResults.where().equalTo("key", en_dro.getString("key")).findFirst();

                        if (lang_dro != null) resHM.put(lang_dro.getString("key"), lang_dro.getString("res"));
                        else if (en_dro2 != null) resHM.put(en_dro2.getString("key"), en_dro2.getString("res"));
                    }
                }
            }
        });
        return resHM;
    }
    /**
     * Returns the reg field of the Bikes row for vid, or an empty string when the row is missing.
     */
    static String getVehicleReg(int vid) {
        final String[] reg = { "" };
        DynamicRealmHelper.readFromJSRealm(new DynamicRealmHelper.DynamicRealmCB() {
            @Override
            public void exec(DynamicRealm realm) {
                try {
                    DynamicRealmObject vehicle = realm.where("Bikes").equalTo("idx", vid).findFirst();
                    if (vehicle == null) return;
                    reg[0] = vehicle.getString("reg");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return reg[0];
    }
    /**
     * Returns the mo field of the Bikes row for vid, or an empty string when the row is missing.
     */
    static String getVehicleMo(int vid) {
        final String[] mo = { "" };
        DynamicRealmHelper.readFromJSRealm(new DynamicRealmHelper.DynamicRealmCB() {
            @Override
            public void exec(DynamicRealm realm) {
                try {
                    DynamicRealmObject vehicle = realm.where("Bikes").equalTo("idx", vid).findFirst();
                    if (vehicle == null) return;
                    mo[0] = vehicle.getString("mo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return mo[0];
    }

    /**
     * Looks in Triggers, not Bikes: tid is matched against idx and the nm field is returned, or an
     * empty string when no row matches.
     */
    public static String getVehicleGeoTitle(int tid) {
        final String[] title = { "" };
        DynamicRealmHelper.readFromJSRealm(new DynamicRealmHelper.DynamicRealmCB() {
            @Override
            public void exec(DynamicRealm realm) {
                try {
                    DynamicRealmObject trigger = realm.where("Triggers").equalTo("idx", tid).findFirst();
                    if (trigger == null) return;
                    title[0] = trigger.getString("nm");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return title[0];
    }

    /**
     * bat must be from 0 to 6; levels 1 and 2 both give "0-20%", and 6 gives "80-100%".
     */
    public static String getBatteryLevel(int bat) {
        final String[] batLvl = {"0%", "0-20%", "0-20%", "20-40%", "40-60%", "60-80%", "80-100%"};
        return batLvl[bat];
    }

    /**
     * Returns idx of the first User row, or -1 when there is none.
     */
    static int getUserId() {
        int[] userId = { -1 };
        DynamicRealmHelper.readFromJSRealm(new DynamicRealmHelper.DynamicRealmCB() {
            @Override
            public void exec(DynamicRealm realm) {
                DynamicRealmObject user = realm.where("User").findFirst();
                if (user == null) return;
                userId[0] = user.getInt("idx");
            }
        });
        return userId[0];
    }
    /**
     * Returns cmob of the first User row, or an empty string when there is none.
     */
    static String getUserPhoneNumber() {
        String[] phNum = { "" };
        DynamicRealmHelper.readFromJSRealm(new DynamicRealmHelper.DynamicRealmCB() {
            @Override
            public void exec(DynamicRealm realm) {
                DynamicRealmObject user = realm.where("User").findFirst();
                if (user == null) return;
                phNum[0] = user.getString("cmob");
            }
        });
        return phNum[0];
    }
    /**
     * Defaults to "dark" when the KeyValue schema or the SELECTED_THEME row is missing.
     */
    static String getAppTheme() {
        String[] defTheme = { "dark" };
        DynamicRealmHelper.readFromJSRealm(new DynamicRealmHelper.DynamicRealmCB() {
            @Override
            public void exec(DynamicRealm realm) {
                if (!realm.getSchema().contains("KeyValue")) return;
                DynamicRealmObject theme = realm.where("KeyValue").equalTo("key", "SELECTED_THEME").findFirst();
                if (theme == null) return;
                // Double quotes are stripped, so a stored text of "\"light\"" becomes light.
                defTheme[0] = theme.getString("value").replace("\"", "");
            }
        });
        return defTheme[0];
    }
    /**
     * Maps the alang code of the first UserSettings row to a language code; used by LabelQuery to
     * fill a null lang.
     */
    public static String getAppLang() {
        String[] lang = {"en"};
        DynamicRealmHelper.readFromJSRealm(new DynamicRealmHelper.DynamicRealmCB() {
            @Override
            public void exec(DynamicRealm realm) {
                try {
                    DynamicRealmObject userSettings = realm.where("UserSettings").findFirst();
                    if (userSettings == null) return;
                    // Code 1 and any unlisted code give "en"; for example alang 4 gives "ta". A
                    // read error is logged and also leaves "en".
                    switch (userSettings.getInt("alang")) {
                        case 1:
                        default:
                            lang[0] = "en";
                            break;
                        case 2:
                            lang[0] = "hi";
                            break;
                        case 3:
                            lang[0] = "mr";
                            break;
                        case 4:
                            lang[0] = "ta";
                            break;
                        case 5:
                            lang[0] = "kn";
                            break;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "unable to to read language, setting default language en ", e);
                }
            }
        });
        return lang[0];
    }

    /**
     * Wraps the payload as {"a": action, "d": payload} and passes the text to Module.emitToJS. A
     * null payload or empty action sends nothing.
     */
    public static void sendToJS(String a, JSONObject d) throws JSONException {
        if (d == null || a.isEmpty()) return;
        JSONObject temp = new JSONObject();
        temp.put("a", a);
        temp.put("d", d);
        com.brabenia.eb.Module.emitToJS(temp.toString());
    }

    /**
     * Same envelope as the JSONObject overload, for array payloads.
     */
    public static void sendToJS(String a, JSONArray d) throws JSONException {
        if (d == null || a.isEmpty()) return;
        JSONObject temp = new JSONObject();
        temp.put("a", a);
        temp.put("d", d);
        com.brabenia.eb.Module.emitToJS(temp.toString());
    }

    /**
     * Sets the clock fields to zero in the Calendar's time zone, giving local midnight of the day
     * that holds ts; for example 14:30 on a day gives 00:00:00.000 of that day.
     */
    public static long getDayStartTs(long ts, Calendar c) {
        if (c == null) c = Calendar.getInstance();
        // A passed-in Calendar is changed in place; a null one is replaced by a new instance in
        // the default zone.
        c.setTime(new Date(ts));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Result holds all of a followed by all of b; neither input is changed.
     */
    public static String[] combineStringArray(String[] a, String[] b) {
        String[] combined = new String[a.length + b.length];
        System.arraycopy(a, 0, combined, 0, a.length);
        System.arraycopy(b, 0, combined, a.length, b.length);
        return combined;
    }

    /**
     * Gathers the 12 month and 7 day abbreviation keys that were asked for and fetches them in one
     * getMultipleLabel call.
     */
    public static HashMap<String, String> getCalendarResources(String lang, boolean monthsAB, boolean daysAB) {
        String[] keys = new String[] {};
        if (monthsAB) keys = combineStringArray(keys, new String[] {
                "MONTH_AB_0",
                "MONTH_AB_1",
                "MONTH_AB_2",
                "MONTH_AB_3",
                "MONTH_AB_4",
                "MONTH_AB_5",
                "MONTH_AB_6",
                "MONTH_AB_7",
                "MONTH_AB_8",
                "MONTH_AB_9",
                "MONTH_AB_10",
                "MONTH_AB_11"
        });
        if (daysAB) keys = combineStringArray(keys, new String[] {
                "DAY_AB_0",
                "DAY_AB_1",
                "DAY_AB_2",
                "DAY_AB_3",
                "DAY_AB_4",
                "DAY_AB_5",
                "DAY_AB_6"
        });
        // If both flags are false the key list is empty, so getMultipleLabel logs and returns
        // null. A null lang is resolved by the LabelQuery constructor.
        return getMultipleLabel(new LabelQuery(keys, lang));
    }
    /**
     * Builds jsonModel from the text through its one-String constructor, such as JSONObject or
     * JSONArray. Empty, null or "null" text, or a parse failure, gives the no-argument instance
     * instead.
     */
    static <T> T getJSON(Class<T> jsonModel, String jsonStr) {
        Object result = null;
        if (jsonStr == null || jsonStr.isEmpty() || jsonStr.equalsIgnoreCase("null")) {
            result =  null;
        } else {
            try {
                Constructor<T> constructor = jsonModel.getDeclaredConstructor(String.class);
                result = constructor.newInstance(jsonStr);
            } catch (Exception e) {
                Log.e(TAG, "getJSONObject for string: " + jsonStr, e);
            }
        }
        // Reached both for missing text and for a failed parse; if the no-argument constructor
        // also fails, result stays null and null is returned.
        if (result == null) {
            try {
                result = jsonModel.newInstance();
            } catch (Exception e) {
                Log.e(TAG, "getJSONObject new instance err", e);
            }
        }
        return jsonModel.cast(result);
    }

    /**
     * a and b are epoch seconds; their yyyyMMdd dates are compared in the default time zone.
     */
    public static boolean isSameDay(int a, int b) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // Multiplying by 1000L widens to long first; int arithmetic would overflow for present-day
        // second counts.
        String dayA = sdf.format(new Date(a * 1000L));
        String dayB = sdf.format(new Date(b * 1000L));
        return dayA.equals(dayB);
    }

    /**
     * labelRes 0 means the manifest label is a literal string, so nonLocalizedLabel is used
     * instead of a resource lookup.
     */
    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Appends an English ordinal suffix; for example 1 gives "1st", 22 gives "22nd", 112 gives
     * "112th" and 101 gives "101st".
     */
    public static String getOrdinal(int i) {
        String[] suffixes = new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
        // Checking i % 100 first catches 11, 12 and 13, which take "th" even though they end in 1,
        // 2 and 3.
        switch (i % 100) {
            case 11:
            case 12:
            case 13:
                return i + "th";
            default:
                return i + suffixes[i % 10];

        }
    }
}
