// Stand-in for Firebase's FirebaseApp (firebase-common). Firebase needs the Google Play services
// app, which these machines lack, so this plain class only gives the one member the program calls:
// initializeApp, which makes the default app once and hands it back.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null)
            defaultApp = new FirebaseApp();
        return defaultApp;
    }
}
