/*
 * Toggles the like on one comment through Session.likes and passes a CommentActionRunnable, so the
 * owning adapter can redraw that comment afterwards.
 */
package com.qualadex.vkontakte.adapter;

import android.view.View;

import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.Comment;

class CommentClickListener implements View.OnClickListener {

    /**
     * Package-visible so CommentActionRunnable can read both fields.
     */
    final CommentAdapter adapter;
    final Comment comment;

    CommentClickListener(CommentAdapter adapter, Comment comment) {
        this.adapter = adapter;
        this.comment = comment;
    }

    @Override
    public void onClick(View view) {
        Session.likes.toggleAttachmentLike(comment, new CommentActionRunnable(this));
    }
}
