/*
 * Passes the intent to the object that b.n.a.a_2.a returns for the application context.
 */
package com.qualadex.vkontakte;

import android.content.Intent;

public class BroadcastHelper {
    public static void sendBroadcast(Intent intent) {
        b.n.a.a_2.a(Program.getAppContext()).a(intent);
    }
}
