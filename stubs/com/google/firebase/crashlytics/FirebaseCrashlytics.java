// Stand-in for Firebase Crashlytics (Google's servers): breadcrumbs and non-fatal exceptions are
// written to the app's log under the tag "FirebaseCrashlytics" as they come, so none is left
// unsent.
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;
    private String userId;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public Task<Boolean> checkForUnsentReports() {
        return Tasks.forResult(false);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "non-fatal (user " + userId + ")", throwable);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void setUserId(String id) {
        userId = id;
    }
}
