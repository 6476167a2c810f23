/*
 * Extends the location sheet with gender and an age range for user search, reusing its
 * searchParams, Find button and listener. The overridden putLocation runs on Find. It first writes
 * the location through the parent, then writes the gender index and the clamped ages into the same
 * JSON.
 */
package com.qualadex.vkontakte.fragments.search;

import java.math.BigInteger;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.util.ThemeHelper;

public class SearchPropertiesSheet extends SearchLocationSheet {

	private Spinner genderSpinner;
	private TextView fromAgeView;
	private TextView toAgeView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates with the app's current theme instead of the theme of the dialog's own context.
		inflater = inflater.cloneInContext(new ContextThemeWrapper(Program.getAppContext(), ThemeHelper.getCurrentThemeId()));

		return inflater.inflate(R.layout.dialog_users_search_properties, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// optInt gives 0 for a missing key, which selects the first gender entry.
		genderSpinner.setSelection(searchParams.optInt("gender"));

		// An age of 0, or a missing age, shows as a blank field.
		if (searchParams.optInt("age_from") > 0) {
			fromAgeView.setText(searchParams.optString("age_from"));
		} else {
			fromAgeView.setText("");
		}

		if (searchParams.optInt("age_to") > 0) {
			toAgeView.setText(searchParams.optString("age_to"));
		} else {
			toAgeView.setText("");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		genderSpinner = view.findViewById(R.id.gender);
		fromAgeView = view.findViewById(R.id.from);
		toAgeView = view.findViewById(R.id.to);

		genderSpinner.setAdapter(ArrayAdapter.createFromResource(view.getContext(), R.array.gender, R.layout.spinner_search));
		genderSpinner.setSelection(searchParams.optInt("gender"));
	}

	@Override
	protected void putLocation() {
		try {
			super.putLocation();

			searchParams.put("gender", genderSpinner.getSelectedItemPosition());

			String agef = fromAgeView.getText().toString();

			if (!TextUtils.isEmpty(agef)) {
				// BigInteger parses digits of any length without overflow before clamping to the
				// range 14 to 80, so "150" gives 80 and "5" gives 14. Non-digit text throws, and
				// the catch then leaves the remaining keys unwritten.
				int age = new BigInteger(agef).max(BigInteger.valueOf(14)).min(BigInteger.valueOf(80)).intValue();

				if (age < 14) {
					age = 14;
				}

				if (age > 80) {
					age = 80;
				}

				searchParams.put("age_from", age);
			} else {
				searchParams.remove("age_from");
			}

			agef = toAgeView.getText().toString();

			if (!TextUtils.isEmpty(agef)) {
				int age = new BigInteger(agef).max(BigInteger.valueOf(14)).min(BigInteger.valueOf(80)).intValue();

				if (age < 14) {
					age = 14;
				}

				if (age > 80) {
					age = 80;
				}

				searchParams.put("age_to", age);
			} else {
				searchParams.remove("age_to");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
