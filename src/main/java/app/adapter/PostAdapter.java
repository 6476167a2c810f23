/*
 * Renders wall posts as cards: PostHelper draws the post body, and bindButtons fills in the
 * comment, share, like and view counters. The three click listeners are shared by all rows and
 * find their post through the view tag set during binding. Like and share actions run through
 * Session and PostHelper and refresh the whole list when they finish, while requestReload loosens
 * the check before a like is sent.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import app.attachments.AnimationHelper;
import app.attachments.PostHelper;
import app.ui.DrawableCache;
import app.ui.Navigator;
import app.ui.ThemeColors;
import app.vk.model.Post2;
import core.CounterFormatter;
import core.Session;

public class PostAdapter extends SimpleAdapter<Post2> {

    private static class PostHolder extends RecyclerView.ViewHolder {
        final ViewGroup postView;
        final TextView commentsButton, shareButton, likeButton, viewsCount;

        PostHolder(View view) {
            super(view);
            postView = (ViewGroup) view.findViewById(R.id.postView);
            commentsButton = (TextView) view.findViewById(R.id.commentsButton);
            shareButton = (TextView) view.findViewById(R.id.shareButton);
            likeButton = (TextView) view.findViewById(R.id.likeButton);
            viewsCount = (TextView) view.findViewById(R.id.viewsCount);
        }
    }

    /**
     * Smaller of the display width and height in pixels, computed once in the constructor and
     * passed to PostHelper.bindPost for every card.
     */
    private final float screenMinSize;
    /**
     * Once requestReload sets this, it stays true, and the like button then always calls
     * togglePostLike.
     */
    private boolean reloadRequested = false;

    public PostAdapter() {
        this.screenMinSize = Math.min(
                Program.getDisplayMetrics().widthPixels,
                Program.getDisplayMetrics().heightPixels);
    }

    private final View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tags are set in bindButtons; a click on a view without a Post2 tag is ignored.
            if (!(v.getTag() instanceof Post2)) {
                return;
            }

            final Post2 post = (Post2) v.getTag();
            // A like is sent when liking is allowed, when the post is already liked so the like
            // can be undone, or after requestReload; in every other case the button only shakes.
            if (reloadRequested || post.canLike || post.liked) {
                Session.likes.togglePostLike(post, new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            } else {
                AnimationHelper.shake(v);
            }
        }
    };

    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v.getTag() instanceof Post2)) {
                return;
            }

            Post2 post = (Post2) v.getTag();
            // Clicks on already reposted posts do nothing. The dialog's callback refreshes every
            // row so that the share color and count update.
            if (post.reposted)
                return;

            PostHelper.showRepostDialog(post, false, new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    };

    private final View.OnClickListener commentsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v.getTag() instanceof Post2)) {
                return;
            }

            Post2 post = (Post2) v.getTag();
            Navigator.openComments("post", post.ownerId, post.id, post, post.canComment, null);
        }
    };

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_post, parent, false);
        return new PostHolder(view);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, Post2 item) {
        // The root view carries the post as well as each button.
        holder.itemView.setTag(item);
        PostHolder postHolder = (PostHolder) holder;
        PostHelper.bindPost(postHolder.postView, item, this.screenMinSize, true);
        bindButtons(item, postHolder);
    }

    private void bindButtons(Post2 item, PostHolder mHolder) {
        int secondaryColor = ThemeColors.themeColor200();
        int accentColor = ThemeColors.accentColor();

        // Suggested and postponed posts hide the share area; the other branch restores it, because
        // holders are recycled.
        boolean isSuggested = "suggest".equals(item.postType) || "postpone".equals(item.postType);
        if (isSuggested) {
            mHolder.itemView.findViewById(R.id.shareView).setVisibility(View.GONE);
        } else {
            mHolder.itemView.findViewById(R.id.shareView).setVisibility(View.VISIBLE);
        }

        int commentsCount = item.commentsCount;
        // A zero count shows no text, leaving just the icon.
        mHolder.commentsButton.setText(commentsCount > 0 ? CounterFormatter.format(commentsCount) : "");
        mHolder.commentsButton.setTag(item);
        mHolder.commentsButton.setOnClickListener(commentsClickListener);
        mHolder.commentsButton.setCompoundDrawablesWithIntrinsicBounds(
                DrawableCache.getTintedDrawable(R.drawable.ic_chat_bubble_outline_black_24dp, secondaryColor),
                null, null, null);
        mHolder.commentsButton.setTextColor(secondaryColor);

        int repostsCount = item.repostsCount;
        mHolder.shareButton.setText(repostsCount > 0 ? CounterFormatter.format(repostsCount) : "");
        mHolder.shareButton.setTag(item);
        mHolder.shareButton.setOnClickListener(shareClickListener);
        // The accent color marks an action the user has already taken; otherwise the secondary
        // theme color is used.
        int color = item.reposted ? accentColor : secondaryColor;
        mHolder.shareButton.setCompoundDrawablesWithIntrinsicBounds(
                DrawableCache.getTintedDrawable(R.drawable.ic_share_black_24dp, color),
                null, null, null);
        mHolder.shareButton.setTextColor(color);

        int likesCount = item.likesCount;
        mHolder.likeButton.setText(likesCount > 0 ? CounterFormatter.format(likesCount) : "");
        mHolder.likeButton.setTag(item);
        mHolder.likeButton.setOnClickListener(likeClickListener);
        int likeColor = item.liked ? accentColor : secondaryColor;
        mHolder.likeButton.setCompoundDrawablesWithIntrinsicBounds(
                DrawableCache.getTintedDrawable(item.liked ? R.drawable.ic_favorite_black_24dp : R.drawable.ic_favorite_border_black_24dp, likeColor),
                null, null, null);
        mHolder.likeButton.setTextColor(likeColor);

        int viewsCount = item.viewsCount;
        mHolder.viewsCount.setText(viewsCount > 0 ? CounterFormatter.format(viewsCount) : "");
        // INVISIBLE rather than GONE keeps the view's space when the post has no views.
        mHolder.viewsCount.setVisibility(viewsCount > 0 ? View.VISIBLE : View.INVISIBLE);
        mHolder.viewsCount.setCompoundDrawablesWithIntrinsicBounds(
                DrawableCache.getTintedDrawable(R.drawable.ic_chart_simple, secondaryColor),
                null, null, null);
        mHolder.viewsCount.setTextColor(secondaryColor);
    }

    @Override
    public long getStableId(Post2 post) {
        // Overrides the base key (the plain id) by adding the post id to ownerId shifted left by
        // 32.
        return (post.ownerId << 32) + post.id;
    }

    public void requestReload() {
        reloadRequested = true;
    }
}
