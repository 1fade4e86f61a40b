// Stand-in for Google Play services authorization, not the real library: it only lets the app's code run.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class Tasks {
    private Tasks() {}

    /** Stand-in tasks are complete when made, so this never waits. */
    public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
            throws ExecutionException {
        if (task.failure != null) throw new ExecutionException(task.failure);
        return task.result;
    }
}
