package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertTrue;


import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.adapter.AlbumPhotoAdapter;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.attachment.AttachmentRenderer;
import com.qualadex.vkontakte.util.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** A conversation's attachments, opened from its menu: the photos and the documents sent in it. */
@RunWith(RobolectricTestRunner.class)
public class MessageAttachmentsFragmentTest extends SignedIn {
    @Test
    public void photosAndDocumentsOfTheChatAreListed() throws Exception {
        Navigator.openMessages(2000000001L, false);
        ChatFragment chat = (ChatFragment) ChatScreens.shown(controller);
        chat.onOptionsItemSelected(ChatScreens.item(controller.get(), R.id.dialogAttachments));
        MessageAttachmentsFragment attachments = (MessageAttachmentsFragment) ChatScreens.shown(controller);

        RecyclerView photos = page(attachments, MessageAttachmentsFragment.PhotosFragment.class);
        assertTrue(Host.until(() -> AttachmentRenderer.filterByType(((AlbumPhotoAdapter) photos.getAdapter()).getItems(), Photo.class).size() == 1, 5000));
        ((ViewPager) attachments.getView().findViewById(R.id.viewPager)).setCurrentItem(2);
        RecyclerView docs = page(attachments, MessageAttachmentsFragment.DocsFragment.class);
        ChatScreens.row(docs, "notes.txt");
    }

    private static RecyclerView page(Fragment pager, Class<?> type) throws Exception {
        RecyclerView[] list = new RecyclerView[1];
        Host.until(() -> {
            for (Fragment page : pager.getChildFragmentManager().getFragments())
                if (type.isInstance(page) && page.getView() != null) list[0] = page.getView().findViewById(R.id.dataList);
            return list[0] != null;
        }, 5000);
        return list[0];
    }
}
