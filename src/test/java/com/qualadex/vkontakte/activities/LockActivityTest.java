package com.qualadex.vkontakte.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.fragments.NavigationFragment;
import com.qualadex.vkontakte.fragments.settings.PasswordFragment;
import com.qualadex.vkontakte.fragments.settings.SettingsCommonFragment;
import com.qualadex.vkontakte.fragments.settings.SettingsScreensTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.Host;

/** The password lock: set in the common settings, locks on exit, unlocks with the right password only. */
@RunWith(RobolectricTestRunner.class)
public class LockActivityTest extends SignedIn {
    @Test
    public void passwordSetInSettingsLocksOnExitAndOnlyItUnlocks() throws Exception {
        SettingsActivity settings = SettingsScreensTest.open(SettingsCommonFragment.class);
        SettingsScreensTest.click(SettingsScreensTest.fragment(settings), "pref_lock");
        Intent passwordIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(PasswordFragment.class.getName(), passwordIntent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        SettingsActivity password = Robolectric.buildActivity(SettingsActivity.class, passwordIntent).setup().get();
        ((EditText) password.findViewById(R.id.password1)).setText("secret");
        ((EditText) password.findViewById(R.id.password2)).setText("secret");
        password.findViewById(R.id.passwordButton).performClick();
        assertTrue(password.isFinishing());

        MainActivity main = (MainActivity) controller.get();
        NavigationFragment drawer = (NavigationFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        RecyclerView menu = drawer.getView().findViewById(R.id.dataList);
        int exit = menu.getAdapter().getItemCount() - 1;
        menu.scrollToPosition(exit);
        Host.idle(100);
        Host.tap(menu, menu.findViewHolderForAdapterPosition(exit).itemView);
        Host.idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Host.idle(100);
        assertTrue(main.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class, Host.launcher(RuntimeEnvironment.getApplication())).setup().get();
        Intent lockIntent = shadowOf(again).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lockIntent.getComponent().getClassName());
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, lockIntent).setup().get();
        assertEquals(lock.getString(R.string.title_locked), ((androidx.appcompat.widget.Toolbar) lock.findViewById(R.id.toolbar)).getTitle().toString());
        EditText field = lock.findViewById(R.id.password);
        field.setText("wrong");
        lock.findViewById(R.id.passwordButton).performClick();
        assertEquals(lock.getString(R.string.passwords_wrong), ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
        assertFalse(lock.isFinishing());

        field.setText("secret");
        lock.findViewById(R.id.passwordButton).performClick();
        assertTrue(lock.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(lock).getBoolean("pref_locked", true));

        // an empty password, kept as empty as the lock screen compares it, turns the lock off
        ActivityController<SettingsActivity> empty = Robolectric.buildActivity(SettingsActivity.class, passwordIntent).setup();
        empty.get().findViewById(R.id.passwordButton).performClick();
        empty.pause();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(lock).getBoolean("pref_lock", true));
    }
}
