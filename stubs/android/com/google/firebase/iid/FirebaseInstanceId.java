// Stand-in for Firebase's FirebaseInstanceId (firebase-iid), which needs the Google Play services
// app to get a push token. Here the token is one a test or the start hands in with setToken, as
// the push service would issue it; with none handed in, getInstanceId() fails the way it does on a
// device without Google Play services.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** Hands in the token that the push service would have issued to this device. */
    public static void setToken(String token) {
        instance.token = token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String current = token;
        if (current == null)
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        return Tasks.forResult((InstanceIdResult) () -> current);
    }
}
