/*
 * Links the React Native side to Google Sign-In and Drive app-data storage. Signing in builds a
 * client with the DRIVE_APPDATA scope, opens the sign-in activity, and receives the result through
 * a one-shot activity listener. Upload and restore build the DriveServiceHelper lazily from the
 * last signed-in account, and each login discards it so the next call uses the new account. The
 * upload file path and an in-progress flag are kept in "fileUploadPref", so an upload cut short
 * can be found and its file deleted later.
 */
package com.brabenia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.ArrayList;
import java.util.List;

public class DriveUpload {
    public static final String TAG = DriveUpload.class.getName();
    /**
     * Results are reported through this interface, and failureCb receives one of the RC_ error
     * codes below.
     */
    public interface ResultCallback {
        public void successCb(String message);
        public void failureCb(int code, String message);
    }
    private GoogleSignInClient mGoogleSignInClient ;
    private DriveServiceHelper mDriveServiceHelper;
    /**
     * RC_SIGN_IN is the activity request code; the other constants are the codes passed to
     * failureCb.
     */
    private final int RC_SIGN_IN = 0 ;
    private final int RC_SIGN_IN_ERROR = 1 ;
    private final int RC_SIGN_OUT_ERROR = 11 ;
    private final int RC_UPLOAD_FAILURE = 12 ;

    private ReactApplicationContext rctx;
    /**
     * This preference file holds the "status" flag and the "fileName" path of the current upload.
     */
    private final String FILE_UPLOAD_STATUS_PREF = "fileUploadPref";
    public DriveUpload(ReactApplicationContext rctx) {
        Log.v(TAG, "DriveUpload ctor");
        this.rctx = rctx ;
    }

    /**
     * The account name preselects which account signs in, and email and profile are requested
     * along with app-data access.
     */
    private GoogleSignInClient buildGoogleSignInClient(String accountName) {
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions
                .Builder().requestScopes(new Scope(DriveScopes.DRIVE_APPDATA))
                .requestEmail()
                .requestProfile()
                .setAccountName(accountName)
                .build();
        return GoogleSignIn.getClient(rctx, googleSignInOptions);
    }

    public GoogleSignInClient getGoogleSignInCLient() {
        return mGoogleSignInClient ;
    }

    public void loginAndAuthorise(final String accName, final ResultCallback rCb) {
        //logout first if previous account is there.
        if(this.getLastSignedInAccount() == null || mGoogleSignInClient == null) {
            this.login(accName, rCb);
            return ;
        }
        Log.v(TAG, "account and mgooglesinginclient available");
        signOut(new ResultCallback() {
            @Override
            public void successCb(String message) {
                Log.v(TAG, "success callback for signout");
                // The old client is dropped once sign-out succeeds, and login builds a new one for
                // accName.
                mGoogleSignInClient = null;
                login(accName, rCb);
            }
            @Override
            public void failureCb(int code, String message) {
                mGoogleSignInClient = null;
                // A failed sign-out is reported as a sign-in error, and no login is attempted.
                rCb.failureCb(RC_SIGN_IN_ERROR, "failure signing in");
            }
        });
    }

