/*
 * A screen for viewing and editing the user's profile: names, sex, birthday and its visibility,
 * relationship status, partner, country and city. loadProfile fetches the profile, keeps the JSON
 * in profileJson and calls buildScreen, which replaces the whole preference screen. Editable
 * fields each get a ProfileFieldChangeListener that sends the field to the API and updates the
 * preference title only when the server reports the change. The static label arrays must be filled
 * before buildScreen runs, which onActivityCreated does first; they are static because the static
 * nested listener reads them without a fragment reference.
 */
package com.qualadex.vkontakte.fragments.settings;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.DatePicker;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.SettingsActivity;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.util.BundleCache;

import org.json.JSONObject;

public class ProfileInfoFragment extends PreferenceFragment {
	/**
	 * Labels indexed by the numeric code sent to the API: 0 is not set, 1 female, 2 male.
	 */
	static CharSequence[] sexNames;
	static CharSequence[] visibilityNames;
	static CharSequence[] relationNames;
	/**
	 * Last loaded profile response, saved and restored through BundleCache across recreation.
	 */
	JSONObject profileJson;

	private static class ProfileFieldChangeListener implements Preference.OnPreferenceChangeListener {
		private String fieldName;

		public ProfileFieldChangeListener(String name) {
			super();
			fieldName = name;
		}

