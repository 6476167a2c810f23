package com.qualadex.vkontakte.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.activities.SettingsActivity;
import com.qualadex.vkontakte.api.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import apistub.Host;

/** The settings screens and the remote calls their preferences make. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends SignedIn {
    /** Opens the settings screen as a header or a settings entry does: the fragment alone. */
    public static SettingsActivity open(Class<?> fragment) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName()).putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Host.idle(300);
        return activity;
    }

    public static PreferenceFragment fragment(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** Taps the preference's row in the fragment's list. */
    public static void click(PreferenceFragment fragment, String key) throws Exception {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        Preference preference = fragment.findPreference(key);
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == preference) {
                ListView list = fragment.getView().findViewById(android.R.id.list);
                list.performItemClick(null, i, i);
                Host.idle(200);
                return;
            }
        throw new AssertionError(key + " not shown");
    }

    private JSONObject user(long id) throws Exception {
        JSONArray users = stub.store().getJSONArray("users");
        for (int i = 0; ; i++)
            if (users.getJSONObject(i).getLong("id") == id) return users.getJSONObject(i);
    }

    private JSONObject me() throws Exception {
        return user(Session.getUserId());
    }

    @Test
    public void invisibleModeSetsTheAccountOfflineAndOnline() throws Exception {
        PreferenceFragment common = fragment(open(SettingsCommonFragment.class));
        click(common, "pref_invisible");
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                return me().optInt("online") == 1;
            }
        }, 5000));
        click(common, "pref_invisible");
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                return me().optInt("online") == 0;
            }
        }, 5000));
    }

    @Test
    public void profileInfoSavesAnEditedField() throws Exception {
        PreferenceFragment profile = fragment(open(SettingsProfileFragment.class));
        click(profile, "pref_profile_info");
        Intent intent = shadowOf(profile.getActivity()).getNextStartedActivity();
        SettingsActivity info = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Host.idle(800);
        PreferenceFragment fragment = fragment(info);
        EditTextPreference firstName = (EditTextPreference) fragment.getPreferenceScreen().getRootAdapter().getItem(1);
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                return me().getString("first_name").equals(String.valueOf(firstName.getTitle()));
            }
        }, 5000));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        list.performItemClick(null, 1, 1);
        firstName.getEditText().setText("Renamed");
        ((android.app.AlertDialog) firstName.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                return "Renamed".equals(me().optString("first_name"));
            }
        }, 5000));
        assertTrue(Host.until(() -> "Renamed".equals(String.valueOf(firstName.getTitle())), 5000));
    }

    @Test
    public void blacklistUnbansAUser() throws Exception {
        synchronized (stub.store()) {
            me().getJSONArray("banned").put(4L);
        }
        SettingsActivity activity = open(BlacklistFragment.class);
        Host.idle(500);
        RecyclerView list = activity.findViewById(R.id.dataList);
        String name;
        synchronized (stub.store()) {
            name = user(4).getString("first_name") + " " + user(4).getString("last_name");
        }
        assertTrue(Host.until(() -> java.util.Arrays.asList(name).equals(Host.texts(list)), 5000));
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                return me().getJSONArray("banned").length() == 0;
            }
        }, 5000));
    }

    @Test
    public void privacyChoiceIsStored() throws Exception {
        PreferenceFragment privacy = fragment(open(PrivacyFragment.class));
        Host.idle(500);
        ListAdapter adapter = privacy.getPreferenceScreen().getRootAdapter();
        ListPreference setting = (ListPreference) adapter.getItem(1);
        int last = setting.getEntryValues().length - 1;
        ((ListView) privacy.getView().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        shadowOf((android.app.AlertDialog) setting.getDialog()).clickOnItem(last);
        setting.getDialog().dismiss(); // the dismiss that the preference posts to the dialog's window
        CharSequence value = setting.getEntryValues()[last];
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                return me().optJSONObject("privacy") != null && value.toString().equals(me().getJSONObject("privacy").optString(((PrivacyFragment.PrivacyListPreference) setting).getSetting().key));
            }
        }, 5000));
    }

    @Test
    public void aPrivacyChoiceTheServerDidNotTakeIsUndone() throws Exception {
        PreferenceFragment privacy = fragment(open(PrivacyFragment.class));
        Host.idle(500);
        ListPreference setting = (ListPreference) privacy.getPreferenceScreen().getRootAdapter().getItem(1);
        String before = setting.getValue();
        stub.stop();
        ((ListView) privacy.getView().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        shadowOf((android.app.AlertDialog) setting.getDialog()).clickOnItem(setting.findIndexOfValue(before) == 0 ? 1 : 0);
        setting.getDialog().dismiss();
        Host.idle(1000);
        assertEquals(before, setting.getValue());
    }

    @Test
    public void newsFilterShowsTheHiddenSourcesAndShowsOneAgain() throws Exception {
        synchronized (stub.store()) {
            me().put("news_banned", new JSONArray().put(4L).put(-10L));
        }
        RecyclerView list = open(NewsFilterFragment.class).findViewById(R.id.dataList);
        assertTrue(Host.until(() -> Host.texts(list).containsAll(java.util.Arrays.asList("Gleb Orlov", "Language Club")), 3000));
        for (int i = 0; i < list.getChildCount(); i++)
            if (Host.texts(list.getChildAt(i)).contains("Gleb Orlov")) list.getChildAt(i).findViewById(R.id.delete).performClick();
        assertTrue(Host.until(() -> !Host.texts(list).contains("Gleb Orlov"), 3000));
        assertTrue(Host.texts(list).contains("Language Club"));
        synchronized (stub.store()) {
            assertEquals("[-10]", me().getJSONArray("news_banned").toString());
        }
    }

    @Test
    public void notificationChoicesReachThePushSettingsButRingtoneOnesStayLocal() throws Exception {
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "device-1");
        PreferenceFragment notifications = fragment(open(SettingsNotificationFragment.class));
        click(notifications, "pref_notify_melody");
        assertFalse(notifications.findPreference("pref_ringtone_default").isEnabled());
        Host.idle(300);
        assertEquals("", pushSettings());
        click(notifications, "pref_notify_new_post");
        assertTrue(Host.until(() -> pushSettings().contains("\"new_post\":\"off\""), 3000));
        assertTrue(pushSettings().contains("\"msg\":\"on\""));
        // a screen that was left sends nothing when a setting elsewhere changes
        notifications.getFragmentManager().beginTransaction().remove(notifications).commit();
        notifications.getFragmentManager().executePendingTransactions();
        synchronized (stub.store()) {
            stub.store().optJSONArray("users").optJSONObject(0).optJSONObject("devices").optJSONObject("device-1").put("settings", "left");
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_bottom_bar", false).commit();
        Host.idle(500);
        assertEquals("left", pushSettings());
    }

    /** The settings the stand-in holds for this device's pushes, or "" while it holds none. */
    private String pushSettings() {
        synchronized (stub.store()) {
            JSONObject devices = stub.store().optJSONArray("users").optJSONObject(0).optJSONObject("devices");
            return devices == null ? "" : devices.optJSONObject("device-1").optString("settings");
        }
    }

    @Test
    public void aNewThemeRestartsTheMainScreen() throws Exception {
        SettingsActivity settings = open(SettingsUiFragment.class);
        PreferenceFragment ui = fragment(settings);
        ListPreference theme = (ListPreference) ui.findPreference("pref_key_theme");
        click(ui, "pref_key_theme");
        shadowOf((android.app.AlertDialog) theme.getDialog()).clickOnItem(theme.findIndexOfValue("Green"));
        theme.getDialog().dismiss();
        Host.idle(200);
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theBottomBarIsLeftOutOnceItsSettingIsOff() throws Exception {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
        click(fragment(open(SettingsUiFragment.class)), "pref_bottom_bar");
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, Host.launcher(activity)).setup();
        Host.idle(500);
        assertEquals(View.GONE, again.get().findViewById(R.id.bottom_bar).getVisibility());
        again.pause().stop().destroy();
    }

    @Test
    public void aChosenLanguageIsAppliedAndTheProgramRestarted() throws Exception {
        PreferenceFragment languages = fragment(open(SettingsLanguageFragment.class));
        click(languages, "ru");
        assertEquals("ru", com.qualadex.vkontakte.Settings2.getLang());
        assertEquals("ru", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Host.launcher(RuntimeEnvironment.getApplication()).getComponent(), restart.getComponent());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class, restart).setup();
        assertTrue(Host.until(() -> Host.texts(restarted.get().getWindow().getDecorView()).contains("Моя страница"), 5000));
        restarted.pause().stop().destroy();
    }

    @Test
    public void aHiddenMenuEntryLeavesTheDrawer() throws Exception {
        RecyclerView drawer = activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView().findViewById(R.id.dataList);
        String search = activity.getString(R.string.title_search);
        assertTrue(Host.texts(drawer).contains(search));
        click(fragment(open(SettingsNavigationFragment.class)), "pref_nav_menu_search");
        assertTrue(Host.until(() -> !Host.texts(drawer).contains(search), 3000));
    }
}
