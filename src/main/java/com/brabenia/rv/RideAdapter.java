/*
 * Shows a vehicle's stored daily ride summaries as cards in a RecyclerView, newest start time
 * first, and reports taps and ride counts back to the JavaScript side. The constructor reads the
 * settings and runs the query for the vehicle id. onCreateViewHolder caches fonts and drawables in
 * adapter fields before building each RideHolder, whose constructor reads them. setResource must
 * fill the static strings before any card is bound. A change listener registered on attach turns
 * collection change sets into item notifications; applyFilters swaps the results and moves that
 * listener. updateSingleItem stores per-position task state that is applied to the top-left icon
 * on every bind and attach.
 */
package com.brabenia.rv;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.R;
import com.brabenia.Utils;
import com.brabenia.db.ServerDailyRide;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the click listener for three views in every card; the action stored in each
 * view's ClickData tells the taps apart.
 */
public class RideAdapter extends Abstract.RefreshableAdapter<RideAdapter.RideHolder> implements View.OnClickListener {

    private static final String TAG = RideAdapter.class.getName();

    /**
     * Replaced on every onCreateViewHolder with the RecyclerView parent; bind uses its context to
     * build tag chips, so binding needs at least one created holder first.
     */
    private ViewGroup rootView = null;

    private Abstract.EventDispatcher ed;
    /**
     * border_drawable is fetched again for every tag chip in bind and holds only the latest one.
     */
    private Drawable border_drawable, border_drawable_2, border_drawable_3;

    /**
     * Static, so every adapter instance shares the values; all are filled by setResource.
     */
    private static String todayRes;
    private static String kmRes;
    private static String updateFuelRes;
    private static String hrsRes;
    private static String minRes;
    private static String secRes;
    private static String currencyRes;
    private static String litresRes;
    private static String topRightIconRes;
    private static String topLeftIconRes;
    private static String rideIconRes;
    /**
     * weekRes is indexed by Calendar.DAY_OF_WEEK minus one (Sunday gives 0) and monthRes by the
     * zero-based Calendar.MONTH; both are read on every bind.
     */
    private static JSONArray weekRes, monthRes;
    private static JSONObject pubTransTypes;
    private static String cycleIcon;

    /**
     * Vehicle id that restricts both the initial query and every filtered query.
     */
    private final int vid;
    /**
     * Opened in the constructor on the calling thread, used for the tag clean-up writes in bind,
     * and closed on detach.
     */
    private final Realm realm;
    private final boolean showFuelStats;
    /**
     * Picks the dark or light header and footer drawables in bind; applyTheme updates it.
     */
    private boolean isDarkTheme;
    private boolean isFreeVehicle = false;
    /**
     * When set, the ride-count container is hidden and a positive stored avs replaces the computed
     * speed.
     */
    private boolean isBrabeniaGo = false;

    private static String tag;

    /**
     * Screen width in pixels, set on each holder creation; height is half of it, so 1080 gives
     * 540, and it caps the map image height.
     */
    private int width;
    private int height;

    /**
     * Holds colour strings under names such as TextQuinary and Primary, each passed through
     * Color.parseColor during bind.
     */
    private ReadableMap themeMap;
    /**
     * Live query results that bind reads by position; applyFilters can replace them with a
     * filtered query.
     */
    private RealmResults<ServerDailyRide> dailyRides;
    /**
     * Null until the adapter is attached and again after detach; applyFilters moves it to new
     * results only while it is non-null.
     */
    private OrderedRealmCollectionChangeListener<RealmResults<ServerDailyRide>> changeListener;
    private final SimpleDateFormat formatter = new SimpleDateFormat("d");

