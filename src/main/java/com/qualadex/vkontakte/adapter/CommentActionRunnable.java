/*
 * Passed as the callback of a like toggle, it asks the listener's adapter to redraw the listener's
 * comment.
 */
package com.qualadex.vkontakte.adapter;

class CommentActionRunnable implements Runnable {

    final CommentClickListener listener;

    CommentActionRunnable(CommentClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.adapter.updateItem(listener.comment);
    }
}
