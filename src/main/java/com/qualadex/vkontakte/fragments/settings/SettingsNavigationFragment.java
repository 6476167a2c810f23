/*
 * Shows the navigation settings from XML. Whenever anything in the default SharedPreferences
 * changes, it posts a sticky UpdateNavMenuEvent, which the navigation menu applies.
 */
package com.qualadex.vkontakte.fragments.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.events.UpdateNavMenuEvent;

import org.greenrobot.eventbus.EventBus;

public class SettingsNavigationFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_navigation);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String preference) {
        // The key is not checked, so an edit to any preference in the default file triggers this
        // event while the listener is registered, including edits made from other settings
        // screens.
        EventBus.getDefault().postSticky(new UpdateNavMenuEvent());
	}
}
