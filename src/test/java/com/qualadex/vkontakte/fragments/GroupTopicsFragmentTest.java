package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.util.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** A community's board topics, each opening its comments. */
@RunWith(RobolectricTestRunner.class)
public class GroupTopicsFragmentTest extends SignedIn {
    @Test
    public void topicsAreListedAndATopicOpensItsComments() throws Exception {
        Navigator.openTopics(-10);
        Host.followIntents(controller);
        RecyclerView list = shown().getView().findViewById(R.id.dataList);
        Host.tap(list, rowOnceShown(list, "Which language next?"));
        Host.followIntents(controller);
        assertTrue(shown() instanceof CommentsFragment);
        assertEquals("topic", shown().getArguments().getString("comment_type"));
        assertEquals(1, shown().getArguments().getLong("object_id"));
        rowOnceShown(shown().getView().findViewById(R.id.comments), "Our first lesson");
    }
}
