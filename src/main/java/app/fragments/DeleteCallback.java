/*
 * Finishes a deletion by removing the photo from the feed's list, restoring the pager near the
 * same place and broadcasting which photo was removed.
 */
package app.fragments;

import android.content.Intent;

import api.ApiRequest;
import api.ApiResponse;

import app.resources.IntentSender;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

class DeleteCallback extends ApiRequest.ApiCallback {

    final DeleteClickListener listener;

    DeleteCallback(DeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(ApiResponse response) {
        // The adapter is detached while the list shrinks, then reattached so the pager rebuilds
        // its pages. The current item stays at the same index, or moves to the new last one; for
        // example, deleting index 4 of five leaves four photos and selects index 3.
        listener.feed.photoPager.setAdapter(null);
        listener.feed.photos.remove(listener.position);
        listener.feed.photoPager.setAdapter(listener.feed.photoAdapter);
        listener.feed.photoPager.setCurrentItem(listener.position < listener.feed.photos.size()
                                        ? listener.position
                                        : listener.feed.photos.size() - 1);

        Program.showToastResource(R.string.photo_deleted);

        // Carries the owner and photo ids for receivers of this action.
        IntentSender.send(new Intent("polyglot.vk.photo.deleted")
                .putExtra("owner_id", listener.photo.ownerId)
                .putExtra("photo_id", listener.photo.id));
    }
}
