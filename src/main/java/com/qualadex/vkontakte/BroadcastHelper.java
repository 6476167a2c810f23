/*
 * Passes the intent to the object that LocalBroadcastManager.a returns for the application context.
 */
package com.qualadex.vkontakte;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastHelper {
    public static void sendBroadcast(Intent intent) {
        LocalBroadcastManager.a(Program.getAppContext()).a(intent);
    }
}
