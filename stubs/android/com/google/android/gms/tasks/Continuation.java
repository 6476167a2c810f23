// Stand-in for Google Play services' Continuation (play-services-tasks), which is served only with
// the Play services libraries: the callback that Task.continueWith runs.
package com.google.android.gms.tasks;

public interface Continuation<TResult, TContinuationResult> {

    TContinuationResult then(Task<TResult> task) throws Exception;
}
