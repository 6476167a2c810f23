/*
 * Bottom sheet that edits the location part of a shared search-filter JSON through a country
 * spinner, a city field that opens CitySearchSheet, and a Find button. The caller hands in its
 * params object and a listener through setSearchState. onResume copies that JSON into the widgets,
 * the listeners track selectedCountry and selectedCity, and Find runs putLocation to write them
 * back before passing the same object to the listener. The country list is fetched once into a
 * static field shared by every instance and subclass, and the spinner's first row stands for any
 * country.
 */
package com.qualadex.vkontakte.fragments.search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.api.model.ApiObject;
import com.qualadex.vkontakte.api.model.CityItem;
import com.qualadex.vkontakte.api.model.CountryItem;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.List;

import org.json.JSONObject;

public class SearchLocationSheet extends BottomSheetDialogFragment {

	protected CountryItem selectedCountry;
	protected CityItem selectedCity;

	/**
	 * Static, so it outlives each sheet; it stays null until the first load answers, and onCreate
	 * starts a load only while it is null.
	 */
	protected static List<CountryItem> countries;

	protected Spinner countrySpinner;
	protected TextView cityView;
	protected TextView findButton;

	protected JSONObject searchParams = new JSONObject();

	private SearchFilterListener filterListener;

	public interface SearchFilterListener {
		void apply(JSONObject jo);
	}

	private void loadCountries() {

		// A single execute call returns two arrays: the first 3 countries as top and up to 1000
		// countries as all.
		String code = "return {top:API.database.getCountries({count:3}).items,all:API.database.getCountries({count:1000,need_all:1}).items};";

		Session.executeCode(code).execute(new ApiRequest.ApiCallback() {

			@Override
			public void onResponse(ApiResponse response) {

				JSONObject responseItem = response.json.optJSONObject("response");

				countries = ApiObject.parseList(responseItem.optJSONArray("top"), CountryItem.class);

				// The top entries come first in the list, followed by the full list, which is the
				// order the spinner shows after its any row.
				countries.addAll(ApiObject.parseList(responseItem.optJSONArray("all"), CountryItem.class));

				SearchLocationSheet.this.countrySpinner.setAdapter(new CountryAdapter(countries));
			}

		});
	}

	/**
	 * Shifts every country down one row to make room for the any row at position 0, whose item is
	 * null and whose id is 0. With 3 countries, getCount is 4 and position 2 maps to items.get(1);
	 * a null list still yields the single any row.
	 */
	private static class CountryAdapter extends BaseAdapter {

		private List<CountryItem> items;

		CountryAdapter(List<CountryItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() + 1 : 1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? null : items.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position == 0 ? 0 : items.get(position - 1).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_search,
						parent, false);

			TextView label = convertView.findViewById(R.id.text);

			if (position == 0) {
				label.setText(R.string.any_f);
			} else {
				label.setText(items.get(position - 1).title);
			}

			return convertView;
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// A peek height of 400dp opens the sheet that far up instead of at the default peek
		// height.
		BottomSheetBehavior.from((View) getView().getParent()).setPeekHeight(Program.dpToPx(400.0F));

		JSONObject countryItem = searchParams.optJSONObject("country");

		if (countryItem != null) {
			selectedCountry = new CountryItem(countryItem);

			// Spinner rows are the countries shifted by one, so list index 5 becomes selection 6;
			// a country missing from the list leaves the selection unchanged.
			int id = Utils.indexOfById(countries, selectedCountry.id);

			if (id >= 0) {
				countrySpinner.setSelection(id + 1);
			}

			cityView.setEnabled(true);

			JSONObject cityItem = searchParams.optJSONObject("city");

			if (cityItem != null) {
				selectedCity = new CityItem(cityItem);
				cityView.setText(selectedCity.title);
			} else {
				selectedCity = null;
				cityView.setText("");
			}
		} else {
			selectedCountry = null;
			selectedCity = null;
			countrySpinner.setSelection(0);
			cityView.setText("");
			cityView.setEnabled(false);
		}
	}

	@Override
	public void onPause() {
		// Hides the soft keyboard of whichever view holds focus; any exception is only printed, so
		// super.onPause still runs.
		try {
			final Activity activity = getActivity();

			if (activity != null) {
				final View v = activity.getCurrentFocus();

				if (v != null) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

					if (imm != null) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		super.onPause();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		countrySpinner = view.findViewById(R.id.country);
		cityView = view.findViewById(R.id.city);
		findButton = view.findViewById(R.id.find);

		countrySpinner.setAdapter(new CountryAdapter(countries));
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				CountryItem oldCountry = selectedCountry;
				// Row 0 yields null, which disables the city field on the next line.
				selectedCountry = (CountryItem) parent.getItemAtPosition(position);

				cityView.setEnabled(selectedCountry != null);

				// The city text is cleared when a country is chosen after "any" or after a different
				// country. Moving to "any" keeps the text.
				if (selectedCountry != null && (oldCountry == null || oldCountry.id != selectedCountry.id)) {
					cityView.setText("");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				selectedCountry = null;
				cityView.setText("");
			}

		});
		cityView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CitySearchSheet sheet = new CitySearchSheet();
				// The city sheet receives the current selectedCountry, which is null under any,
				// and its callback stores the picked city and shows its title.
				sheet.setCountry(selectedCountry, new CitySearchSheet.CityListener() {

					@Override
					public void onCitySelected(CityItem item) {
						selectedCity = item;
						cityView.setText(selectedCity.title);
					}

				});
				sheet.show(getFragmentManager(), "City");
			}

		});
		findButton.setTextColor(ThemeHelper.getThemeBarColor());
		findButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				putLocation();

				if (filterListener != null) {
					filterListener.apply(searchParams);
				}

				dismiss();
			}

		});
	}

	/**
	 * The sheet keeps the caller's object itself, so putLocation writes straight into it; call
	 * this before the sheet is shown, since onResume reads it.
	 */
	public void setSearchState(JSONObject params, SearchFilterListener listener) {
		searchParams = params;
		filterListener = listener;
	}

	protected void putLocation() {
		try {
			// Typed city text without a picked city goes out as hometown, a picked city whose text
			// was cleared is dropped, and hometown is removed whenever a city is picked. For
			// example, changing the country clears the text but keeps selectedCity, so the city
			// key is removed.
			if (selectedCountry == null) {
				searchParams.remove("country");
			} else {
				searchParams.put("country", selectedCountry.json);
			}

			if (selectedCity == null) {
				searchParams.remove("city");

				if (!TextUtils.isEmpty(cityView.getText().toString())) {
					searchParams.put("hometown", cityView.getText().toString());
				}
			} else {
				if (TextUtils.isEmpty(cityView.getText().toString())) {
					searchParams.remove("city");
				} else {
					searchParams.put("city", selectedCity.json);
				}

				searchParams.remove("hometown");
			}
		} catch (Exception ex) {
			// A JSON error is only printed, and the keys written before it stay in place.
			ex.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (countries == null) {
			loadCountries();
		}
	}
}
