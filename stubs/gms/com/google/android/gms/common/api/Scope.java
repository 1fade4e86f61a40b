// Stand-in for Google Play services authorization, not the real library: it only lets the app's code run.
package com.google.android.gms.common.api;

/** An OAuth scope URI. */
public final class Scope {
    final String uri;

    public Scope(String uri) { this.uri = uri; }
}
