/*
 * Exports a ride as a video. A client connected through the RPC base class sends JSON commands,
 * and each one is handled on the main thread. "start" hosts the map capturer in an invisible
 * 1280x720 overlay window and puts the service in the foreground with a progress notification. The
 * capturer's state callbacks then drive the steps in turn: map ready, then prefetch, then the
 * recorder starts, and once the recorder offers a surface, the capture begins. States, progress
 * and capture data go back to the client as JSON with keys "a" and "d". While a capture runs,
 * capturer is non-null, and that is the flag every step checks.
 */
package com.brabenia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.app.NotificationCompat;

import com.brabenia.maps.MapCapturer;
import com.brabenia.nativerides.VideoRecorder;
import com.brabenia.rpc.AppService;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapCaptureService extends AppService implements MapCapturer.MC_Callback, VideoRecorder.EncoderCallback {
    private static final String TAG  = MapCaptureService.class.getName();
    /**
     * Created in onCreate. onMessage posts each command to it, so commands run on the same thread
     * as the window and map work they start.
     */
    Handler mainHandler=null;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private LinearLayout container;
    private SurfaceView surfaceView;
    /**
     * Used in both notifications' text, the recorder's CaptureFormat and the scanned ".mp4" path,
     * so it must stay set until stopMapCapturer has run.
     */
    private String rideName ;
    /**
     * Serves as both the foreground id and the notification id, so the "exported" notification
     * takes the same slot as the progress one.
     */
    private int rideSdt;
    MapCapturer capturer = null;
    /**
     * Id of the one connected client. A later connect replaces it, and broadCast drops every
     * message while it is null.
     */
    String who =null;
    private NotificationManager mNotificationManager;
    /**
     * The whole "data" object of the last start command, which getCaptureData returns. It is null
     * until the first start.
     */
    private JSONObject captureData;
    String mcNotifRTextSuffix;
    private final Uri notificationtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    /**
     * A single recorder serves every capture of this service instance, and this service receives
     * its encoder callbacks.
     */
    private  final VideoRecorder recorder = new VideoRecorder(this);

    @Override
    public void onCreate() {
        super.onCreate();
        if(mainHandler == null){
            mainHandler = new Handler(getMainLooper());
        }
        mcNotifRTextSuffix = "\"Brabenia\" folder of Gallery app.";
    }

    @Override
    public String getName() {
        return "MapCaptureService";
    }

    @Override
    public void onDestroy() {
        stopMapCapturer();
        super.onDestroy();
    }

    // RPC Callbacks
    @Override
    public void onConnect(String who) {
        this.who = who;
    }
    @Override
    public void onDisconnect(String who) {
        this.who = null;
    }

    @Override
    public void onMessage(String who, Bundle bundle) {
        // Only the "data" string is taken from the bundle, and processMsg ignores a null one.
        String mig = bundle.getString("data");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                processMsg(mig);
            }
        });
    }

    private interface ACTIONS {
        int start = 0;
        int stop = 1;
        int getstate = 2;
        int getprogress = 3;
        int getCaptureData = 4;
        int UNKNOWN = -1;
    }

    private void processMsg(String sMsg) {
        if (sMsg == null)
            return;
        try {
            // An action string that matches no case stays UNKNOWN, and since no case handles it,
            // the command is silently ignored.
            int action = ACTIONS.UNKNOWN;
            JSONObject mig = new JSONObject(sMsg);
            String actionStr = mig.optString("action");
            // May be null. Only start reads it, and there a missing "data" object or a missing
            // "name" key throws, which the catch below logs.
            JSONObject data = mig.optJSONObject("data");
            switch (actionStr) {
                case "start":
                    action = ACTIONS.start;
                    break;
                case "stop":
                    action = ACTIONS.stop;
                    break;
                case "getstate":
                    action = ACTIONS.getstate;
                    break;
                case "getprogress":
                    action = ACTIONS.getprogress;
                    break;
                case "getCaptureData":
                    action = ACTIONS.getCaptureData;
                    break;
            }

            switch (action) {
                case ACTIONS.start:
                    // A repeated start does not restart anything. It only reports the running
                    // capture's state.
                    if (capturer != null) {
                        sendState(capturer.getState());
                        break;
                    }
                    // These are set before startMapCapturer because it builds the notification
                    // title and the foreground id from them. They are overwritten even if the
                    // start then fails for lack of overlay permission.
                    rideName = data.getString("name");
                    rideSdt = data.optInt("sdt", 1);
                    captureData = data;
                    startMapCapturer(data);
                    break;
                case ACTIONS.stop:
                    stopMapCapturer();
                    break;
                case ACTIONS.getstate:
                    if (capturer != null)
                        sendState(capturer.getState());
                    else
                        sendState(MapCapturer.CaptureState.UNINITIALIZED);
                    break;
                case ACTIONS.getprogress:
                    // Without a capture, sendProgress answers -1.
                    sendProgress(capturer != null ? capturer.getMaxMCProgress() : 0, capturer != null ? capturer.getMCProgress() : 0);
                    break;
                case ACTIONS.getCaptureData:
                    sendCaptureData();
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG,"onMessageEvent err", e );
        }
    }

    // vRecorder
    private void stopMapCapturer() {
        // With nothing running, a stop only answers UNINITIALIZED and posts no notification.
        if(capturer == null) {
            sendState(MapCapturer.CaptureState.UNINITIALIZED);
            return;
        }
        // The map and its window go first, then the encoder is stopped. stopForeground(true)
        // removes the progress notification, and the "exported" one is posted with the same id and
        // cancels itself on tap.
        destroyCapturer();
        recorder.stop();
        stopForeground(true);
        MC_notifBuilder = getNotifBuilder("\""+rideName+"\" has been exported",
                "view your ride inside "+mcNotifRTextSuffix, false, true, true);
        MC_notifBuilder.setAutoCancel(true);
        // mNotificationManager was set by createNotificationChannel, which getNotifBuilder calls
        // on the line above.
        mNotificationManager.notify(rideSdt, MC_notifBuilder.build());
        // Builds the path from VideoRecorder.MUX_PATH and the same ride name given to the
        // recorder, so the media scanner can index the finished file for the gallery.
        scanMedia(VideoRecorder.MUX_PATH+rideName+".mp4");
        sendState(MapCapturer.CaptureState.CAPTURE_DONE);
    }

    /**
     * The map goes (the client hears DESTROYED), then the overlay window that hosts it.
     */
    private void destroyCapturer() {
        // Requires capturer and container to be non-null, as both callers ensure by checking
        // capturer first.
        capturer.Destroy();
        capturer = null ;
        container.removeAllViews();
        windowManager.removeView(container);
        container = null;
        surfaceView = null;
    }

    private void scanMedia(String path) {
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        sendBroadcast(scanFileIntent);
    }

    @SuppressLint("WrongConstant")
    private boolean startMapCapturer(final JSONObject captureData) {
        if (capturer != null) {
            sendState(capturer.getState());
            return false;
        }
        boolean overlayStatus = canDrawOverlayViews(this);
        // Storage is only reported to the client as part of the combined flag. Only a missing
        // overlay permission stops the start, and in that case no window or notification is
        // created.
        boolean storageStatus = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Double-brace initialisation, an anonymous JSONObject subclass filled in its initialiser.
        // The client gets one boolean that is true only when both permissions are present.
        broadCast(new JSONObject(){{
            try {
                put("a","MC_PERMISSIONS_STATUS");
                put("d",overlayStatus && storageStatus);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }}.toString());
        if (!overlayStatus ) {
            return false;
        }

        // Build the layout params for the invisible floating surface window
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        // Alpha 0 keeps the window invisible while the map still renders in it, and
        // FLAG_NOT_TOUCHABLE lets touches fall through to whatever is beneath.
        params.alpha = 0.0f;
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        surfaceView = new SurfaceView(this);
        // The window wraps its content, so this fixed 1280x720 size sets the window size. It
        // matches the width and height passed to CaptureFormat.
        surfaceView.setLayoutParams(new ViewGroup.LayoutParams(1280, 720));
        container.addView(surfaceView);
        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        windowManager.addView(container, params);

        List<Long> rideIdsArg = new ArrayList<Long>();
        JSONArray rideIdsJson = captureData.optJSONArray("rideIds");
        if(rideIdsJson != null) {
            for(int i = 0 ; i < rideIdsJson.length(); i++) {
                try {
                    rideIdsArg.add(rideIdsJson.getLong(i));
                } catch (JSONException e) {}
            }
        }
        // The capturer receives the container and this service, which then gets OnStateChange and
        // onAnimationComplete from it.
        capturer = new MapCapturer(captureData, container, this);
        // Must come after capturer is assigned, because an ongoing builder reads
        // capturer.getMaxMCProgress().
        MC_notifBuilder = getNotifBuilder("Exporting \"" +
                        rideName + "\"",
                "in "+
                        mcNotifRTextSuffix,
                true, false, false);
        // Below API 33 the two-argument overload is used. From API 33 on, a foreground service
        // type is passed as well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            startForeground(rideSdt, MC_notifBuilder.build());
        else
            startForeground(rideSdt, MC_notifBuilder.build(), 8  /* FOREGROUND_SERVICE_TYPE_LOCATION */);
        return true;
    }

    @SuppressLint("DefaultLocale")
    public void updateMCProgress(int max, int current) {
        if (capturer == null)
            return;
        sendProgress(max, current);
        float percent = (float)current/max*100;
        String formattedpercent = String.format("%.0f", percent);
        MC_notifBuilder.setContentTitle("Exporting \"" + rideName + "\"  " + formattedpercent + "%");
        MC_notifBuilder.setProgress(max, current, false);
        mNotificationManager.notify(rideSdt, MC_notifBuilder.build());
    }

    /**
     * The client receives -1 when nothing runs or max is not positive. Otherwise the percent is a
     * float, for example 75.0 for 150 of 200.
     */
    private void sendProgress(int max, int current) {
        float percent = -1;
        if (capturer != null && max > 0) {
            percent = (float)current/max*100;
        }
        final float finalPercent = percent;
        JSONObject mig = new JSONObject();
        try {
            mig.put("a","MC_PROGRESS");
            mig.put("d", finalPercent);
        } catch (Exception ex) {
            Log.d(TAG, "OnStateChange json err");
        }
        broadCast(mig.toString());
    }

    private void sendCaptureData() {
        JSONObject mig = new JSONObject();
        try {
            mig.put("a","MC_DATA");
            // Before any start, captureData is null, and org.json drops a key put with a null
            // value, so "d" is then absent.
            mig.put("d", captureData);
        } catch (Exception ex) {
            Log.d(TAG, "OnStateChange json err");
        }
        broadCast(mig.toString());
    }

    //MapCaptureCallback
    @Override
    public void OnStateChange(MapCapturer.CaptureState state) {
        sendState(state);
        if (state == MapCapturer.CaptureState.MAP_READY) {
            capturer.StartPrefetch(null);
        }
        else if (state == MapCapturer.CaptureState.PREFETCH_DONE) {
            try {
                // The width and height match the 1280x720 SurfaceView. The ride name is passed in
                // here.
                VideoRecorder.CaptureFormat cf = new VideoRecorder.CaptureFormat(1280,720,60,4000000,rideName);
                recorder.start(cf);
            } catch (Exception e) {
                Log.e(TAG, "recorder.start Possible JSON exception " + e);
                // Without a recorder the capture cannot go on. The map, its window and the ongoing
                // notification go; no video is announced.
                destroyCapturer();
                stopForeground(true);
            }
        }
        else if (state == MapCapturer.CaptureState.CAPTURE_DONE) {
            stopMapCapturer();
        }

    }


    @Override
    public void onAnimationComplete() {
        // Each completed map animation refreshes progress. This is skipped once the capture has
        // been torn down.
        if(capturer == null)
            return ;
        updateMCProgress(capturer.getMaxMCProgress(),capturer.getMCProgress());
    }

    private void sendState(MapCapturer.CaptureState  state) {
        JSONObject mig = new JSONObject();
        try {
            mig.put("a","MC_STATE");
            mig.put("d", state);
        } catch (Exception ex) {
            Log.d(TAG, "OnStateChange json err");
        }
        broadCast(mig.toString());
    }


    /**
     * Messages are not queued, so any sent while no client is connected are lost.
     */
    private void broadCast (String mig) {
        if(who != null) {
            Bundle bundle = new Bundle();
            bundle.putString("data", mig);
            send(who, bundle);
        }
    }


    // vRecorder

    @Override
    public void onSurfaceAvailable(final Surface surface) {
        // The container is read once. If the capture was torn down before the surface arrived,
        // nothing starts. Posting to the view moves StartCapture onto its thread, and capturer is
        // checked again there because it may have been destroyed in the meantime.
        final LinearLayout view = container;
        if (view == null)
            return;
        view.post(new Runnable() {
            @Override
            public void run() {
                if (MapCaptureService.this.capturer == null)
                    return;
                MapCaptureService.this.capturer.StartCapture(surface);
            }
        });
    }

    @Override
    public void onSurfaceReleased(Surface surface) {

    }

    // AppOpsManager
    public boolean canDrawOverlayViews(Context context) {
        try {
            return Settings.canDrawOverlays(context);
        }
        catch (Exception e) {
            try {
                AppOpsManager manager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                Class clazz = AppOpsManager.class;
                Method method = clazz.getMethod("checkOp", new Class[] { int.class, int.class, String.class });
                // 24 is the hidden OP_SYSTEM_ALERT_WINDOW op code
                return AppOpsManager.MODE_ALLOWED == (int) method.invoke(manager, new Object[] { 24, Binder.getCallingUid(), getApplicationContext().getPackageName() });
            }
            catch (Exception e1) {
                return false;
            }
        }
    }

    /**
     * A shared builder that start and stop replace. updateMCProgress edits its title and progress
     * in place and reposts it.
     */
    NotificationCompat.Builder MC_notifBuilder;

    private NotificationCompat.Builder getNotifBuilder(String title, String text, boolean ongoing, boolean changeNotifSound, boolean viewVid) {
        PendingIntent pendingIntent = null;
        // The progress notification opens MainActivity with the MC_NOTIF_TAP action. The finished
        // one fires a view intent for image content in a new task.
        if (!viewVid) {
            Intent notificationIntent = new Intent(this, MainActivity.class)
                    .setAction(MainActivity.MC_NOTIF_TAP);
            pendingIntent = PendingIntent.getActivity(this,
                    (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            Intent intent = new Intent()
                    .setAction(Intent.ACTION_VIEW)
                    .setType("image/*").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pendingIntent = PendingIntent.getActivity(this,
                    (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
        }
        createNotificationChannel();
        // A true flag picks the silent channel id and sets no sound. Start passes false and stop
        // passes true, so only the progress notification uses the toned "BRABENIA_MC" channel.
        String myChannelId = changeNotifSound ? "BRABENIA_NOTIF_SILENT" : "BRABENIA_MC";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, myChannelId)
                .setSmallIcon(R.drawable.appnotif)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)   // so when data is updated don't make sound and alert in android 8.0+
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setLights(Color.BLUE, 1000, 1000)
                .setSound(changeNotifSound ? null : notificationtone)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        // An ongoing notification starts with an indeterminate bar whose max comes from the
        // capturer, so capturer must be non-null here.
        if (ongoing)
            builder.setProgress(capturer.getMaxMCProgress(),0,true);
        return builder;
    }

    private void createNotificationChannel() {
        // This runs its body once per service instance, since the manager stays cached after the
        // first call.
        if (mNotificationManager != null)
            return;
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null)
            return;
        // Create the NotificationChannel, but only on API 26+ because the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = "Brabenia ride video export";

            NotificationChannel mcNotifChannel = new NotificationChannel("BRABENIA_MC",
                    description, NotificationManager.IMPORTANCE_HIGH);
            AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build();
            mcNotifChannel.setSound(notificationtone, audioAttrs);
            mcNotifChannel.enableLights(true);
            mcNotifChannel.enableVibration(true);
            mcNotifChannel.setLightColor(Color.BLUE);

            mcNotifChannel.setVibrationPattern(NotifManager.DEFAULT_VIBRATE_PATTERN);

            // Register the channel with the system
            mNotificationManager.createNotificationChannel(mcNotifChannel);
            mNotificationManager.createNotificationChannels(Arrays.asList(mcNotifChannel));

        }
    }
}
