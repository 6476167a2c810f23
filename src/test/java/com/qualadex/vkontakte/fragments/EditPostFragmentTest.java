package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.attachment.PostBinderTest;
import com.qualadex.vkontakte.util.Navigator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apistub.Host;

/** Writing a wall post (from the group, signed, scheduled) and editing one. */
@RunWith(RobolectricTestRunner.class)
public class EditPostFragmentTest extends SignedIn {
    private void menu(int id) throws Exception {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        shown().onOptionsItemSelected(item);
        Host.followIntents(controller);
    }

    private void send(String text) throws Exception {
        EditText input = shown().getView().findViewById(R.id.text);
        input.setText(text);
        shown().getView().findViewById(R.id.send).performClick();
        Host.idle(800);
        Host.followIntents(controller);
    }

    private JSONObject post(String text) throws Exception {
        synchronized (stub.store()) {
            JSONArray posts = stub.store().getJSONArray("posts");
            for (int i = 0; i < posts.length(); i++)
                if (text.equals(posts.getJSONObject(i).optString("text"))) return new JSONObject(posts.getJSONObject(i).toString());
        }
        return null;
    }

    @Test
    public void postsFromTheGroupSignedAndScheduled() throws Exception {
        Navigator.openGroup(-10);
        Host.followIntents(controller);
        menu(R.id.post);
        assertTrue(shown() instanceof EditPostFragment);
        assertEquals(-10, shown().getArguments().getLong("owner_id"));
        shown().getView().findViewById(R.id.settings).performClick();
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) settings.findViewById(R.id.from_group)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.sign)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.publish_date)).setChecked(true);
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        send("Agenda for the next meeting");

        JSONObject p = post("Agenda for the next meeting");
        assertEquals(p.toString(), -10, p.getLong("owner_id"));
        assertEquals(p.toString(), "-10 1 postpone", p.getLong("from_id") + " " + p.optLong("signer_id") + " " + p.optString("post_type"));
    }

    @Test
    public void editsTheOwnNewPostFromItsMenu() throws Exception {
        menu(R.id.post);
        send("Written today");
        RecyclerView wall = shown().getView().findViewById(R.id.dataList);
        assertTrue(Host.until(() -> Host.texts(wall).contains("Written today"), 3000));
        row(wall, "Written today").findViewById(R.id.postMenu).performClick();
        PostBinderTest.clickPopupItem(R.id.edit);
        Host.followIntents(controller);
        assertEquals("Written today", ((EditText) shown().getView().findViewById(R.id.text)).getText().toString());
        send("Written and edited today");
        assertTrue(Host.until(() -> post("Written and edited today") != null && post("Written today") == null, 5000));
        assertEquals(1, post("Written and edited today").getLong("owner_id"));
    }
}
