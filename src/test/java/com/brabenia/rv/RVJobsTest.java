/*
 * Drives the RV lists through JSRunner as the JS side would: a JS Realm file naming the vehicle is
 * written, the app launched, and an RV view with tag 2 created. Tests then call RV module methods
 * and inspect the RecyclerView found by id 2. Every line sent to JS except log lines lands in js,
 * and eb picks out the EB_MESSAGE data of one action. Rides and timeline events go straight into
 * the app's Realm, and the lists are checked after each step's 50 ms wait.
 */
package com.brabenia.rv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.JSRunner;
import com.brabenia.R;
import com.brabenia.Utils;
import com.brabenia.db.RealmHelper;
import com.brabenia.db.ServerDailyRide;
import com.brabenia.realm.dal.Helper;
import com.brabenia.realm.dal.models.TimelineEventsModel;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The RV lists as JS drives them: the daily rides list (type 1) and the notifications list (type 2). */
@RunWith(RobolectricTestRunner.class)
public class RVJobsTest {
    /**
     * The vehicle id used in the Realm file, in every stored row and in each configure call.
     */
    private static final int VID = 5;
    private static final long DAY = 1700000000L;
    /**
     * The colour map passed as themeMap; the applyTheme step later swaps its '#222222' entry for
     * white and its one false for true.
     */
    private static final String THEME = "{IconTertiary:'#111111',TextQuinary:'#222222',TextSenary:'#333333',"
            + "BackgroundSenary:'#444444',RideCount:'#555555',Primary:'#666666',isDarkTheme:false}";
    /**
     * Lines that reached JS, in arrival order, minus those starting with {"log".
     */
    private final List<String> js = new ArrayList<>();
    private JSRunner runner;
    private Activity activity;

