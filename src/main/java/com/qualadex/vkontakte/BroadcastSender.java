/*
 * Hands an Intent to LocalBroadcastManager's sendBroadcast(), using Program's application context.
 */
package com.qualadex.vkontakte;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastSender {
	public static void sendLocalBroadcast(Intent intent) {
		LocalBroadcastManager.getInstance(Program.getAppContext()).sendBroadcast(intent);
	}

}
