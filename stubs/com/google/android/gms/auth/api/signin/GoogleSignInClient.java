// Stand-in for Google Sign-In's GoogleSignInClient: signing in is picking one of AccountManager's
// "com.google" accounts in the system account chooser.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Account selected = options.accountName == null ? null
                : new Account(options.accountName, GoogleSignIn.ACCOUNT_TYPE);
        return AccountManager.newChooseAccountIntent(selected, null, new String[]{GoogleSignIn.ACCOUNT_TYPE},
                null, null, null, null);
    }

    public Task<Void> signOut() {
        GoogleSignIn.forgetAccount(context);
        return Tasks.forResult(null);
    }

    /** No grant is kept beyond the signed-in account, so revoking is signing out. */
    public Task<Void> revokeAccess() {
        return signOut();
    }
}