    /**
     * settingsMap must hold vid, themeMap, isDarkTheme and showFuelStats. The query runs here, so
     * getItemCount works before the adapter is attached.
     */
    RideAdapter(ReadableMap settingsMap) {
        vid = settingsMap.getInt("vid");
        themeMap = settingsMap.getMap("themeMap");
        isDarkTheme = settingsMap.getBoolean("isDarkTheme");
        showFuelStats = settingsMap.getBoolean("showFuelStats");
        isFreeVehicle = Utils.checkAOCap(vid);
        isBrabeniaGo = Utils.checkBrabeniaGo(vid, null);
        realm = Realm.getDefaultInstance();
        fetchRides();
    }

    /**
     * Holds the views of one card. Fonts, icon glyphs and click tags are set once here, so bind
     * only has to write per-ride values.
     */
    class RideHolder extends RecyclerView.ViewHolder {

        final View container, rcCont, dailyRideHeader, statsBg;
        final TextView topRightIcon, topLeftIcon, rideIcon, rideCount, rideTitle, distance, distanceUnit, distanceLabel,
                durationVal1, durationUnit1, durationVal2, durationUnit2, durationLabel, speed, speedUnit, speedLabel;
        ImageView mapImg;
        final LinearLayout rideTags;
        /**
         * Adapter position of the last bind; updateLeftIconInHolder uses it as the key into
         * taskList.
         */
        int position;

        RideHolder(View view) {

            super(view);

            view.setElevation(8.0f);

            this.container = view;
            this.rcCont = view.findViewById(R.id.rcCont);
            this.mapImg = view.findViewById(R.id.mapImg);
            this.rideIcon = view.findViewById(R.id.rideIcon);
            this.rideCount = view.findViewById(R.id.rideCount);
            this.topRightIcon = view.findViewById(R.id.topRightIcon);
            this.topLeftIcon = view.findViewById(R.id.topLeftIcon);
            this.dailyRideHeader = view.findViewById(R.id.dailyRideHeader);
            this.statsBg = view.findViewById(R.id.statsBg);
            this.rideTitle = view.findViewById(R.id.rideTitle);
            this.rideTags = view.findViewById(R.id.rideTags);
            this.distance = view.findViewById(R.id.distance);
            this.distanceUnit = view.findViewById(R.id.distanceUnit);
            this.distanceLabel = view.findViewById(R.id.distanceLabel);
            this.durationVal1 = view.findViewById(R.id.durationVal1);
            this.durationUnit1 = view.findViewById(R.id.durationUnit1);
            this.durationVal2 = view.findViewById(R.id.durationVal2);
            this.durationUnit2 = view.findViewById(R.id.durationUnit2);
            this.durationLabel = view.findViewById(R.id.durationLabel);
            this.speed = view.findViewById(R.id.speed);
            this.speedUnit = view.findViewById(R.id.speedUnit);
            this.speedLabel = view.findViewById(R.id.speedLabel);

            // These typeface fields belong to the adapter and are loaded in onCreateViewHolder
            // before this constructor runs.
            distance.setTypeface(custom_font_bold);
            durationVal1.setTypeface(custom_font_bold);
            durationVal2.setTypeface(custom_font_bold);
            speed.setTypeface(custom_font_bold);

            distanceLabel.setTypeface(custom_font_semibold);
            distanceUnit.setTypeface(custom_font_semibold);
            durationUnit1.setTypeface(custom_font_semibold);
            durationUnit2.setTypeface(custom_font_semibold);
            durationLabel.setTypeface(custom_font_semibold);
            speedUnit.setTypeface(custom_font_semibold);
            speedLabel.setTypeface(custom_font_semibold);

            topRightIcon.setTypeface(icon_font);
            topRightIcon.setText(topRightIconRes);
            topLeftIcon.setTypeface(icon_font);
            topLeftIcon.setText(topLeftIconRes);
            // Starts hidden; only updateLeftIconInHolder makes it visible.
            topLeftIcon.setVisibility(View.INVISIBLE);
            rideIcon.setTypeface(icon_font);
            rideIcon.setText(rideIconRes);
            rideCount.setTypeface(custom_font_bold);

            rideTitle.setTypeface(custom_font_bold_italic);

            // Each ClickData is created once per holder and reused; bind overwrites its sdt so a
            // tap reports the ride currently shown.
            view.setTag(new ClickData("rideTap"));
            topRightIcon.setTag(new ClickData("topRightIcon"));
            rcCont.setTag(new ClickData("viewRides"));

            view.setOnClickListener(RideAdapter.this);
            topRightIcon.setOnClickListener(RideAdapter.this);
            rcCont.setOnClickListener(RideAdapter.this);

        }
    }

