/*
 * Renders the news feed: each card gets a poster header, then a body chosen by the item's type
 * (post, reply or ad through PostBinder, photos, video, topic text, or a strip of newly added
 * friends), then an optional block of recent comments. Post and ad cards also get a footer of
 * comment, share, like and view counters. The footer shares one click listener per button across
 * all rows, and each listener reads its FeedItem or Post back from the view's tag. Like and repost
 * callbacks rebind the whole list, and hide or report from the popup menu removes the item by id
 * once the API answers.
 */
package com.qualadex.vkontakte.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.TimeUtils;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Comment;
import com.qualadex.vkontakte.api.model.FeedItem;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.Post;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.attachment.AdsManager;
import com.qualadex.vkontakte.attachment.AttachmentRenderer;
import com.qualadex.vkontakte.attachment.PostBinder;
import com.qualadex.vkontakte.attachment.ShareHelper;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ImageTransforms.CircleTransform;
import com.qualadex.vkontakte.util.ImageTransforms.RoundedCornersTransform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class NewsFeedAdapter extends BaseDataAdapter<FeedItem> {
    /**
     * Smaller of the display's width and height in pixels, fixed at construction and passed to
     * every renderer; a 1080 by 2340 screen gives 1080 in either orientation.
     */
    private float screenSize;

    public NewsFeedAdapter() {
        screenSize = Math.min(Program.getDisplayMetrics().widthPixels, Program.getDisplayMetrics().heightPixels);
    }

    /**
     * Fills the counter row for a post or ad; an item with no post returns before any footer view
     * is touched.
     */
    private void bindFooter(final FeedItem item, PostViewHolder holder) {
        Post post = item.post;
        if (post == null) {
            return;
        }
        int defaultColor = ThemeColors.getThemeColor200();
        int colorAccent = ThemeColors.getAccentColor();

        // Ads hide the comments button with INVISIBLE rather than GONE, so it keeps its space in
        // the layout.
        if (item.isAd()) {
            holder.commentsButton.setVisibility(View.INVISIBLE);
        } else {
            holder.commentsButton.setVisibility(View.VISIBLE);
            int comments_count = post.commentsCount;
            // A zero count shows empty text, leaving only the icon; positive counts go through
            // Utils.formatCount.
            holder.commentsButton.setText(comments_count > 0 ? Utils.formatCount(comments_count) : "");
            // This button is tagged with the Post, not the FeedItem, because openPostListener only
            // acts on a Post tag.
            holder.commentsButton.setTag(post);
            holder.commentsButton.setOnClickListener(openPostListener);

            Drawable commentsDrawable = StatusIcons.getTintedIcon(R.drawable.comments, defaultColor);
            holder.commentsButton.setCompoundDrawablesWithIntrinsicBounds(commentsDrawable, null, null, null);
            holder.commentsButton.setTextColor(defaultColor);
        }
        // The share and like icons use the accent color once the user has reposted or liked, and
        // the default color otherwise.
        int shareColor = post.userReposted ? colorAccent : defaultColor;
        int reposts_count = post.repostsCount;
        holder.shareButton.setText(reposts_count > 0 ? Utils.formatCount(reposts_count) : "");
        // Tagged with the FeedItem, which is what shareListener and likeListener check for.
        holder.shareButton.setTag(item);
        holder.shareButton.setOnClickListener(shareListener);

        Drawable shareDrawable = StatusIcons.getTintedIcon(R.drawable.share, shareColor);
        holder.shareButton.setCompoundDrawablesWithIntrinsicBounds(shareDrawable, null, null, null);
        holder.shareButton.setTextColor(shareColor);

        int likeColor = post.liked ? colorAccent : defaultColor;
        int likes_count = post.likesCount;
        holder.likeButton.setText(likes_count > 0 ? Utils.formatCount(likes_count) : "");
        holder.likeButton.setTag(item);
        holder.likeButton.setOnClickListener(likeListener);

        Drawable likedDrawable = StatusIcons.getTintedIcon(post.liked ? R.drawable.liked : R.drawable.like, likeColor);
        holder.likeButton.setCompoundDrawablesWithIntrinsicBounds(likedDrawable, null, null, null);
        holder.likeButton.setTextColor(likeColor);

        int views_count = post.viewsCount;
        holder.viewsCount.setText(views_count > 0 ? Utils.formatCount(views_count) : "");
        // With no views the counter is INVISIBLE, so it keeps its place in the row.
        holder.viewsCount.setVisibility(views_count > 0 ? View.VISIBLE : View.INVISIBLE);

        Drawable viewsDrawable = StatusIcons.getTintedIcon(R.drawable.eye_24, defaultColor);
        holder.viewsCount.setCompoundDrawablesWithIntrinsicBounds(viewsDrawable, null, null, null);
        holder.viewsCount.setTextColor(defaultColor);
    }

    /**
     * One instance serves every row: it reads the item from the tag set in bindFooter and ignores
     * views tagged with anything else, including null. The runnable given to toggleFeedItemLike
     * rebinds the whole list, not just this row.
     */
    private View.OnClickListener likeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!(view.getTag() instanceof FeedItem))
                return;

            FeedItem item = (FeedItem) view.getTag();
            Session.likes.toggleFeedItemLike(item, new Runnable() {
                @Override
                public void run() {
                    NewsFeedAdapter.this.notifyDataSetChanged();
                }
            });
        }
    };

    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!(view.getTag() instanceof FeedItem))
                return;

            final FeedItem item = (FeedItem) view.getTag();
            Post post = item.post;
            // Tapping share on a post the user already reposted does nothing.
            if (post.userReposted)
                return;

            // When publishing is allowed, the repost dialog gets a runnable that refreshes the
            // list; otherwise the button shakes as feedback.
            if (post.canPublish)
                PostBinder.showRepostDialog(post, item.isAd(), new Runnable() {
                    @Override
                    public void run() {
                        NewsFeedAdapter.this.notifyDataSetChanged();
                    }
                });
            else ShareHelper.shakeView(view);
        }
    };

    /**
     * Opens the comments screen for the post tagged on the comments button, passing its owner id,
     * post id and canPost flag.
     */
    private View.OnClickListener openPostListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!(view.getTag() instanceof Post))
                return;

            Post post = (Post)view.getTag();
            Navigator.openCommentsWithoutObject("post", post.ownerId, post.id, post.canPost, null);
        }
    };

    /**
     * Ads are hidden through the ads API with the item's ad data; other items send a ban request
     * for their source id. Either way the item is removed only in the response callback, while the
     * ad hide is logged right after the request is sent.
     */
    final void hideNews(final FeedItem item) {
        ApiRequest request;
        if (item.isAd()) {
            request = Session.adsintMethods.hideAd(item.adData);
        } else {
            request = Session.newsfeedRequests.addBan(item.sourceId);
        }

        request.execute(new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                NewsFeedAdapter.this.removeItemById(item.id);
            }
        });

        if (item.isAd())
            AdsManager.NewsTracker.logHide(item);
    }

    /**
     * Only ads can be reported; any other item returns before a request is made. As with hiding,
     * removal waits for the response, but the hide log is written right away.
     */
    final void reportNews(final FeedItem item) {
        if (!item.isAd()) {
            return;
        }

        Session.adsintMethods.reportAd(item.adData).execute(new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                NewsFeedAdapter.this.removeItemById(item.id);
            }
        });

        if (item.isAd()) {
            AdsManager.NewsTracker.logHide(item);
        }
    }

    /**
     * Fills the header with the avatar, name and subtitle of the item's source, treating positive
     * ids as users and all others as groups. If that source is not in the local cache, the header
     * is hidden and nothing else is bound, including the menu.
     */
    private void bindPoster(final View header, final FeedItem item) {
        final String avatarUrl;
        String name;
        Transformation<Bitmap> transformation;
        long sourceId = item.sourceId;
        if (item.isAd()) {
            // Ads are shown under the post author, falling back to the wall owner
            Post post = item.post;
            // For example, an ad with fromId 0 and ownerId -42 is shown under group -42.
            sourceId = post.fromId != 0 ? post.fromId : post.ownerId;

            // The impression is logged each time an ad card is bound.
            AdsManager.CacheHelper.logImpression(item);
        }
        // sourceId may be reassigned above, so the click listener needs a final copy.
        final long clickId = sourceId;
        if (sourceId > 0) {
            User user = CacheManager.getUserCache().getUser(sourceId);
            if (user == null) {
                header.setVisibility(View.GONE);
                return;
            }
            avatarUrl = user.photo100;
            name = user.getFullName();

            transformation = new CircleTransform();
        } else {
            Group group = CacheManager.getGroupCache().getGroup(sourceId);
            if (group == null) {
                header.setVisibility(View.GONE);
                return;
            }
            avatarUrl = group.photo100;
            name = group.name;

            // Users get circular avatars, and groups get rounded corners sized by the m_size_4
            // dimension.
            transformation = new RoundedCornersTransform(Program.getDimensionPixelSize(R.dimen.m_size_4));
        }

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An id of zero opens nothing. For ads, the owner click is always logged, and a
                // positive id is logged as a user open while anything else is logged as a group
                // open.
                if (clickId > 0) {
                    Navigator.openUser(clickId, false);
                } else if (clickId < 0) {
                    Navigator.openGroup(clickId);
                }

                if (item.isAd()) {
                    AdsManager.CacheHelper.logClickPostOwner(item);
                    if (clickId > 0)
                        AdsManager.NewsTracker.logOpenUser(item);
                    else AdsManager.NewsTracker.logOpenGroup(item);
                }
            }
        });

        // The header is made visible again because a recycled header may have been hidden by an
        // earlier cache miss.
        header.setVisibility(View.VISIBLE);
        DrawableTypeRequest request = Glide.with(Program.getAppContext()).load(avatarUrl);
        request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        request.bitmapTransform(transformation);
        request.into((ImageView) header.findViewById(R.id.posterPhoto));
        ((TextView) header.findViewById(R.id.posterName)).setText(name);
        // Ads show their title and age restriction, joined by a space, in the date slot; other
        // items show the time since item.date.
        if (item.isAd())
            ((TextView) header.findViewById(R.id.postDate)).setText(item.adTitle + " " + item.ageRestriction);
        else ((TextView) header.findViewById(R.id.postDate)).setText(TimeUtils.formatTimeAgo(item.date));

        ImageView postMenu = ((ImageView) header.findViewById(R.id.postMenu));
        postMenu.setVisibility(View.VISIBLE);
        postMenu.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.menu, ThemeColors.resolveColor(android.R.attr.textColorSecondary)));
        // A menu listener is built on each bind and carries this adapter and the item, which
        // MenuItemClickListener uses for hide and report.
        postMenu.setOnClickListener(new MenuClickListener(NewsFeedAdapter.this, item));
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_news, parent, false);
        return new PostViewHolder(view);
    }

    /**
     * Every optional section is hidden first and the list's adapter is cleared, because holders
     * are recycled and a card must not keep sections from the item it showed before. Then come the
     * header, the type-specific body and the comments.
     */
    @Override
    public void bindItem(RecyclerView.ViewHolder holder, FeedItem item) {
        PostViewHolder viewHolder = (PostViewHolder) holder;
        final Context context = viewHolder.itemView.getContext();

        viewHolder.itemView.setTag(item);

        viewHolder.post.setVisibility(View.GONE);
        viewHolder.message.setVisibility(View.GONE);
        viewHolder.photos.setVisibility(View.GONE);
        viewHolder.video.setVisibility(View.GONE);
        viewHolder.commentsCount.setVisibility(View.GONE);
        viewHolder.commentsList.setVisibility(View.GONE);
        viewHolder.commentsList.setAdapter(null);

        bindPoster(viewHolder.header, item);

        // Posts, replies and ads use the same PostBinder body and footer; no other type binds the
        // footer.
        if ("post".equals(item.type) || "reply".equals(item.type)) {
            viewHolder.post.setVisibility(View.VISIBLE);
            PostBinder.bindFeedItem(viewHolder.post, item, screenSize);
            bindFooter(item, viewHolder);
        } else if (item.isAd()) {
            viewHolder.post.setVisibility(View.VISIBLE);
            PostBinder.bindFeedItem(viewHolder.post, item, screenSize);
            bindFooter(item, viewHolder);
        } else if ("photo".equals(item.type)) {
            // A photo item that has a list shows a photos-added message above it; with no list,
            // the single photo is wrapped in a one-element list and shown without the message.
            List photos = item.photos;
            if (photos != null) {
                viewHolder.message.setVisibility(View.VISIBLE);
                viewHolder.message.setText(R.string.news_photos_added);
            } else photos = Collections.singletonList(item.photo);
            viewHolder.photos.setVisibility(View.VISIBLE);
            AttachmentRenderer.renderPhotos(viewHolder.photos, photos, screenSize, null);
        } else if ("video".equals(item.type)) {
            viewHolder.video.setVisibility(View.VISIBLE);
            AttachmentRenderer.renderAttachments(viewHolder.video, Collections.singletonList(item.video), screenSize);
        } else if ("topic".equals(item.type)) {
            viewHolder.message.setVisibility(View.VISIBLE);
            viewHolder.message.setText(context.getString(R.string.title_topic) + ": " + item.text);
        } else if ("wall_photo".equals(item.type)) {
            viewHolder.photos.setVisibility(View.VISIBLE);
            AttachmentRenderer.renderPhotos(viewHolder.photos, item.photos, screenSize, null);
        } else if ("friend".equals(item.type) && item.friendIds != null) {
            viewHolder.message.setVisibility(View.VISIBLE);
            viewHolder.commentsList.setVisibility(View.VISIBLE);
            viewHolder.message.setText(R.string.news_friends_added);

            // Friend ids that are not in the user cache are skipped, so the strip can hold fewer
            // users than friendIds, or none.
            List<User> friends = new ArrayList<>();
            for (int i = 0; i < item.friendIds.size(); i++) {
                long friendId = item.friendIds.get(i);
                User friend = CacheManager.getUserCache().getUser(friendId);
                if (friend != null)
                    friends.add(friend);
            }

            FriendsAdapter adapter = new FriendsAdapter();
            adapter.setItems(friends);

            viewHolder.commentsList.setAdapter(adapter);
            viewHolder.commentsList.setHasFixedSize(true);
            viewHolder.commentsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        }

        // If the item also has comments, this block replaces the adapter and layout manager set
        // above, so the comments take over the shared list.
        final List<Comment> comments = item.comments;
        if (comments != null && !comments.isEmpty()) {
            viewHolder.commentsCount.setVisibility(View.VISIBLE);
            viewHolder.commentsList.setVisibility(View.VISIBLE);

            // When every comment is present, the heading is singular for exactly one comment and
            // plural otherwise. Otherwise the total goes into the format string: 3 of 12 comments
            // shows it with 12.
            if (item.commentsCount == item.comments.size()) {
                viewHolder.commentsCount.setText(context.getString(item.commentsCount == 1 ? R.string.last_comment : R.string.last_comments));
            }
            else {
                viewHolder.commentsCount.setText(context.getString(R.string.last_of_comments, item.commentsCount));
            }

            CommentAdapter adapter = new CommentAdapter();
            adapter.setItems(item.comments);

            viewHolder.commentsList.setAdapter(adapter);
            viewHolder.commentsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        }
    }

    /**
     * Looks up each section of the card once; commentsList serves both the comment block and the
     * friends strip.
     */
    private static class PostViewHolder extends RecyclerView.ViewHolder {
        final View header;
        final ViewGroup post;
        final TextView commentsButton;
        final TextView shareButton;
        final TextView likeButton;
        final TextView viewsCount;
        final ViewGroup photos;
        final ViewGroup video;
        final TextView message;
        final TextView commentsCount;
        final RecyclerView commentsList;

        public PostViewHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.header);
            post = (ViewGroup) itemView.findViewById(R.id.post);
            commentsButton = (TextView) itemView.findViewById(R.id.commentsButton);
            shareButton = (TextView) itemView.findViewById(R.id.shareButton);
            likeButton = (TextView) itemView.findViewById(R.id.likeButton);
            viewsCount = (TextView) itemView.findViewById(R.id.viewsCount);
            photos = (ViewGroup) itemView.findViewById(R.id.photos);
            video = (ViewGroup) itemView.findViewById(R.id.video);
            message = ((TextView) itemView.findViewById(R.id.message));
            commentsCount = (TextView) itemView.findViewById(R.id.commentsCount);
            commentsList = (RecyclerView) itemView.findViewById(R.id.list);
        }
    }
}
