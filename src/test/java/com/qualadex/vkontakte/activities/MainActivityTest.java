package com.qualadex.vkontakte.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.ui.AuthActivity;
import com.qualadex.vkontakte.fragments.NavigationFragment;
import com.qualadex.vkontakte.fragments.UserProfileFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apistub.Host;

/** The app shell: sign-in from the launcher, the drawer's screens, log out. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends SignedIn {
    @Test
    public void signInEndsOnTheSignedInUsersProfile() throws Exception {
        JSONObject user = stub.store().getJSONArray("users").getJSONObject(0);
        assertEquals(user.getLong("id"), Session.getUserId());
        Host.followIntents(controller);
        assertTrue(shown() instanceof UserProfileFragment);
        String name = user.getString("first_name") + " " + user.getString("last_name");
        assertTrue(Host.texts(activity.getWindow().getDecorView()).toString(),
                Host.texts(activity.getWindow().getDecorView()).contains(name));
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        Host.followIntents(controller);
        NavigationFragment drawer = (NavigationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        RecyclerView menu = drawer.getView().findViewById(R.id.dataList);
        int count = menu.getAdapter().getItemCount();
        for (int position = 0; position < count; position++) {
            RecyclerView.ViewHolder holder = menu.findViewHolderForAdapterPosition(position);
            if (holder == null) {
                menu.scrollToPosition(position);
                Host.idle(100);
                holder = menu.findViewHolderForAdapterPosition(position);
            }
            TextView title = holder.itemView.findViewById(R.id.title);
            if (title == null) continue;
            String entry = title.getText().toString();
            Fragment before = shown();
            android.app.Dialog dialogBefore = ShadowDialog.getLatestDialog();
            Host.tap(menu, holder.itemView);
            Host.idle(500);
            Intent started = shadowOf(activity).peekNextStartedActivity();
            Host.followIntents(controller);
            assertFalse(entry, activity.isFinishing());
            assertTrue(entry + " opened nothing", shown() != before || started != null
                    || ShadowDialog.getLatestDialog() != dialogBefore);
        }
    }

    @Test
    public void logOutReturnsToSignIn() throws Exception {
        Host.followIntents(controller);
        NavigationFragment drawer = (NavigationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        RecyclerView menu = drawer.getView().findViewById(R.id.dataList);
        int exit = menu.getAdapter().getItemCount() - 1;
        menu.scrollToPosition(exit);
        Host.idle(100);
        Host.tap(menu, menu.findViewHolderForAdapterPosition(exit).itemView);
        Host.idle(500);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 0, 0);
        Host.idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(300);

        assertFalse(Session.isLoggedIn());
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        Intent auth = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
    }
}