    /**
     * Loaded lazily in onCreateViewHolder, at most once per adapter.
     */
    private Typeface custom_font = null;
    private Typeface icon_font = null;
    private Typeface custom_font_semibold = null;
    private Typeface custom_font_bold = null;
    private Typeface custom_font_bold_italic = null;

    /**
     * Task state keyed by the adapter position found when updateSingleItem ran; the keys are not
     * shifted when rows are inserted or removed.
     */
    private SparseArray<TaskInfo> taskList = new SparseArray<>();

    /**
     * One icon task for one position: the task name, and whether the icon should show.
     */
    class TaskInfo {

        int position = -1;
        String task = "";
        Boolean visible = false;

        /**
         * True only in the default or cleared state, which updateLeftIconInHolder ignores.
         */
        boolean isEmpty() {
            return position == -1 && task.equals("") && !visible;
        }

        void clear() {
            position = -1;
            task = "";
            visible = false;
        }

    }

    /**
     * Each is loaded once and then shared by every holder; bind picks a pair by isDarkTheme.
     */
    private Drawable light_header, light_footer, dark_header, dark_footer;

    @NonNull
    @Override
    public RideHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        rootView = parent;

        Context context = parent.getContext();

        // The null checks keep asset loading to the first holder, although this method runs for
        // every new holder.
        if(custom_font == null) custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/NunitoSans-regular.ttf");
        if(custom_font_bold == null) custom_font_bold = Typeface.createFromAsset(context.getAssets(), "fonts/NunitoSans-bold.ttf");
        if(custom_font_semibold == null) custom_font_semibold = Typeface.createFromAsset(context.getAssets(), "fonts/NunitoSans-semiBold.ttf");
        if(custom_font_bold_italic == null) custom_font_bold_italic = Typeface.createFromAsset(context.getAssets(), "fonts/NunitoSans-boldItalic.ttf");
        if (icon_font == null) icon_font = Typeface.createFromAsset(context.getAssets(), "fonts/fontello.ttf");

        if(light_header == null) light_header = context.getDrawable(R.drawable.dailyride_header_light);
        if(light_footer == null) light_footer = context.getDrawable(R.drawable.dailyride_footer_light);

        if(dark_header == null) dark_header = context.getDrawable(R.drawable.dailyride_header_dark);
        if(dark_footer == null) dark_footer = context.getDrawable(R.drawable.dailyride_footer_dark);

        width = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        height = width / 2;

        View view = LayoutInflater.from(context)
                .inflate(R.layout.dailyride, parent, false);


