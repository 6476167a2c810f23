/*
 * Broadcast receiver that refreshes MainActivity's counters only for the
 * "polyglot.vk.counter.update" action; a different or null action fails the equals check and is
 * ignored.
 */
package com.qualadex.vkontakte.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CounterUpdateReceiver extends BroadcastReceiver {
    final MainActivity mainActivity;

    CounterUpdateReceiver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("polyglot.vk.counter.update".equals(intent.getAction())) {
            mainActivity.updateCounters();
        }
    }
}
