package com.qualadex.vkontakte.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.util.OrderHistory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.Host;

/** Wall cleaning from the profile menu: every post goes but reposts made for the exchange. */
@RunWith(RobolectricTestRunner.class)
public class WallCleaningServiceTest extends SignedIn {
    @Test
    public void cleaningDeletesAllButExchangeReposts() throws Exception {
        OrderHistory.addOrder("reposts", "-10_1");
        clean();
        assertEquals("3", left());
    }

    @Test
    public void aFullPageOfKeptRepostsOnTopLeavesNoOlderPostUndeleted() throws Exception {
        OrderHistory.addOrder("reposts", "-10_1");
        StringBuilder kept = new StringBuilder("3");
        synchronized (stub.store()) {
            for (int id = 100; id < 125; id++) {
                stub.store().getJSONArray("posts").put(new JSONObject().put("owner_id", 1).put("id", id).put("from_id", 1)
                        .put("date", System.currentTimeMillis() / 1000).put("text", "").put("copy_of", "-10_1"));
                kept.append(id);
            }
        }
        clean();
        assertEquals(kept.toString(), left());
    }

    /** Starts the cleaning from the profile's menu and runs its rounds until none starts another. */
    private void clean() throws Exception {
        MainActivity activity = (MainActivity) controller.get();
        Fragment profile = shown();
        MenuItem clear = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.clear);
        profile.onOptionsItemSelected(clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);

        Intent started;
        for (int round = 0; round < 5 && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; round++) {
            WallCleaningService service = Robolectric.buildService(WallCleaningService.class, started).create().get();
            service.onHandleIntent(started);
            // a round ends in the next round's start or, with only kept posts left, in the toast that says so
            Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null
                    || ShadowToast.getLatestToast() != null && Host.texts(ShadowToast.getLatestToast().getView()).contains(activity.getString(R.string.wall_posts_deleted)), 8000);
        }
        Host.idle(300);
    }

    /** the ids of the signed-in user's wall posts that are left */
    private String left() {
        StringBuilder left = new StringBuilder();
        synchronized (stub.store()) {
            JSONArray posts = stub.store().optJSONArray("posts");
            for (int i = 0; i < posts.length(); i++)
                if (posts.optJSONObject(i).optLong("owner_id") == 1) left.append(posts.optJSONObject(i).optLong("id"));
        }
        return left.toString();
    }
}
