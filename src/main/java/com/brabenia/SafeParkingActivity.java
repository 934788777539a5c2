/*
 * Shows a full-screen safe-parking alert about a vehicle, over the lock screen. It reads vehicle
 * and alert details from the launching intent, fills in the labels, and plays a bundled alert tone
 * at maximum ring volume while in the foreground. The previous ringer mode and volume are restored
 * on pause or destroy. It listens to SafeParkingHelper to show a countdown until a call starts and
 * to close when the countdown finishes or a stop succeeds. Its buttons cancel the call, open
 * MainActivity on the vehicle location, or deactivate safe parking; each path that closes the
 * screen releases a static wake lock.
 */
package com.brabenia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brabenia.Interface.SafeParkingHelperCallback;

import java.util.Locale;

public class SafeParkingActivity extends AppCompatActivity implements SafeParkingHelperCallback {
    public String TAG = SafeParkingActivity.class.getCanonicalName();
    public static String NAVIGATE_TO_VEH_LOC = "NAVIGATE_TO_VEH_LOC";
    AudioManager audioManager = null;
    Ringtone ringtone;
    /**
     * Captured in onCreate before start changes them, so stop can restore them.
     */
    int currentRingerMode;
    int currentRingerVolume;
    /**
     * Overwritten from intent extras in processNewIntent, where a missing extra gives -1.
     */
    int spId = 0, spTyp = 0, vid = -1;
    double latitude = 0, longitude = 0;
    long notifTs = 0;
    /**
     * Comes from the "CCU" extra and is passed to cancelCall; it is null when that extra is
     * absent.
     */
    String callUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags and the no-title feature are set before setContentView, since the feature
        // request must precede content.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so helper callbacks reach this instance only
        // while it exists.
        SafeParkingHelper.addListener(this);
        setContentView(R.layout.activity_safe_parking);
        final Button cancelButton = findViewById(R.id.cancel_call);
        Typeface face =  Typeface.createFromAsset(getAssets(), "fonts/NunitoSans-regular.ttf");
        cancelButton.setTypeface(face);
        // Stops the countdown before asking the helper to cancel the call for this alert
        // timestamp, vehicle and URL.
        cancelButton.setOnClickListener(v -> {
            SafeParkingHelper.cancelTimer();
            SafeParkingHelper.cancelCall(notifTs, vid, callUrl);
            WakeLocker.release();
            finish();
        });

        Button ViewLocBtn =  findViewById(R.id.show_location);
        ViewLocBtn.setTypeface(face);
        // Opens MainActivity with the vehicle id under the NAVIGATE_TO_VEH_LOC action.
        ViewLocBtn.setOnClickListener(v ->{
            finish();
            WakeLocker.release();
            Intent i = new Intent(SafeParkingActivity.this, MainActivity.class);
            i.setAction(NAVIGATE_TO_VEH_LOC);
            i.putExtra("vid", vid);
            startActivity(i);
        });

        TextView disableToday = findViewById(R.id.disable_today);
        disableToday.setTypeface(face);
        disableToday.setOnClickListener(v ->{
            // Deactivates safe parking for just this one vehicle.
            SafeParkingHelper.deactivateSafeParking(spId,new int[]{vid}, spTyp, null);
            WakeLocker.release();
            finish();
        });

