// Stand-in for Google Play services' Task (play-services-tasks), which is served only with the Play
// services libraries. The stand-ins hand out tasks that are already complete (Tasks.forResult,
// Tasks.forException), so a continuation runs at once on the calling thread.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final TResult result;
    final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        if (exception != null)
            throw new IllegalStateException(exception);
        return result;
    }

    public <TContinuationResult> Task<TContinuationResult> continueWith(Continuation<TResult, TContinuationResult> continuation) {
        try {
            return Tasks.forResult(continuation.then(this));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
