// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging), which needs the
// Google Play services app. A push is handed in as the host would hand it: a test or the start
// makes a RemoteMessage from the data payload and calls FirebaseMessagingService.onMessageReceived.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    /** The push's data payload. */
    public Map<String, String> getData() {
        return data;
    }
}