        // Keeps the screen on and wakes it while the alert is showing. Released whenever the
        // screen closes itself.
        WakeLocker.acquire(this);
        // Runs after setContentView because it looks up views.
        processNewIntent(getIntent());

        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        currentRingerMode = audioManager.getRingerMode();
        currentRingerVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        Uri uri=Uri.parse("android.resource://"+ getPackageName() +"/raw/ajjasspalert");
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
    }

    /**
     * Forces normal ringer mode and maximum ring volume. onStart and onResume both call this, so
     * it can run twice as the screen appears; failures are logged, not thrown.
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
     * Restores the saved ringer state; called from onPause, onDestroy and timer cancellation.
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
        super.onDestroy();
        SafeParkingHelper.removeListener(this);
        this.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.start();
    }
    @Override
    protected void onStart(){
        super.onStart();
        this.start();
    }

    void processNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        Typeface faceBold =  Typeface.createFromAsset(getAssets(), "fonts/NunitoSans-bold.ttf");
        Typeface face =  Typeface.createFromAsset(getAssets(), "fonts/NunitoSans-regular.ttf");
        vid = intent.getIntExtra("vid", -1);
        spTyp = extras.getInt("spTyp", -1);
        spId = extras.getInt("spId", -1);
        latitude = intent.getDoubleExtra("lat", -1);
        longitude = intent.getDoubleExtra("lng", -1);
        // Alert time in seconds, defaulting to the current time.
        notifTs = intent.getLongExtra("dc", System.currentTimeMillis()/1000);
        callUrl = intent.getStringExtra("CCU");
        TextView titleSp = findViewById(R.id.title_sp);
        titleSp.setTypeface(faceBold);

        TextView vehReg = findViewById(R.id.veh_reg);
        TextView vehMo = findViewById(R.id.vehMo);
        ImageView img  = findViewById(R.id.veh_img);
        vehMo.setTypeface(face);
        vehReg.setTypeface(face);
        vehMo.setText(Utils.getVehicleMo(vid));
        vehReg.setText(Utils.getVehicleReg(vid));
        // Vehicle type 1 gets the two-wheeler image; any other type gets the four-wheeler one.
        boolean bikes = Utils.getVehicleType(vid) == 1;

        TextView callInit = findViewById(R.id.alert_info);
        callInit.setTypeface(face);
        TextView vehInfo = findViewById(R.id.veh_info);
        vehInfo.setTypeface(face);
        int drawable = bikes ? R.drawable.two_wheeler : R.drawable.four_wheeler;
        img.setImageResource(drawable);
        boolean ignition = intent.getBooleanExtra("ignition", false);
        // The ignition extra defaults to false, so the towing text is shown unless the intent says
        // the ignition is on; otherwise the layout's own text stays.
        if(!ignition){
            callInit.setText("Motion sensed (Possibly being towed)");
            String info = "The " + getVehicleNm(vid) + "'s engine " +
                    "is off, but it's moving. \nPlease reach out to vehicle immediately";
            vehInfo.setText(info);
        }
        TextView safeParkingNote = findViewById(R.id.safe_parking_note);
        safeParkingNote.setTypeface(face);
        TextView disable_today = findViewById(R.id.disable_today);
        disable_today.setTypeface(face);
        // Type 1 hides the disable option and shows the note; any other value, including the -1
        // default, does the reverse.
        if(spTyp == 1) {
            disable_today.setVisibility(View.GONE);
            safeParkingNote.setVisibility(View.VISIBLE);
        }else{
            disable_today.setVisibility(View.VISIBLE);
            safeParkingNote.setVisibility(View.GONE);
        }
    }

    /**
     * Type 1 is "bike", 2 is "car", and anything else is "vehicle".
     */
    private String getVehicleNm(int vid) {
        int vType = Utils.getVehicleType(vid);
        return vType == 1 ? "bike" : vType == 2 ? "car" : "vehicle";
    }

    @Override
    public void onSPNTick(long millisUntilFinished) {
        // The helper may call from another thread, so the label update is posted to the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = findViewById(R.id.call_init);
                Typeface face =  Typeface.createFromAsset(getApplicationContext()
                        .getAssets(), "fonts/NunitoSans-regular.ttf");
                textView.setTypeface(face);
                // Shows minutes and zero-padded whole seconds. For example, 25000 ms shows "0:25".
                long secs = millisUntilFinished / 1000;
                String time = "Call will be Initiated in: " + String.format(Locale.US, "%d:%02d", secs / 60, secs % 60);
                textView.setText(time);
            }
        });
    }

    @Override
    public void onSPNFinish() {
        WakeLocker.release();
        finish();
    }

    @Override
    public void onSPNTimerCancelled() {
        this.stop();
    }

    @Override
    public void onSPNStopCallSuccess(String sid) {
        WakeLocker.release();
        finish();
    }

    /**
     * On failure the screen stays open and nothing changes.
     */
    @Override
    public void onSPNStopCallFailure(String sid) {

    }

    /**
     * Static, so one lock spans activity instances; acquire releases any earlier lock first, so at
     * most one is held.
     */
    public static class WakeLocker {
        private static PowerManager.WakeLock wakeLock;

        public static void acquire(Context ctx) {
            if (wakeLock != null) wakeLock.release();
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK keeps the screen bright, ACQUIRE_CAUSES_WAKEUP turns it on when
            // acquired, and ON_AFTER_RELEASE lets it stay on briefly after release.
            wakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE, "BrabeniaLock:");
            // Acquired without a timeout, so it is held until release is called.
            wakeLock.acquire();
        }

        /**
         * Safe to call repeatedly: the field is null after the first call.
         */
        public static void release() {
            if (wakeLock != null) wakeLock.release();
            wakeLock = null;
        }
    }
}