        return new RideHolder(view);

    }

    /**
     * Reapplies the stored icon state whenever a holder comes back on screen, in addition to the
     * call at the end of every bind.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RideHolder holder) {
        updateLeftIconInHolder(holder);
    }

    @Override
    public void onBindViewHolder(@NonNull RideHolder holder, int position) {

        // Position indexes the current results, sorted by sdt from newest to oldest.
        ServerDailyRide sdr = dailyRides.get(position);

        holder.position = position;
        // sdt holds seconds since the epoch, so it is multiplied by 1000 for milliseconds; the
        // calendar uses the default time zone.
        Date date = new Date(sdr.realmGet$sdt() * 1000L);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        final Drawable dailyRideHeader = isDarkTheme ? dark_header : light_header;
        final Drawable footer = isDarkTheme ? dark_footer : light_footer;

        holder.dailyRideHeader.setBackground(dailyRideHeader);
        holder.statsBg.setBackground(footer);

        // DAY_OF_WEEK runs 1 to 7, so Wednesday (4) reads index 3; optString returns an empty
        // string for a missing index.
        String weekDay = weekRes.optString(cal.get(Calendar.DAY_OF_WEEK) - 1);
        int dayNumber = cal.get(Calendar.DAY_OF_MONTH);
        String monthName = monthRes.optString(cal.get(Calendar.MONTH));
        String year = String.valueOf(cal.get(Calendar.YEAR));

        // All three tags get the same ride start time, so every tap on this card reports the same
        // ride.
        ClickData containerClickData = ((ClickData) holder.container.getTag());
        containerClickData.sdt = sdr.realmGet$sdt();

        ClickData calIconClickData = ((ClickData) holder.topRightIcon.getTag());
        calIconClickData.sdt = sdr.realmGet$sdt();

        ClickData rcCountData = ((ClickData) holder.rcCont.getTag());
        rcCountData.sdt = sdr.realmGet$sdt();

        holder.topRightIcon.setTextColor(Color.parseColor(themeMap.getString("IconTertiary")));

        // Built as the weekday, a comma, the ordinal of the day, then month name and year, and
        // shown only when the ride is not from today.
        String formattedDate = weekDay + ", " + Utils.getOrdinal(dayNumber) + " " + monthName + " " + year;

        // Today's card shows the todayRes text and hides the top-right icon.
        if (DateUtils.isToday(sdr.realmGet$sdt() * 1000L)) {
            holder.topRightIcon.setVisibility(View.GONE);
            holder.rideTitle.setText(todayRes);
        } else {
            holder.topRightIcon.setVisibility(View.VISIBLE);
            holder.rideTitle.setText(formattedDate);
        }

        holder.rideTitle.setTextColor(Color.parseColor(themeMap.getString("TextQuinary")));

        // dst is divided by 1000 and floored to two decimals, then rounded to one by the format:
        // 12399 gives 12.39 and then "12.4". Zero skips the arithmetic and shows "0.0".
        double convDist = sdr.realmGet$dst();
        if (convDist != 0)
            convDist = Math.floor((convDist / (double) 1000) * 100) / 100;


        // String.format uses the default locale, so the decimal separator can be a comma.
        String formattedDist = String.format("%.01f", convDist);

        holder.distance.setText(formattedDist);
        holder.distance.setTextColor(Color.parseColor(themeMap.getString("TextQuinary")));
        holder.distanceUnit.setTextColor(Color.parseColor(themeMap.getString("TextQuinary")));
        holder.distanceLabel.setTextColor(Color.parseColor(themeMap.getString("TextSenary")));

        // Multiplying by 3.6 (3600 / 1000) turns the per-second rate dst over dur into thousands
        // per hour, so 10000 over 1800 gives 20.0. Double division by zero does not throw; unless a
        // stored avs is used, the result is replaced with "0" below.
        double speed_ = sdr.realmGet$dst() / (double) sdr.realmGet$dur() * 3.6;
        // When isBrabeniaGo is set, a positive stored avs replaces the computed speed.
        if (isBrabeniaGo && sdr.realmGet$avs() > 0) speed_ = sdr.realmGet$avs();

        String formattedSpeed = String.format("%.01f", speed_);

        // The condition mirrors the override test, so a positive stored avs is still shown when
        // dst or dur is zero.
        if ((sdr.realmGet$dst() == 0 || sdr.realmGet$dur() == 0) && !(isBrabeniaGo && sdr.realmGet$avs() > 0)) {
            formattedSpeed = "0";
        }

        // Holders are recycled, so the chips from the previous ride are removed before new ones
        // are added.
        holder.rideTags.removeAllViews();

        int rideTagsCount = 0;

        // Empty tag strings are removed from the ride's stored tag list during the loop, each in a
        // write transaction. After a removal the next tag slides into the same index, so the
        // counter only advances for kept tags. A null tag is kept and counted.
        while (rideTagsCount < sdr.realmGet$tag().size()) {

            String rideTag = sdr.realmGet$tag().get(rideTagsCount);

            if (rideTag != null && rideTag.isEmpty()) {
                // The removal is stored with the ride, so later binds do not find the empty tag
                // again.
                realm.beginTransaction();
                sdr.realmGet$tag().remove(rideTagsCount);
                realm.commitTransaction();
                continue;
            } else {
                rideTagsCount++;
            }

            // Tinted with BackgroundSenary through an SRC_IN filter, which recolours the border
            // shape while keeping its outline.
            border_drawable = rootView.getContext().getDrawable(R.drawable.button_border);

            border_drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(themeMap.getString("BackgroundSenary")), PorterDuff.Mode.SRC_IN));

            TextView btn = new TextView(rootView.getContext());

            // At most two chips are added. When the counter reaches 2 and more tags follow, the
            // second chip's text becomes the number of remaining tags: with five tags the row
            // shows the first tag and "+3", and with exactly two it shows both tags.
            if (rideTagsCount == 2 && sdr.realmGet$tag().size() > 2) {
                rideTag = "+" + (sdr.realmGet$tag().size() - 2);
            }

            btn.setText(rideTag);
            btn.setTextColor(Color.parseColor(themeMap.getString("TextQuinary")));
            btn.setTextSize(10f);
            btn.setBackground(border_drawable);
            btn.setPadding(18, 8, 18, 6);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            lp.setMargins(0, 10, 20, 10);
            btn.setLayoutParams(lp);

            holder.rideTags.addView(btn);

            // Stops after the second chip; any further tags are only counted in the "+n" label.
            if (rideTagsCount == 2)
                break;

        }

        holder.speed.setText(formattedSpeed);
        holder.speed.setTextColor(Color.parseColor(themeMap.getString("TextQuinary")));
        holder.speedUnit.setTextColor(Color.parseColor(themeMap.getString("TextQuinary")));
        holder.speedLabel.setTextColor(Color.parseColor(themeMap.getString("TextSenary")));

        //displayed duration is capped at 24h
        int duration = sdr.realmGet$dur() <= 86400 ? sdr.realmGet$dur() : 86400;

        // 3725 seconds gives "01", "02", "05" and shows 01h 02m; 125 gives hour "00" and shows 02m
        // 05s; the 86400 cap shows 24h 00m.
        HashMap<String, String> durationData = secondsToHms(duration);

        String durationHour = durationData.get("h");
        String durationMinute = durationData.get("m");
        String durationSecond = durationData.get("s");

        if (durationHour.equals("00")) {

            holder.durationVal1.setText(durationMinute);
            holder.durationUnit1.setText("m");
            holder.durationVal2.setText("  " + durationSecond);
            holder.durationUnit2.setText("s");

        } else {

            holder.durationVal1.setText(durationHour);
            holder.durationUnit1.setText("h");
            holder.durationVal2.setText("  " + durationMinute);
            holder.durationUnit2.setText("m");

        }

        holder.durationVal1.setTextColor(Color.parseColor(themeMap.getString("TextQuinary")));
        holder.durationUnit1.setTextColor(Color.parseColor(themeMap.getString("TextQuinary")));
        holder.durationVal2.setTextColor(Color.parseColor(themeMap.getString("TextQuinary")));
        holder.durationUnit2.setTextColor(Color.parseColor(themeMap.getString("TextQuinary")));
        holder.durationLabel.setTextColor(Color.parseColor(themeMap.getString("TextSenary")));

        // Reset to visible on every bind because a recycled holder may have been hidden for
        // another row.
        holder.rcCont.setVisibility(View.VISIBLE);

        holder.rcCont.getBackground().setTint(Color.parseColor(themeMap.getString("RideCount")));

        // rcCont is made visible first and hidden only when isBrabeniaGo is set.
        if (isBrabeniaGo)
            holder.rcCont.setVisibility(View.GONE);

        Utils.isVehTypOther(vid);

        // A positive count is shown in the Primary colour; otherwise the text is just a space.
        if (sdr.realmGet$rideCount() > 0) {

            holder.rideCount.setText(sdr.realmGet$rideCount() + " ");
            holder.rideCount.setTextColor(Color.parseColor(themeMap.getString("Primary")));
            holder.rideIcon.setTextColor(Color.parseColor(themeMap.getString("Primary")));

        } else {
            holder.rideCount.setText(" ");
        }

        // The stored snap bytes are decoded on every bind; decodeByteArray returns null when the
        // bytes are not an image, leaving the image empty.
        holder.mapImg.setImageBitmap(BitmapFactory.decodeByteArray(sdr.realmGet$snap(), 0, sdr.realmGet$snap().length));
        holder.mapImg.setMaxHeight(height);
        holder.mapImg.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Runs last so the stored task state decides the top-left icon, whatever state the
        // recycled holder had.
        this.updateLeftIconInHolder(holder);

    }

    /**
     * Three outcomes: a visible download task shows the icon and starts the rotation; a hidden
     * task stops and hides it, then deletes the entry so it is handled once; no entry just hides
     * the icon.
     */
    private void updateLeftIconInHolder(@NonNull RideHolder holder) {
        //set task info left icon visibility
        if (taskList.size() != 0 && taskList.indexOfKey(holder.position) >= 0) {

            TaskInfo lastTaskInfo = taskList.get(holder.position);

            // An empty entry leaves the icon exactly as it is.
            if (lastTaskInfo.isEmpty()) return;

            // Any other task name also leaves the icon untouched.
            if (lastTaskInfo.position == holder.position && lastTaskInfo.task.equals("toggleDownloadIconVisibility")) {

                if (lastTaskInfo.visible) {

                    holder.topLeftIcon.setVisibility(View.VISIBLE);

                    Animation rotation = AnimationUtils.loadAnimation(holder.topLeftIcon.getContext(), R.anim.rotate_clockwise);

                    rotation.reset();
                    // Fill-after keeps the animation's end transform after it finishes instead of
                    // snapping back.
                    rotation.setFillAfter(true);

                    // Clearing first means a rebind restarts the rotation rather than stacking a
                    // second one.
                    holder.topLeftIcon.clearAnimation();
                    holder.topLeftIcon.startAnimation(rotation);

                } else {

                    holder.topLeftIcon.clearAnimation();
                    holder.topLeftIcon.setVisibility(View.INVISIBLE);

                    lastTaskInfo.clear();
                    taskList.remove(holder.position);

                }
            }
        } else {

            holder.topLeftIcon.clearAnimation();
            holder.topLeftIcon.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Integer division already rounds down for non-negative input, so 3725 gives 1 hour, 2 minutes
     * and 5 seconds. Values under 10 get a leading zero; larger hours keep all their digits.
     */
    private HashMap<String, String> secondsToHms(int d) {

        String h, m, s;

        int hours = (int) Math.floor(d / 3600);
        int minutes = (int) Math.floor(((d % 3600) / 60));
        int seconds = (int) Math.floor(((d % 3600) % 60));

        h = (hours < 10 ? "0" + hours : "" + hours);
        m = (minutes < 10 ? "0" + minutes : "" + minutes);
        s = (seconds < 10 ? "0" + seconds : "" + seconds);

        HashMap<String, String> hmap = new HashMap<>();
        hmap.put("h", h);
        hmap.put("m", m);
        hmap.put("s", s);

        return hmap;
    }

    /**
     * Every stored ride of this vehicle, newest start time first; the results are live and update
     * as data changes.
     */
    private void fetchRides() {
        dailyRides = realm.where(ServerDailyRide.class)
                .equalTo("vid", vid)
                .sort("sdt", Sort.DESCENDING)
                .findAll();

    }

    /**
     * Static and shared by all instances; optString gives an empty string and optJSONArray or
     * optJSONObject give null for a missing key.
     */
    static void setResource(JSONObject data) {
        weekRes = data.optJSONArray("days");
        monthRes = data.optJSONArray("months");
        todayRes = data.optString("today");
        kmRes = data.optString("km");
        updateFuelRes = data.optString("updateFuel");
        hrsRes = data.optString("hrs");
        minRes = data.optString("min");
        secRes = data.optString("sec");
        currencyRes = data.optString("currency");
        litresRes = data.optString("litres");
        topRightIconRes = data.optString("topRightIcon");
        topLeftIconRes = data.optString("topLeftIcon");
        rideIconRes = data.optString("rideIcon");
        pubTransTypes = data.optJSONObject("pubTransTypes");
        cycleIcon = data.optString("cycleIcon");
    }

    /**
     * Nothing to do here; the live results and the change listener keep the rows current.
     */
    @Override
    public void refresh() {}

    @Override
    public int getItemCount() {
        return dailyRides.size();
    }

    /**
     * Finds the row whose start time equals the map's sdt by a linear scan, stores the task under
     * that position, replacing any earlier entry, and rebinds that row so updateLeftIconInHolder
     * applies it. Missing keys or no matching ride make it return without change.
     */
    @Override
    public void updateSingleItem(Boolean visible, ReadableMap map) {

        if (!map.hasKey("sdt") || !map.hasKey("task")) {
            return;
        }

        // sdt is read as an int and compared with the ride's long sdt by numeric promotion.
        int position = -1, sdt = map.getInt("sdt");

        for (int i = 0; i < dailyRides.size(); i++) {

            ServerDailyRide sr = dailyRides.get(i);

            if (sr != null && sr.realmGet$sdt() == sdt) {
                position = i;
                break;
            }
        }

        if (position == -1) return;

        TaskInfo lastTaskInfo = new TaskInfo();
        lastTaskInfo.position = position;
        lastTaskInfo.task = map.getString("task");
        lastTaskInfo.visible = visible;

        //store task info by item position
        taskList.put(position, lastTaskInfo);

        //update left icon in holder
        notifyItemChanged(position);
    }

    /**
     * Acts only when the map has a "tags" key. The listener is taken off the old results and added
     * to the new ones, so only the rows on screen produce notifications.
     */
    @Override
    public void applyFilters(ReadableMap filters) {

        if (filters.hasKey("tags")) {

            if (changeListener != null) dailyRides.removeChangeListener(changeListener);

            ReadableArray tags = filters.getArray("tags");

            // A null or empty tag array falls through to the unfiltered query.
            if (tags != null && tags.size() != 0) {

                List<String> tagList = new ArrayList<>();

                for (int j = 0; j < tags.size(); j++) {
                    tagList.add(tags.getString(j));
                }

                String[] ori = tagList.toArray(new String[0]);

                // The query is vid AND (contains tag one OR contains tag two ...); tags "a" and
                // "b" keep this vehicle's rides holding either one.
                RealmQuery<ServerDailyRide> query = realm.where(ServerDailyRide.class)
                        .equalTo("vid", vid);

                if (ori.length > 0) {

                    query = query.and()
                            .beginGroup();

                    for (int k = 0; k < ori.length; k++) {

                        if (k > 0) {
                            query = query.or();
                        }

                        query = query.contains("tag", ori[k]);

                    }

                    query = query.endGroup();
                }

                dailyRides = query
                        .sort("sdt", Sort.DESCENDING)
                        .findAll();

                // The results object was replaced, so the whole list is refreshed rather than
                // single rows.
                notifyDataSetChanged();

            } else {

                fetchRides();

                notifyDataSetChanged();

            }

            if (changeListener != null) dailyRides.addChangeListener(changeListener);

        }

    }

    /**
     * Stores the new theme and rebinds only the rows on screen; rows off screen pick up the new
     * colours when they are next bound.
     */
    @Override
    public void applyTheme(ReadableMap map, @NonNull LinearLayoutManager layoutManager) {

        themeMap = map;
        isDarkTheme = themeMap.getBoolean("isDarkTheme");

        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int lastPosition = layoutManager.findLastVisibleItemPosition();

        for (int i = firstPosition; i <= lastPosition; i++) {
            notifyItemChanged(i);
        }

    }

    /**
     * The listener is created here and added to whichever results are current, so notifications
     * begin only once a RecyclerView is attached.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        changeListener = new OrderedRealmCollectionChangeListener<RealmResults<ServerDailyRide>>() {
            @Override
            public void onChange(RealmResults<ServerDailyRide> collection, OrderedCollectionChangeSet changeSet) {

                // The first callback carries no ranges, so the whole list is refreshed.
                if (changeSet.getState() == OrderedCollectionChangeSet.State.INITIAL) {
                    notifyDataSetChanged();
                } else {

                    OrderedCollectionChangeSet.Range[] deletions = changeSet.getDeletionRanges();

                    // Deletion ranges refer to the old order, so removing from the last range back
                    // keeps earlier indices valid.
                    for (int i = deletions.length - 1; i >= 0; i--) {
                        OrderedCollectionChangeSet.Range range = deletions[i];

                        notifyItemRangeRemoved(range.startIndex, range.length);
                    }

                    OrderedCollectionChangeSet.Range[] insertions = changeSet.getInsertionRanges();

                    // Insertion and change ranges refer to the new order and are applied after the
                    // deletions.
                    for (OrderedCollectionChangeSet.Range range : insertions) {

                        notifyItemRangeInserted(range.startIndex, range.length);

                    }

                    OrderedCollectionChangeSet.Range[] modifications = changeSet.getChangeRanges();

                    for (OrderedCollectionChangeSet.Range range : modifications) {

                        notifyItemRangeChanged(range.startIndex, range.length);

                    }

                    try {

                        // After each non-initial change the current row count is sent as a JSON
                        // object under "count"; any failure is only logged.
                        Utils.sendToJS("SERVER_DAILY_RIDE_COUNT", new JSONObject().put("count", dailyRides.size()));

                    } catch (Exception e){
                        Log.e(TAG, "Exception in " + e);
                    }

                }

            }
        };
        dailyRides.addChangeListener(changeListener);

    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Pairs with the listener added on attach, so the results stop notifying a detached
        // adapter. The adapter is not attached again, so its Realm instance goes too.
        dailyRides.removeAllChangeListeners();
        // Cleared so a later applyFilters does not add the listener back to the new results.
        changeListener = null;
        realm.close();
    }

    /**
     * Must be set before the first tap, since onClick sends every event through it.
     */
    @Override
    public void setDispatcher(Abstract.EventDispatcher ed) {
        this.ed = ed;
    }

    /**
     * Sends the tapped ride's sdt as a double together with the view's action ("rideTap",
     * "topRightIcon" or "viewRides") as an "onTapCallback" event.
     */
    @Override
    public void onClick(View view) {

        WritableMap eventData = new WritableNativeMap();
        ClickData clickData = (ClickData) view.getTag();
        eventData.putDouble("sdt", clickData.sdt);
        eventData.putString("action", clickData.action);

        ed.sendToJS("onTapCallback", eventData);
    }

    /**
     * Fixed action name with a mutable ride start time, which stays 0 until the holder is first
     * bound.
     */
    class ClickData {
        final String action;
        long sdt = 0;

        ClickData(String action) {
            this.action = action;
        }
    }

}
