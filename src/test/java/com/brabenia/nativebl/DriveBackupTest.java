package com.brabenia.nativebl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.brabenia.AvroCodec;
import com.brabenia.Backup;
import com.brabenia.JSRunner;
import com.brabenia.realm.dal.Helper;
import com.brabenia.realm.dal.models.TimelineEventsModel;
import com.brabenia.timeline.LocationHelper;
import com.gartavia.schemas.AV;
import com.gartavia.schemas.Loc_Event;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Google Drive backup and restore of the timeline, as the JS side drives it. */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    private static final String EMAIL = "rider@example.com";
    private static final long T0 = 1700000000L;
    private final List<String> js = new ArrayList<>();
    private final JSRunner runner = new JSRunner(js::add);
    private final Application app = RuntimeEnvironment.getApplication();

    private JSONArray call(String method, Object... args) throws Exception {
        js.clear();
        runner.step(new JSONObject().put("module", "NativeBL").put("method", method).put("args", new JSONArray(args)));
        for (String line : js) if (line.startsWith("{\"callback\"")) return new JSONObject(line).getJSONArray("args");
        return null;
    }

    /** The EB_MESSAGEs ({"a": action, "d": data}) that reached JS, up to the first one that is last. */
    private List<JSONObject> await(Predicate<JSONObject> last) throws Exception {
        List<JSONObject> got = new ArrayList<>();
        for (int waited = 0; waited < 20000; waited += 100) {
            runner.step(new JSONObject().put("wait", 100));
            for (String line : js) {
                JSONObject message = new JSONObject(line);
                if (!"EB_MESSAGE".equals(message.optString("event"))) continue;
                got.add(new JSONObject(message.getString("data")));
                if (last.test(got.get(got.size() - 1))) return got;
            }
            js.clear();
        }
        throw new AssertionError("JS got only " + got);
    }

    private static Predicate<JSONObject> action(String a) {
        return message -> message.optString("a").equals(a);
    }

    /** The data of the action's messages. */
    private static List<Object> data(List<JSONObject> messages, String a) {
        List<Object> data = new ArrayList<>();
        for (JSONObject message : messages) if (action(a).test(message)) data.add(message.opt("d"));
        return data;
    }

    private void writeSlot(int vid, long fromTs) throws Exception {
        AvroCodec codec = new AvroCodec();
        TimelineEventsModel tdm = new TimelineEventsModel(fromTs, 3, vid, fromTs, null, null, false, null);
        List<LocationHelper.LocationContainer> locations = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            Loc_Event loc = new Loc_Event(vid, 12.97 + 0.001 * i, 77.59, 900f, 40f, 0f, 3f, null, null, 30f,
                    true, true, true, false, fromTs + 60 * i);
            locations.add(new LocationHelper.LocationContainer(loc, codec.Encode(loc, AV.SCHEMA.A_LOC_EVT_RES_FILTER)));
        }
        LocationHelper.fillSlot(tdm, null, locations);
        Helper.writeTimelineEvent(vid, tdm);
    }

    private static long count(int vid) {
        long[] n = {0};
        Helper.readTimelineEvents(vid, query -> n[0] = query.count());
        return n[0];
    }

    /** The backup's progress, checked to stay within 0..100, ends at 100; returns what was uploaded. */
    private static JSONObject uploaded(List<JSONObject> messages) throws Exception {
        int last = -1;
        for (Object progress : data(messages, "RESTORE_PROGRESS")) {
            last = ((JSONObject) progress).getInt("percent");
            assertTrue(messages.toString(), last >= 0 && last <= 100);
        }
        assertEquals(messages.toString(), 100, last);
        return ((JSONArray) data(messages, "BACKUP_UPLOAD").get(0)).getJSONObject(0);
    }

    /**
     * Launches the app with the JS app's Realm holding the signed-in user, whose number names the
     * backup folder, and a Google account on the phone.
     */
    private Activity start() throws Exception {
        Files.write(new File(app.getFilesDir(), "default.realm").toPath(), new JSONObject("{'schemaVersion': 0, 'classes': [{'name': 'User', "
                + "'fields': [{'name': 'idx', 'type': 'int'}, {'name': 'cmob', 'type': 'string'}], 'objects': [{'idx': 5, 'cmob': '9800000001'}]}]}")
                .toString().getBytes());
        Activity activity = runner.launch(null);
        runner.step(new JSONObject("{'module': 'EventBus', 'method': 'SendToNative', 'args': ['{\"action\":\"ready\"}']}"));
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        return activity;
    }

    /** Signs in to Drive with the phone's account, picked in the account chooser. */
    private void signIn(Activity activity) throws Exception {
        runner.step(new JSONObject().put("module", "NativeBL").put("method", "loginAndAuthorise").put("args", new JSONArray().put(EMAIL)));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));
    }

    @Test
    public void timelineGoesToDriveAndComesBack() throws Exception {
        Activity activity = start();
        writeSlot(7, T0);
        writeSlot(7, T0 + 3600);
        writeSlot(8, T0 + 7200);

        // Not signed in: the upload fails and JS still hears of it (the next backup is made full
        // again), and a restore ends with nothing restored.
        call("startBackup", new JSONArray("[7, 8]"));
        assertEquals(12, uploaded(await(action("BACKUP_UPLOAD"))).getInt("eCode"));
        call("resetBackupPref", new JSONArray("[7, 8]"));
        assertEquals(0, app.getSharedPreferences("NOTIF_INFO", Context.MODE_PRIVATE).getLong("7_bkpDoneTs", -1));
        call("startRestore");
        await(action("BACKUP_RESTORE_DONE"));

        assertEquals("[[\"" + EMAIL + "\"]]", call("getGoogleAccounts").toString());
        assertEquals("[\"\",false]", call("getLastSignedInAccount").toString());
        js.clear();
        signIn(activity);
        runner.step(new JSONObject().put("wait", 10));
        assertTrue(js.toString(), js.toString().contains("\"args\":[false,\"signed in successfully\"]"));
        assertEquals("[\"" + EMAIL + "\",false]", call("getLastSignedInAccount").toString());

        // A full backup of both vehicles is uploaded to the account's drive and leaves no local file.
        File drive = new File(app.getFilesDir(), "drive/" + EMAIL);
        call("startBackup", new JSONArray("[7, 8]"));
        JSONObject first = uploaded(await(action("BACKUP_UPLOAD")));
        assertEquals(-1, first.getInt("eCode"));
        assertFalse(new File(new JSONObject(first.getString("data")).getString("filePath")).exists());
        assertEquals(2, drive.list().length);

        // The next backup in the same process holds only the newer slot, named and counted afresh.
        writeSlot(7, T0 + 10800);
        call("startBackup", new JSONArray("[7]"));
        JSONObject second = new JSONObject(uploaded(await(action("BACKUP_UPLOAD"))).getString("data"));
        assertTrue(second.getString("fileNm"), second.getString("fileNm").startsWith("backup_" + (T0 + 10800) + "_"));
        assertEquals("[{\"id\":7,\"sts\":" + (T0 + 10800) + ",\"ets\":" + (T0 + 10800 + 240) + "}]", second.getJSONArray("vehDtls").toString());
        assertEquals("[false]", call("checkUploadInProgress").toString());

        // Vehicle 8's timeline is lost; the restore brings it back and leaves vehicle 7's as it was.
        Helper.readWriteTimelineEvents(8, query -> query.findAll().deleteAllFromRealm());
        call("startRestore");
        List<JSONObject> restored = await(m -> action("RESTORE_PROGRESS").test(m) && m.optJSONObject("d").optInt("percent") == 100);
        assertTrue(restored.toString(), data(restored, "EVENT_POOL_DONE").toString()
                .contains("{\"vid\":8,\"fromTs\":" + (T0 + 7200) + ",\"toTs\":" + (T0 + 7200 + 240) + "}"));
        assertEquals(1, count(8));
        assertEquals(3, count(7));

        // The app was stopped during an upload: JS finds it and drops the file. Revoking signs out.
        File stopped = new File(app.getCacheDir(), "backup_1_2");
        Files.write(stopped.toPath(), new byte[] {1});
        app.getSharedPreferences("fileUploadPref", Context.MODE_PRIVATE).edit().putBoolean("status", true).putString("fileName", stopped.getPath()).commit();
        assertEquals("[true]", call("checkUploadInProgress").toString());
        call("resetLastBackUp");
        assertFalse(stopped.exists());
        assertEquals("[false]", call("checkUploadInProgress").toString());
        call("revokeDriveAccess");
        assertEquals("[\"\",false]", call("getLastSignedInAccount").toString());
    }

    /**
     * A backup whose file can't be written is made again whole by the next one; a restore brings
     * back the slots of every file, whichever is read first; a failed download still ends it.
     */
    @Test
    public void failedBackupIsMadeAgainAndRestoreTakesEveryFile() throws Exception {
        Activity activity = start();
        signIn(activity);
        writeSlot(7, T0);
        writeSlot(8, T0 + 10800);

        // A file where the backup folder goes (the folder is shared with the other test) makes
        // the backup fail.
        File folder = new File(Backup.getBackUpDirectoryPath(app));
        if (folder.isDirectory()) for (File file : folder.listFiles()) file.delete();
        folder.delete();
        folder.getParentFile().mkdirs();
        Files.write(folder.toPath(), new byte[0]);
        call("startBackup", new JSONArray("[7, 8]"));
        await(m -> action("RESTORE_PROGRESS").test(m) && m.optJSONObject("d").optInt("percent") == 100);
        assertEquals(0, app.getSharedPreferences("NOTIF_INFO", Context.MODE_PRIVATE).getLong("7_bkpDoneTs", 0));
        Files.delete(folder.toPath());
        call("startBackup", new JSONArray("[7, 8]"));
        assertEquals("[{\"id\":7,\"sts\":" + T0 + ",\"ets\":" + (T0 + 240) + "},{\"id\":8,\"sts\":" + (T0 + 10800) + ",\"ets\":" + (T0 + 11040) + "}]",
                new JSONObject(uploaded(await(action("BACKUP_UPLOAD"))).getString("data")).getJSONArray("vehDtls").toString());

        // The second file holds vehicle 7's newer slot and vehicle 8's older one.
        Helper.readWriteTimelineEvents(8, query -> query.findAll().deleteAllFromRealm());
        writeSlot(7, T0 + 3600);
        writeSlot(8, T0);
        call("resetBackupPref", new JSONArray("[8]"));
        call("startBackup", new JSONArray("[7, 8]"));
        assertEquals(-1, uploaded(await(action("BACKUP_UPLOAD"))).getInt("eCode"));
        for (int vid : new int[] {7, 8}) Helper.readWriteTimelineEvents(vid, query -> query.findAll().deleteAllFromRealm());
        call("startRestore");
        await(m -> action("RESTORE_PROGRESS").test(m) && m.optJSONObject("d").optInt("percent") == 100);
        assertEquals(2, count(7));
        assertEquals(2, count(8));

        File drive = new File(app.getFilesDir(), "drive/" + EMAIL);
        for (File file : drive.listFiles()) if (!file.getName().endsWith(".json")) file.delete();
        call("startRestore");
        await(action("BACKUP_RESTORE_DONE"));
    }
}
