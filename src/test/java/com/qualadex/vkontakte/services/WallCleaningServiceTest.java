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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apistub.Host;

/** Wall cleaning from the profile menu: every post goes but reposts made for the exchange. */
@RunWith(RobolectricTestRunner.class)
public class WallCleaningServiceTest extends SignedIn {
    @Test
    public void cleaningDeletesAllButExchangeReposts() throws Exception {
        OrderHistory.addOrder("reposts", "-10_1");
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
            // a round ends in the next round's start or, with only kept posts left, in nothing more
            Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null || left().equals("3"), 8000);
        }
        Host.idle(300);
        assertEquals("3", left());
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
