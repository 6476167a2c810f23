/*
 * Dialog handler that removes the signed-in account and restarts the app. It reads the stored
 * account list and the current user id, then stops long polling and clears the program cache, the
 * cache manager and the session. It drops the matching account from the list and sets the lock
 * flag when locking is enabled. Finally it relaunches the launcher activity in a fresh task.
 */
package com.qualadex.vkontakte.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.qualadex.vkontakte.Preferences;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.attachment.Account;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.services.LongPollService;

import java.util.List;

class AccountRemoveListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    AccountRemoveListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The list and the user id are both read before the session and caches are cleared below,
        // because Session.clearSession removes the id that the match needs.
        List<Account> accounts = CacheManager.getFileStore().getList("polyglot.accounts", Account.class);

        long id = Session.getUserId();

        LongPollService.stop();
        Program.clearCache();
        CacheManager.release();
        Session.clearSession();

        // Only the first entry whose id matches is removed and written back; when none matches,
        // the stored list is not rewritten.
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).id == id) {
                accounts.remove(i);
                CacheManager.getFileStore().putList("polyglot.accounts", accounts);
                break;
            }
        }

        // With locking enabled, pref_locked is set to true; commit writes it synchronously, before
        // the restart is started.
        if (Preferences.isLock()) {
            PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).edit().putBoolean("pref_locked", true).commit();
        }
        Intent i = Program.getAppContext().getPackageManager()
                .getLaunchIntentForPackage(Program.getAppContext().getPackageName());
        // CLEAR_TASK together with NEW_TASK removes the existing activities, so the launcher
        // activity starts as the root of a fresh task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Program.getAppContext().startActivity(i);
    }
}
