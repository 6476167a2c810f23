package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** The profile's information page, opened from the profile's menu. */
@RunWith(RobolectricTestRunner.class)
public class UserDetailsTest extends SignedIn {
    @Test
    public void infoPageShowsTheProfileAndOpensTheSite() throws Exception {
        Activity activity = controller.get();
        Fragment profile = ChatScreens.shown(controller);
        profile.onOptionsItemSelected(ChatScreens.item(activity, R.id.info));
        Fragment info = ChatScreens.shown(controller);
        assertTrue(info instanceof UserInfoFragment);
        List<String> texts = Host.texts(info.getView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("12.5.1994", "Single", "Moscow")));

        RecyclerView list = info.getView().findViewById(R.id.dataList);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        ChatScreens.tapOn(list, ChatScreens.row(list, "http://example.org/anna"));
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://example.org/anna", site.getDataString());
    }
}
