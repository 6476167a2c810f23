package com.qualadex.vkontakte.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qualadex.vkontakte.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** Job 44: links to the network open its screens in the program; others go to the browser. */
@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest extends SignedIn {
    private String opened(String link) throws Exception {
        LinkHandler.openLink(link);
        Host.idle(500);
        Host.followIntents(controller);
        return Host.texts(shown().getView()).toString();
    }

    @Test
    public void profileAndScreenNameLinksOpenTheirScreens() throws Exception {
        assertTrue(opened("vk.com/id3"), opened("vk.com/id3").contains("Vera Smirnova"));
        assertTrue(opened("https://vk.com/langclub"), opened("https://vk.com/langclub").contains("Language Club"));
    }

    @Test
    public void awayAndUnknownNamesGoToTheBrowser() throws Exception {
        LinkHandler.openLink("https://vk.com/away.php?to=http%3A%2F%2Fexample.org%2Fa");
        Intent away = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://example.org/a", away.getAction() + " " + away.getData());
        LinkHandler.openLink("https://m.vk.com/nobody.here");
        Host.idle(500);
        Intent unknown = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("https://m.vk.com/nobody.here", String.valueOf(unknown.getData()));
    }

    @Test
    public void awayLinkWithoutTargetOpensItselfInTheBrowser() throws Exception {
        LinkHandler.openLink("https://vk.com/away.php");
        assertEquals("https://vk.com/away.php", String.valueOf(shadowOf(controller.get()).getNextStartedActivity().getData()));
    }
}
