package com.qualadex.vkontakte.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.api.model.AudioMessage;
import com.qualadex.vkontakte.util.Navigator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import apistub.Host;

/** A voice message in a conversation plays from the stand-in's recording and pauses on a second tap. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest extends SignedIn {
    private final MediaPlayer[] created = new MediaPlayer[1];

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
    }

    @After
    public void tearDown() {
        AudioPlayer.stop();
    }

    private View voice(View view) {
        if (view.getTag() instanceof AudioMessage) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = voice(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void voiceMessagePlaysAndPauses() throws Exception {
        DataSource recording = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(stub.url() + "/audio/2_1"));
        ShadowMediaPlayer.addMediaInfo(recording, new ShadowMediaPlayer.MediaInfo(3000, 0));
        Navigator.openMessages(2, false);
        Host.followIntents(controller);
        Fragment chat = shown();
        RecyclerView list = chat.getView().findViewById(R.id.dataList);
        View[] row = new View[1];
        assertTrue(Host.until(() -> (row[0] = voice(list)) != null, 5000));

        row[0].performClick();
        Host.idle(300);
        assertNotNull(created[0]);
        assertEquals(recording, shadowOf(created[0]).getDataSource());
        assertTrue(created[0].isPlaying());
        assertEquals(View.VISIBLE, ((TextView) row[0].findViewById(R.id.position)).getVisibility());

        row[0].performClick();
        assertFalse(created[0].isPlaying());
    }

    @Test
    public void secondTapWhilePreparingStillPlays() throws Exception {
        // As on a device, a call the player's state does not allow puts the player in its error state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            created[0] = player;
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        DataSource recording = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(stub.url() + "/audio/2_1"));
        ShadowMediaPlayer.addMediaInfo(recording, new ShadowMediaPlayer.MediaInfo(3000, 500));
        Navigator.openMessages(2, false);
        Host.followIntents(controller);
        RecyclerView list = shown().getView().findViewById(R.id.dataList);
        View[] row = new View[1];
        assertTrue(Host.until(() -> (row[0] = voice(list)) != null, 5000));

        row[0].performClick();
        row[0].performClick();
        Host.idle(1000);
        assertTrue(created[0].isPlaying());
    }
}
