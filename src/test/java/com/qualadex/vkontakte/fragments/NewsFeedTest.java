package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.util.Navigator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** Job 6: the news screen's tabs, each loading its own feed from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest extends SignedIn {
    /** taps the tab with the title and gives the texts of its page, the feed of the type, with "footer" for a card whose likes row shows */
    private List<String> tab(String title, String type) throws Exception {
        Fragment news = shown();
        for (View v : news.getView().findViewById(R.id.tabs).getTouchables())
            if (v instanceof TextView && title.equalsIgnoreCase(((TextView) v).getText().toString())) v.performClick();
        Host.idle(1000);
        for (Fragment page : news.getChildFragmentManager().getFragments())
            if (type.equals(page.getArguments().getString("type"))) {
                RecyclerView list = page.getView().findViewById(R.id.dataList);
                List<String> texts = new ArrayList<>();
                for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                    list.scrollToPosition(i);
                    Host.idle(60);
                    texts.addAll(Host.texts(list.findViewHolderForAdapterPosition(i).itemView));
                    View footer = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.likeButton);
                    if (footer != null && footer.isShown()) texts.add("footer");
                }
                return texts;
            }
        throw new AssertionError("no page for " + title);
    }

    @Test
    public void eachTabShowsItsFeed() throws Exception {
        Navigator.openNews(Session.getUserId(), false);
        Host.followIntents(controller);

        List<String> all = tab("All", "all");
        assertTrue(all.toString(), all.contains("Reading a new book") && all.contains("Club meeting on Friday")
                && all.contains("Important: update your app"));
        List<String> friends = tab("Friends", "friends");
        assertTrue(friends.toString(), friends.contains("Reading a new book") && friends.contains("A photo from the trip"));
        assertFalse(friends.toString(), friends.contains("Club meeting on Friday"));
        List<String> groups = tab("Communities", "groups");
        assertTrue(groups.toString(), groups.contains("Club meeting on Friday"));
        assertFalse(groups.toString(), groups.contains("Reading a new book"));
        List<String> photos = tab("Photos", "photos");
        assertTrue(photos.toString(), photos.contains("Boris Ivanov"));
        assertFalse(photos.toString(), photos.contains("A photo from the trip") || photos.contains("footer"));
        List<String> recommended = tab("Recommended", "recommended");
        assertTrue(recommended.toString(), recommended.contains("Important: update your app"));
        assertFalse(recommended.toString(), recommended.contains("Club meeting on Friday"));
    }
}
