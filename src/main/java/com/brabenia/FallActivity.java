/*
 * Full-screen alert shown after a fall notification. It shows over the lock screen and holds a
 * wake lock to turn the display on. It plays a bundled alarm at full ring volume. It fills in
 * user, insurance, vehicle and emergency-contact details from JSON intent extras. It registers
 * with FallHelper as a listener, so countdown ticks, the end or cancellation of the countdown, and
 * the server's reply to a stop request all arrive through the FallHelperCallback methods and are
 * written to callText. The ringer mode and volume saved in onCreate are restored whenever the
 * activity pauses or is destroyed.
 */
package com.brabenia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brabenia.Interface.FallHelperCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FallActivity extends AppCompatActivity implements View.OnClickListener, FallHelperCallback {

    public String TAG = FallActivity.class.getCanonicalName();

    long notifTs; //for CCU .. to be sent to CCU URL
    /**
     * Vehicle index from the "notifVid" extra, -1 when the extra is absent; it selects which
     * emergency contacts and which vehicle are shown.
     */
    int notifVid;
    String callUrl; //either CCU or AO_REPORT_FALL
    /**
     * Set only when isAo is true, from the "loc" extra.
     */
    String AoFallLoc; // for AO

    Button stopCall;
    TextView callText;
    AlertDialog.Builder CCdialog;

    /**
     * Fixed from Utils.checkAOCap(0) when the activity object is constructed; it picks which URL
     * extra is read and which wording the cancel paths show.
     */
    final boolean isAo = Utils.checkAOCap(0);

    AudioManager audioManager = null;

    /**
     * Ringer mode and ring volume are captured in onCreate, before start() changes them, so that
     * stop() can put them back.
     */
    int currentRingerMode;
    int currentRingerVolume;
    Ringtone ringtone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These flags let the alert window appear over the lock screen and keep the display on
        // while it is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Registering here lets ticks from a countdown already running in FallHelper reach this
        // screen; onDestroy removes the listener again.
        FallHelper.addListener(this);
        setContentView(R.layout.activity_fall);
        WakeLocker.acquire(FallActivity.this);
        // This runs before the stop-button lookup because it assigns callText, which the fallback
        // branch below writes to.
        processNewIntent(getIntent());

        stopCall = findViewById(R.id.stop_button);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        currentRingerMode = audioManager.getRingerMode();
        currentRingerVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

        // The alarm sound is a raw resource in this package, addressed by an android.resource URI.
        Uri alarmSound=Uri.parse("android.resource://" +getPackageName() + "/raw/ajjasalert");
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), alarmSound);

        // Without a stop button there is nothing to cancel with, so the cancel area is hidden and
        // only the notice is shown.
        if (stopCall != null) {
            stopCall.setOnClickListener(this);
        } else {
            rmvBtnAndSetText("Automatic call will be initiated to emergency contacts.");
        }
    }

    @Override
    public void onClick(View v) {
        // A new builder is made on every tap, so each tap can show its own dialog.
        CCdialog = new AlertDialog.Builder(this);
        CCdialog.setMessage("Are you sure you want to cancel the call to your emergency contacts?");
        CCdialog.setCancelable(true);
        CCdialog.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancelTimer calls onTimerCancelled on every listener, this one included,
                        // before it returns, and does nothing if no timer is running. The text set
                        // on the next line is written last, so it is the text left on screen.
                        FallHelper.cancelTimer();
                        rmvBtnAndSetText( ((isAo)? "Aborted " : "Aborting ").concat("call to your emergency contacts."));
                        dialog.cancel();
                    }
                });
        CCdialog.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = CCdialog.create();
        alert11.show();
    }

    /**
     * Hides the whole LLCancel layout when it exists, otherwise just the stop button, then shows
     * s. The work is posted to the UI thread because FallHelper callbacks arrive on timer and
     * network threads.
     */
    void rmvBtnAndSetText ( final String s){
        FallActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout LLCancel = (LinearLayout) findViewById(R.id.LLCancel);
                if (LLCancel != null) {
                    LLCancel.setVisibility(View.GONE);
                } else {
                    if (stopCall != null) {
                        stopCall.setVisibility(View.GONE);
                    }
                }
                callText.setText(s);
            }
        });
    }

    /**
     * Posted to the UI thread because onStopCallSuccess and onStopCallFailure are called from
     * FallHelper's network callbacks.
     */
    void setCallText(final String text) {
        FallActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callText.setText(text);
            }
        });
    }

    /**
     * Forces normal ringer mode and the maximum ring-stream volume before playing; flag 0 changes
     * the volume without showing system UI. It is called from both onStart and onResume, so it
     * runs twice when the activity first appears. Failures are logged, not rethrown.
     */
    void start() {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
            ringtone.play();
        } catch (Exception e) {
            Log.e(TAG, "audioManager start error", e);
        }
    }

    /**
     * Reverses start() using the values saved in onCreate; failures are only logged.
     */
    void stop() {
        try {
            ringtone.stop();
            audioManager.setRingerMode(currentRingerMode);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, currentRingerVolume, 0);
        } catch (Exception e) {
            Log.e(TAG, "audioManager stop error", e);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops FallHelper from calling into this finished activity. The
        // audio settings are then restored and the wake lock is released.
        super.onDestroy();
        FallHelper.removeListener(this);
        stop();
        WakeLocker.release();
    }

    @Override
    public void onPause() {
        // The alarm is silenced and the ringer restored whenever the screen leaves the foreground;
        // onResume starts the alarm again.
        super.onPause();
        stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        start();
    }

    /**
     * Uppercases only the first character and leaves the rest as is, so "dOE" becomes "DOE".
     * Callers pass only non-empty strings.
     */
    String makeSentenceCase(String s) {
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Joins the "fn", "mn" and "ln" fields, each sentence-cased and separated by single spaces,
     * skipping empty ones. For example, fn "jo" and ln "doe" give "Jo Doe". A missing fn with ln
     * "doe" gives " Doe", because a space is added before each later part.
     */
    String makeFullName (JSONObject UCD) {
        String fn = UCD.optString("fn", "");
        String mn = UCD.optString("mn", "");
        String ln = UCD.optString("ln", "");
        String username = "";

        if (!fn.isEmpty()) {
            fn = makeSentenceCase(fn);
            username = fn;
        }

        if (!mn.isEmpty()) {
            mn = makeSentenceCase(mn);
            username += " " + mn;
        }

        if (!ln.isEmpty()) {
            ln = makeSentenceCase(ln);
            username += " " + ln;
        }

        return username;
    }

    /**
     * Looks up the detail views, reads the extras, parses them as JSON and fills the screen. A
     * JSONException at any step is logged and leaves the remaining fields and contact rows
     * unfilled.
     */
    void processNewIntent(Intent inIntent) {
        try {
            //user details
            TextView username = findViewById(R.id.username);
            TextView user_mob_num = findViewById(R.id.user_mobile_num);
            TextView user_blood_grp = findViewById(R.id.user_blood_grp);

            //insurance details
            TextView health_ins_prov = findViewById(R.id.health_ins_prov);
            TextView health_ins_no = findViewById(R.id.health_ins_no);

            //vehicle details
            TextView emer_veh_mk = findViewById(R.id.emer_veh_mk);
            TextView emer_reg_no = findViewById(R.id.emer_reg_no);

            //calling notification text
            callText = findViewById(R.id.calltext);

            //reading the intent extras
            notifTs = inIntent.getLongExtra("dc", System.currentTimeMillis() / 1000L);
            // notifTs defaults to the current time in whole seconds when "dc" is missing. notifVid
            // defaults to -1, which matches no contact or vehicle unless the data itself uses -1.
            notifVid = inIntent.getIntExtra("notifVid", -1);
            // The name of the URL extra depends on isAo.
            callUrl = inIntent.getStringExtra( (isAo) ? "AO_REPORT_FALL_URL" : "CCU" );
            String UCD = inIntent.getStringExtra("USD");
            String HINS = inIntent.getStringExtra("H_INS");
            String EMC = inIntent.getStringExtra("EMC");
            String VEH = inIntent.getStringExtra("VEH");
            if (isAo) {
                AoFallLoc = inIntent.getStringExtra("loc");
            }

            JSONObject UCD_JSON = Utils.getJSON(JSONObject.class, UCD);
            JSONObject HINS_JSON = Utils.getJSON(JSONObject.class, HINS);
            JSONArray EMC_JSON = Utils.getJSON(JSONArray.class, EMC);
            JSONArray VEH_JSON = Utils.getJSON(JSONArray.class, VEH);
            JSONArray notifEmcContacts = new JSONArray();

            // The optString fallbacks show "N/A" for missing insurance fields and blood group, but
            // an empty string for a missing mobile number.
            health_ins_prov.setText(HINS_JSON.optString("hIprov", "N/A"));
            health_ins_no.setText(HINS_JSON.optString("hIno", "N/A"));
            username.setText(makeFullName(UCD_JSON));
            user_mob_num.setText(UCD_JSON.optString("mob", ""));
            user_blood_grp.setText(UCD_JSON.optString("blod", "N/A"));

            //keeping only the emergency contacts of notifVid
            for (int i = 0; i < EMC_JSON.length(); i++) {
                // getInt throws if an entry has no "vid", and the catch then ends the whole
                // method.
                JSONObject emc = EMC_JSON.getJSONObject(i);
                if (emc.getInt("vid") == notifVid) {
                    notifEmcContacts.put(emc);
                }
            }

            //initializing vehicle fields
            for (int i = 0; i < VEH_JSON.length(); i++) {
                JSONObject v = VEH_JSON.getJSONObject(i);
                // Vehicles are matched on "idx", not "vid"; when several match, the last one's
                // values stay on screen.
                if (v.getInt("idx") == notifVid) {
                    emer_veh_mk.setText(v.optString("nm", "N/A"));
                    emer_reg_no.setText(v.optString("reg", "N/A"));
                }
            }

            // Dynamically adding contacts
            LinearLayout contactsHolder = findViewById(R.id.contactsHolder);

            // Converts 5 dp and 10 dp to pixels, rounding by adding 0.5 before truncation. At
            // density 1.5, tm is (int)(7.5 + 0.5) = 8 px and lp is (int)15.5 = 15 px.
            float d = this.getResources().getDisplayMetrics().density;
            int tm = (int)(5 * d + 0.5f);
            int lp = (int)(10 * d + 0.5f);

            //view for EMC
            for (int i = 0; i < notifEmcContacts.length(); i++) {
                JSONObject k = notifEmcContacts.getJSONObject(i);
                // Each contact needs both "nm" and "mob"; getString throws if either is missing.
                String cname = k.getString("nm");
                String cnum = k.getString("mob");

                LinearLayout l = new LinearLayout(this);
                l.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView n = new TextView(this);
                TextView m = new TextView(this);
                View vl = new View(this);

                // Weight 1 on both views gives the name and the number equal shares of the row's
                // width.
                n.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1));
                m.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1));

                // The divider is 2 px tall and full width, spaced tm below the row above it, and
                // drawn black at 40% alpha.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
                params.setMargins(0, tm, 0, 0);
                vl.setLayoutParams(params);

                n.setText(cname);
                m.setText(cnum);
                m.setTypeface(m.getTypeface(), Typeface.BOLD);
                // The left padding is density-scaled, while the top padding is 10 raw pixels.
                n.setPadding(lp, 10, 0, 0);

                n.setTextColor(Color.BLACK);
                m.setTextColor(Color.BLACK);
                vl.setBackgroundColor(Color.BLACK);
                vl.setAlpha(0.4f);

                n.setGravity(Gravity.LEFT);
                m.setGravity(Gravity.LEFT);
                int tPixels = 20;
                // setTextSize(float) takes sp units, so both texts are 20 sp.
                n.setTextSize(tPixels);
                m.setTextSize(tPixels);

                l.addView(n);
                l.addView(m);

                l.setPadding(0, tm, 0, 0);
                // A row and then a divider are appended for each contact, in the filtered order.
                contactsHolder.addView(l);
                contactsHolder.addView(vl);
            }
        } catch (JSONException je) {
            Log.e(TAG, je.getMessage(), je);
        }
    }

    @Override
    public void onTick(final long millisUntilFinished) {
        FallActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callText.setText("Automatic call will be initiated to emergency contacts in " + millisUntilFinished / 1000 + " sec.");
                LinearLayout llcMainView = findViewById(R.id.LLCancel);
                if (llcMainView.getVisibility() == View.GONE) {
                    llcMainView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onFinish() {
        // NotifManager starts the AO call; this screen only updates the text.
        rmvBtnAndSetText("Automatic call has been initiated to emergency contacts.");
    }

    @Override
    public void onTimerCancelled() {
        //Timer cancelled by user
        // NotifManager sends the cancel request; its result comes back through onStopCallSuccess
        // or onStopCallFailure.
        if (isAo) {
            // Only the AO variant writes final text here.
            rmvBtnAndSetText(("Aborted call to your emergency contacts"));
        }
        // The alarm is silenced on every cancellation, whatever the value of isAo.
        stop();
    }

    @Override
    public void onStopCallFailure(String errorMessage) {
        setCallText(errorMessage);
    }

    @Override
    public void onStopCallSuccess(String successMessage){
        setCallText(successMessage);
    }

    /**
     * Keeps one wake lock in a static field. acquire releases any earlier lock first, so repeated
     * acquire calls never stack.
     */
    public static class WakeLocker {
        private static PowerManager.WakeLock wakeLock;
        public static void acquire(Context context) {
            if (wakeLock != null) {
                wakeLock.release();
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and
            // ON_AFTER_RELEASE keeps it lit briefly after release.
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "BrabeniaLock:");
            wakeLock.acquire();
        }

        public static void release() {
            if (wakeLock != null) {
                wakeLock.release();
            }

            // Setting the field to null makes a second release a no-op.
            wakeLock = null;
        }
    }
}
