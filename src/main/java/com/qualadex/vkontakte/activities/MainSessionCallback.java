/*
 * Session callback for MainActivity. When a session starts, it starts long polling and, on a fresh
 * launch only, records the account, starts GcmRegistrationService, opens the configured start
 * screen and syncs server time. The start screen is read from the pref_open_on_start preference
 * and handed to handleIntentAction as a built intent with an "action" Screen and a "params"
 * bundle. When the session finishes, the activity closes.
 */
package com.qualadex.vkontakte.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.qualadex.vkontakte.Preferences;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.api.ResultListener;
import com.qualadex.vkontakte.api.RelativeTime;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.attachment.Account;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.services.GcmRegistrationService;
import com.qualadex.vkontakte.services.LongPollService;
import com.qualadex.vkontakte.ui2.Screen;

import java.util.List;

class MainSessionCallback implements ResultListener {
    final MainActivity mainActivity;

    MainSessionCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onStart() {
        LongPollService.start();

        // After recreation from saved state, only long polling is restarted; the account, start
        // screen and server calls are skipped.
        if (!mainActivity.hasSavedState) {
            List<Account> accounts = CacheManager.getFileStore().getList("polyglot.accounts",
                    Account.class);
            // The current user is appended when the launch intent asks to add an account or no
            // accounts are stored yet; no check for an existing entry with the same id is made.
            if (mainActivity.getIntent().getBooleanExtra("ADD_ACCOUNT", false) || accounts.isEmpty()) {
                accounts.add(new Account(Session.getUserId()));
                CacheManager.getFileStore().putList("polyglot.accounts", accounts);
            }

            mainActivity.startService(new Intent(mainActivity, GcmRegistrationService.class));

            Intent startIntent = new Intent();
            Bundle params = new Bundle();
            // params carries clear_stack=true and the session's user id for handleIntentAction to
            // use.
            params.putBoolean("clear_stack", true);
            params.putLong("user_id", Session.getUserId());
            // Defaults to "profile"; any unrecognized value also falls back to Screen.User, so
            // "music" opens the user screen.
            String openOnStart = PreferenceManager.getDefaultSharedPreferences(
                    Program.getAppContext()).getString("pref_open_on_start", "profile");
            if ("profile".equals(openOnStart))
                startIntent.putExtra("action", Screen.User);
            else if ("news".equals(openOnStart))
                startIntent.putExtra("action", Screen.News);
            else if ("messages".equals(openOnStart))
                startIntent.putExtra("action", Screen.Dialogs);
            else if ("friends".equals(openOnStart))
                startIntent.putExtra("action", Screen.Friends);
            else
                startIntent.putExtra("action", Screen.User);
            startIntent.putExtra("params", params);
            mainActivity.handleIntentAction(startIntent);

            RelativeTime.syncServerTime();
            // The visitor-tracking and set-online call is skipped in invisible mode.
            if (!Preferences.isInvisible())
                Session.executeCode("API.stats.trackVisitor();API.account.setOnline();").execute();
        }
    }

    @Override
    public void onFinish() {
        // When the session finishes, MainActivity is closed.
        mainActivity.finish();
    }
}
