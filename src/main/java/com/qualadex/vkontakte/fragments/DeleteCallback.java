/*
 * Handles a successful delete request sent by DeleteClickListener. It removes the photo at the
 * captured position from the feed fragment's list, rebinds the pager, keeps the selection in
 * range, and then shows a toast and broadcasts the owner and id of the deleted photo. Errors fall
 * through to ApiCallback's own handling.
 */
package com.qualadex.vkontakte.fragments;

import android.content.Intent;

import com.qualadex.vkontakte.IntentBroadcaster;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;

class DeleteCallback extends ApiCallback {
    final com.qualadex.vkontakte.fragments.DeleteClickListener listener;

    DeleteCallback(DeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(ApiResponse response) {
        // Recreate adapter to refresh content
        listener.fragment.photoPager.setAdapter(null);
        // This is removal by index, so the position captured when the dialog opened must still
        // match the list.
        listener.fragment.photos.remove(listener.position);
        listener.fragment.photoPager.setAdapter(listener.fragment.pagerAdapter);
        // The selection is clamped to the new end of the list. Deleting index 4 of 5 photos leaves
        // 4, so index 3 is selected.
        listener.fragment.photoPager.setCurrentItem(listener.position < listener.fragment.photos.size() ? listener.position :
                listener.fragment.photos.size() - 1);

        Program.toast(R.string.photo_deleted);
        // Receivers registered for this action get the owner_id and photo_id to drop the photo
        // from their own views.
        IntentBroadcaster.sendBroadcast(new Intent("polyglot.vk.photo.deleted")
                .putExtra("owner_id", listener.photo.ownerId)
                .putExtra("photo_id", listener.photo.id));
    }
}
