/*
 * Sends an intent only to receivers in this process, through LocalBroadcastManager on the
 * application context.
 */
package com.qualadex.vkontakte;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class IntentBroadcaster {

    public static void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(Program.getAppContext()).sendBroadcast(intent);
    }
}
