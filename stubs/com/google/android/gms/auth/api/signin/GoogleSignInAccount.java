// Stand-in for Google Sign-In's GoogleSignInAccount: an AccountManager "com.google" account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /** AccountManager keeps no display name, so there is none to give. */
    public String getDisplayName() {
        return null;
    }

    public Account getAccount() {
        return new Account(email, GoogleSignIn.ACCOUNT_TYPE);
    }

    /** No token is held, so nothing expires. */
    public boolean isExpired() {
        return false;
    }
}
