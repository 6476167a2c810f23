package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.fragment.app.Fragment;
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

/** Collections: the common list from the collections host, a collection's feed of its groups' posts. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsFragmentTest extends SignedIn {
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The child page of the shown pager screen that is of the given class. */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : shown().getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (Host.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError(text + " not in " + Host.texts(list));
    }

    @Test
    public void commonCollectionOpensTheFeedOfItsGroups() throws Exception {
        Navigator.openCollections(false);
        Host.followIntents(controller);
        Host.idle(800);
        RecyclerView list = page(CommonCollectionsFragment.class).getView().findViewById(R.id.dataList);
        Host.tap(list, row(list, "Languages"));
        Host.followIntents(controller);
        Host.idle(500);
        assertTrue(shown() instanceof CollectionFeedFragment);
        RecyclerView feed = shown().getView().findViewById(R.id.dataList);
        String texts = Host.texts(feed).toString();
        assertTrue(texts, texts.contains("Club meeting on Friday") && !texts.contains("Sports 44"));
    }
}
