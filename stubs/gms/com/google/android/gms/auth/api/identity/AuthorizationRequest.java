// Stand-in for Google Play services authorization, not the real library: it only lets the app's code run.
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.List;

/** The account and scopes asked for; the stand-in grants them without a consent screen. */
public final class AuthorizationRequest {
    final Account account;
    final List<Scope> scopes;

    private AuthorizationRequest(Account account, List<Scope> scopes) {
        this.account = account;
        this.scopes = scopes;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Account account;
        private List<Scope> scopes;

        public Builder setAccount(Account account) { this.account = account; return this; }

        public Builder setRequestedScopes(List<Scope> scopes) { this.scopes = scopes; return this; }

        public AuthorizationRequest build() { return new AuthorizationRequest(account, scopes); }
    }
}
