package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.util.Navigator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** Stickers from a chat: the packs browsed, a sticker sent. */
@RunWith(RobolectricTestRunner.class)
public class StickersFragmentTest extends SignedIn {
    @Test
    public void aStickerPickedFromAPackIsSent() throws Exception {
        // only the packs bought and switched on are offered
        stub.store().getJSONArray("sticker_packs").put(new JSONObject().put("id", 2).put("title", "Switched off")
                .put("purchased", 1).put("active", 0).put("stickers", new JSONArray().put(5)));
        Navigator.openMessages(2, false);
        ChatFragment chat = (ChatFragment) ChatScreens.shown(controller);
        ChatScreens.row(chat.getView().findViewById(R.id.dataList), "Hi Anna!");
        chat.onOptionsItemSelected(ChatScreens.item(controller.get(), R.id.attachSticker));
        Host.idle(500);
        StickersFragment picker = (StickersFragment) chat.getActivity().getSupportFragmentManager().findFragmentByTag("Stickers");
        assertTrue(Host.until(() -> Host.texts(picker.getView()).contains("Smiles"), 5000));
        assertFalse(Host.texts(picker.getView()).contains("Switched off"));

        RecyclerView[] pack = new RecyclerView[1];
        assertTrue(Host.until(() -> {
            for (Fragment page : picker.getChildFragmentManager().getFragments())
                if (((StickerPackFragment) page).recyclerView.getChildCount() > 0) pack[0] = ((StickerPackFragment) page).recyclerView;
            return pack[0] != null;
        }, 5000));
        Host.tap(pack[0], pack[0].getChildAt(1));

        JSONArray messages = stub.store().getJSONArray("messages");
        assertTrue(Host.until(() -> {
            synchronized (stub.store()) {
                JSONObject last = messages.optJSONObject(messages.length() - 1);
                JSONObject sticker = last.optJSONArray("attachments") == null ? null : last.optJSONArray("attachments").optJSONObject(0);
                return last.optLong("to") == 2 && sticker != null && sticker.optJSONObject("sticker").optLong("sticker_id") == 2;
            }
        }, 5000));
        // the sticker sent is on the recent page next time
        Host.idle(300);
        chat.onOptionsItemSelected(ChatScreens.item(controller.get(), R.id.attachSticker));
        Host.idle(500);
        StickersFragment again = (StickersFragment) chat.getActivity().getSupportFragmentManager().findFragmentByTag("Stickers");
        ((ViewPager) again.getView().findViewById(R.id.viewPager)).setCurrentItem(0);
        assertTrue(Host.until(() -> {
            for (Fragment page : again.getChildFragmentManager().getFragments()) {
                RecyclerView stickers = ((StickerPackFragment) page).recyclerView;
                if (stickers.getAdapter() != null && stickers.getAdapter().getItemCount() == 1) return true;
            }
            return false;
        }, 5000));
    }
}
