// Stand-in for Google Play services authorization, not the real library: it only lets the app's code run.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
