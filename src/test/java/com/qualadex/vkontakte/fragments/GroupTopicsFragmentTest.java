package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.api.TimeUtils;
import com.qualadex.vkontakte.api.model.Topic;
import com.qualadex.vkontakte.util.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** A community's board topics, each with its last comment's date and opening its comments. */
@RunWith(RobolectricTestRunner.class)
public class GroupTopicsFragmentTest extends SignedIn {
    @Test
    public void topicsAreListedAndATopicOpensItsComments() throws Exception {
        Navigator.openTopics(-10);
        Host.followIntents(controller);
        RecyclerView list = shown().getView().findViewById(R.id.dataList);
        View topic = rowOnceShown(list, "Which language next?");
        // the last comment's date: the seeded comment came 10000 s after the topic
        assertEquals(TimeUtils.formatTimeAgo(((Topic) topic.getTag()).created + 10000), ((TextView) topic.findViewById(R.id.postDate)).getText().toString());
        Host.tap(list, topic);
        Host.followIntents(controller);
        assertTrue(shown() instanceof CommentsFragment);
        assertEquals("topic", shown().getArguments().getString("comment_type"));
        assertEquals(1, shown().getArguments().getLong("object_id"));
        rowOnceShown(shown().getView().findViewById(R.id.comments), "Our first lesson");
    }
}
