/*
 * Binds comment cards and passes the header, like button, text and attachment sizing to
 * AttachmentBinder. Replies nest: each card holds a child RecyclerView with a fresh CommentAdapter
 * over comment.thread. The recursion repeats for a reply that has its own thread. A like click
 * toggles the like through Session.likes. When that call's callback runs, updateItem rebinds just
 * that comment.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.attachments.AttachmentBinder;
import app.vk.model.Comment;
import api.Session;

import com.qualadex.vkontakte.R;

public class CommentAdapter extends DataAdapter<Comment> {

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_comment, parent, false);
        return new CommentHolder(view);
    }

    @Override
    public void bindContent(RecyclerView.ViewHolder item, final Comment comment) {
        // Built on every bind so it captures this comment. Its callback refreshes only this item,
        // not the whole list.
        View.OnClickListener likeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Session.likes.toggleCommentLike(comment, new Runnable() {
                    @Override
                    public void run() {
                        updateItem(comment);
                    }
                });

            }
        };
        CommentHolder holder = (CommentHolder)item;
        AttachmentBinder.bindItem(comment, holder, likeListener);
        AttachmentBinder.bindText(comment, holder.commentText);
        // Attachments are sized against the card's root view, which must be a ViewGroup or the
        // cast throws.
        AttachmentBinder.applyAttachmentWidths(comment.attachments,
                (ViewGroup)holder.itemView);

        // Setup thread
        if (comment.thread.size() > 0) {
            holder.replies.setVisibility(View.VISIBLE);
            // A new adapter is made on each bind, so a recycled holder shows the new comment's
            // replies rather than those of the comment it showed before.
            DataAdapter<Comment> threadAdapter = new CommentAdapter();
            threadAdapter.setItems(comment.thread);
            holder.replies.setAdapter(threadAdapter);
        } else{
            holder.replies.setVisibility(View.GONE);
            // Clearing the adapter drops the previous comment's replies when the holder is
            // recycled for a comment without a thread.
            holder.replies.setAdapter(null);
        }
    }

    public static class CommentHolder extends RecyclerView.ViewHolder {
        public final ImageView posterPhoto;
        public final TextView posterName;
        public final TextView postDate;
        public final TextView likeButton;
        public final TextView commentText;
        public final RecyclerView replies;

        public CommentHolder(View view) {
            super(view);
            posterPhoto = view.findViewById(R.id.posterPhoto);
            posterName = view.findViewById(R.id.posterName);
            postDate = view.findViewById(R.id.postDate);
            likeButton = view.findViewById(R.id.likeButton);
            commentText = view.findViewById(R.id.commentText);
            replies = view.findViewById(R.id.thread);
            // Set once per holder, because a RecyclerView needs a layout manager before an
            // adapter's items can be laid out.
            replies.setLayoutManager(new LinearLayoutManager(view.getContext(),
                    RecyclerView.VERTICAL, false));
        }
    }
}
