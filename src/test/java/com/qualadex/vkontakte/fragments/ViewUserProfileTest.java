package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertTrue;


import androidx.fragment.app.Fragment;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.util.Navigator;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** Another user's profile: the header, counters and wall, and the profile photos behind the avatar. */
@RunWith(RobolectricTestRunner.class)
public class ViewUserProfileTest extends SignedIn {
    @Test
    public void anotherUsersProfileShowsHeaderWallAndProfilePhotos() throws Exception {
        Navigator.openUser(2, false);
        Fragment profile = ChatScreens.shown(controller);
        assertTrue(profile instanceof UserProfileFragment);
        assertTrue(Host.until(() -> Host.texts(profile.getView()).containsAll(Arrays.asList("On the road", "4", "friends", "1", "mutual", "A photo from the trip")), 5000));

        profile.getView().findViewById(R.id.photo).performClick();
        Host.idle(500);
        assertTrue(ChatScreens.shown(controller) instanceof PhotoFeedFragment);
    }
}
