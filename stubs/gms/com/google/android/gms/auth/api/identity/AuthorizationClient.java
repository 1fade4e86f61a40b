// Stand-in for Google Play services authorization, not the real library: it only lets the app's code run.
package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Grants every request (its account and scopes) at once: a fresh random access token and no
 * resolution. A result comes back from an Intent as the string extra EXTRA_TOKEN.
 */
public final class AuthorizationClient {
    static final String EXTRA_TOKEN = "com.google.android.gms.auth.api.identity.ACCESS_TOKEN";
    private static final SecureRandom RANDOM = new SecureRandom();

    AuthorizationClient() {}

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        byte[] token = new byte[32];
        RANDOM.nextBytes(token);
        return new Task<>(new AuthorizationResult(Base64.getUrlEncoder().withoutPadding().encodeToString(token), null), null);
    }

    public AuthorizationResult getAuthorizationResultFromIntent(Intent intent) {
        String token = intent.getStringExtra(EXTRA_TOKEN);
        if (token == null) throw new IllegalArgumentException("No authorization result in the intent");
        return new AuthorizationResult(token, null);
    }
}
