// Stand-in for Google Sign-In (GoogleSignIn): the signed-in account is the "com.google" account
// that the chooser returned, kept in the app's preferences while AccountManager still has it.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String ACCOUNT_TYPE = "com.google";
    private static final String PREFS = "google_sign_in";
    private static final String KEY_EMAIL = "email";
    /** The chooser's result carries no context; the last client's application context keeps it. */
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(appContext, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || appContext == null || findAccount(appContext, name) == null) {
            // Every failure gives CommonStatusCodes.CANCELED, including a null intent and an
            // account that AccountManager no longer lists. Google Sign-In reports a user backing
            // out as GoogleSignInStatusCodes.SIGN_IN_CANCELLED (12501).
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "no account chosen")));
        }
        prefs(appContext).edit().putString(KEY_EMAIL, name).apply();
        return Tasks.forResult(new GoogleSignInAccount(name));
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = prefs(context).getString(KEY_EMAIL, null);
        return email != null && findAccount(context, email) != null ? new GoogleSignInAccount(email) : null;
    }

    static void forgetAccount(Context context) {
        prefs(context).edit().remove(KEY_EMAIL).apply();
    }

    private static Account findAccount(Context context, String name) {
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
