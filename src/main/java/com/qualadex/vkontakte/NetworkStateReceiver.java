package com.qualadex.vkontakte;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.services.LongPollService;

/**
 * Tells whether the device is online, and starts the long poll again when the connection comes
 * back, since LongPollService stops itself while offline. Connectivity broadcasts reach only
 * receivers registered in code, so Program registers this one at start.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @SuppressWarnings("deprecation")
    public static void register(Context context) {
        context.registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) Program.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isConnected() || !Session.isLoggedIn())
            return;
        try {
            LongPollService.startLongPoll();
        } catch (IllegalStateException e) {
            // a service can't be started while the app is in the background; the next start
            // of MainActivity starts it
        }
    }
}
