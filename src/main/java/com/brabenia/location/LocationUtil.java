/*
 * Starts location updates only after Google Play services is connected and the device's location
 * settings pass a check. It then hands the actual tracking to a LocationUtilBasic built in the
 * constructor. Calls run startLocationUpdates, connect, onConnected and serviceCheck, and then
 * either startLocationUpdatesInternal, a settings dialog whose result returns through
 * onActivityResult, or an LM_UNAVAILABLE status. mGoogleApiClient and locReqInterval are shared
 * between these steps, and every outcome reaches the same LocationUpdateCallback. serviceCheck is
 * static, so LocationUtilBasic can rerun the same check when location becomes unavailable.
 */
package com.brabenia.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

@SuppressWarnings("ALL")
public class LocationUtil extends BaseActivityEventListener
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = LocationUtil.class.getCanonicalName();

    private final ReactApplicationContext mContext;
    /**
     * Request code for the settings dialog; onActivityResult acts only on results that carry it.
     */
    private final int REQUEST_CHECK_SETTINGS = 1002;
    private LocationUtilBasic locationUtilBasic = null;
    /**
     * One minute by default, used until startLocationUpdates stores a nonzero interval.
     */
    private long locReqInterval = 60 * 1000;
    private static final float FLOAT_0 = 0.0f;

    private LocationUpdateCallback mlistener;

    public LocationUtil(ReactApplicationContext reactContext, LocationUpdateCallback l) {
        mContext = reactContext;
        mlistener = l;

        locationUtilBasic = new LocationUtilBasic(mContext, mlistener);
    }

    private GoogleApiClient mGoogleApiClient;

    public interface LSCheckI {
        public void onSuccess();

        public void onFailure(ResolvableApiException e);
    }

    /**
     * Checks the settings needed for a one-second high-accuracy request and reports the result
     * through cb; setAlwaysShow(true) requests the dialog without a never option.
     */
    public static void serviceCheck(Context context, LSCheckI cb) {
        LocationRequest req =
                LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(1000)
                        .setMaxWaitTime(1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(req)
                .setAlwaysShow(true);
        Task<LocationSettingsResponse> task =
                LocationServices.getSettingsClient(context).checkLocationSettings(builder.build());
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                cb.onSuccess();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failures that are not ResolvableApiException are passed on wrapped with their
                // status.
                try {
                    // Every failure reaches cb as a ResolvableApiException: a resolvable one as
                    // is, an ApiException by rewrapping its status, and anything else as
                    // INTERNAL_ERROR, which onConnected then treats as unavailable.
                    cb.onFailure(e instanceof ResolvableApiException ? (ResolvableApiException) e
                            : new ResolvableApiException(e instanceof ApiException ? ((ApiException) e).getStatus()
                                    : new Status(CommonStatusCodes.INTERNAL_ERROR)));
                } catch (Exception ex) {
                    // Exceptions thrown by cb are logged here so they do not escape the task
                    // listener.
                    Log.e(TAG, "location settings failure not handled", ex);
                }
            }
        });
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationUtil.serviceCheck(mContext, new LSCheckI() {
            @Override
            public void onSuccess() {
                startLocationUpdatesInternal();
            }

            @Override
            public void onFailure(ResolvableApiException e) {
                // Only RESOLUTION_REQUIRED can lead to a dialog. SUCCESS starts updates directly,
                // and every other code, including the INTERNAL_ERROR wrapper, reports
                // LM_UNAVAILABLE.
                switch (e.getStatusCode()) {
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        mlistener.locationStatus(LocationUtilBasic.LM_STATUS.LM_UNAVAILABLE);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // The listener is registered before the dialog opens so its result
                            // reaches onActivityResult, and it is removed again if the dialog
                            // cannot be shown.
                            mContext.addActivityEventListener(LocationUtil.this);
                            e.startResolutionForResult(mContext.getCurrentActivity(), REQUEST_CHECK_SETTINGS);
                        } catch (Exception ex) {
                            Log.e(TAG, "failed to show location activity" + ex);
                            mContext.removeActivityEventListener(LocationUtil.this);
                            mlistener.locationStatus(LocationUtilBasic.LM_STATUS.LM_UNAVAILABLE);
                        }
                        break;
                    case LocationSettingsStatusCodes.SUCCESS:
                        startLocationUpdatesInternal();
                        break;
                    default:
                        mlistener.locationStatus(LocationUtilBasic.LM_STATUS.LM_UNAVAILABLE);
                        break;
                }
            }
        });
    }

    /**
     * An existing client is reused: if it is connected, the settings check runs again at once; if
     * it is still connecting, onConnected will follow, so nothing more is done. Only the path that
     * builds a new client stores the interval, and 0 keeps the previous one, e.g. 0 after a
     * default start still means 60000 ms.
     */
    public void startLocationUpdates(long locReqInterval) {
        if (null != mGoogleApiClient) {
            if (mGoogleApiClient.isConnected()) {
                onConnected(null);
            }
            return;
        } else {
            mGoogleApiClient = new GoogleApiClient.Builder(mContext).addApi(LocationServices.API)
                    .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            mGoogleApiClient.connect();
        }

        if (0 != locReqInterval) {
            this.locReqInterval = locReqInterval;
        }
    }

    private void startLocationUpdatesInternal() {
        locationUtilBasic.startLocationUpdates(locReqInterval);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Dropping the client makes the next start build and connect a fresh one; LocationUtilBasic
     * then removes its updates and reports LM_STOPPED.
     */
    public void stopLocationUpdates() {
        if (null != mGoogleApiClient) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
        locationUtilBasic.stopLocationUpdates();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // Removed first on every result, so the listener fires once per dialog.
        mContext.removeActivityEventListener(this);
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // All required changes were successfully made
                        startLocationUpdatesInternal();
                        break;
                    default:
                        // The user was asked to change settings, but chose not to
                        mlistener.locationStatus(LocationUtilBasic.LM_STATUS.LM_SERVICE_DISABLED);
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Clearing the client lets a later startLocationUpdates try a new connection instead of
        // waiting on the failed one.
        if (null != mGoogleApiClient) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
        mlistener.locationStatus(LocationUtilBasic.LM_STATUS.LM_UNAVAILABLE);
    }
}
