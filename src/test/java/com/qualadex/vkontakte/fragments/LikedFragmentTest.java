package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.util.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** Who liked a post (all and friends) and who reposted it. */
@RunWith(RobolectricTestRunner.class)
public class LikedFragmentTest extends SignedIn {
    private String page(ViewPager pager, int position) throws Exception {
        pager.setCurrentItem(position);
        Fragment shown = shown();
        RecyclerView[] list = new RecyclerView[1];
        assertTrue("no page " + position, Host.until(() -> {
            for (Fragment f : shown.getChildFragmentManager().getFragments())
                if (f.getView() != null && f.getArguments().getString("type").equals(new String[]{"liked", "liked_friends", "reposted"}[position]))
                    list[0] = f.getView().findViewById(R.id.dataList);
            return list[0] != null && list[0].getChildCount() > 0;
        }, 3000));
        return Host.texts(list[0]).toString();
    }

    @Test
    public void tabsListLikersFriendLikersAndReposters() throws Exception {
        Navigator.openLikes("post", -10, 1);
        Host.followIntents(controller);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        String liked = page(pager, 0);
        assertTrue(liked, liked.contains("Boris Ivanov") && liked.contains("Anna Petrova"));
        String friends = page(pager, 1);
        assertTrue(friends, friends.contains("Boris Ivanov") && !friends.contains("Anna Petrova"));
        String reposted = page(pager, 2);
        assertTrue(reposted, reposted.contains("Anna Petrova") && !reposted.contains("Boris Ivanov"));
    }
}
