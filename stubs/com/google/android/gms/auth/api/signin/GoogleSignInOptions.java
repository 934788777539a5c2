// Stand-in for Google Sign-In's GoogleSignInOptions: the account to preselect in the chooser.
// Scopes, email and profile need no grant here: the chosen account's name is its email.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
    final String accountName;

    private GoogleSignInOptions(String accountName) {
        this.accountName = accountName;
    }

    public static final class Builder {
        private String accountName;

        public Builder requestScopes(Scope scope) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestProfile() {
            return this;
        }

        public Builder setAccountName(String name) {
            accountName = name;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(accountName);
        }
    }
}
