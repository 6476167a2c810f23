/*
 * Adds a group-type choice to the location search options dialog it extends. The spinner writes
 * the chosen type into the type field, and saveLocationParams copies that field into searchParams
 * under "type". When e1() runs, the spinner is set back from the saved value. The spinner
 * positions and type strings must stay in step in both directions.
 */
package search;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import app.ui.ThemeUtils;

public class GroupSearchOptionsFragment extends LocationSearchDialog {

    private Spinner typeSpinner;
    /**
     * One of "group", "page" or "event", or null when no type filter applies.
     */
    String type;

    @Override
    protected void saveLocationParams() {
        try {
            // The parent's location parameters are saved first; then "type" is added, or removed
            // when no type is chosen, so an old value never lingers.
            super.saveLocationParams();
            if (type == null) {
                searchParams.remove("type");
            }
            else {
                searchParams.put("type", type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a copy of the inflater themed by ThemeUtils.getThemeResId, so the dialog
        // layout takes the app theme rather than the caller's context theme.
        LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(Program.getAppContext(), ThemeUtils.getThemeResId()));
        View view = localInflater.inflate(R.layout.dialog_groups_search_properties, container, false);
        return view;
    }

    @Override
    public void e1() {
        super.e1();

        // With org.json, optString returns an empty string for a missing key, so an unset type
        // falls to the default branch and selects position 0.
        String type = searchParams.optString("type");
        this.type = type;

        // Positions must match the order of R.array.group_type: 0 means no filter, 1 group, 2
        // page, 3 event. typeSpinner is assigned in onViewCreated, so the view must exist by the
        // time this runs.
        if (type != null) {
            switch (type) {
                case "event":
                    typeSpinner.setSelection(3);
                    break;
                case "group":
                    typeSpinner.setSelection(1);
                    break;
                case "page":
                    typeSpinner.setSelection(2);
                    break;
                default:
                    typeSpinner.setSelection(0);
                    break;
            }
        }
        else {
            typeSpinner.setSelection(0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        typeSpinner = view.findViewById(R.id.type);
        typeSpinner.setAdapter(ArrayAdapter.createFromResource(view.getContext(), R.array.group_type, R.layout.spinner_search));
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The reverse of the mapping in e1(); for example, picking position 2 stores
                // "page". Position 0 and any unknown position clear the filter.
                switch (position) {
                    case 1:
                        GroupSearchOptionsFragment.this.type = "group";
                        break;
                    case 2:
                        GroupSearchOptionsFragment.this.type = "page";
                        break;
                    case 3:
                        GroupSearchOptionsFragment.this.type = "event";
                        break;
                    default:
                        GroupSearchOptionsFragment.this.type = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                GroupSearchOptionsFragment.this.type = null;
            }
        });
    }

    @Override
    public void H0(Bundle savedInstanceState) {
        super.H0(savedInstanceState);
    }
}
