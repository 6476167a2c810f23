/*
 * Shows a city search dialog for one country and reports the chosen city through a
 * CitySelectListener. The caller first supplies the country and listener through
 * setCountryAndListener; onViewCreated then attaches a CityAdapter keyed by that country's id to
 * the AutoCompleteTextView. As the user types, the adapter's Filter builds an API script from the
 * text and runs it through Session. The returned cities fill the dropdown. Picking an entry passes
 * that City to the listener and then calls g2(). The window is sized and placed when e1() runs,
 * and the keyboard is hidden when f1() runs.
 */
package search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import api.ApiResponse;
import api.Session;

import app.vk.model.ApiObject;
import app.vk.model.City;
import app.vk.model.Country;

import p0.g_2;

import java.util.List;

public class CityPickerDialog extends DialogFragment {

    private AutoCompleteTextView cityInput;
    /**
     * Must be set through setCountryAndListener before the view is created, because onViewCreated
     * reads its id to build the adapter.
     */
    private Country country;
    /**
     * May be null; a pick is then not reported, but g2() still runs.
     */
    private CitySelectListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The no-title feature is requested here, in onCreateView before the content view exists,
        // because Android only accepts window features before content is added.
        j2().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_city, container, false);
        cityInput = view.findViewById(R.id.city);
        return view;
    }

    @Override
    public void e1() {
        super.e1();

        if (j2() != null) {
            WindowManager.LayoutParams params = j2().getWindow().getAttributes();
            // The width follows the shorter screen side, so the dialog is the same size in
            // portrait and landscape; on a 1080x1920 display it is 1080 * 0.8 = 864 pixels.
            int minScreenWidth = Math.min(Program.getDisplayMetrics().widthPixels, Program.getDisplayMetrics().heightPixels);
            params.width = (int) (minScreenWidth * 0.8);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Keeps the soft keyboard open while the dialog is shown so the user can type in the
            // city field straight away. The dialog sits at the top of the screen, centred.
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
            params.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
            j2().getWindow().setAttributes(params);
        }
    }

    @Override
    public void f1() {
        // Hides the keyboard of whatever view the activity has focused, if there is one. Any
        // exception is only logged, so super.f1() below still runs.
        try {
            Activity activity = B();
            if (activity != null) {
                View view = activity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager manager
                            = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (manager != null) {
                        manager
                                .hideSoftInputFromWindow(
                                        view.getWindowToken(), 1);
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
        // Looked up again from the created view, so the field holds the view that the listener and
        // adapter are attached to.
        cityInput = view.findViewById(R.id.city);
        cityInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's item is the City object that CityAdapter.getItem returned for
                // that position.
                if (listener != null) listener.onCitySelected((City) parent.getItemAtPosition(position));
                g2();
            }
        });
        // Throws if country was never set, since country.id is read here.
        cityInput.setAdapter(new CityAdapter(country.id));
        // Starts with an empty field so the user types from scratch.
        cityInput.setText("");
    }

    public void setCountryAndListener(Country country, CitySelectListener listener) {
        this.country = country;
        this.listener = listener;
    }

    @Override
    public void B0(Bundle savedInstanceState) {
        super.B0(savedInstanceState);
    }

    /**
     * Callback for when a city has been selected
     */
    public interface CitySelectListener {
        void onCitySelected(City city);
    }

    /**
     * Holds the cities from the latest successful filter and lets the dropdown query the server
     * for the current text, limited to one country id.
     */
    private static class CityAdapter extends BaseAdapter implements Filterable {

        /**
         * Stays null until a filter returns at least one city, and is set back to null when a
         * filter returns no city or fails.
         */
        private List<City> cities;
        private long countryId;

        CityAdapter(long countryId) {
            this.countryId = countryId;
        }

        @Override
        public int getCount() {
            // Reports zero rows while no result has arrived, so the dropdown never reads the null
            // list.
            return cities == null ? 0 : cities.size();
        }

        @Override
        public Object getItem(int i) {
            // Assumes cities is non-null; the list only asks for positions below getCount().
            return cities.get(i);
        }

        @Override
        public long getItemId(int i) {
            return cities.get(i).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.city_search, parent, false);
            }

            City city = cities.get(position);
            TextView title = convertView.findViewById(R.id.text);
            TextView subtitle = convertView.findViewById(R.id.text2);
            title.setText(city.title);
            // The subtitle joins area and region, e.g. area "A" and region "B" give "A, B". When
            // both are empty the subtitle row is hidden.
            StringBuilder areaBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(city.area)) {
                areaBuilder.append(city.area);
                areaBuilder.append(", ");
            }
            if (!TextUtils.isEmpty(city.region)) {
                areaBuilder.append(city.region);
            }
            if (areaBuilder.length() > 0) {
                subtitle.setText(areaBuilder.toString());
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults result = new FilterResults();
                    // A null constraint becomes an empty string, so a request is still sent with
                    // an empty q.
                    if (constraint == null) {
                        constraint = "";
                    }
                    // escape the query so it stays inside the script's string literal
                    String query = constraint.toString().replace("\\", "\\\\").replace("\"", "\\\"");
                    // For country id 1 and typed text Mos, the script is: return
                    // API.database.getCities({country_id:1, q:"Mos"});
                    String code = "return API.database.getCities({country_id:" + countryId +", q:\"" + query + "\"});";

                    g_2<ApiResponse> task = Session.execute(code).asTask();
                    try {
                        task.C();

                        if (task.r()) {
                            ApiResponse response = task.o();
                            // Reads response.items from the JSON result and parses each entry as a
                            // City. The variable name says countries, but it holds City objects.
                            List<City> countries = ApiObject.parseList(response.json.optJSONObject("response").optJSONArray("items"), City.class);
                            result.values = countries;
                            result.count = countries.size();
                            return result;
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                    // Any exception, or the task.r() branch not being taken, gives an empty result
                    // with count 0.
                    return new FilterResults();
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // An empty or failed result clears the cities list and invalidates the data
                    // set. A non-empty one replaces the list and refreshes the dropdown.
                    if (results != null && results.count > 0) {
                        cities = (List<City>) results.values;
                        notifyDataSetChanged();
                    }
                    else {
                        cities = null;
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
    }
}
