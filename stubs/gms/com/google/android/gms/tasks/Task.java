// Stand-in for Google Play services authorization, not the real library: it only lets the app's code run.
package com.google.android.gms.tasks;

/**
 * A task that is complete when made, with either a result or a failure. Listeners are called at
 * once on the calling thread.
 */
public final class Task<TResult> {
    final TResult result;
    final Exception failure;

    public Task(TResult result, Exception failure) { this.result = result; this.failure = failure; }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (failure == null) listener.onSuccess(result);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) listener.onFailure(failure);
        return this;
    }
}
