/*
 * Passes the intent to the LocalBroadcastManager that getInstance returns for the application context.
 */
package com.qualadex.vkontakte;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastHelper {
    public static void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(Program.getAppContext()).sendBroadcast(intent);
    }
}
