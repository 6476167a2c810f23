package com.qualadex.vkontakte.fragments.search;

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
import com.qualadex.vkontakte.util.ThemeHelper;

/**
 * Search sheet that adds a community type filter on top of the location filters.
 */
public class SearchFilterSheet extends SearchLocationSheet {

    private Spinner typeSpinner;

    String type;

    @Override
    public void onStart() {
        super.onStart();
        // Spinner positions 1 to 3 match group, page and event. Any other value, or a missing one,
        // selects position 0, which means no type filter.
        type = searchParams.optString("type");
        if (type != null) {
            switch (type) {
                case "group":
                    typeSpinner.setSelection(1);
                    break;
                case "page":
                    typeSpinner.setSelection(2);
                    break;
                case "event":
                    typeSpinner.setSelection(3);
                    break;
                default:
                    typeSpinner.setSelection(0);
                    break;
            }
        } else {
            typeSpinner.setSelection(0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        typeSpinner = view.findViewById(R.id.type);
        typeSpinner.setAdapter(ArrayAdapter.createFromResource(view.getContext(),
                R.array.group_type, R.layout.spinner_search));
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Must stay in the same order as the group_type array; position 0 clears the
                // filter.
                switch (position) {
                    case 1:
                        type = "group";
                        break;
                    case 2:
                        type = "page";
                        break;
                    case 3:
                        type = "event";
                        break;
                    default:
                        type = null;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                type = null;
            }
        });
    }

    /**
     * Any JSON error is printed and swallowed, so the sheet never fails to apply because of the
     * type field.
     */
    @Override
    protected void putLocation() {
        try {
            super.putLocation();
            // A null type removes the key instead of storing null, so the request has no type
            // filter at all.
            if (type == null)
                searchParams.remove("type");
            else
                searchParams.put("type", type);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Создаем новый инфлейтер на основе существующего,
        // но с обёрнутым контекстом, чтобы получить необходимую тему
        inflater = inflater.cloneInContext(new ContextThemeWrapper(
                Program.getAppContext(), ThemeHelper.getCurrentThemeId()));
        View view = inflater.inflate(R.layout.dialog_groups_search_properties, container, false);
        return view;
    }
}
