/*
 * A screen that builds the account's privacy settings from the API response and saves each change
 * back. loadSettings fetches the data, keeps the raw JSON in settingsJson and calls buildScreen,
 * which groups PrivacySetting objects under one category per section. Each choice goes through
 * changeListener, which applies the new value at once and reverts it if the request fails. The raw
 * JSON is saved through BundleCache so a recreated fragment can redraw before the reload finishes.
 */
package com.qualadex.vkontakte.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.SettingsActivity;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.PrivacySetting;
import com.qualadex.vkontakte.util.BundleCache;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivacyFragment extends PreferenceFragment {
	/**
	 * Last loaded response; restored in onActivityCreated and saved in onSaveInstanceState.
	 */
	JSONObject settingsJson;

	Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(final Preference preference, final Object value) {
			final PrivacySetting setting = ((PrivacyListPreference)preference).getSetting();
			// Kept so the setting and the list can be rolled back if the server call fails.
			final String oldValue = setting.getCategory();
			setting.setCategory((String)value);
			Session.accountMethods
					.setPrivacy(setting.key, (String)value)
					.execute(new ApiRequest.ApiCallback() {
						@Override
						public void onSuccess(ApiResponse response) {
							// The summary changes only after the server accepts the value, while
							// the list's selection has already changed.
							preference.setSummary(PrivacySetting.getKeyLabel((String)value));
						}

						@Override
						public void onError(ApiError error) {
							setting.setCategory(oldValue);
							((ListPreference)preference).setValue(oldValue);
							super.onError(error);
						}
					});
			// Returning true lets the ListPreference keep the new value right away; the error path
			// resets it.
			return true;
		}
	};

	/**
	 * A list preference tied to one PrivacySetting, whose entries come from that setting's
	 * supported values, with labels from PrivacySetting.getKeyLabel.
	 */
	public static class PrivacyListPreference extends ListPreference {
		private PrivacySetting setting;

		PrivacyListPreference(Context context, PrivacySetting setting) {
			super(context);
			this.setting = setting;
			CharSequence[] valuesArray = new CharSequence[setting.supportedValues.size()];
			CharSequence[] labelsArray = new CharSequence[setting.supportedValues.size()];
			for (int i = 0; i < valuesArray.length; i++) {
				valuesArray[i] = setting.supportedValues.get(i);
				labelsArray[i] = PrivacySetting.getKeyLabel(setting.supportedValues.get(i));
			}
			setEntryValues(valuesArray);
			setEntries(labelsArray);
			setDefaultValue(setting.getCategory());
		}

		PrivacySetting getSetting() {
			return setting;
		}

		@Override
		protected void onBindView(View view) {
			super.onBindView(view);
			TextView titleView = (TextView) view.findViewById(android.R.id.title);
			// Lets long setting titles wrap instead of being cut to one line.
			if (titleView != null) titleView.setSingleLine(false);
		}
	}

	private void loadSettings() {
		Session.accountMethods
				.getPrivacySettings()
				.execute(new ApiRequest.ApiCallback() {
					@Override
					public void onSuccess(ApiResponse response) {
						try {
							settingsJson = response.json.optJSONObject("response");
							buildScreen(settingsJson);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
	}

	private void buildScreen(JSONObject info) {
		try {
			// getJSONArray throws when the key is missing, so the catch at the end skips building
			// the whole screen in that case.
			JSONArray settings = info.getJSONArray("settings");
			if (settings != null) {
				ArrayList<PrivacySetting> list = new ArrayList<>(settings.length());
				for (int i = 0; i < settings.length(); i++) {
					list.add(new PrivacySetting(settings.getJSONObject(i)));
				}

				JSONArray sections = info.getJSONArray("sections");
				if (sections != null) {
					PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
					setPreferenceScreen(screen);

					// Each section becomes a category holding the settings whose section field
					// equals its name; settings matching no section are not shown.
					for (int i = 0; i < sections.length(); i++) {
						JSONObject s = sections.optJSONObject(i);
						if (s != null) {
							PreferenceCategory category = new PreferenceCategory(screen.getContext());
							category.setTitle(s.optString("title"));
							screen.addPreference(category);

							String sName = s.optString("name");
							for (int j = 0; j < list.size(); j++) {
								PrivacySetting setting = list.get(j);
								if (TextUtils.equals(setting.section, sName)) {
									ListPreference lp = new PrivacyListPreference(screen.getContext(), setting);
									lp.setTitle(setting.title);
									lp.setSummary(PrivacySetting.getKeyLabel(setting.getCategory()));
									lp.setOnPreferenceChangeListener(changeListener);
									category.addPreference(lp);
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SettingsActivity sA = (SettingsActivity) getActivity();
		if (sA != null) {
			sA.getSupportActionBar().setTitle(R.string.pref_privacy_title);
		}

		// The cached JSON redraws the screen at once, and loadSettings runs in every case,
		// rebuilding the screen again when the response arrives.
		if (savedInstanceState != null) {
			settingsJson = BundleCache.getJsonObject(savedInstanceState.getString("jResponse"));
			if (settingsJson != null) {
				buildScreen(settingsJson);
			}
		}
		loadSettings();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (settingsJson != null) {
			outState.putString("jResponse", BundleCache.putObject(settingsJson));
		}
	}
}
