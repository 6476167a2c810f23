/*
 * Shows the navigation settings from XML. Whenever anything in the default SharedPreferences
 * changes, it sends a local broadcast with action "polyglot.vk.nav.menu.update".
 */
package com.qualadex.vkontakte.fragments.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.qualadex.vkontakte.BroadcastSender;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

public class SettingsNavigationFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_navigation);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String preference) {
        // The key is not checked, so an edit to any preference in the default file triggers this
        // broadcast while the listener is registered, including edits made from other settings
        // screens.
        BroadcastSender.sendLocalBroadcast(new Intent("polyglot.vk.nav.menu.update"));
	}
}
