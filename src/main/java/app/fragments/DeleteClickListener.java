/*
 * Runs a confirmed deletion: on click it sends the delete request through the feed's addRequest
 * and gives itself to DeleteCallback, which uses the stored feed, photo and position once the
 * response arrives.
 */
package app.fragments;

import android.content.DialogInterface;

import api.Session;

import app.vk.model.Photo;

class DeleteClickListener implements DialogInterface.OnClickListener {

    final PhotoFeedFragment feed;
    final Photo       photo;
    final int            position;

    DeleteClickListener(PhotoFeedFragment feed, Photo photo, int position) {
        this.feed = feed;
        this.photo = photo;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        feed.addRequest(Session.api.deletePhoto(photo.ownerId, photo.id),
            new DeleteCallback(this));
     }
}
