/*
 * Shows a vehicle's timeline events, newest first, as a vertical timeline. A date header sits
 * above the first row of each day, and a sticky header follows scrolling. The constructor opens a
 * Realm for the vid through a callback and runs the base query; rows are then bound from those
 * live results. A change listener, attached when the adapter joins a RecyclerView, turns Realm
 * change sets into item notifications. applyFilters swaps in a narrower query and reattaches the
 * listener, applyTheme swaps the colour maps, and each change in the row count is sent to
 * JavaScript as RECYCLER_NOTIF_COUNT.
 */
package com.brabenia.rv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.AvroCodec;
import com.brabenia.R;
import com.brabenia.Utils;
import com.brabenia.firebase.Crashlytics;
import com.brabenia.realm.dal.Helper;
import com.brabenia.realm.schemas.EventTypes;
import com.brabenia.realm.schemas.TimelineEvents;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.gartavia.schemas.AV;
import com.gartavia.schemas.Geofence;
import com.gartavia.schemas.SafeParking;
import com.gartavia.schemas.SpeedAlertEvent;
import com.gartavia.schemas.VoltageChange;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class NotificationAdapter extends Abstract.RefreshableAdapter<NotificationAdapter.NotificationHolder> implements Base.StickyHeaderInterface {
    private static final String TAG = NotificationAdapter.class.getCanonicalName();
    /**
     * Live results that drive every row; null until the Realm callback has run, and replaced
     * wholesale by applyFilters.
     */
    private RealmResults<TimelineEvents> timelineRes;
    private Realm realm;
    /**
     * Label tables read by key; a missing key yields null, which the label loop in
     * onBindViewHolder skips.
     */
    private HashMap<String, String> calendarRes, notifRes;
    private final SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm:ss a");
    private Typeface custom_font = null, custom_font_bold = null;
    private Base.HeaderItemDecoration headerDecoration;
    /**
     * Shared by the day-boundary check and getHeaderText; each call overwrites its time, so it
     * carries nothing between calls.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Sticky header text view last seen by bindHeaderData, re-tinted on every row bind so it
     * follows theme changes.
     */
    private TextView stickyHeader;
    private ReadableMap thumbColorMap;
    private ReadableMap themeMap;
    private String appLang;
    private final int vid;

    /**
     * Holder class for the notification recycler view
     */
    class NotificationHolder extends Base.StickyHeaderItem {
        TextView timeLabel, notifTypeLabel, headerText;
        View thumb, verticalLineTop, verticalLineBottom;

        /**
         * The fonts must already exist here; onCreateViewHolder loads them before it builds the
         * first holder.
         */
        NotificationHolder(@NonNull View view) {
            super(view);
            timeLabel = view.findViewById(R.id.timeLabel);
            timeLabel.setTypeface(custom_font_bold);
            notifTypeLabel = view.findViewById(R.id.notifTypeLabel);
            notifTypeLabel.setTypeface(custom_font);
            thumb = view.findViewById(R.id.thumb);

            verticalLineTop = view.findViewById(R.id.verticalLineTop);
            verticalLineBottom = view.findViewById(R.id.verticalLineBottom);

            headerText = view.findViewById(R.id.headerText);
            headerText.setTypeface(custom_font_bold);
            // Hidden by default; onBindViewHolder shows it only on a row that starts a new day.
            headerText.setVisibility(View.GONE);
        }
    }

    /**
     * vidMap must carry vid as an int plus the thumbColorMap and themeMap maps that binding reads.
     */
    NotificationAdapter(@NonNull ReadableMap vidMap) {
        vid = vidMap.getInt("vid");
        thumbColorMap = vidMap.getMap("thumbColorMap");
        themeMap = vidMap.getMap("themeMap");
        // realm and timelineRes are assigned only inside this callback; until then getItemCount
        // reports zero rows.
        Helper.getOpenTimelineRealm(vid, new Helper.realmInstanceCb() {
            @Override
            public void onInstance(Realm realm2) {
                try {
                    realm = realm2;
                    // Newest events first, with seven notEqualTo conditions on typeList.typeId;
                    // applyFilters rebuilds this same chain before adding its own conditions.
                    timelineRes = realm.where(TimelineEvents.class)
                            .sort("fromTs", Sort.DESCENDING)
                            .notEqualTo("typeList.typeId", Integer.valueOf(1001))
                            .notEqualTo("typeList.typeId", Integer.valueOf(2004))
                            .notEqualTo("typeList.typeId", Integer.valueOf(900))
                            .notEqualTo("typeList.typeId", Integer.valueOf(252))
                            .notEqualTo("typeList.typeId", Integer.valueOf(253))
                            .notEqualTo("typeList.typeId", Integer.valueOf(251))
                            .notEqualTo("typeList.typeId", Integer.valueOf(254))
                            .findAll();
                    Utils.sendToJS("RECYCLER_NOTIF_COUNT", new JSONObject().put("count", timelineRes.size()));
                } catch (Exception e) {
                    // Failures are reported rather than thrown; if the query itself fails,
                    // timelineRes stays unset.
                    Crashlytics.recordNativeException(e);
                }
            }
        });
        appLang = Utils.getAppLang();
        // Supplies the MONTH_AB_ and DAY_AB_ entries that getHeaderText reads.
        calendarRes = Utils.getCalendarResources(appLang, true, true);

        String[] notifKeys = {"NOTIF_MULTIPLE_VIBRATIONS", "KMPH", "MOVED_OUT", "MOVED_IN", "GEO_FENCE", "LOW_BATTERY_LEVEL"};
        notifRes = Utils.getMultipleLabel(new Utils.LabelQuery("NOTIF_TYPE_", notifKeys, appLang));
    }

    @NonNull
    @Override
    public NotificationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Loaded once, on the first holder created, and reused by every later holder and by
        // bindHeaderData.
        if(custom_font == null) {
            custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/NunitoSans-regular.ttf");
        }
        if(custom_font_bold == null) {
            custom_font_bold = Typeface.createFromAsset(context.getAssets(), "fonts/NunitoSans-bold.ttf");
        }
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notif_list_content, parent, false);
        return new NotificationHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationHolder holder, int position) {
        final TimelineEvents timelineEvents = timelineRes.get(position);
        if (timelineEvents == null) return;
        final long ts = timelineEvents.getFromTs();
        final List<EventTypes> typeList = timelineEvents.getTypeList();
        // The colour type skips a leading 204 when another type follows: a typeList of [204, 202]
        // gives "202", while [204] alone gives "204".
        final String typeId = typeList.size() > 1 && typeList.get(0).getTypeId() == 204 ?
                String.valueOf(typeList.get(1).getTypeId()) :
                String.valueOf(typeList.get(0).getTypeId());

        // Types with no entry in thumbColorMap fall back to a fixed light colour.
        final String bgThumbColor = thumbColorMap.hasKey(typeId) ? thumbColorMap.getString(typeId) : "#D3D3D3";
        holder.thumb.getBackground().setColorFilter(Color.parseColor(bgThumbColor), PorterDuff.Mode.SRC_ATOP);

        // fromTs is in seconds; for example 90 becomes 90000 ms for Date and for the day-boundary
        // check.
        long tsMillis = ts * 1000L;

        holder.timeLabel.setText(timeFormatter.format(new Date(tsMillis)));
        holder.timeLabel.setTextColor(Color.parseColor(themeMap.getString("TextNativePrimary")));
        StringBuilder sb = new StringBuilder();
        // One label per type, joined with ", " in typeList order; for example two types labelled A
        // and B show "A, B".
        for (int i = 0; i < typeList.size(); i++) {
            int code = typeList.get(i).getTypeId();
            String label = notifRes.get("NOTIF_TYPE_" + code);
            // A vibration event with a positive oc count switches to the multiple-vibrations
            // label.
            if(code == 14 && timelineEvents.getOc() > 0) {
                label = notifRes.get("NOTIF_MULTIPLE_VIBRATIONS");
            } else if (code == 201 && timelineEvents.getMeta() != null) {
                try {
                    AvroCodec.DecodeResult out = new AvroCodec.DecodeResult();
                    new AvroCodec().Decode(timelineEvents.getMeta(), out);
                    // The speed is appended only when meta decodes to the speed alert schema, so
                    // other payloads leave the plain label.
                    if (out.schema != null && out.obj != null && out.schema.getId() == AV.SCHEMA.A_REQ_SPEED_ALERT_EVENT.getId()) {
                        SpeedAlertEvent sae = (SpeedAlertEvent) out.obj;
                        label += " (" + sae.getSpd() + " " + notifRes.get("KMPH") + ")";
                    }
                } catch (Exception e) {
                    // A decode failure leaves the label as it stood, so the row still shows the
                    // type name.
                    e.printStackTrace();
                }
            } else if (code == 202 && timelineEvents.getMeta() != null) {
                // Set before decoding so the geofence label remains even when meta cannot be
                // decoded.
                label = notifRes.get("GEO_FENCE");
                try {
                    AvroCodec.DecodeResult out = new AvroCodec.DecodeResult();
                    new AvroCodec().Decode(timelineEvents.getMeta(), out);
                    if (out.schema != null && out.obj != null && out.schema.getId() == AV.SCHEMA.A_REQ_GEOFENCE.getId()) {
                        Geofence geofence = (Geofence) out.obj;
                        label = Utils.getVehicleGeoTitle(geofence.getTid()) + " " + label;
                        // igf true appends the MOVED_IN label; false appends MOVED_OUT.
                        label += " (" + (geofence.getIgf() ? notifRes.get("MOVED_IN") : notifRes.get("MOVED_OUT")) + ")";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (code == 2001) {
                label = notifRes.get("NOTIF_TYPE_2001");
                if(timelineEvents.getMeta() != null) {
                    try {
                        AvroCodec.DecodeResult out = new AvroCodec.DecodeResult();
                        new AvroCodec().Decode(timelineEvents.getMeta(), out);
                        if (out.schema != null && out.obj != null && out.schema.getId() == AV.SCHEMA.W_VOLTAGE_CHANGE_META.getId()) {
                            VoltageChange vc = (VoltageChange) out.obj;
                            // Voltage level 1 replaces the label with the low battery one; any
                            // other level appends the text from Utils.getBatteryLevel.
                            if(vc.getVoltLvl() == 1) {
                                label = notifRes.get("LOW_BATTERY_LEVEL");
                            } else {
                                label += " (" + Utils.getBatteryLevel(vc.getVoltLvl()) + ")";
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // A separate if rather than another else-if, so it runs after the chain above; the
            // decoded safe-parking tid prefixes the label with the geo title, and any failure
            // leaves the label unchanged.
            if(code == 204) {
                try {
                    AvroCodec.DecodeResult out = new AvroCodec.DecodeResult();
                    new AvroCodec().Decode(timelineEvents.getMeta(), out);
                    if (out.schema != null && out.obj != null && out.schema.getId() == AV.SCHEMA.A_REQ_SAFE_PARK.getId()) {
                        SafeParking safePark = (SafeParking) out.obj;
                        label = Utils.getVehicleGeoTitle(safePark.getTId()) + " " + label;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (label != null) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(label);
            }
        }
        holder.notifTypeLabel.setText(sb.toString());
        holder.notifTypeLabel.setTextColor(Color.parseColor(themeMap.getString("TextNativeSecondary")));

        // Rows are sorted newest first, so the row above is the newer neighbour.
        if(position != 0) {
            holder.verticalLineTop.setVisibility(View.VISIBLE);
            long prevTs = timelineRes.get(position - 1).getFromTs();
            // A header is shown when this row's day start differs from the row above; for example
            // a row from a day earlier than its neighbour opens a new day.
            holder.isHeader = Utils.getDayStartTs(tsMillis, calendar) != Utils.getDayStartTs(prevTs * 1000, calendar);
        } else {
            holder.verticalLineTop.setVisibility(View.INVISIBLE);
            holder.isHeader = true;
        }

        // The oldest row hides its lower connector, so the timeline line ends there.
        if(position == timelineRes.size() - 1) {
            holder.verticalLineBottom.setVisibility(View.INVISIBLE);
        } else {
            holder.verticalLineBottom.setVisibility(View.VISIBLE);
        }

        if(holder.isHeader) {
            holder.headerText.setVisibility(View.VISIBLE);
            holder.headerText.setText(getHeaderText(tsMillis));
            holder.headerText.setTextColor(Color.parseColor(themeMap.getString("TextNativePrimary")));
            holder.headerText.getBackground().setTint(Color.parseColor(themeMap.getString("Tertiary")));
        } else {
            holder.headerText.setVisibility(View.GONE);
        }

        // Kept in step with the current theme, since bindHeaderData only runs when the sticky
        // header changes position.
        if(stickyHeader != null) {
            stickyHeader.setTextColor(Color.parseColor(themeMap.getString("TextNativePrimary")));
            stickyHeader.getBackground().setTint(Color.parseColor(themeMap.getString("Tertiary")));
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Expects the results from the constructor's callback to exist, since the listener
        // attaches to timelineRes.
        attachRealmNotification();
    }

    /**
     * Turns each Realm change set into fine-grained RecyclerView notifications and reports the new
     * count to JavaScript.
     */
    private void attachRealmNotification() {
        // Clear any earlier listener on these results first, so that none notifies twice.
        timelineRes.removeAllChangeListeners();
        timelineRes.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<TimelineEvents>>() {
            @Override
            public void onChange(RealmResults<TimelineEvents> collection, OrderedCollectionChangeSet changeSet) {
                // First delivery of the results: redraw everything.
                if (changeSet.getState() == OrderedCollectionChangeSet.State.INITIAL) {
                    notifyDataSetChanged();
                    return;
                }
                OrderedCollectionChangeSet.Range[] deletions = changeSet.getDeletionRanges();
                // Last range first, so that a removal does not shift the ranges still to come.
                for (int i = deletions.length - 1; i >= 0; i--) {
                    OrderedCollectionChangeSet.Range range = deletions[i];
                    notifyItemRangeRemoved(range.startIndex, range.length);
                    // The neighbours are rebound because their header flag and connector lines
                    // depend on the rows next to them. The row below now sits at startIndex.
                    notifyItemChanged(range.startIndex);// update item below
                    notifyItemChanged(range.startIndex - 1);   // update item above
                }
                OrderedCollectionChangeSet.Range[] insertions = changeSet.getInsertionRanges();
                // Insertion indices refer to the list after deletions, so these ranges are applied
                // in their given forward order.
                for (OrderedCollectionChangeSet.Range range : insertions) {
                    notifyItemRangeInserted(range.startIndex, range.length);
                    // The row after the block now sits at startIndex + length; for example 2 rows
                    // inserted at 3 move the old row 3 to 5, which is rebound to recompute its
                    // header and lines.
                    notifyItemChanged(range.startIndex + range.length);// update item below
                    notifyItemChanged(range.startIndex - 1);   // update item above
                }
                try {
                    Utils.sendToJS("RECYCLER_NOTIF_COUNT", new JSONObject().put("count", timelineRes.size()));
                } catch (JSONException e) {
                    Log.e(TAG, "onAttachedToRecyclerView JSONException ", e);
                }
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Stops notifications and closes the Realm opened in the constructor; the results cannot
        // be read after the close.
        timelineRes.removeAllChangeListeners();
        realm.close();
    }

    /**
     * Calendar.MONTH counts from 0 and DAY_OF_WEEK runs 1 (Sunday) to 7, so a Sunday the 5th of
     * March gives "5", then MONTH_AB_2, then DAY_AB_0.
     */
    private String getHeaderText(long tsMillis) {
        calendar.setTime(new Date(tsMillis));
        int yestDate = calendar.get(Calendar.DAY_OF_MONTH);
        int yestMonth = calendar.get(Calendar.MONTH);
        int yestDay = calendar.get(Calendar.DAY_OF_WEEK);

        return yestDate + " " + calendarRes.get("MONTH_AB_" + yestMonth) + " " + calendarRes.get("DAY_AB_" + (yestDay - 1));
    }

    @Override
    public int getItemCount() {
        // Zero rows while the Realm callback has not yet assigned the results.
        return timelineRes != null ? timelineRes.size() : 0;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void applyFilters(@NonNull ReadableMap filterMap) {
        // Either key may be absent; the result depends on which ones are present.
        ReadableArray notifTypes = filterMap.hasKey("notifTypes") ? filterMap.getArray("notifTypes") : null;
        ReadableMap range = filterMap.hasKey("range") ? filterMap.getMap("range") : null;

        // With neither key present, the current results and listener stay as they are.
        if(notifTypes == null && range == null) return;

        RealmQuery<TimelineEvents> timelineQuery = realm.where(TimelineEvents.class)
                .sort("fromTs", Sort.DESCENDING)
                .notEqualTo("typeList.typeId", Integer.valueOf(1001))
                .notEqualTo("typeList.typeId", Integer.valueOf(2004))
                .notEqualTo("typeList.typeId", Integer.valueOf(900))
                .notEqualTo("typeList.typeId", Integer.valueOf(252))
                .notEqualTo("typeList.typeId", Integer.valueOf(253))
                .notEqualTo("typeList.typeId", Integer.valueOf(251))
                .notEqualTo("typeList.typeId", Integer.valueOf(254));

        int prevSize = timelineRes.size();

        // An empty notifTypes array adds no type condition; otherwise a row needs a typeList entry
        // whose id is among those given.
        if(notifTypes != null && notifTypes.size() > 0) {
            Integer[] ids = new Integer[notifTypes.size()];
            for(int i=0; i<notifTypes.size(); i++) {
                ids[i] = notifTypes.getInt(i);
            }
            timelineQuery.in("typeList.typeId", ids);
        }

        // to is applied only when from is present; both bounds are inclusive and cut to whole
        // seconds, so 100.9 becomes 100.
        if (range != null && range.hasKey("from")) {
            timelineQuery.greaterThanOrEqualTo("fromTs", (long) range.getDouble("from"));
            if (range.hasKey("to")) {
                timelineQuery.lessThanOrEqualTo("fromTs", (long) range.getDouble("to"));
            }
        }

        // The old results stop notifying before they are replaced.
        timelineRes.removeAllChangeListeners();
        timelineRes = timelineQuery.findAll();
        // headerDecoration must have been set through setDecorationInAdapter before this runs; the
        // sticky header hides when nothing matches.
        headerDecoration.header.setVisibility(timelineRes.size() > 0 ? View.VISIBLE : View.GONE);
        // A whole-list swap: every old row is removed, then every new row is inserted.
        notifyItemRangeRemoved(0, prevSize);
        notifyItemRangeInserted(0, timelineRes.size());
        try {
            Utils.sendToJS("RECYCLER_NOTIF_COUNT", new JSONObject().put("count", timelineRes.size()));
        } catch (Exception e) {
            Log.e(TAG, "applyFilters exception ", e);
        }
        // The new results get their own listener, because the old one was removed above.
        attachRealmNotification();
    }

    @Override
    public void updateSingleItem(Boolean isArchived, ReadableMap updateMap) {

    }
    @Override
    public void applyTheme(@NonNull ReadableMap themeMap, @NonNull LinearLayoutManager linearLayoutManager) {
        // Here thumbColorMap is read from inside the theme map, whereas the constructor reads it
        // beside themeMap.
        this.thumbColorMap = themeMap.getMap("thumbColorMap");
        this.themeMap = themeMap;
        // Only visible rows are rebound now; off-screen rows pick up the new colours when they are
        // next bound.
        int first = linearLayoutManager.findFirstVisibleItemPosition();
        int last = linearLayoutManager.findLastVisibleItemPosition();
        for(int pos = first; pos <= last; pos++) {
            notifyItemChanged(pos);
        }
    }

    @Override
    public View getHeaderView(@NonNull ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.notif_list_header, parent, false);
    }

    @Override
    public void bindHeaderData(View header, int position) {
        TextView headerText = header.findViewById(R.id.headerText);
        // Saved so that onBindViewHolder can re-tint the sticky header when the theme changes.
        stickyHeader = headerText;
        // Positions past the end leave the header text unchanged.
        if(position >= timelineRes.size()) {
            return;
        }
        TimelineEvents timelineEvents = timelineRes.get(position);

        if (headerText == null || timelineEvents == null) return;
        final long ts = timelineEvents.getFromTs();

        headerText.setText(getHeaderText(ts * 1000));
        headerText.setTypeface(custom_font_bold);

        headerText.setTextColor(Color.parseColor(themeMap.getString("TextNativePrimary")));
        headerText.getBackground().setTint(Color.parseColor(themeMap.getString("Tertiary")));
    }

    @Override
    public void setDispatcher(Abstract.EventDispatcher eventDispatcher) {
    }

    @Override
    public void setDecorationInAdapter(Base.HeaderItemDecoration headerItemDecoration) {
        this.headerDecoration = headerItemDecoration;
    }

}
