/*
 * Binds wall posts into cards: PostBinder fills the post body, and bindCounters sets up the
 * comment, repost, like and view counters beneath it. Each counter button carries its post as a
 * view tag, so one shared click listener per action serves every row and reads the post back from
 * the clicked view. Like and repost actions run through Session.likes and PostBinder, and the
 * whole list is redrawn when their callback runs. Comments open through Navigator.
 */
package com.qualadex.vkontakte.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.api.model.Post;
import com.qualadex.vkontakte.attachment.PostBinder;
import com.qualadex.vkontakte.attachment.ShareHelper;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;

public class PostAdapter extends BaseDataAdapter<Post> {
    private boolean actionsDisabled = false;
    /**
     * Smaller screen side in pixels, computed once in the constructor and passed to PostBinder as
     * the width limit.
     */
    private float widthLimit;

    private View.OnClickListener likeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views without a Post tag are ignored; the tag is set in bindCounters.
            if (!(v.getTag() instanceof Post)) return;
            Post post = (Post) v.getTag();

            // The like toggles when actions are disabled, when the post allows likes, or when it
            // is already liked; otherwise the button shakes and togglePostLike is not called.
            if (actionsDisabled || post.canLike || post.liked) {
                Session.likes.togglePostLike(post, new Runnable() {
                    @Override
                    public void run() {
                        // Redraws every row so the like count and colour set in bindCounters
                        // follow the new state.
                        notifyDataSetChanged();
                    }
                });
            } else {
                ShareHelper.shakeView(v);
            }
        }
    };

    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v.getTag() instanceof Post)) return;
            final Post post = (Post) v.getTag();
            // A post the user has already reposted opens no dialog.
            if (post.userReposted) return;

            PostBinder.showRepostDialog(post, false, new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    };

    private View.OnClickListener commentsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v.getTag() instanceof Post)) return;
            Post post = (Post) v.getTag();
            Navigator.openComments("post", post.ownerId, post.id, post, post.canPost, null);
        }
    };

    public PostAdapter() {
        // Taking the minimum gives the same limit in portrait and landscape, for example 1080 on a
        // 1080x1920 display.
        widthLimit = Math.min(Program.getDisplayMetrics().widthPixels, Program.getDisplayMetrics().heightPixels);
    }

    private void bindCounters(Post post, PostHolder holder) {
        // Suggested and postponed posts hide the share block; the else branch is needed because a
        // recycled card may have hidden it for an earlier post.
        if ("suggest".equals(post.postType) || "postpone".equals(post.postType)) {
            holder.itemView.findViewById(R.id.shareView).setVisibility(View.GONE);
        } else {
            holder.itemView.findViewById(R.id.shareView).setVisibility(View.VISIBLE);
        }

        final int color = ThemeColors.getThemeColor200();
        final int accentColor = ThemeColors.getAccentColor();

        // comments
        int commentsCount = post.commentsCount;
        // Zero counts show no number, only the icon.
        holder.commentsButton.setText(commentsCount > 0 ? Utils.formatCount(commentsCount) : "");
        // The shared listener finds the post from this tag, so it must be set on every bind;
        // otherwise a recycled button would act on the post it showed before.
        holder.commentsButton.setTag(post);
        holder.commentsButton.setOnClickListener(commentsListener);
        holder.commentsButton.setCompoundDrawablesWithIntrinsicBounds(StatusIcons.getTintedIcon(R.drawable.comments, color), null, null, null);
        holder.commentsButton.setTextColor(color);

        // share
        int shareCount = post.repostsCount;
        holder.shareButton.setText(shareCount > 0 ? Utils.formatCount(shareCount) : "");
        holder.shareButton.setTag(post);
        holder.shareButton.setOnClickListener(shareListener);
        // Reposted and liked posts are drawn in the accent colour, the rest in the theme's 200
        // shade.
        final int shareColor = post.userReposted ? accentColor : color;
        holder.shareButton.setCompoundDrawablesWithIntrinsicBounds(StatusIcons.getTintedIcon(R.drawable.share, shareColor), null, null, null);
        holder.shareButton.setTextColor(shareColor);

        // likes
        int likesCount = post.likesCount;
        holder.likeButton.setText(likesCount > 0 ? Utils.formatCount(likesCount) : "");
        holder.likeButton.setTag(post);
        holder.likeButton.setOnClickListener(likeListener);
        final int likeColor = post.liked ? accentColor : color;
        holder.likeButton.setCompoundDrawablesWithIntrinsicBounds(StatusIcons.getTintedIcon(post.liked ? R.drawable.liked : R.drawable.like, likeColor), null, null, null);
        holder.likeButton.setTextColor(likeColor);

        // views
        int viewsCount = post.viewsCount;
        holder.viewsCountView.setText(viewsCount > 0 ? Utils.formatCount(viewsCount) : "");
        // INVISIBLE rather than GONE keeps the views counter's space in the row when the count is
        // zero.
        holder.viewsCountView.setVisibility(viewsCount > 0 ? View.VISIBLE : View.INVISIBLE);
        holder.viewsCountView.setCompoundDrawablesWithIntrinsicBounds(StatusIcons.getTintedIcon(R.drawable.eye_24, color), null, null, null);
        holder.viewsCountView.setTextColor(color);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
        final View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_post, viewGroup, false);
        return new PostHolder(view);
    }

    public void disableActions() {
        // Only ever set to true here; likeListener reads the flag.
        actionsDisabled = true;
    }

    @Override
    public long getItemKey(Post post) {
        return (post.ownerId << 32) + post.id;
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, Post post) {
        // The whole card is tagged with its post too, so code holding the item view can get it
        // back with getTag.
        holder.itemView.setTag(post);

        final PostHolder holder1 = (PostHolder) holder;
        PostBinder.bindPostFull(holder1.postView, post, widthLimit, true);

        // Runs after the body is bound and touches only the counter row.
        bindCounters(post, holder1);
    }

    /**
     * Holds the card's body container and counter views, looked up once per inflated card.
     */
    private static class PostHolder extends RecyclerView.ViewHolder {
        final ViewGroup postView;
        final TextView commentsButton;
        final TextView shareButton;
        final TextView likeButton;
        final TextView viewsCountView;

        PostHolder(View itemView) {
            super(itemView);

            postView = (ViewGroup) itemView.findViewById(R.id.postView);
            commentsButton = (TextView) itemView.findViewById(R.id.commentsButton);
            shareButton = (TextView) itemView.findViewById(R.id.shareButton);
            likeButton = (TextView) itemView.findViewById(R.id.likeButton);
            viewsCountView = (TextView) itemView.findViewById(R.id.viewsCount);
        }
    }
}