		@Override
		public boolean onPreferenceChange(final Preference preference, final Object value) {
			String newValue = (String) value;
			Session.accountMethods
					.saveProfileInfo(fieldName, newValue)
					.execute(new ApiRequest.ApiCallback() {
						@Override
						public void onSuccess(ApiResponse response) {
							JSONObject jRes = response.json.optJSONObject("response");
							if (jRes == null) {
								return;
							}
							// Any "changed" value other than 1 means the field was not updated;
							// the title is left as it was, with a toast only when the response
							// carries a "name_request" object with a "lang" entry.
							if (jRes.optInt("changed") != 1) {
								JSONObject jError = jRes.optJSONObject("name_request");
								if (jError != null && jError.has("lang")) {
									Program.showToast(jError.optString("lang"));
								}
								return;
							}
							try {
								// Coded fields turn their value into a label, for example sex "2"
								// gives sexNames[2]; a bad number or index is caught and the title
								// stays unchanged.
								switch (fieldName) {
									case "sex":
										preference.setTitle(sexNames[Integer.parseInt(newValue)]);
										break;

									case "bdate_visibility":
										preference.setTitle(visibilityNames[Integer.parseInt(newValue)]);
										break;

									case "relation":
										preference.setTitle(relationNames[Integer.parseInt(newValue)]);
										break;

									default:
										// Name and birthday fields show the sent text as their
										// title.
										preference.setTitle(newValue);
									break;
								}

							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						@Override
						public void onError(ApiError error) {
							super.onError(error);
						}
					});
			return true;
		}
	}

	private void loadProfile() {
		Session.accountMethods
				.getProfileInfo()
				.execute(new ApiRequest.ApiCallback() {
					@Override
					public void onSuccess(ApiResponse response) {
						try {
							profileJson = response.json.optJSONObject("response");
							buildScreen(profileJson);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
	}

	void buildScreen(JSONObject info) {
		try {
			// A fresh screen replaces any previous one, so calling this again after a reload
			// discards the earlier preferences.
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
			setPreferenceScreen(screen);

			PreferenceCategory category = new PreferenceCategory(screen.getContext());
			category.setTitle(R.string.pref_cat_common_info);
			screen.addPreference(category);

			Preference firstname = new EditTextPreference(screen.getContext());
			firstname.setTitle(info.optString("first_name"));
			firstname.setDefaultValue(info.optString("first_name"));
			firstname.setOnPreferenceChangeListener(new ProfileFieldChangeListener("first_name"));
			category.addPreference(firstname);

			Preference lastname = new EditTextPreference(screen.getContext());
			lastname.setTitle(info.optString("last_name"));
			lastname.setDefaultValue(info.optString("last_name"));
			lastname.setOnPreferenceChangeListener(new ProfileFieldChangeListener("last_name"));
			category.addPreference(lastname);

			// Stored codes for the sex list; their order must match sexNames.
			CharSequence[] values = {"0", "1", "2"};
			Preference sex = new ListPreference(screen.getContext());
			sex.setSummary(R.string.pref_title_sex);
			try {
				// optInt returns 0 for a missing field, giving the not-set label; a code past the
				// array's end is caught and leaves the title empty.
				sex.setTitle(sexNames[info.optInt("sex")]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			((ListPreference) sex).setEntryValues(values);
			((ListPreference) sex).setEntries(sexNames);
			((ListPreference) sex).setDefaultValue(info.optString("sex"));
			sex.setOnPreferenceChangeListener(new ProfileFieldChangeListener("sex"));
			category.addPreference(sex);

			category = new PreferenceCategory(screen.getContext());
			category.setTitle(R.string.pref_cat_birthday);
			screen.addPreference(category);

			Preference birthday = new Preference(screen.getContext());
			String bdate = info.optString("bdate");
			// An empty date or "0.0.0" shows as not set.
			birthday.setTitle(TextUtils.isEmpty(bdate) || "0.0.0".equals(bdate) ? getString(R.string.not_set) : bdate);
			birthday.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year, int month, int day) {
							// The picker month is zero-based, so day 5, month 2, year 1995 becomes
							// "05.03.1995"; this calls the change listener directly, so the
							// preference keeps no value of its own.
							preference.getOnPreferenceChangeListener().onPreferenceChange(preference, String.format("%02d.%02d.%04d", day, month + 1, year));
						}
					};

					int day = 1, month = 1, year = 1990;
					// The current title is parsed as day.month.year; when a part fails to parse,
					// the exception is caught and that part and all later parts keep their
					// defaults of 1, 1 and 1990.
					String dateStr = preference.getTitle().toString();
					try {
						String[] parts = dateStr.split("\\.");
						try {
							if (parts.length > 0 && TextUtils.isEmpty(parts[0]) == false) {
								day = Integer.parseInt(parts[0]);
							}
							if (parts.length > 1 && TextUtils.isEmpty(parts[1]) == false) {
								month = Integer.parseInt(parts[1]);
							}
							if (parts.length > 2 && TextUtils.isEmpty(parts[2]) == false) {
								year = Integer.parseInt(parts[2]);
							}

						} catch (Exception ex) {
							ex.printStackTrace();
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// do not set invalid values
					if (day < 1 || day > 31) {
						day = 1;
					}
					if (year <= 0) {
						year = 1990;
					}
					if (month < 1 || month > 12) {
						month = 1;
					}

					// DatePickerDialog expects a zero-based month
					DatePickerDialog d = new DatePickerDialog(getActivity(), callback, year, month - 1, day);
					d.setTitle(R.string.pref_cat_birthday);
					d.show();
					return true;
				}
			});
			// Used by the date callback above to send the chosen date and update the title.
			birthday.setOnPreferenceChangeListener(new ProfileFieldChangeListener("bdate"));
			category.addPreference(birthday);

			values = new CharSequence[]{"0", "1", "2"};
			Preference visibility = new ListPreference(screen.getContext());
			visibility.setSummary(R.string.pref_title_visibility);
			try {
				visibility.setTitle(visibilityNames[info.optInt("bdate_visibility")]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			((ListPreference) visibility).setEntryValues(values);
			((ListPreference) visibility).setEntries(visibilityNames);
			((ListPreference) visibility).setDefaultValue(info.optString("bdate_visibility"));
			visibility.setOnPreferenceChangeListener(new ProfileFieldChangeListener("bdate_visibility"));
			category.addPreference(visibility);

			// relations
			category = new PreferenceCategory(screen.getContext());
			category.setTitle(R.string.pref_cat_relation);
			screen.addPreference(category);

			values = new CharSequence[]{"0", "1", "2", "3", "4", "5", "6", "7", "8"};
			// The relation labels follow the profile's sex: code 1 selects the female array, any
			// other code the male one.
			relationNames = getResources().getStringArray(info.optInt("sex") == 1 ? R.array.relation_female : R.array.relation_male);
			Preference relation = new ListPreference(screen.getContext());
			try {
				relation.setTitle(relationNames[info.optInt("relation")]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			((ListPreference) relation).setEntryValues(values);
			((ListPreference) relation).setEntries(relationNames);
			((ListPreference) relation).setDefaultValue(info.optString("relation"));
			relation.setOnPreferenceChangeListener(new ProfileFieldChangeListener("relation"));
			category.addPreference(relation);

			// The partner, country and city rows only display values and are disabled, so they
			// cannot be edited.
			JSONObject partner = info.optJSONObject("relation_partner");
			if (partner != null) {
				Preference partnerPreference = new Preference(screen.getContext());
				partnerPreference.setTitle(new User(partner).getFullName());
				partnerPreference.setEnabled(false);
				category.addPreference(partnerPreference);
			}

			// home town
			category = new PreferenceCategory(screen.getContext());
			category.setTitle(R.string.pref_cat_city);
			screen.addPreference(category);

			// The partner variable is reused for the country and city objects.
			partner = info.optJSONObject("country");
			if (partner != null) {
				Preference partnerPreference = new Preference(screen.getContext());
				partnerPreference.setTitle(partner.optString("title"));
				partnerPreference.setEnabled(false);
				category.addPreference(partnerPreference);
			}
			partner = info.optJSONObject("city");
			if (partner != null) {
				Preference partnerPreference = new Preference(screen.getContext());
				partnerPreference.setTitle(partner.optString("title"));
				partnerPreference.setEnabled(false);
				category.addPreference(partnerPreference);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Built from string resources each time the fragment's activity is created, before
		// buildScreen can run, because buildScreen and the listener index these arrays.
		sexNames = new CharSequence[]{getString(R.string.not_set), getString(R.string.sex_female), getString(R.string.sex_male)};
		visibilityNames = new CharSequence[]{getString(R.string.pref_bdate_do_not_show), getString(R.string.pref_bdate_show), getString(R.string.pref_bdate_show_partial)};
		super.onActivityCreated(savedInstanceState);

		SettingsActivity sA = (SettingsActivity) getActivity();
		if (sA != null) {
			sA.getSupportActionBar().setTitle(R.string.pref_settings_profile_info);
		}

		// The saved response redraws the screen at once, and loadProfile always runs afterwards,
		// replacing it with fresh data.
		if (savedInstanceState != null) {
			profileJson = BundleCache.getJsonObject(savedInstanceState.getString("jResponse"));
			if (profileJson != null) {
				buildScreen(profileJson);
			}
		}
		loadProfile();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (profileJson != null) {
			outState.putString("jResponse", BundleCache.putObject(profileJson));
		}
	}
}
