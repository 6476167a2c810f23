// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging), which needs
// the Google Play services app. It is a plain Service: where Google Play services would call
// onMessageReceived for a push and onNewToken for a new token, a test or the start calls them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each push that arrives. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the device's push token changes. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
