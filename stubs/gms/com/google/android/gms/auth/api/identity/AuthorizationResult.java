// Stand-in for Google Play services authorization, not the real library: it only lets the app's code run.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

/** An access token; a pending intent only when consent would be needed. */
public final class AuthorizationResult {
    private final String accessToken;
    private final PendingIntent pendingIntent;

    AuthorizationResult(String accessToken, PendingIntent pendingIntent) {
        this.accessToken = accessToken;
        this.pendingIntent = pendingIntent;
    }

    public boolean hasResolution() { return pendingIntent != null; }

    public String getAccessToken() { return accessToken; }

    public PendingIntent getPendingIntent() { return pendingIntent; }
}
