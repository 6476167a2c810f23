package com.qualadex.vkontakte.fragments.search;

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

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.ApiObject;
import com.qualadex.vkontakte.api.model.CityItem;
import com.qualadex.vkontakte.api.model.CountryItem;

import java.util.List;

import org.json.JSONArray;
import androidx.fragment.app.DialogFragment;
import bolts.Task;

/**
 * Dialog that lets the user pick a city within one country; setup must be called before the view
 * is created, because the adapter reads country.id there.
 */
public class CitySearchSheet extends DialogFragment {

    private AutoCompleteTextView cityInput;
    private CityListener listener;
    private CountryItem country;
    private long countryId;

    private static final String KEY_COUNTRY_ID = "country_id";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_COUNTRY_ID, country != null ? country.id : countryId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() can be null here, so the window attributes are only adjusted when it is present.
        if (getDialog() != null) {
            WindowManager.LayoutParams attrs = getDialog().getWindow().getAttributes();

            // Set the dialog width to 80% of the whichever's smaller of width and height of the screen
            attrs.width = (int) (Math.min(Program.getDisplayMetrics().widthPixels,
                    Program.getDisplayMetrics().heightPixels) * 0.8);
            attrs.height = ViewGroup.LayoutParams.WRAP_CONTENT; // Set the hight to wrap the content.
            // Keeps the keyboard open while the dialog shows, so the user can type a city straight
            // away.
            attrs.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
            attrs.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

            getDialog().getWindow().setAttributes(attrs);
        }
    }

    @Override
    public void onStop() {
        // Hiding the keyboard is best effort; any exception is printed and dismissal still goes on
        // to super.onStop().
        try {
            Activity activity = getActivity();
            if (activity != null) {
                View view = activity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        // HIDE_IMPLICIT_ONLY leaves the keyboard up if the user opened it
                        // explicitly.
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cityInput = view.findViewById(R.id.city);
        // Picking a suggestion reports the city to the listener, if one is set, and then closes
        // the dialog.
        cityInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null)
                    listener.onCitySelected((CityItem)parent.getItemAtPosition(position));
                CitySearchSheet.this.dismiss();
            }
        });
        // After the dialog is recreated, the country id comes from the saved state; throws if setup
        // was never called and there is no saved state.
        countryId = country != null ? country.id : savedInstanceState.getLong(KEY_COUNTRY_ID);
        cityInput.setAdapter(new CityAdapter(countryId));
        // Starts from an empty field so no stale text triggers a lookup when the view is rebuilt.
        cityInput.setText("");
    }

    public void setCountry(CountryItem country, CityListener listener) {
        this.country = country;
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before any content is added to the window, so this
        // runs before inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_city, container, false);
        cityInput = view.findViewById(R.id.city);
        return view;
    }

    public interface CityListener {
        void onCitySelected(CityItem item);
    }

    /**
     * Suggestion adapter whose rows come from a blocking city query run on the filter's worker
     * thread.
     */
    private static class CityAdapter extends BaseAdapter implements Filterable {

        private long countryId;
        private List<CityItem> items;

        CityAdapter(long id) {
            countryId = id;
        }

        @Override
        public int getCount() {
            // Before the first successful lookup, items is null and the list shows no rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // A null constraint is treated as an empty query, so it still asks for the
                    // country's cities.
                    if (constraint == null) constraint = "";
                    // Escape backslashes and quotes so the query stays inside the script's string literal
                    String query = constraint.toString().replace("\\", "\\\\").replace("\"", "\\\"");
                    // With countryId 1 and input Mo"s, the script becomes return
                    // API.database.getCities({country_id:1, q:"Mo\"s"});
                    String code = "return API.database.getCities({country_id:"
                            + countryId + ", q:\"" + query + "\"});";
                    Task<ApiResponse> req = Session.executeCode(code).asTask();
                    try {
                        // Waits for the request here; this is allowed because performFiltering
                        // runs off the UI thread.
                        req.waitForCompletion();
                        if (req.isCompleted()) {
                            JSONArray body = req.getResult().json
                                    .optJSONObject("response")
                                    .optJSONArray("items");
                            List<CityItem> data = ApiObject.parseList(body, CityItem.class);
                            FilterResults results = new FilterResults();
                            results.values = data;
                            results.count = data.size();
                            return results;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return new FilterResults();
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // If there are no results, the previous items are cleared and the adapter is
                    // invalidated.
                    if (results != null && results.count > 0) {
                        //noinspection unchecked
                        items = (List<CityItem>) results.values;
                        notifyDataSetChanged();
                    } else {
                        items = null;
                        notifyDataSetInvalidated();
                    }
                }
            };
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.city_search, parent, false);
            }
            CityItem item = items.get(position);
            TextView text = convertView.findViewById(R.id.text);
            TextView text2 = convertView.findViewById(R.id.text2);
            text.setText(item.title);

            StringBuilder textBuilder = new StringBuilder();
            // The region and area are separated by ", " only when both are present.
            if (!TextUtils.isEmpty(item.region)) {
                textBuilder.append(item.region);
            }
            if (!TextUtils.isEmpty(item.area)) {
                if (textBuilder.length() > 0) {
                    textBuilder.append(", ");
                }
                textBuilder.append(item.area);
            }
            if (textBuilder.length() > 0) {
                text2.setText(textBuilder.toString());
                text2.setVisibility(View.VISIBLE);
            } else {
                text2.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
