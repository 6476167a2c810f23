/*
 * Positive-button listener for the delete confirmation dialog. It keeps the fragment, photo and
 * position from when the dialog opened, and sends the delete request through that fragment so
 * DeleteCallback can update the same fragment's list and pager afterwards.
 */
package com.qualadex.vkontakte.fragments;

import android.content.DialogInterface;

import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.Photo;

class DeleteClickListener implements DialogInterface.OnClickListener {
    final PhotoFeedFragment fragment;
    final Photo photo;
    final int position;

    DeleteClickListener(PhotoFeedFragment fragment, Photo photo, int position) {
        this.fragment = fragment;
        this.photo = photo;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button id is ignored because this listener is only set on the positive button.
        fragment.sendRequest(Session.photos.deletePhoto(photo.ownerId,
                photo.id), new DeleteCallback(this));
    }
}
