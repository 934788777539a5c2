/*
 * React Native host activity for the "Brabenia" component. On creation it paints a splash
 * background that depends on the theme, then initialises maps, the database, locale and
 * singletons, and binds to BackgroundService through an AppServiceClient built on the
 * ThreadManager worker thread. processNewIntent turns intents into a JSON message with an action
 * "a" and a payload "d" and emits it to JavaScript. It handles the launch intent one second after
 * onCreate, and later intents through onNewIntent. The bgsConnected flag, set by the connect and
 * disconnect callbacks, gates every message sent to the background service.
 */
package com.brabenia;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import com.brabenia.db.SQliteHelper;
import com.brabenia.rpc.AppServiceClient;
import com.brabenia.rpc.Callbacks;
import com.facebook.react.ReactActivity;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ReactActivity implements Callbacks.ServiceClient {

  /**
   * Set once when the class is first loaded, not on each onCreate, so every later activity
   * instance sees the same timestamp.
   */
  public static final long onCreateTS = System.currentTimeMillis();
  public static final String NAME = "MainActivity";
  private static String TAG = MainActivity.class.getCanonicalName();
  public static String NEW_NOTIF_SHOW = "NEW_NOTIF_SHOW";
  public static String MC_NOTIF_TAP = "MC_NOTIF_TAP";
  public static String RR_NOTIF_TAP = "RR_NOTIF_TAP";
  public static String DEALER_MESSAGE = "DEALER_MESSAGE";
  public static String CUSTOM_NOTIF = "CUSTOM_NOTIF";
  public static String LAUNCH_FROM_BROWSER = "com.brabenia.launchfrombrowser";
  public static String DEALER_MESSAGE_NOTIF = "com.brabenia.dealermessage";
  public static String CUSTOM_FBSE_NOTIF = "com.brabenia.customnotification";
  public static String NAVIGATE_TO_VEH_LOC = "NAVIGATE_TO_VEH_LOC";
  public static String SUBSCRIPTION_URL = "SUBSCRIPTION_URL";
  public static String PLUS_UPGRADE_URL = "PLUS_UPGRADE_URL";
  public static String SHARED_URL = "SHARED_URL";

  // initialises the ThreadManager when the activity is constructed
  boolean tmstatus = ThreadManager.init();

  private void showLightSplashScreen(){
    int currentDrawable = R.drawable.background_splash_light;

    getWindow().getDecorView().setBackground(AppCompatResources.getDrawable(this, currentDrawable));
  }

  private void showDarkSplashScreen(){
    int currentDrawable = R.drawable.background_splash_dark;

    getWindow().getDecorView().setBackground(AppCompatResources.getDrawable(this, currentDrawable));
  }

  /**
   * An explicit "light" or "dark" app theme wins, and any other value follows the system night
   * mode. If the night bits are neither YES nor NO (undefined), no splash background is set.
   */
  private void showSplashScreen(){
    String appTheme = Utils.getAppTheme();
    if(appTheme.equals("light")){
      showLightSplashScreen();
    }else if(appTheme.equals("dark")){
      showDarkSplashScreen();
    }else{
      int currentConfigMode = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

      switch(currentConfigMode){
        case Configuration.UI_MODE_NIGHT_YES:
          showDarkSplashScreen();
          break;
        case Configuration.UI_MODE_NIGHT_NO:
          showLightSplashScreen();
          break;
      }
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "Brabenia";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passing null instead of savedInstanceState means the superclass restores no saved view or
    // fragment state when the activity is recreated.
    super.onCreate(null);

    MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, new OnMapsSdkInitializedCallback() {
      @Override
      public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
      }
    });

    // lay the content out behind a transparent status bar
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    getWindow().setStatusBarColor(Color.TRANSPARENT);

    showSplashScreen();

    // The launch intent is handled on the main looper one second later, so it runs after onCreate
    // has returned and after the initialisation below.
    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        processNewIntent(getIntent());
      }
    }, 1000);
    SQliteHelper.init(MainActivity.this);
    RideSnap.createSingletonInstance(this);
    NotifManager.resetAppLang();
    Locale.setDefault(new Locale(Utils.getAppLang()));

    // Relies on ThreadManager having been initialised by the field initialiser at construction.
    // Until this runs, bsClient stays null and sendDataToBS sends nothing.
    ThreadManager.getWorkerHandler().post(new Runnable() {
      @Override
      public void run() {
        MainActivity.this.bsClient = new AppServiceClient(getName(), MainActivity.this,
          new ComponentName(MainActivity.this, BackgroundService.class),MainActivity.this);
      }
    });
  }

  private String getName() {
    return NAME;
  }

  private AppServiceClient bsClient;

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Builds {"action":"showAppKillNotif"}. It is delivered only if the service is still marked
    // connected at this point.
    JSONObject bsjo = new JSONObject();
    String jsonData = null;
    try {
      bsjo.put("action", "showAppKillNotif");
      jsonData = bsjo.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if(jsonData != null) {
      sendDataToBS(jsonData);
    }

    RideSnap.destroySingletonInstance();
    if (bsClient != null) bsClient.disconnect();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // For the immediate-update request, only RESULT_OK is passed to the superclass. A cancelled
    // update starts another check, and any other result code is dropped.
    if (requestCode == Constants.APP_IMMEDIATE_UPDATE_REQ_CODE) {
      // This is only called during immediate updates
      if (resultCode == RESULT_OK) {
        super.onActivityResult(requestCode, resultCode, data);
      } else if(resultCode == RESULT_CANCELED){
        Utils.checkForUpdates(true, this);
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    processNewIntent(intent);
  }

  /**
   * When a branch adds nothing, "{}" is still emitted. Examples are "appKillNotifTap" with
   * rideStarted false, or a parse exception caught below. Only a null action, or an unmatched
   * action without a data Uri, returns without emitting.
   */
  void processNewIntent(Intent intent){
    if (intent.getAction() == null) {
      return;
    }

    JSONObject jo = new JSONObject();

    if (intent.getAction().equals(NEW_NOTIF_SHOW)) {
      try {
        jo.put("a", NEW_NOTIF_SHOW);
        // Throws if the "data" extra is missing or is not a JSON object. The error is logged and
        // jo stays empty.
        jo.put("d", new JSONObject(intent.getStringExtra("data")));
      } catch (Exception e) {
        Log.e(TAG, "on new intent error", e);
      }
    } else if (intent.getAction().equals("appKillNotifTap")) {
      boolean rideStarted = intent.getBooleanExtra("rideStarted", false);
      if(rideStarted) {
        try {
          JSONObject jod = new JSONObject();
          // Missing extras fall back to 0 for both the vehicle id and the ride id.
          jod.put("vid", intent.getIntExtra("rideVid", 0));
          jod.put("rid", intent.getLongExtra("rideId", 0));
          jo.put("a", RR_NOTIF_TAP);
          jo.put("d", jod);
        } catch (Exception e) {
          Log.e(TAG, "on new intent error", e);
        }
      }
    } else if(intent.getAction().equals(MC_NOTIF_TAP)){
      try {
        jo.put("a", MC_NOTIF_TAP);
      } catch (Exception e) {
        Log.e(TAG, "on new intent error", e);
      }
    } else if (intent.getAction().equals(LAUNCH_FROM_BROWSER)) {
      try {
        Bundle bundle = intent.getExtras();
        String msg = bundle.getString("msg");
        // The "msg" extra is Base64 text whose decoded bytes must parse as a JSON object. It is
        // forwarded under the same NEW_NOTIF_SHOW action as an ordinary notification.
        byte[] imgBuf = Base64.decode(msg, Base64.DEFAULT);
        JSONObject imgData = new JSONObject(new String(imgBuf));
        jo.put("a", NEW_NOTIF_SHOW);
        jo.put("d", imgData);
      } catch (Exception e) {
        Log.e(TAG, "on new intent error", e);
      }
    } else if (intent.getAction().equals(CUSTOM_FBSE_NOTIF)) {
      try {
        Bundle bundle = intent.getExtras();
        String msg = bundle.getString("notif");
        JSONObject imgdataInfo = new JSONObject(msg);
        JSONObject imgData = new JSONObject();
        // "type", "nm" and "notifAnaId" are required, since getInt and getString throw when they
        // are absent, which leaves jo empty. "path" and "props" are copied only when present, and
        // "notifAnaId" is renamed to "analyticId".
        imgData.put("type", imgdataInfo.getInt("type"));

        if(imgdataInfo.has("path")) {
          imgData.put("path", imgdataInfo.getString("path"));
        }

        if(imgdataInfo.has("props")) {
          imgData.put("props", imgdataInfo.getString("props"));
        }

        imgData.put("nm", imgdataInfo.getString("nm"));
        imgData.put("analyticId", imgdataInfo.getString("notifAnaId"));
        imgData.put("redirectingFrm", "CustomNotification_");

        jo.put("a", CUSTOM_NOTIF);
        jo.put("d", imgData);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if(intent.getAction().equals(NAVIGATE_TO_VEH_LOC)){
      try {
        Bundle bundle = intent.getExtras();
        JSONObject jod = new JSONObject();
        jod.put("vid", bundle.getInt("vid"));
        jo.put("a", NAVIGATE_TO_VEH_LOC);
        jo.put("d", jod);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      // Any other action is treated as a deep link: the whole Uri string is sent as "d", and its
      // path chooses the action.
      Uri uri = intent.getData();
      if(uri == null) return;

      try {
        String action = SHARED_URL;

        // The checks run in order, so a Uri containing both "/upgradetoplus" and "/accountdetails"
        // maps to PLUS_UPGRADE_URL. A path ending in "/accountdetails" gives SUBSCRIPTION_URL, and
        // one ending in "/ride/7" falls back to SHARED_URL.
        if (uri.toString().contains("/upgradetoplus")) {
          action = PLUS_UPGRADE_URL;
        } else if (uri.toString().contains("/accountdetails")) {
          action = SUBSCRIPTION_URL;
        }

        jo.put("a", action);
        jo.put("d", uri.toString());
      } catch (Exception e) {
        Log.e(TAG, "on sendUriToJS error", e);
      }
    }

    com.brabenia.eb.Module.emitToJS(jo.toString());
  }

  @Override
  public void onMessage(Bundle data) {

  }

  /**
   * Messages are dropped while the service is disconnected or before the worker thread has created
   * the client. The payload travels under the bundle key "data".
   */
  private void sendDataToBS(String data) {
    if (bgsConnected && bsClient != null) {
      Bundle bundle = new Bundle();
      bundle.putString("data", data);
      bsClient.send(bundle);
    }
  }

  /**
   * Starts false, so nothing is sent before onConnect. It is written by the connect and disconnect
   * callbacks and read in sendDataToBS.
   */
  private boolean bgsConnected = false;
  @Override
  public void onConnect() {
    bgsConnected = true;
  }

  @Override
  public void onDisconnect() {
    bgsConnected = false;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // onStart and onResume both clear the flag and onPause sets it, so Utils.isInBackground is
    // true from a pause until the next start or resume.
    Utils.isInBackground = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    Utils.isInBackground = false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    Utils.isInBackground = true;
  }
}
