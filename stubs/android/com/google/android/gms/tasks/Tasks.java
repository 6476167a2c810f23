// Stand-in for Google Play services' Tasks (play-services-tasks), which is served only with the Play
// services libraries: makes the completed tasks that the other stand-ins hand out.
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    // The stand-ins' tasks are already complete, so waiting returns at once.
    public static <TResult> TResult await(Task<TResult> task) throws java.util.concurrent.ExecutionException {
        if (!task.isSuccessful())
            throw new java.util.concurrent.ExecutionException(task.exception);
        return task.getResult();
    }
}
