/*
 * A screen for setting the app's lock password, with an entry field and a confirmation field.
 * savePassword runs from the submit button or the keyboard's Done action: it rejects mismatched
 * entries, otherwise stores the password in default shared preferences and goes back. On pause, if
 * no password is stored, the "pref_lock" flag is turned off, so the lock cannot stay enabled
 * without one.
 */
package com.qualadex.vkontakte.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.SettingsActivity;
import com.qualadex.vkontakte.api.Utils;

public class PasswordFragment extends PreferenceFragment {
	private EditText firstPassword;
	private EditText confirmPassword;
	private Button submitButton;

	View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			savePassword();
		}
	};

	private void savePassword() {
		String pass1 = firstPassword.getText().toString();
		String pass2 = confirmPassword.getText().toString();

		// Mismatch shows a toast and returns with nothing saved, leaving the user on the screen.
		if (!TextUtils.equals(pass1, pass2)) {
			Program.toast(R.string.passwords_not_match);
			return;
		}

		PreferenceManager.getDefaultSharedPreferences(Program.getAppContext())
				.edit()
				.putString("pref_lock_password", TextUtils.isEmpty(pass1) ? pass1 : Utils.md5(pass1))
				.commit();

		getActivity().onBackPressed();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		firstPassword.requestFocus();
		// The keyboard is requested after a 200 ms delay; the activity is checked again inside
		// because the fragment may have been detached by then.
		firstPassword.postDelayed(new Runnable() {
			public void run() {
				Activity a = getActivity();
				if (a != null) {
					InputMethodManager inputMgr = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (inputMgr != null) {
						inputMgr.showSoftInput(firstPassword, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			}
		}, 200);

		SettingsActivity sA = (SettingsActivity) getActivity();
		if (sA != null) {
			sA.getSupportActionBar().setTitle(R.string.pref_lock_title);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) {
			container.setPadding(0, 0, 0, 0);
		}
		View view = inflater.inflate(R.layout.fragment_settings_password, container, false);
		firstPassword = (EditText) view.findViewById(R.id.password1);
		confirmPassword = (EditText) view.findViewById(R.id.password2);
		submitButton = (Button) view.findViewById(R.id.passwordButton);
		submitButton.setOnClickListener(submitClickListener);
		confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					savePassword();
				}
				// Returns true for every action, so the confirmation field consumes all editor
				// actions, not only Done.
				return true;
			}
		});
		return view;
	}

	@Override
	public void onPause() {
		String password = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext())
				.getString("pref_lock_password", null);
		// Covers both a missing key (null) and a stored empty string.
		if (TextUtils.isEmpty(password)) {
			PreferenceManager.getDefaultSharedPreferences(Program.getAppContext())
					.edit()
					.putBoolean("pref_lock", false)
					.commit();
		}
		super.onPause();
	}
}
