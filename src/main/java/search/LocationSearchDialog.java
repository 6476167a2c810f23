/*
 * Bottom-sheet filter for a country and a city, kept in a JSONObject that the caller passes in
 * through setFilterParams. e1 copies the stored values into the spinner and the city field. The
 * listeners track the user's choices in selectedCountry and selectedCity, and the Find button
 * writes them back through saveLocationParams before handing that same object to the
 * FilterCallback. The country list is fetched once with a single execute request and kept in a
 * static field for every instance. Subclasses extend saveLocationParams and e1 to add their own
 * keys.
 */
package search;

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

import app.vk.model.ApiObject;
import app.vk.model.City;
import app.vk.model.Country;

import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.CounterFormatter;
import api.Session;

import java.util.List;

import org.json.JSONObject;

import app.ui.ThemeUtils;

public class LocationSearchDialog extends BottomSheetDialogFragment {
    /**
     * Shared by all instances and filled only by loadCountries; it stays null until a request
     * succeeds, so each later H0 on any instance tries the load again.
     */
    protected static List<Country> countries;

    /**
     * setFilterParams replaces this with the caller's own object, so every put and remove below
     * changes the caller's map directly; this empty default is used only when setFilterParams was
     * never called.
     */
    protected JSONObject searchParams = new JSONObject();
    protected Country selectedCountry;
    protected City selectedCity;

    protected Spinner countrySpinner;
    protected TextView cityInput;
    protected TextView findButton;

    private FilterCallback filterListener;

    public interface FilterCallback {
        void onFiltersChanged(JSONObject params);
    }

