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
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.activities.SettingsActivity;
import com.qualadex.vkontakte.api.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        Host.idle(500);
        synchronized (stub.store()) {
            assertEquals(1, me().getInt("online"));
        }
        click(common, "pref_invisible");
        Host.idle(500);
        synchronized (stub.store()) {
            assertEquals(0, me().getInt("online"));
        }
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
        synchronized (stub.store()) {
            assertEquals(me().getString("first_name"), firstName.getTitle().toString());
        }
        ListView list = fragment.getView().findViewById(android.R.id.list);
        list.performItemClick(null, 1, 1);
        firstName.getEditText().setText("Renamed");
        ((android.app.AlertDialog) firstName.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(500);
        synchronized (stub.store()) {
            assertEquals("Renamed", me().getString("first_name"));
        }
        assertEquals("Renamed", firstName.getTitle().toString());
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
        assertEquals(java.util.Arrays.asList(name), Host.texts(list));
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        Host.idle(500);
        synchronized (stub.store()) {
            assertEquals(0, me().getJSONArray("banned").length());
        }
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
        Host.idle(500);
        synchronized (stub.store()) {
            assertEquals(value.toString(), me().getJSONObject("privacy").getString(((PrivacyFragment.PrivacyListPreference) setting).getSetting().key));
        }
    }
}
