package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.util.Navigator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.robolectric.shadows.ShadowDialog;

/** Bookmarks: the saved users, chosen by a long press and removed together. */
@RunWith(RobolectricTestRunner.class)
public class FaveFragmentTest extends SignedIn {
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The child page of the shown pager screen that is of the given class. */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : shown().getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (Host.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError(text + " not in " + Host.texts(list));
    }

    @Test
    public void savedUsersAreShownAndTheSelectedOnesRemoved() throws Exception {
        Navigator.openFaves(false);
        Host.followIntents(controller);
        Host.idle(500);
        FaveUsersFragment users = page(FaveUsersFragment.class);
        RecyclerView list = users.getView().findViewById(R.id.dataList);
        View vera = row(list, "Vera Smirnova");

        long time = SystemClock.uptimeMillis();
        float x = vera.getLeft() + vera.getWidth() / 2f, y = vera.getTop() + vera.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        Host.idle(ViewConfiguration.getLongPressTimeout() + 200);
        list.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.idle(100);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(2).isVisible());
        users.onOptionsItemSelected(toolbar.getMenu().findItem(2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(500);

        assertFalse(Host.texts(list).contains("Vera Smirnova"));
        synchronized (stub.store()) {
            JSONArray users2 = stub.store().getJSONArray("users");
            for (int i = 0; i < users2.length(); i++)
                if (users2.getJSONObject(i).getLong("id") == Session.getUserId())
                    assertEquals(0, users2.getJSONObject(i).getJSONArray("fave_users").length());
        }
    }
}
