package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.AlbumPhotoAdapter;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.attachment.AttachmentRenderer;
import com.qualadex.vkontakte.util.Navigator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import apistub.ApiStub;
import apistub.Host;

/** A conversation's attachments, opened from its menu: the photos and the documents sent in it. */
@RunWith(RobolectricTestRunner.class)
public class MessageAttachmentsFragmentTest {
    private ApiStub stub;
    private ActivityController<? extends Activity> controller;

    @Before
    public void signIn() throws Exception {
        stub = ApiStub.start();
        controller = Host.startSignedIn(stub);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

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
