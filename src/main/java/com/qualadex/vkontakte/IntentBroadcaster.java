package com.qualadex.vkontakte;

import android.content.Intent;

public class IntentBroadcaster {

    public static void sendBroadcast(Intent intent) {
        // Sends through the local broadcast manager, so only receivers in this process get the
        // intent.
        b.n.a.a_2.b(Program.getAppContext()).d(intent);
    }
}
