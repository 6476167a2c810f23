/*
 * Runs the common settings screen and keeps it in step with the default shared preferences.
 * onCreate loads the XML, registers this fragment as a listener and shows each list's chosen entry
 * as its summary; onDestroy unregisters it. Change callbacks refresh those summaries, send online
 * or offline status when the invisible flag changes, and resync the lock box. Ticking the lock box
 * opens a separate settings screen showing PasswordFragment.
 */
package com.qualadex.vkontakte.fragments.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.SettingsActivity;
import com.qualadex.vkontakte.api.Session;

public class SettingsCommonFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_common);
        // The listener is registered on app-wide preferences, so onDestroy must remove it, or this
        // instance would keep receiving changes after it is gone.
        PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).registerOnSharedPreferenceChangeListener(this);
        ListPreference openOnStart = (ListPreference) findPreference("pref_open_on_start");
        // Summaries are set once here because the change listener fires only on later edits.
        openOnStart.setSummary(openOnStart.getEntry());

        ListPreference photoQuality = (ListPreference) findPreference("pref_photo_quality");
        photoQuality.setSummary(photoQuality.getEntry());

        ListPreference photoQualityBest = (ListPreference) findPreference("pref_photo_quality_best");
        photoQualityBest.setSummary(photoQualityBest.getEntry());

        ((CheckBoxPreference) findPreference("pref_lock")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A CheckBoxPreference toggles before its click listener runs, so isChecked is the
                // new state; unticking returns without opening anything.
                if (!((CheckBoxPreference) preference).isChecked()) {
                    // only set a password on checked state
                    return true;
                }

                // EXTRA_SHOW_FRAGMENT together with EXTRA_NO_HEADERS makes the new
                // SettingsActivity show only PasswordFragment.
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.putExtra(
                        PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                        PasswordFragment.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                getActivity().startActivity(intent);
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("pref_open_on_start")) {
            ListPreference pref = (ListPreference) findPreference(key);
            pref.setSummary(pref.getEntry());
        } else if (key.equals("pref_invisible")) {
            // A true value sends setOffline and false sends setOnline; both requests are fired
            // without a callback.
            if (sharedPreferences.getBoolean(key, true)) {
                Session.accountMethods.setOffline().execute();
            } else {
                Session.accountMethods.setOnline().execute();
            }
        } else if (key.equals("pref_photo_quality")) {
            ListPreference pref = (ListPreference) findPreference(key);
            pref.setSummary(pref.getEntry());
        } else if (key.equals("pref_photo_quality_best")) {
            ListPreference pref = (ListPreference) findPreference(key);
            pref.setSummary(pref.getEntry());
        } else if (key.equals("pref_lock")) {
            ((CheckBoxPreference) findPreference(key)).setChecked(com.qualadex.vkontakte.Settings2.isLockEnabled());
            if (!com.qualadex.vkontakte.Settings2.isLockEnabled()) {
                // remove stored password if the lock is turned off
                PreferenceManager.getDefaultSharedPreferences(Program.getAppContext())
                        .edit()
                        .remove("pref_lock_password")
                        .commit();
            }
        }
    }
}
