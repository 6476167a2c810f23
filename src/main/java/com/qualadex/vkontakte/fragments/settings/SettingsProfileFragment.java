/*
 * Turns the profile settings screen into a menu of sub-screens. Four rows each reopen
 * SettingsActivity with a different fragment class name and no headers, so each sub-screen fills
 * the new activity alone. The fragment registers as a shared-preference listener, but its change
 * handler is empty.
 */
package com.qualadex.vkontakte.fragments.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.SettingsActivity;

public class SettingsProfileFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * fragmentName must be the full class name of a fragment that SettingsActivity can show;
     * EXTRA_NO_HEADERS keeps the header list out of the new activity.
     */
    private void openSubSettings(String fragmentName) {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        intent.putExtra(
                PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                fragmentName);
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        getActivity().startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_profile);
        PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).
                registerOnSharedPreferenceChangeListener(this);

        // The four rows differ only in the fragment they open, and each returns true to mark the
        // click handled. Each key must exist in settings_profile, or findPreference returns null
        // and the next call throws.
        Preference pref = findPreference("pref_profile_info");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openSubSettings(ProfileInfoFragment.class.getName());
                return true;
            }
        });

        pref = findPreference("pref_blacklist");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openSubSettings(BlacklistFragment.class.getName());
                return true;
            }
        });

        pref = findPreference("pref_news_filter");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openSubSettings(NewsFilterFragment.class.getName());
                return true;
            }
        });

        pref = findPreference("pref_privacy");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openSubSettings(PrivacyFragment.class.getName());
                return true;
            }
        });
    }

    /**
     * No key is handled; changes reach this listener and are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