    /**
     * The Realm file is written before launch so the JS app finds it, and ready is sent before any
     * RV call.
     */
    private void start() throws Exception {
        // The JS app's Realm knows the vehicle: a motorbike (typ 1) with a wired tracker (hwtyp 1).
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "default.realm").toPath(), ("{schemaVersion:0,"
                + "classes:[{name:'Bikes',fields:[{name:'idx',type:'int'},{name:'prod',type:'int'},{name:'typ',type:'int'},"
                + "{name:'hwtyp',type:'int'}],objects:[{idx:" + VID + ",prod:1,typ:1,hwtyp:1}]}]}").getBytes());
        runner = new JSRunner(line -> {
            if (!line.startsWith("{\"log\"")) js.add(line);
        });
        activity = runner.launch(null);
        // args are spliced verbatim into a JSON array, so the string argument carries its own
        // quotes.
        call("EventBus", "SendToNative", "'{\"action\":\"ready\"}'");
        call("RV", "initialize", "");
        // Creates the RV view; its tag 2 is also its view id, which activity.findViewById(2)
        // relies on.
        runner.step(new JSONObject("{view:'RV',tag:2}"));
    }

    /**
     * Each call is one JSON step followed by a 50 ms wait so posted work settles; for example args
     * "2,1,{...}" become args:[2,1,{...}].
     */
    private void call(String module, String method, String args) throws Exception {
        runner.step(new JSONObject("{module:'" + module + "',method:'" + method + "',args:[" + args + "]}"));
        runner.step(new JSONObject("{wait:50}"));
    }

    /** What reached JS as an EB_MESSAGE of the given action, newest last. */
    private List<JSONObject> eb(String action) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String line : js) {
            JSONObject m = new JSONObject(line);
            if (!"EB_MESSAGE".equals(m.optString("event"))) continue;
            // The data field is itself a JSON string, so it is parsed a second time before its "a"
            // is compared.
            JSONObject data = new JSONObject(m.getString("data"));
            if (action.equals(data.getString("a"))) found.add(data);
        }
        return found;
    }

    /**
     * Each ride is keyed "vid_sdt", 12345 in dst and 1800 s in dur; 12345 shows as "12.3" in the
     * distance assertion.
     */
    private static void saveRide(long sdt, String... tags) {
        ServerDailyRide ride = new ServerDailyRide();
        ride.realmSet$idx(VID + "_" + sdt);
        ride.realmSet$vid(VID);
        ride.realmSet$sdt(sdt);
        ride.realmSet$dst(12345);
        ride.realmSet$dur(1800);
        ride.realmSet$rideCount(2);
        ride.realmSet$snap(new byte[0]);
        ride.realmSet$tag(new RealmList<>(tags));
        RealmHelper.write(true, ride);
    }

    /**
     * A down and an up at the view's centre, 50 ms apart.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Each chip's text followed by '|', so two chips read "city|night|".
     */
    private static String chips(View row) {
        LinearLayout tags = row.findViewById(R.id.rideTags);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tags.getChildCount(); i++) sb.append(((TextView) tags.getChildAt(i)).getText()).append('|');
        return sb.toString();
    }

    @Test
    public void dailyRidesListBindsRidesFiltersAndAnswersTaps() throws Exception {
        start();
        saveRide(DAY, "city", "night");
        // A ride one day older with an empty tag, which the assertion below shows is not stored.
        saveRide(DAY - 86400, "", "hill");
        call("RV", "setLangRes", "1,'{days:[\"Sun\",\"Mon\",\"Tue\",\"Wed\",\"Thu\",\"Fri\",\"Sat\"],"
                + "months:[\"Jan\",\"Feb\",\"Mar\",\"Apr\",\"May\",\"Jun\",\"Jul\",\"Aug\",\"Sep\",\"Oct\",\"Nov\",\"Dec\"]}'");
        // Tag 2 and list type 1, the daily rides list.
        call("RV", "configure", "2,1,{vid:" + VID + ",themeMap:" + THEME + ",isDarkTheme:false,showFuelStats:false}");
        RecyclerView list = activity.findViewById(2);
        assertEquals(2, list.getAdapter().getItemCount());

        // Newest first; two tags show as two chips, and the empty tag is dropped from the stored list.
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(((TextView) first.findViewById(R.id.rideTitle)).getText().toString().endsWith(" Nov 2023"));
        assertEquals("12.3", ((TextView) first.findViewById(R.id.distance)).getText().toString());
        assertEquals("city|night|", chips(first));
        Realm realm = Realm.getDefaultInstance();
        assertEquals(List.of("hill"), realm.where(ServerDailyRide.class).equalTo("idx", VID + "_" + (DAY - 86400)).findFirst().realmGet$tag());

        // A new stored ride reaches the list, and JS hears the new count.
        saveRide(DAY + 86400, "night");
        call("RV", "refresh", "2");
        assertEquals(3, list.getAdapter().getItemCount());
        // The last SERVER_DAILY_RIDE_COUNT message is the newest and carries the count 3.
        assertEquals(3, eb("SERVER_DAILY_RIDE_COUNT").get(eb("SERVER_DAILY_RIDE_COUNT").size() - 1).getJSONObject("d").getInt("count"));

        // Only the rides at DAY and DAY + 86400 carry the tag night, which leaves two.
        call("RV", "applyFilters", "2,0,{tags:['night']}");
        assertEquals(2, list.getAdapter().getItemCount());
        // An empty tag list lifts the filter again.
        call("RV", "applyFilters", "2,0,{tags:[]}");
        assertEquals(3, list.getAdapter().getItemCount());

        // More days than the screen shows: the list scrolls, and scrollToTop brings the newest back.
        for (int i = 2; i < 12; i++) saveRide(DAY - 86400 * i);
        call("RV", "refresh", "2");
        // Scrolls to the oldest ride; the wait lets the layout run before reading the first
        // visible position.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        runner.step(new JSONObject("{wait:50}"));
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        call("RV", "scrollToTop", "2");
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        // The title colour that turns white below shows it follows the '#222222' entry.
        call("RV", "applyTheme", "2," + THEME.replace("#222222", "#FFFFFF").replace("false", "true"));
        // Targets the newest ride, now at position 0 after scrollToTop; the icon assertion below
        // shows the task makes topLeftIcon visible.
        call("RV", "refreshOne", "2,true,{sdt:" + (DAY + 86400) + ",task:'toggleDownloadIconVisibility'}");
        View top = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(0xFFFFFFFF, ((TextView) top.findViewById(R.id.rideTitle)).getCurrentTextColor());
        assertEquals(View.VISIBLE, top.findViewById(R.id.topLeftIcon).getVisibility());

        tap(top);
        runner.step(new JSONObject("{wait:50}"));
        // The onTapCallback is the last line to reach JS, with the ride's sdt and the action
        // rideTap.
        JSONObject tapped = new JSONObject(js.get(js.size() - 1));
        assertEquals("onTapCallback", tapped.getString("event"));
        assertEquals(DAY + 86400, tapped.getJSONObject("data").getLong("sdt"));
        assertEquals("rideTap", tapped.getJSONObject("data").getString("action"));

        // When JS drops the list, the list lets the app's Realm go.
        realm.close();
        ViewGroup root = (ViewGroup) list.getParent();
        // Removes the list from its parent at its index; the first argument is the parent's tag
        // and the other null lists leave nothing moved or added.
        call("UIManager", "manageChildren", root.getId() + ",null,null,null,null,[" + root.indexOfChild(list) + "]");
        Realm again = Realm.getDefaultInstance();
        // isClosed is only true after this close if no other instance on the thread, the list's
        // included, is still open.
        again.close();
        assertTrue(again.isClosed());
    }

    /** The screen draws a frame of the window, then the main looper runs. */
    private void draw() throws Exception {
        View decor = activity.getWindow().getDecorView();
        // A full draw pass over the window into an offscreen bitmap of its size, which layout
        // alone does not perform.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        runner.step(new JSONObject("{wait:50}"));
    }

    private void saveEvent(long fromTs, int type) {
        // Each event's from and to times are both fromTs.
        Helper.writeTimelineEvent(VID, new TimelineEventsModel(fromTs, type, VID, fromTs, null, null, false, null));
    }

    /** The time labels of the rows on screen, top down. */
    private static List<String> times(RecyclerView list) {
        // Only rows attached to the list count, top down, in layout order.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.timeLabel)).getText().toString());
        }
        return shown;
    }

    @Test
    public void notificationListShowsDaysFiltersAndFollowsDeletions() throws Exception {
        start();
        // Noon of DAY's local day: day start in milliseconds, back to seconds, plus 43200 s.
        long noon = Utils.getDayStartTs(DAY * 1000, null) / 1000 + 43200;
        // Newest first: three events today, four the day before, and a hidden type (1001).
        long[] ts = {noon, noon - 60, noon - 120, noon - 86400, noon - 86460, noon - 86520, noon - 86580};
        // Type 14 sits at indices 1, 3 and 6, the rows the type filter keeps below.
        int[] types = {3, 14, 3, 14, 3, 3, 14};
        for (int i = 0; i < ts.length; i++) saveEvent(ts[i], types[i]);
        // Placed between rows 0 and 1 in time, yet neither shown nor counted, as the 7 below
        // shows.
        saveEvent(noon - 30, 1001);
        // Tag 2 and list type 2, the notifications list; thumbColorMap gives a colour by type key.
        call("RV", "configure", "2,2,{vid:" + VID + ",thumbColorMap:{'14':'#FF0000'},"
                + "themeMap:{TextNativePrimary:'#000000',TextNativeSecondary:'#333333',Tertiary:'#EEEEEE'}}");
        RecyclerView list = activity.findViewById(2);
        draw();
        // The first count message is 7, the seven shown rows.
        assertEquals(7, eb("RECYCLER_NOTIF_COUNT").get(0).getJSONObject("d").getInt("count"));
        // Formatted with the default locale, the same way the rows' time labels read.
        SimpleDateFormat time = new SimpleDateFormat("h:mm:ss a");
        List<String> all = new ArrayList<>();
        for (long t : ts) all.add(time.format(new Date(t * 1000)));
        assertEquals(all, times(list));
        assertEquals("Vibration", ((TextView) list.getChildAt(1).findViewById(R.id.notifTypeLabel)).getText().toString());
        // Each day's first row carries the day header, and the list's parent shows the top day's one.
        String today = new SimpleDateFormat("d MMM EEE", Locale.ENGLISH).format(new Date(noon * 1000));
        for (int i = 0; i < 7; i++) {
            // Only rows 0 and 3, the first of each day, show the header.
            assertEquals(i == 0 || i == 3 ? View.VISIBLE : View.GONE, list.getChildAt(i).findViewById(R.id.headerText).getVisibility());
        }
        View sticky = ((ViewGroup) list.getParent()).getChildAt(1);
        assertEquals(today, ((TextView) sticky.findViewById(R.id.headerText)).getText().toString());

        // Only the type 14 rows stay: indices 1, 3 and 6.
        call("RV", "applyFilters", "2,0,{notifTypes:[14]}");
        assertEquals(List.of(all.get(1), all.get(3), all.get(6)), times(list));
        // From ts[5] to ts[1] inclusive; type 3 rows return, so this range replaces the earlier
        // type filter.
        call("RV", "applyFilters", "2,0,{range:{from:" + (noon - 86520) + ",to:" + (noon - 60) + "}}");
        assertEquals(all.subList(1, 6), times(list));
        call("RV", "applyFilters", "2,0,{notifTypes:[],range:{from:0}}");
        // The fourth count message, after the start and three filters, covers all seven rows
        // again.
        assertEquals(7, eb("RECYCLER_NOTIF_COUNT").get(3).getJSONObject("d").getInt("count"));

        // Deleting rows 1, 2 and 4 at once leaves rows 0, 3, 5 and 6 on screen.
        Helper.readWriteTimelineEvents(VID, query -> query.equalTo("fromTs", ts[1]).or().equalTo("fromTs", ts[2]).or().equalTo("fromTs", ts[4]).findAll().deleteAllFromRealm());
        runner.step(new JSONObject("{wait:50}"));
        assertEquals(List.of(all.get(0), all.get(3), all.get(5), all.get(6)), times(list));
        // One count for the start, each filter and the deletion: replaced results no longer notify.
        assertEquals(5, eb("RECYCLER_NOTIF_COUNT").size());
        assertEquals(4, eb("RECYCLER_NOTIF_COUNT").get(4).getJSONObject("d").getInt("count"));
        // Deleting a day's first row gives its day header to the row below.
        Helper.readWriteTimelineEvents(VID, query -> query.equalTo("fromTs", ts[3]).findAll().deleteAllFromRealm());
        runner.step(new JSONObject("{wait:50}"));
        // Removes ts[3], the first row of the older day, leaving ts[5] as its first row.
        assertEquals(List.of(all.get(0), all.get(5), all.get(6)), times(list));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.headerText).getVisibility());
    }
}
