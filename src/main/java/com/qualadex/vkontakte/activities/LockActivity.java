/*
 * Password lock screen. launch() starts it in a cleared task and stores the intent of the activity
 * being locked. The entered password is hashed with Utils.md5 and compared with the
 * stored "pref_lock_password". On a match, "pref_locked" is cleared, this screen finishes and the
 * stored intent is restarted; otherwise a wrong-password toast is shown.
 */
package com.qualadex.vkontakte.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;

public class LockActivity extends AppCompatActivity {
	/**
	 * The intent of the locked activity, read from the "intent_source" extra. If it is null, a
	 * correct password does nothing.
	 */
	private Intent sourceIntent;
	EditText passwordField;
	private Button passwordButton;

	/**
	 * Empty input is compared unhashed. The preference is written with commit, which is
	 * synchronous, so the restarted activity already reads pref_locked as false.
	 */
	void checkPassword() {
		String password = passwordField.getText().toString();
		// The stored password is kept hashed
		if (!TextUtils.isEmpty(password)) {
			password = Utils.md5(password);
		}
		if (!TextUtils.equals(password, PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getString("pref_lock_password", null))) {
			Program.toast(R.string.passwords_wrong);
		}
		else if (sourceIntent != null) {
			PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).edit().putBoolean("pref_locked", false).commit();
			finish();
			startActivity(sourceIntent);
		}
	}

	/**
	 * NEW_TASK together with CLEAR_TASK wipes the existing task, so the locked activity cannot be
	 * reached with Back. Its own intent is carried in the extra so it can be restarted after
	 * unlocking.
	 */
	public static void launch(Activity mActivity) {
		Intent intent = new Intent(mActivity, LockActivity.class);
		intent.putExtra("intent_source", mActivity.getIntent());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		mActivity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Action bar overlay feature
		supportRequestWindowFeature(109);
		// The theme and locale are applied before super.onCreate and setContentView, so the
		// inflated views use them.
		ThemeHelper.applyThemeToActivity(this);
		Program.applyLocale(this);
		sourceIntent = (Intent) getIntent().getParcelableExtra("intent_source");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock);
		passwordField = (EditText) findViewById(R.id.password);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action checks the password, but true is returned for every action,
				// so all editor actions are consumed here.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					checkPassword();
				}
				return true;
			}
		});
		passwordButton = (Button) findViewById(R.id.passwordButton);
		passwordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPassword();
			}
		});
		passwordField.requestFocus();
		// The keyboard request is posted 200 ms after the field has asked for focus.
		passwordField.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 200);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle(R.string.title_locked);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Replaces the action bar background with actionbar_background tinted in the theme's
			// primary color.
			actionBar.setBackgroundDrawable(StatusIcons.getTintedIcon(R.drawable.actionbar_background, ThemeColors.getPrimaryColor()));
		}
	}
}
