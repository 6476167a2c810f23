/*
 * Renders news-feed entries of several kinds as RecyclerView cards, one card per Post.
 * createContentHolder inflates a card and caches its child views in NewsViewHolder. bindContent
 * resets every optional section, fills the header through bindPoster, and then shows only the
 * section that matches the entry's type, along with the action buttons and a preview of the latest
 * comments. The shared click listeners read their Post or Post2 from the clicked view's tag, so
 * binding must set those tags. Hide and report choices from the per-card popup call back into
 * hidePost and reportPost, which drop the entry once the server answers.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import api.ApiRequest;
import api.ApiResponse;
import api.CounterFormatter;
import api.DateFormatter;
import api.requests.AdsRequests;
import api.requests.LikesRequests;
import api.requests.NewsfeedRequests;
import app.attachments.AdsTracker;
import app.attachments.AnimationHelper;
import app.attachments.AttachmentViews;
import app.attachments.PostHelper;
import app.cache.CacheManager;
import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.Navigator;
import app.ui.ThemeColors;
import app.vk.model.Comment;
import app.vk.model.Group2;
import app.vk.model.Post;
import app.vk.model.Post2;
import app.vk.model.User;
import media.cache.DiskCacheStrategy;
import media.image.Transformation;
import media.loader.ImageLoader;

public class NewsFeedAdapter extends SimpleAdapter<Post> {

	/**
	 * Shared by every card, this listener reads the Post that bindButtons stored in the like
	 * button's tag. After the like is toggled, refresh redraws the list so the counter and heart
	 * icon show the new state.
	 */
	private View.OnClickListener likeListener = new View.OnClickListener() {
		@Override public void onClick(View v) {

			if (!(v.getTag() instanceof Post)) {
				return;
			}

			Post postItem = (Post) v.getTag();

			LikesRequests.toggleItemLike(postItem, new Runnable() {
				@Override public void run() {
					NewsFeedAdapter.this.refresh();
				}
			});

		}
	};

	/**
	 * Does nothing when the post is already reposted. When reposting is not allowed, the button
	 * shakes instead of opening the dialog. The ads flag of the wrapping Post is forwarded to the
	 * dialog.
	 */
	private View.OnClickListener repostListener = new View.OnClickListener() {
		@Override public void onClick(View v) {

			if (!(v.getTag() instanceof Post)) {
				return;
			}

			Post postItem = (Post) v.getTag();
			Post2 post = postItem.post;
			if (post.reposted) {
				return;
			}

			if (post.canRepost) {
				PostHelper.showRepostDialog(post, postItem.isAds(), new Runnable() {
					@Override public void run() {
						NewsFeedAdapter.this.refresh();
					}
				});
			} else {
				AnimationHelper.shake(v);
			}

		}
	};

	/**
	 * Unlike the other two listeners, this one expects a Post2 in the tag, because bindButtons
	 * tags the comments button with the inner item rather than the wrapping Post.
	 */
	private View.OnClickListener commentsListener = new View.OnClickListener() {
		@Override public void onClick(View v) {

			if (!(v.getTag() instanceof Post2)) {
				return;
			}

			Post2 item = (Post2) v.getTag();

			Navigator.openCommentsForObject("post", item.ownerId == 0L ? item.fromId : item.ownerId, item.id, item.canComment, null);
		}
	};

	/**
	 * The smaller of the screen's pixel width and height. It is read once when the adapter is
	 * built and passed to every binder of post, photo and video content.
	 */
	private float screenMinSide = Math.min(Program.getDisplayMetrics().widthPixels, Program.getDisplayMetrics().heightPixels);

	@Override public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.card_news, parent, false);
		return new NewsViewHolder(view);
	}

	/**
	 * Views are recycled, so every optional section is hidden and the nested list's adapter is
	 * cleared first. Without this, a photo card reused for a topic would still show the old photos
	 * or comment list.
	 */
	@Override public void bindContent(RecyclerView.ViewHolder holder0, Post item) {
		NewsViewHolder holder = (NewsViewHolder) holder0;
		Context context = holder.itemView.getContext();

		holder.itemView.setTag(item);

		holder.postContainer.setVisibility(View.GONE);
		holder.messageText.setVisibility(View.GONE);
		holder.photosContainer.setVisibility(View.GONE);
		holder.videoContainer.setVisibility(View.GONE);
		holder.commentsCountText.setVisibility(View.GONE);
		holder.commentsList.setVisibility(View.GONE);
		holder.commentsList.setAdapter(null);

		bindPoster(holder.header, item);

		// Regular posts, replies and ads share the same body and button binding. The ads test
		// comes after the type test, so an ad whose type is "post" takes the first branch with the
		// same effect.
		if ("post".equals(item.type) || "reply".equals(item.type)) {
			holder.postContainer.setVisibility(View.VISIBLE);
			PostHelper.bindFeedEntry(holder.postContainer, item, screenMinSide);
			bindButtons(item, holder);
		} else if (item.isAds()) {
			holder.postContainer.setVisibility(View.VISIBLE);
			PostHelper.bindFeedEntry(holder.postContainer, item, screenMinSide);
			bindButtons(item, holder);
		} else if ("photo".equals(item.type)) {
			// A multi-photo entry carries a list and gets a "photos added" caption. A single-photo
			// entry is wrapped into a one-item list and gets no caption.
			List photos = item.photos != null ? item.photos : Collections.singletonList(item.photo);
			if (item.photos != null) {
				holder.messageText.setVisibility(View.VISIBLE);
				holder.messageText.setText(R.string.news_photos_added);
			}
			holder.photosContainer.setVisibility(View.VISIBLE);
			AttachmentViews.bindPhotos(holder.photosContainer, photos, screenMinSide, null);
		} else if ("video".equals(item.type)) {
			holder.videoContainer.setVisibility(View.VISIBLE);
			AttachmentViews.bindAttachmentsDefault(holder.videoContainer, Collections.singletonList(item.video), screenMinSide);
		} else if ("topic".equals(item.type)) {
			holder.messageText.setVisibility(View.VISIBLE);
			holder.messageText.setText(context.getString(R.string.title_topic) + ": " + item.text);
		} else if ("wall_photo".equals(item.type)) {
			holder.photosContainer.setVisibility(View.VISIBLE);
			AttachmentViews.bindPhotos(holder.photosContainer, item.photos, screenMinSide, null);
		} else if ("friend".equals(item.type) && item.friendIds != null) {
			holder.messageText.setVisibility(View.VISIBLE);
			holder.commentsList.setVisibility(View.VISIBLE);
			holder.messageText.setText(R.string.news_friends_added);

			List<User> friends = new ArrayList<>();
			for (int i = 0; i < item.friendIds.size(); i++) {
				User fr = CacheManager.getUserCache2().get(item.friendIds.get(i));
				if (fr != null) {
					friends.add(fr);
				}
			}

			SimpleAdapter<User> adapter = new FriendsAdapter();
			adapter.setItems(friends);

			holder.commentsList.setAdapter(adapter);
			holder.commentsList.setHasFixedSize(true);
			holder.commentsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		}

		// This block runs after the type branch, so for a friend entry that also has comments, the
		// comment adapter and vertical layout replace the friends strip.
		if (item.comments != null && !item.comments.isEmpty()) {
			holder.commentsCountText.setVisibility(View.VISIBLE);
			holder.commentsList.setVisibility(View.VISIBLE);

			// When every comment is included, the caption only says "last comment" or "last
			// comments" (singular for exactly one). Otherwise it states the total; for example, 2
			// shown of 15 formats the last-of-comments text with 15.
			if (item.commentCount == item.comments.size()) {
				holder.commentsCountText.setText(context.getString(item.commentCount == 1 ? R.string.last_comment : R.string.last_comments));
			} else {
				holder.commentsCountText.setText(context.getString(R.string.last_of_comments, item.commentCount));
			}

			SimpleAdapter<Comment> adapter = new CommentAdapter();
			adapter.setItems(item.comments);

			holder.commentsList.setAdapter(adapter);
			holder.commentsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
		}
	}

	/**
	 * Fills the comment, repost, like and view counters from the inner Post2, leaving zero
	 * counters with empty text. Reposted and liked states switch the tint to the accent color, and
	 * a liked post also swaps to the filled heart icon.
	 */
	private void bindButtons(final Post post, NewsViewHolder holder) {
		Post2 item = post.post;

		if (item == null) {
			return;
		}

		final int inactiveColor = ThemeColors.themeColor200();
		final int activeColor = ThemeColors.accentColor();

		// Ads get INVISIBLE rather than GONE, so the comment button still keeps its layout space.
		if (post.isAds()) {
			holder.commentsButton.setVisibility(View.INVISIBLE);
		} else {
			holder.commentsButton.setVisibility(View.VISIBLE);
			holder.commentsButton.setText(item.commentCount > 0 ? CounterFormatter.format(item.commentCount) : "");
			// Tagged with Post2, which matches the type check in commentsListener.
			holder.commentsButton.setTag(item);
			holder.commentsButton.setOnClickListener(commentsListener);
			holder.commentsButton.setCompoundDrawablesWithIntrinsicBounds(DrawableCache.getTintedDrawable(R.drawable.ic_comment_outline_white_24px, inactiveColor), null, null, null);
			holder.commentsButton.setTextColor(inactiveColor);
		}

		holder.shareButton.setText(item.repostCount > 0 ? CounterFormatter.format(item.repostCount) : "");
		holder.shareButton.setTag(post);
		holder.shareButton.setOnClickListener(repostListener);
		holder.shareButton.setCompoundDrawablesWithIntrinsicBounds(DrawableCache.getTintedDrawable(R.drawable.ic_share_variant_white_24px, item.reposted ? activeColor : inactiveColor), null, null, null);
		holder.shareButton.setTextColor(item.reposted ? activeColor : inactiveColor);

		holder.likeButton.setText(item.likeCount > 0 ? CounterFormatter.format(item.likeCount) : "");
		holder.likeButton.setTag(post);
		holder.likeButton.setOnClickListener(likeListener);
		holder.likeButton.setCompoundDrawablesWithIntrinsicBounds(DrawableCache.getTintedDrawable(item.userLikes ? R.drawable.ic_heart_white_24px : R.drawable.ic_heart_outline_white_24px, item.userLikes ? activeColor : inactiveColor), null, null, null);
		holder.likeButton.setTextColor(item.userLikes ? activeColor : inactiveColor);

		// A zero view count hides the counter, but as INVISIBLE it still occupies its slot.
		holder.viewsCount.setText(item.viewCount > 0 ? CounterFormatter.format(item.viewCount) : "");
		holder.viewsCount.setVisibility(item.viewCount > 0 ? View.VISIBLE : View.INVISIBLE);
		holder.viewsCount.setCompoundDrawablesWithIntrinsicBounds(DrawableCache.getTintedDrawable(R.drawable.ic_eye_white_24px, inactiveColor), null, null, null);
		holder.viewsCount.setTextColor(inactiveColor);
	}

	// Ads are hidden through the ads API, other sources are banned from the feed
	final void hidePost(final Post post) {
		(post.isAds() ?
				AdsRequests.hideAd(post.adData) :
				NewsfeedRequests.addBan(post.sourceId)
		).execute(new ApiRequest.ApiCallback() {
			@Override
			public void onResponse(ApiResponse res) {
				// The entry leaves the list only after the request answers, and it is removed by
				// its Post id.
				removeItem(post.id);
			}
		});

		// The hide of an ad is tracked immediately, without waiting for the server reply.
		if (post.isAds()) {
			AdsTracker.ClickTracker.trackHide(post);
		}
	}

	/**
	 * Only ads can be reported, and for anything else the call does nothing. This matches the
	 * popup, which shows the report item only for ads.
	 */
	final void reportPost(final Post post) {
		if (!post.isAds()) {
			return;
		}

		AdsRequests.reportAd(post.adData).execute(new ApiRequest.ApiCallback() {
			@Override public void onResponse(ApiResponse res) {
				removeItem(post.id);
			}
		});
		if (post.isAds()) {
			AdsTracker.ClickTracker.trackHide(post);
		}
	}

	/**
	 * Fills the card header with the avatar, name, date and menu of the entry's source. Positive
	 * ids are looked up as users and get a circular avatar; other ids are looked up as groups and
	 * get rounded corners. If the source is not in the cache, the whole header is hidden and no
	 * click handler or menu is attached.
	 */
	private void bindPoster(View view, final Post item) {
		long posterId = item.sourceId;

		// Ads show the post's owner, falling back to its author
		if (item.isAds()) {
			posterId = item.post.ownerId == 0L ? item.post.fromId : item.post.ownerId;
			// Every bind of an ad header records an impression, so rebinding the same card tracks
			// it again.
			AdsTracker.ImpressionTracker.trackImpression(item);
		}

		final String posterImage;
		final String posterTitle;
		final Transformation<Bitmap> transform;

		if (posterId > 0) {
			User poster = CacheManager.getUserCache2().get(posterId);
			if (poster == null) {
				view.setVisibility(View.GONE);
				return;
			}
			posterImage = poster.photo200;
			posterTitle = poster.getFullName();
			transform = new ImageHelper.CircleTransform();
		} else {
			// The id is passed to the group cache unchanged, so a negative id such as -42 is
			// looked up as -42, and 0 also lands here.
			Group2 group = CacheManager.getGroupCache().get(posterId);
			if (group == null) {
				view.setVisibility(View.GONE);
				return;
			}
			posterImage = group.photo200;
			posterTitle = group.name;
			transform = new ImageHelper.RoundedCornersTransform(Program.getPixelDimen(R.dimen.m_size_4));
		}

		// Copied into a final local because posterId is reassigned above and the anonymous
		// listener may only capture effectively final values.
		final long finalPosterId = posterId;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An id of 0 opens nothing. For ads, though, the owner click is still tracked, and
				// the else branch below counts it as a group open.
				if (finalPosterId > 0) {
					Navigator.openUser(finalPosterId, false);
				} else if (finalPosterId < 0) {
					Navigator.openGroup(finalPosterId);
				}
				if (item.isAds()) {
					AdsTracker.ImpressionTracker.trackClickPostOwner(item);
					if (finalPosterId > 0) {
						AdsTracker.ClickTracker.trackOpenUser(item);
					} else {
						AdsTracker.ClickTracker.trackOpenGroup(item);
					}
				}
			}
		});

		view.setVisibility(View.VISIBLE);

		// The avatar is cached on disk as source data and shaped by the transform chosen above.
		ImageLoader.with(Program.getAppContext())
				.load(posterImage)
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.transform(transform)
				.into((ImageView) view.findViewById(R.id.posterPhoto));

		((TextView) view.findViewById(R.id.posterName)).setText(posterTitle);

		// For ads, the date line is replaced by the ad title followed by its age restriction.
		if (item.isAds()) {
			((TextView) view.findViewById(R.id.postDate)).setText(item.adsTitle + " " + item.ageRestriction);
		} else {
			((TextView) view.findViewById(R.id.postDate)).setText(DateFormatter.format(item.date));
		}

		// The menu is made visible on every bind and gets a fresh listener for this entry, so a
		// recycled card never opens the menu of its previous post.
		ImageView menuButton = (ImageView) view.findViewById(R.id.postMenu);
		menuButton.setVisibility(View.VISIBLE);
		menuButton.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.ic_more_vert_black_24px, ThemeColors.resolveColor(android.R.attr.textColorSecondary)));
		menuButton.setOnClickListener(new PostMenuListener(this, item));
	}

	/**
	 * Looks up the card's child views once per inflated card. commentsList serves both the comment
	 * preview and the friends strip.
	 */
	private static class NewsViewHolder extends RecyclerView.ViewHolder {

		final View header;
		final ViewGroup postContainer;
		final TextView commentsButton;
		final TextView shareButton;
		final TextView likeButton;
		final TextView viewsCount;
		final ViewGroup photosContainer;
		final ViewGroup videoContainer;
		final TextView messageText;
		final TextView commentsCountText;
		final RecyclerView commentsList;

		public NewsViewHolder(View view) {
			super(view);
			header = view.findViewById(R.id.header);
			postContainer = view.findViewById(R.id.post);
			commentsButton = view.findViewById(R.id.commentsButton);
			shareButton = view.findViewById(R.id.shareButton);
			likeButton = view.findViewById(R.id.likeButton);
			viewsCount = view.findViewById(R.id.viewsCount);
			photosContainer = view.findViewById(R.id.photos);
			videoContainer = view.findViewById(R.id.video);
			messageText = view.findViewById(R.id.message);
			commentsCountText = view.findViewById(R.id.commentsCount);
			commentsList = view.findViewById(R.id.list);
		}
	}
}