    /**
     * A city picked in CityPickerDialog is saved under "city" only while its text is still shown;
     * typed text with no picked city goes under "hometown" instead. A country change clears the
     * text but not selectedCity, so a city picked for the old country is dropped here because its
     * text is empty. A failing put is only printed, and the keys written before it stay.
     */
    protected void saveLocationParams() {
        try {
            // org.json treats a null value in put as a removal, so choosing the any-country entry
            // deletes the "country" key.
            searchParams.put("country", selectedCountry == null ? null : selectedCountry.json);

            if(selectedCity == null) {
                searchParams.remove("city");
                if(!TextUtils.isEmpty(cityInput.getText().toString())) {
                    searchParams.put("hometown", cityInput.getText().toString());
                } else {
                    searchParams.remove("hometown");
                }
            } else {
                if(!TextUtils.isEmpty(cityInput.getText().toString())) {
                    searchParams.put("city", selectedCity.json);
                } else {
                    searchParams.remove("city");
                }
                searchParams.remove("hometown");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void H0(Bundle savedInstanceState) {
        super.H0(savedInstanceState);
        if (countries == null) loadCountries();
    }

    @Override
    public void e1() {
        super.e1();

        BottomSheetBehavior.f0((View) m0().getParent()).D0(Program.dpToPx(400.0F));

        JSONObject countryJson = searchParams.optJSONObject("country");
        if (countryJson != null) {
            selectedCountry = new Country(countryJson);
            // Spinner positions are shifted by one because position 0 is the any-country entry: a
            // country at list index 4 sits at position 5. selectedCountry is set first, so if the
            // listener reports this selection the ids match and the city text is kept.
            int index = CounterFormatter.indexOfId(countries, selectedCountry.id);
            if (index >= 0) countrySpinner.setSelection(index + 1);

            cityInput.setEnabled(true);

            JSONObject cityJson = searchParams.optJSONObject("city");
            if (cityJson != null) {
                selectedCity = new City(cityJson);
                cityInput.setText(selectedCity.title);
            } else {
                selectedCity = null;
                cityInput.setText("");
            }
        } else {
            // No stored country: this resets to position 0 and disables the city field, which
            // matches what onItemSelected does for the null entry.
            selectedCountry = null;
            selectedCity = null;
            countrySpinner.setSelection(0);
            cityInput.setText("");
            cityInput.setEnabled(false);
        }
    }

    @Override
    public void f1() {
        // Hides the soft keyboard for whichever view holds focus; any failure is only printed, so
        // super.f1 still runs.
        try {
            Activity activity = B();
            if (activity != null) {
                View view = activity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.f1();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        countrySpinner = (Spinner) view.findViewById(R.id.country);
        cityInput = (TextView) view.findViewById(R.id.city);
        findButton = (TextView) view.findViewById(R.id.find);
        // countries may still be null if the request has not returned. The adapter then shows only
        // the any entry, and loadCountries installs a new adapter on success.
        countrySpinner.setAdapter(new CountryAdapter(countries));
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ApiObject oldCountry = selectedCountry;
                // Position 0 yields null from CountryAdapter.getItem, which disables the city
                // field.
                selectedCountry = (Country) parent.getItemAtPosition(position);
                cityInput.setEnabled(selectedCountry != null);
                // Text is cleared whenever a real country replaces the any entry or a different
                // country. Switching to the any entry keeps the text but disables the field.
                if (selectedCountry != null && (oldCountry == null || oldCountry.id != selectedCountry.id)) {
                    cityInput.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedCountry = null;
                cityInput.setText("");
            }
        });
        cityInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker receives the country that is current at click time. Its callback sets
                // selectedCity and the shown title together, so saveLocationParams sees them as a
                // pair.
                CityPickerDialog dialog = new CityPickerDialog();
                dialog.setCountryAndListener(selectedCountry, new CityPickerDialog.CitySelectListener() {
                    @Override
                    public void onCitySelected(City city) {
                        selectedCity = city;
                        cityInput.setText(city.title);
                    }
                });
                dialog.s2(Q(), "City");
            }
        });

        findButton.setTextColor(ThemeUtils.getAccentTextColor());
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Params are saved before the callback so that the listener receives the updated
                // object; only then does g2 run.
                saveLocationParams();
                if (filterListener != null) {
                    filterListener.onFiltersChanged(searchParams);
                }
                g2();
            }
        });
    }

    /**
     * Keeps the reference, not a copy; it must be called before e1 for the stored values to
     * appear.
     */
    public void setFilterParams(JSONObject params, FilterCallback callback) {
        this.searchParams = params;
        this.filterListener = callback;
    }

    private void loadCountries() {
        // The most popular countries come first, followed by the full list
        String code = "return {top:API.database.getCountries({count:3}).items,all:API.database.getCountries({count:1000,need_all:1}).items};";
        // On success both arrays are parsed and joined with the top entries first, and the spinner
        // gets a fresh adapter; on error the static list stays as it was.
        Session.execute(code).send(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                JSONObject obj = response.json.optJSONObject("response");
                countries = ApiObject.parseList(obj.optJSONArray("top"), Country.class);
                countries.addAll(ApiObject.parseList(obj.optJSONArray("all"), Country.class));

                countrySpinner.setAdapter(new CountryAdapter(countries));
                if (selectedCountry != null) {
                    int index = CounterFormatter.indexOfId(countries, selectedCountry.id);
                    if (index >= 0) countrySpinner.setSelection(index + 1);
                }
            }

            @Override
            public void onError(ApiError error) {
                super.onError(error);
            }
        });
    }


    // Position 0 is the "any country" entry, the countries follow it
    private static class CountryAdapter extends BaseAdapter {
        /**
         * May be null; getCount and getView then show only the any entry.
         */
        private List<Country> items;

        CountryAdapter(List<Country> items) {
            this.items = items;
        }

        @Override
        public View getView(int position, View view, ViewGroup container) {
            if (view == null)
                view = LayoutInflater.from(container.getContext()).inflate(R.layout.spinner_search, container, false);
            TextView text = (TextView) view.findViewById(R.id.text);
            if (position == 0)
                text.setText(R.string.any_f);
            else
                text.setText(items.get(position - 1).title);
            return view;
        }

        @Override
        public int getCount() {
            // With items null the count is 1, so the spinner still offers the any entry before the
            // countries load.
            return items == null ? 1 : 1 + items.size();
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? null : items.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // The any entry reports id 0.
            return position == 0 ? 0 : items.get(position - 1).id;
        }
    }
}
