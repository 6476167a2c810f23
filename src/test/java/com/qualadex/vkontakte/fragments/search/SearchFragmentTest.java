package com.qualadex.vkontakte.fragments.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.util.Navigator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

/** Search: people by name, and by the filter sheet's gender and country. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest extends SignedIn {
    @Test
    public void usersAreFoundByNameAndByFilter() throws Exception {
        Navigator.openSearch(false);
        Host.followIntents(controller);
        Host.idle(500);
        UserSearchFragment users = page(UserSearchFragment.class);
        RecyclerView list = users.getView().findViewById(R.id.dataList);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(1).getActionView();
        search.setIconified(false);
        search.setQuery("Gleb", true);
        assertTrue(Host.until(() -> java.util.Arrays.asList("Gleb Orlov").equals(namesIn(list)), 5000));

        search.setQuery("", true);
        users.onOptionsItemSelected(toolbar.getMenu().findItem(7));
        Host.idle(300);
        SearchPropertiesSheet sheet = (SearchPropertiesSheet) users.getParentFragmentManager().getFragments().get(users.getParentFragmentManager().getFragments().size() - 1);
        ((Spinner) sheet.getView().findViewById(R.id.gender)).setSelection(1);
        sheet.getView().findViewById(R.id.find).performClick();
        assertTrue(Host.until(() -> {
            String names = namesIn(list).toString();
            return names.contains("Vera Smirnova") && !names.contains("Gleb Orlov") && !names.contains("Boris Ivanov");
        }, 5000));

        // the sheet again: any gender, and the country Belarus, third of the top countries
        users.onOptionsItemSelected(toolbar.getMenu().findItem(7));
        Host.idle(300);
        sheet = (SearchPropertiesSheet) users.getParentFragmentManager().getFragments().get(users.getParentFragmentManager().getFragments().size() - 1);
        ((Spinner) sheet.getView().findViewById(R.id.gender)).setSelection(0);
        ((Spinner) sheet.getView().findViewById(R.id.country)).setSelection(3);
        Host.idle(300);
        sheet.getView().findViewById(R.id.find).performClick();
        assertTrue(Host.until(() -> java.util.Arrays.asList("Gleb Orlov").equals(namesIn(list)), 5000));
    }

    private static java.util.List<String> namesIn(RecyclerView list) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.name);
            if (name != null) names.add(((android.widget.TextView) name).getText().toString());
        }
        return names;
    }
}
