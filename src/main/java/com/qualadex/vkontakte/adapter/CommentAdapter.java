/*
 * Renders comments as cards. For each row it builds a click listener tied to that comment, then
 * hands the holder to CommentBinder to fill the header, the text and the attachment views.
 */
package com.qualadex.vkontakte.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.model.Comment;
import com.qualadex.vkontakte.attachment.CommentBinder;

public class CommentAdapter extends BaseDataAdapter<Comment> {

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_comment, parent, false);

        return new CommentHolder(view);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, Comment item) {
        final Comment comment = item;
        // A new listener is created on each bind, holding this adapter and the comment now in the
        // row.
        final CommentClickListener listener = new CommentClickListener(this, comment);

        final CommentHolder h = (CommentHolder) holder;

        // bindHeader gets the listener together with the holder, whose public header views it
        // fills.
        CommentBinder.bindHeader(comment, h, listener);
        CommentBinder.bindText(comment, h.commentText);
        // The card's root view is cast to ViewGroup for the attachments, so card_comment must have
        // a ViewGroup at its root or the cast throws.
        CommentBinder.bindAttachments(comment.attachments, (ViewGroup) h.itemView);
    }

    /**
     * This holder is public because CommentBinder reads its header fields.
     */
    public static class CommentHolder extends RecyclerView.ViewHolder {

        public final ImageView posterPhoto;
        public final TextView  posterName;
        public final TextView  postDate;
        public final TextView  likeButton;
        public final TextView  commentText;

        public CommentHolder(View itemView) {
            super(itemView);

            posterPhoto = (ImageView) itemView.findViewById(R.id.posterPhoto);
            posterName = (TextView) itemView.findViewById(R.id.posterName);
            postDate = (TextView) itemView.findViewById(R.id.postDate);
            likeButton = (TextView) itemView.findViewById(R.id.likeButton);
            commentText = (TextView) itemView.findViewById(R.id.commentText);
        }
    }
}