    private void login(String accountName, final ResultCallback cb) {
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient = null ;
        }
        mGoogleSignInClient = buildGoogleSignInClient(accountName);
        // The helper is cleared so the next upload or restore rebuilds it with the account that is
        // about to sign in.
        mDriveServiceHelper = null;
        // A current activity is required to launch the sign-in screen. The result arrives later
        // through the listener registered below.
        this.rctx.getCurrentActivity().startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
        rctx.addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // The listener removes itself on the first result it receives, whatever the
                // request code.
                rctx.removeActivityEventListener(this);
                switch(requestCode) {
                    case RC_SIGN_IN:
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                        try {
                            // getResult throws ApiException when sign-in fails or is cancelled,
                            // and that case goes to failureCb.
                            GoogleSignInAccount account = task.getResult(ApiException.class);
                            cb.successCb("signed in successfully");
                            Log.v(TAG, "details: "+account.getEmail()+": "+account.getDisplayName());
                        } catch (ApiException e) {
                            Log.e(TAG, "task exception ", e);
                            cb.failureCb(RC_SIGN_IN_ERROR, "problem signing in");
                        }
                        break;
                }
            }
            @Override
            public void onNewIntent(Intent intent) {
            }
        });
    }

    /**
     * Leaves mDriveServiceHelper null when no account or email is known, so callers check it again
     * after calling this.
     */
    void initDriveServiceHelper() {
        GoogleSignInAccount account = this.getLastSignedInAccount();
        if (account == null || account.getEmail() == null) {
            Log.v(TAG, "Not authenticated. Please authenticate.");
            return ;
        }
        Log.v(TAG, "g Account "+account.getDisplayName()+account.getEmail()+account.getAccount()+account.isExpired());

        List<String> scopes =
                new ArrayList<String>() {{
                    add(DriveScopes.DRIVE_APPDATA);
                }};

        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(rctx, scopes);

        // The credential is bound to the signed-in account, so Drive requests are authorised for
        // that account with the app-data scope only.
        credential.setSelectedAccount(account.getAccount());

        Drive googleDriveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("Brabenia")
                        .build();
        mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
    }

    private void signOut(final ResultCallback callback) {
        if(mGoogleSignInClient == null) {
            // With no client, this returns without calling either callback.
            return;
        }
        Log.v(TAG, "signing out ");
        mGoogleSignInClient.signOut()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        callback.successCb("Logged out successfully");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        callback.failureCb(RC_SIGN_OUT_ERROR,"Error signing out previous acccount");
                    }
                });
    }

    public void revokeDriveAccess() {
        // Requires mGoogleSignInClient to be set, for example by login or by
        // getLastSignedInAccount finding an account.
        mGoogleSignInClient.revokeAccess()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.d(TAG, "revoked access====== ");
                    }
                });
    }

    public Account[] getGoogleAccounts() {
        AccountManager accountManager = AccountManager.get(this.rctx);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        return accounts ;
    }

    public GoogleSignInAccount getLastSignedInAccount() {
        GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(this.rctx) ;
        // As a side effect, the client is built from the stored account's email the first time one
        // is found.
        if(mGoogleSignInClient == null && lastAccount != null) {
            mGoogleSignInClient = buildGoogleSignInClient(lastAccount.getEmail());
        }
        return lastAccount ;
    }

    public void upload(String filePath, final ResultCallback rcb) {
        // The helper is built lazily; the second check covers the case where no account is signed
        // in.
        if(mDriveServiceHelper == null) {
            this.initDriveServiceHelper();
        }
        if(mDriveServiceHelper == null) {
            rcb.failureCb(RC_UPLOAD_FAILURE, "File not uploaded");
            return;
        }
        Log.v(TAG, "file path "+filePath);
        Log.v(TAG, "uploading file now");
        java.io.File localFile = new java.io.File(filePath);
        Log.v(TAG, "file name "+localFile.getName());
        // The path and flag are saved before the upload starts, so they persist if the process
        // stops mid-upload.
        this.setStatusInSP(filePath, true);

        // A null folder sends the file to appDataFolder, which startRestore later lists.
        mDriveServiceHelper.uploadFile(localFile, "application/octet-stream", null)
                .addOnCompleteListener(new OnCompleteListener<GFileHolder>() {
                    @Override
                    public void onComplete(@NonNull Task<GFileHolder> task) {
                        Log.v(TAG, "upload completed "+task.isComplete()+", success "+task.isSuccessful());
                        // onComplete fires on both success and failure, so the flag is always
                        // cleared once the Task ends. Putting a null string removes the "fileName"
                        // key.
                        setStatusInSP(null, false);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<GFileHolder>() {
                    @Override
                    public void onSuccess(GFileHolder file) {
                        Log.i(TAG, "task is successful "+file.getName());
                        rcb.successCb("Uploaded file successfully");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Log.e(TAG, "upload failure ", exception);
                        rcb.failureCb(RC_UPLOAD_FAILURE, "File not uploaded");
                    }
                });

    }

    public boolean resetBackUp(String filePath) {
        java.io.File backupFile = null ;
        // An explicit path takes priority. Otherwise the stored path is used only while an upload
        // is marked in progress.
        if(filePath != null) {
            backupFile = new java.io.File(filePath);
        } else if(this.checkUploadWasInProgress()) {
            String storedFilePath = rctx.getSharedPreferences(FILE_UPLOAD_STATUS_PREF, Context.MODE_PRIVATE).getString("fileName", null);
            backupFile = storedFilePath != null ? new java.io.File(storedFilePath) : null;
        }
        if(backupFile != null) {
            // The status is cleared before deletion, whether or not delete succeeds, and the
            // method returns delete's result. It returns false when there is no file.
            this.setStatusInSP(null, false);
            return backupFile.delete();
        }
        return false ;
    }

    public boolean checkUploadWasInProgress() {
        android.content.SharedPreferences sp = this.rctx.getSharedPreferences(FILE_UPLOAD_STATUS_PREF, Context.MODE_PRIVATE);
        String fileName = sp.getString("fileName", null);
        boolean status = sp.getBoolean("status", false);
        // Both the stored path and the true flag are needed, so a cleared or never-started upload
        // returns false.
        return (fileName != null && status == true) ;
    }

    private void setStatusInSP(String fileName, boolean status) {
        Log.v(TAG, "setStatusInSP "+fileName+" status: "+status);
        ReactApplicationContext ctx = this.rctx;
        // With no React context, nothing is stored.
        if(ctx == null) {
            return;
        }
        android.content.SharedPreferences sp = ctx.getSharedPreferences(FILE_UPLOAD_STATUS_PREF, Context.MODE_PRIVATE);
        sp.edit().putBoolean("status", status).putString("fileName", fileName).apply();
    }

    /**
     * With no signed-in account, restore ends at once with null. Otherwise the app-data listing
     * runs synchronously on the calling thread before the downloads chain on the helper's
     * executor.
     */
    public void startRestore(Context context, Backup.BackupResult backupResult) {
        Log.v(TAG, "startRestore ");
        if(mDriveServiceHelper == null) {
            this.initDriveServiceHelper();
        }
        if(mDriveServiceHelper == null) {
            backupResult.onRestoreComplete(null);
            return;
        }
        mDriveServiceHelper.getFilesInAppDataFolder(context, backupResult);
    }
}
