/*
 * Adds gender and an age range to the location filter for user search. saveLocationParams runs the
 * location save first and then adds the extra keys. e1 restores those keys after the location
 * fields, and onViewCreated binds the extra views after the base class has bound its own.
 */
package search;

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

import app.ui.ThemeUtils;

public class UserSearchFilterDialog extends LocationSearchDialog {

    private Spinner genderSpinner;
    private TextView ageFromInput;
    private TextView ageToInput;

    @Override
    protected void saveLocationParams() {
        try {
            super.saveLocationParams();
            // The spinner position itself is stored and e1 reads it back as a position, so the
            // entries in R.array.gender must keep their order.
            searchParams.put("gender", genderSpinner.getSelectedItemPosition());

            // Ages are clamped to the 14..80 range
            String s = ageFromInput.getText().toString();
            // For example, "10" becomes 14 and "95" becomes 80, while empty text removes the key.
            // Text that Integer.parseInt rejects throws into the catch below, which leaves the
            // later keys as they were.
            if (!TextUtils.isEmpty(s)) {
                int age = Integer.parseInt(s);
                if (age < 14) age = 14;
                if (age > 80) age = 80;
                searchParams.put("age_from", age);
            } else {
                searchParams.remove("age_from");
            }

            s = ageToInput.getText().toString();
            if (!TextUtils.isEmpty(s)) {
                int age = Integer.parseInt(s);
                if (age < 14) age = 14;
                if (age > 80) age = 80;
                searchParams.put("age_to", age);
            } else {
                searchParams.remove("age_to");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through the application context wrapped in the theme from ThemeUtils.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(Program.getAppContext(), ThemeUtils.getThemeResId()));
        return inflater.inflate(R.layout.dialog_users_search_properties, container, false);
    }

    @Override
    public void e1() {
        super.e1();

        genderSpinner.setSelection(searchParams.optInt("gender"));

        // optInt gives 0 for a missing key, and saved ages are never below 14, so 0 means no limit
        // and shows an empty field.
        if (searchParams.optInt("age_from") > 0)
            ageFromInput.setText(searchParams.optString("age_from"));
        else
            ageFromInput.setText("");

        if (searchParams.optInt("age_to") > 0)
            ageToInput.setText(searchParams.optString("age_to"));
        else
            ageToInput.setText("");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        genderSpinner = (Spinner) view.findViewById(R.id.gender);
        ageFromInput = (TextView) view.findViewById(R.id.from);
        ageToInput = (TextView) view.findViewById(R.id.to);

        genderSpinner.setAdapter(ArrayAdapter.createFromResource(view.getContext(), R.array.gender, R.layout.spinner_search));
        // The selection is set here for the first display and again in e1.
        genderSpinner.setSelection(searchParams.optInt("gender"));
    }

    @Override
    public void H0(Bundle savedInstanceState) {
        super.H0(savedInstanceState);
    }
}
