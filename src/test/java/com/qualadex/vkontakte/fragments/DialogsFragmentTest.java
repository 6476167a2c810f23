package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.util.Navigator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** The conversation list: its conversations and deleting the selected ones. */
@RunWith(RobolectricTestRunner.class)
public class DialogsFragmentTest extends SignedIn {
    @Test
    public void aSelectedConversationIsDeleted() throws Exception {
        Navigator.openDialogs(false);
        DialogsFragment dialogs = (DialogsFragment) ChatScreens.shown(controller);
        RecyclerView list = dialogs.getView().findViewById(R.id.dataList);
        ChatScreens.row(list, "Boris Ivanov");
        ChatScreens.longPress(list, ChatScreens.row(list, "Vera Smirnova"));
        dialogs.onOptionsItemSelected(ChatScreens.item(controller.get(), 2));
        ChatScreens.confirm();

        JSONObject fromVera = stub.store().getJSONArray("messages").getJSONObject(3);
        assertTrue(Host.until(() -> fromVera.has("deleted_for"), 5000));
        assertFalse(Host.texts(list).toString().contains("Vera Smirnova"));
        assertTrue(Host.texts(list).toString().contains("Boris Ivanov"));
    }
}
