/*
 * Binds wall posts and feed items into inflated views and runs the actions behind a post's
 * overflow menu. bindFeedItem and bindPostFull are the entry points: they fill text and
 * attachments, the nested chain of shared posts and the signer line, then queue the post with
 * LongPollService (feed ads are not queued). bindPostFull also binds the header, which resolves
 * the poster from the user or group cache and attaches a PostMenuClickListener. That listener's
 * items call the static delete, pin, publish and repost-exchange actions, which call WallRequests
 * and report success through DraftStore. showRepostDialog and PostSettingsDialog are separate
 * dialogs built on an Activity; PostSettingsDialog keeps the chosen time in publishDate, which its
 * picker listeners share.
 */
package com.qualadex.vkontakte.attachment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;

import bolts.Continuation;
import bolts.Task;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.parse.ParseConfig;
import com.parse.ParseUser;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.TimeUtils;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.methods.WallRequests;
import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.api.model.FeedItem;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.Post;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.events.DraftStore;
import com.qualadex.vkontakte.services.LongPollService;
import com.qualadex.vkontakte.ui.ExpandableTextView;
import com.qualadex.vkontakte.util.ImageTransforms;
import com.qualadex.vkontakte.util.LinkTouchListener;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.OrderHistory;
import com.qualadex.vkontakte.util.ParseBackend;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;

import java.util.List;

public class PostBinder {

	/**
	 * Hands rendering to AttachmentRenderer; fi is non-null only when the owning feed item is an
	 * ad.
	 */
	private static void bindAttachments(ViewGroup contentPlaceholder, List<Attachment> attachments, float aspectRatio, FeedItem fi) {
		AttachmentRenderer.renderAttachmentsWithClick(contentPlaceholder, attachments, aspectRatio, fi);
	}

	/**
	 * Passes the feed item on only when it is an ad, so the ad tracking in bindText and the
	 * renderer gets null for ordinary feed entries.
	 */
	private static void bindFeedRepost(ViewGroup contentPlaceholder, FeedItem feedItem, float aspectRatio) {
		FeedItem fi = null;
		if (feedItem.isAd()) {
			fi = feedItem;
		}
		bindText(contentPlaceholder, feedItem.post, fi);

		bindAttachments(contentPlaceholder, feedItem.post.attachments, aspectRatio, fi);
	}

	/**
	 * Binds only the body of one post with no feed item; bindReposts calls it for each shared
	 * post, so nested posts never get ad tracking.
	 */
	public static void bindPostContent(ViewGroup contentPlaceholder, Post p, float aspectRatio) {
		bindText(contentPlaceholder, p, null);

		bindAttachments(contentPlaceholder, p.attachments, aspectRatio, null);
	}

	/**
	 * Picks the poster id, looks the poster up in the user or group cache, and hides the whole
	 * header when the lookup misses, so nothing half-filled is shown. A missing postHeader view
	 * means the layout has no header and the method does nothing.
	 */
	private static void bindPostHeader(ViewGroup headerPlaceholder, Post post, boolean isRepost, boolean forceOnClickListener) {
		View headerView = headerPlaceholder.findViewById(R.id.postHeader);
		if (headerView == null) {
			return; // can be empty
		}

		// fromId wins when set; for example fromId 0 with ownerId -25 gives -25 and takes the
		// group branch below, and if both are 0 the group branch also runs.
		long posterProfileID = post.fromId != 0 ? post.fromId : post.ownerId;
		String posterProfilePhotoUrl;
		String posterProfileName;
		final long userID;
		boolean isPopupVisible;
		Transformation<Bitmap> bitmapTransformation;

		if (posterProfileID > 0) {
			User user = CacheManager.getUserCache().getUser(posterProfileID);
			if (user == null) {
				headerView.setVisibility(View.GONE);
				return;
			}
			posterProfilePhotoUrl = user.photo100;
			posterProfileName = user.getFullName();
			userID = user.id;
			// For users, the reposts menu entry only appears on the current user's own wall for
			// posts of type "post", not for postponed or suggested ones.
			isPopupVisible = (post.ownerId == Session.getUserId() && post.postType.equals("post"));
			bitmapTransformation = new ImageTransforms.CircleTransform();
		} else {
			Group g = CacheManager.getGroupCache().getGroup(posterProfileID);
			if (g == null) {
				headerView.setVisibility(View.GONE);
				return;
			}
			posterProfilePhotoUrl = g.photo100;
			posterProfileName = g.name;
			userID = g.id;
			// For groups, the reposts entry needs an open group (closed 0) and admin level 2 or
			// higher, the same threshold canPublishPost uses.
			isPopupVisible = (g.closed == 0 && g.admin && g.adminLevel >= 2 && post.postType.equals("post"));
			bitmapTransformation = new ImageTransforms.RoundedCornersTransform(Program.getDimensionPixelSize(R.dimen.m_size_4));
		}

		// A listener is attached only when tapping the header should lead elsewhere: inside
		// reposts, when the poster differs from the wall owner, or when the caller forces it. The
		// sign of userID picks a user or a group, and 0 opens nothing.
		if (isRepost || post.ownerId != userID || forceOnClickListener) {
			headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (userID > 0) {
						Navigator.openUser(userID, false);
					} else if (userID < 0) {
						Navigator.openGroup(userID);
					}
				}
			});
		}

		// Needed because the cache-miss paths above set the header to GONE.
		headerView.setVisibility(View.VISIBLE);
		// Loads the avatar through Glide with source caching; users get a circle crop and groups
		// get rounded corners.
		DrawableRequestBuilder<String> thumbnailRequest = Glide.with(Program.getAppContext())
				.load(posterProfilePhotoUrl)
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.bitmapTransform(bitmapTransformation);
		ImageView posterPhoto = (ImageView) headerPlaceholder.findViewById(R.id.posterPhoto);
		thumbnailRequest.into(posterPhoto);

		TextView postProfileName = (TextView) headerPlaceholder.findViewById(R.id.posterName);
		postProfileName.setText(posterProfileName);

		ImageView repostMarker = (ImageView) headerPlaceholder.findViewById(R.id.repostMarker);
		ImageView postMenu = (ImageView) headerPlaceholder.findViewById(R.id.postMenu);
		// Nested reposts show a share marker instead of the menu, so menu actions are only offered
		// on the top-level post.
		if (isRepost) {
			repostMarker.setVisibility(View.VISIBLE);
			repostMarker.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.share, ThemeColors.resolveColor(android.R.attr.textColorSecondary)));
			postMenu.setVisibility(View.GONE);
		} else {
			repostMarker.setVisibility(View.GONE);
			postMenu.setVisibility(View.VISIBLE);
			postMenu.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.menu, ThemeColors.resolveColor(android.R.attr.textColorSecondary)));
			postMenu.setOnClickListener(new PostMenuClickListener(post, isPopupVisible, userID));
		}

		// For a pinned post the label becomes the relative time followed by a space and the pinned
		// text in parentheses.
		String postDate = TimeUtils.formatTimeAgo(post.date);
		if (post.isPinned) {
			postDate += " (" + Program.getAppContext().getString(R.string.post_pinned) + ")";
		}
		TextView postDateView = (TextView) headerPlaceholder.findViewById(R.id.postDate);
		postDateView.setText(postDate);

		// Shrinks a repost header to 90% with the pivot on its left edge, so nested headers look
		// smaller but stay aligned to the left.
		if (isRepost) {
			headerView = headerPlaceholder.findViewById(R.id.postHeader);
			headerView.setPivotX(0);
			headerView.setScaleX(0.9f);
			headerView.setScaleY(0.9f);
		}

	}

	/**
	 * Clears the placeholder first so rebinding does not stack old reposts, then appends a header
	 * and a content view for each shared post in copyHistory order. A null copyHistory hides the
	 * block; an empty list leaves it visible but empty.
	 */
	public static void bindReposts(ViewGroup contentPlaceholder, Post p, float aspectRatio) {
		LinearLayout reposts = (LinearLayout) contentPlaceholder.findViewById(R.id.repostsPlaceholder);
		reposts.removeAllViews();
		if (p.copyHistory == null) {// no reposts found
			reposts.setVisibility(View.GONE);
			return;
		}
		reposts.setVisibility(View.VISIBLE);
		for (Post repost : p.copyHistory) {
			// Inflated without attaching so layout params come from the reposts container, then
			// added explicitly to keep header before content.
			ViewGroup headerView = (ViewGroup) LayoutInflater.from(reposts.getContext()).inflate(R.layout.include_post_header, reposts, false);
			reposts.addView(headerView);
			// isRepost true gives the marker, no menu, the 90% scale and a click listener
			// regardless of the owner.
			bindPostHeader(headerView, repost, true, false);

			ViewGroup contentView = (ViewGroup) LayoutInflater.from(reposts.getContext()).inflate(R.layout.include_post_content, reposts, false);
			reposts.addView(contentView);
			bindPostContent(contentView, repost, aspectRatio);
		}
	}

	/**
	 * Shows the signer of the post, looked up by signerId in the user cache; when the cache has no
	 * such user the line is hidden. The text is a placeholder character carrying an icon span, a
	 * space, then the full name.
	 */
	private static void bindAuthor(ViewGroup contentPlaceholder, final Post post, final FeedItem feedItem) {
		int textColor = ThemeColors.resolveColor(android.R.attr.textColorSecondary);

		final TextView authorView = (TextView) contentPlaceholder.findViewById(R.id.author);
		if (authorView == null) { // can be empty
			return;
		}
		final User postAuthor = CacheManager.getUserCache().getUser(post.signerId);
		if (postAuthor != null) {
			authorView.setVisibility(View.VISIBLE);

			SpannableStringBuilder ssb = new SpannableStringBuilder();
			Drawable drawable = StatusIcons.getTintedIcon(R.drawable.friend, textColor);
			if (drawable != null) {
				// ImageSpan draws using the drawable's bounds, so the icon is given an 18dp square
				// here.
				int size = Program.dpToPx(18);
				drawable.setBounds(0, 0, size, size);
				ssb.append(' ');
				// The span covers just the single space at index 0, which the icon replaces; the
				// next space separates icon from name.
				ssb.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.append(' ');
			}

			ssb.append(postAuthor.getFullName());

			authorView.setText(ssb);
			authorView.setTextColor(textColor);
			final long authorId = post.signerId;
			authorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For ads the open is logged before navigating.
					if (feedItem != null && feedItem.isAd()) {
						AdsManager.NewsTracker.logOpenUser(feedItem);
					}
					Navigator.openUser(authorId, false);
				}
			});
		} else {
			authorView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the post text through ExpandableTextView, or hides it when the text is null or empty.
	 */
	private static void bindText(ViewGroup contentPlaceholder, final Post post, final FeedItem feedItem) {
		final ExpandableTextView wallText = (ExpandableTextView) contentPlaceholder.findViewById(R.id.wallText);

		if (!TextUtils.isEmpty(post.text)) {
			wallText.setVisibility(View.VISIBLE);
			wallText.setText(Program.getFormattedTextWithStyle(post.text, R.dimen.m_text_size_22, feedItem));
			// The touch listener goes on the inner TextView so links inside the formatted text
			// react to taps.
			wallText.getTextView().setOnTouchListener(new LinkTouchListener());
			if (feedItem != null && feedItem.isAd()) {
				// Only ads get an expand listener, and it logs only when the text expands, not
				// when it collapses.
				wallText.setOnExpandStateChangeListener(new ExpandableTextView.OnExpandStateChangeListener() {
					@Override public void onExpandStateChanged(TextView textView, boolean isExpanded) {
						if (isExpanded) {
							AdsManager.NewsTracker.logExpand(feedItem);
						}
					}
				});
			}
		} else {
			wallText.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only for postponed or suggested posts, when the current user wrote or owns
	 * them, or when the wall is a group (negative owner id) the user administers at level 2 or
	 * higher. The short group cache is tried first, then the full one. Example: a suggested post
	 * on owner -10 by another user, with adminLevel 1, gives false.
	 */
	static boolean canPublishPost(Post post) {
		if ("postpone".equals(post.postType) || "suggest".equals(post.postType)) {
			if (post.fromId == Session.getUserId() || post.ownerId == Session.getUserId()) {
				return true;
			}
			else if (post.ownerId < 0){
				Group group = CacheManager.getGroupCache().getGroup(post.ownerId);
				if (group == null) {
					group = CacheManager.getGroupFullCache().getGroupFull(post.ownerId);
				}
				if (group != null && group.admin && group.adminLevel >= 2) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Feed items skip header binding here; the same post gets text, attachments, reposts and
	 * signer, with the feed item passed on only for ads.
	 */
	public static void bindFeedItem(ViewGroup contentPlaceholder, FeedItem fi, float aspectRatio) {
		bindFeedRepost(contentPlaceholder, fi, aspectRatio);

		bindReposts(contentPlaceholder, fi.post, aspectRatio);

		bindAuthor(contentPlaceholder, fi.post, fi.isAd() ? fi : null);

		if (!fi.isAd()) {
			// Ads are not queued, so only ordinary feed posts go to LongPollService.
			LongPollService.queuePendingRequest(fi.post);
		}
	}

	public static void bindPost(ViewGroup contentPlaceholder, Post post, float aspectRatio) {
		bindPostFull(contentPlaceholder, post, aspectRatio, false);
	}

	/**
	 * Binds header, body, reposts and signer in that order, then queues the post with
	 * LongPollService.
	 */
	public static void bindPostFull(ViewGroup contentPlaceholder, Post post, float aspectRatio, boolean forceOnClickListener) {
		bindPostHeader(contentPlaceholder, post, false, forceOnClickListener);

		bindPostContent(contentPlaceholder, post, aspectRatio);

		bindReposts(contentPlaceholder, post, aspectRatio);

		bindAuthor(contentPlaceholder, post, null);

		LongPollService.queuePendingRequest(post);
	}

	/**
	 * The continuation runs on the UI thread executor because it dismisses the dialog, navigates
	 * and shows toasts. The caller shows waitDialog; this method is what closes it.
	 */
	private static void checkExchangeServer(final Post post, final ProgressDialog waitDialog) {
		ParseBackend.getConfig().continueWith(new Continuation<ParseConfig, Void>() {
			@Override public Void then(Task<ParseConfig> configTask) throws Exception {
				waitDialog.dismiss();
				// Treats the task as successful when isFaulted() is false: only then is the repost
				// exchange opened, otherwise the unavailable-server toast is shown. The wait
				// dialog is dismissed first on both paths, so it never stays on screen after the
				// config call ends.
				if (!configTask.isFaulted()) {
					Navigator.openExchangeReposts(post);
				}
				else {
					Program.toast(R.string.exchange_server_unavailable);
				}
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Shows a blocking progress dialog, then checks the exchange config directly if
	 * isLoggedInVkUser is true, or after ensureVkUser otherwise. Without a current activity
	 * nothing happens.
	 */
	private static void fetchReposts(final Post post) {
		final Activity activity = Session.getCurrentActivity();
		if (activity == null) {
			return;
		}
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(R.string.wait);
		progressDialog.setMessage(activity.getString(R.string.operation_in_progress));
		progressDialog.setIndeterminate(true);
		// Not cancelable, since only the continuations dismiss it once the backend calls end.
		progressDialog.setCancelable(false);
		progressDialog.show();

		if (ParseBackend.isLoggedInVkUser()) {
			checkExchangeServer(post, progressDialog);
		}
		else {
			ParseBackend.ensureVkUser()
					.continueWith(new Continuation<ParseUser, Task<ParseConfig>>() {
						@Override public Task<ParseConfig> then(Task<ParseUser> task) throws Exception {
							// Same isFaulted() convention as in checkExchangeServer: the config check runs
							// only when ensuring the user did not fail. On failure the wait dialog
							// is dismissed here, because no later step would close it.
							if (!task.isFaulted()) {
								checkExchangeServer(post, progressDialog);
							}
							else {
								progressDialog.dismiss();
							}
							return null;
						}
					});
		}
	}

	/**
	 * Refuses deletion when the post reposts something whose first shared post has an order in the
	 * "reposts" history, keyed as ownerId_id, for example "-25_1001". Otherwise it asks for
	 * confirmation, and only Yes sends the delete request.
	 */
	static void deletePost(final Post post) {
		if (post.copyHistory != null && OrderHistory.containsOrder("reposts", post.copyHistory.get(0).ownerId + "_" + post.copyHistory.get(0).id)) {
			Program.toast(R.string.blocked_by_likes_exchange);
			return;
		}
		final Activity activity = Session.getCurrentActivity();
		if (activity == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.post_deletion);
		builder.setMessage(R.string.post_deletion_question);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// On success DraftStore is told so lists can drop the post. On error the
						// base callback runs first; when errorCode is -101, the nested API codes
						// listed below also get an access-denied toast.
						WallRequests.deletePost(post.ownerId, post.id)
								.execute(new ApiRequest.ApiCallback() {
									@Override public void onSuccess(ApiResponse response) {
										DraftStore.notifyPostDeleted(post.ownerId, post.id);
										Program.toast(R.string.post_deleted);
									}

									@Override public void onError(ApiError error) {
										super.onError(error);
										if (error.errorCode == -101) {
											int code = error.apiError.errorCode;
											if (code == 210 || code == 7 || code == 15) {
												Program.toast(R.string.post_access_denied);
											}
										}
									}
								});
					}
				}
		);
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	/**
	 * Pin and unpin only report success, via notifyWallChanged for the owner's wall; failures go
	 * to the base ApiCallback's onError.
	 */
	static void pinPost(final Post post) {
		WallRequests.pinPost(post.ownerId, post.id)
				.execute(new ApiRequest.ApiCallback() {
					@Override public void onSuccess(ApiResponse response) {
						DraftStore.notifyWallChanged(post.ownerId);
					}
				});
	}

	static void unpinPost(final Post post) {
		WallRequests.unpinPost(post.ownerId, post.id)
				.execute(new ApiRequest.ApiCallback() {
					@Override public void onSuccess(ApiResponse response) {
						DraftStore.notifyWallChanged(post.ownerId);
					}
				});
	}

	/**
	 * Publishing a postponed or suggested post sends createPost with the owner and post id, then
	 * notifies DraftStore of the owner's wall.
	 */
	static void publishPost(final Post post) {
		WallRequests.createPost(post.ownerId, post.id)
				.execute(new ApiRequest.ApiCallback() {
					@Override public void onSuccess(ApiResponse response) {
						DraftStore.notifyPostPublished(post.ownerId);
					}
				});
	}

	/**
	 * Holds the post, the showReposts flag computed in bindPostHeader and the poster id. It builds
	 * a fresh popup on each click and sets each item's visibility from the post's fields.
	 */
	static final class PostMenuClickListener implements View.OnClickListener {
		final Post post;
		final boolean showReposts;
		final long posterId;

		PostMenuClickListener(Post post, boolean showReposts, long posterId) {
			this.post = post;
			this.showReposts = showReposts;
			this.posterId = posterId;
		}

		@Override
		public void onClick(View v) {
			PopupMenu pm = new PopupMenu(Session.getCurrentActivity(), v);
			pm.inflate(R.menu.popup_post_menu);
			// Likes and copy-link apply only to published posts of type "post"; pin and unpin are
			// mutually exclusive through isPinned.
			pm.getMenu().findItem(R.id.liked).setVisible("post".equals(post.postType));
			pm.getMenu().findItem(R.id.copyLink).setVisible("post".equals(post.postType));
			pm.getMenu().findItem(R.id.getReposts).setVisible(showReposts);
			pm.getMenu().findItem(R.id.copyToClipboard).setVisible(post.hasText());
			pm.getMenu().findItem(R.id.delete).setVisible(post.canDelete);
			pm.getMenu().findItem(R.id.edit).setVisible(post.canEdit);
			pm.getMenu().findItem(R.id.publish).setVisible(canPublishPost(post));
			pm.getMenu().findItem(R.id.pin).setVisible(post.canPin && !post.isPinned);
			pm.getMenu().findItem(R.id.unpin).setVisible(post.canPin && post.isPinned);
			// The item listener is an inner class, so every action works on this listener's post.
			pm.setOnMenuItemClickListener(new PostMenuItemClickListener());
			pm.show();
		}

		class PostMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
			/**
			 * Unknown item ids fall through the switch without action.
			 */
			@Override public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.edit:
						Navigator.openEditPost(post.ownerId, post);
						break;
					case R.id.delete:
						deletePost(post);
						break;
					case R.id.getReposts:
						fetchReposts(post);
						break;
					case R.id.copyToClipboard:
						// Linkify produces styled text; toString keeps only the characters for the
						// clipboard.
						String postText = LinkHandler.linkify(post.getFullText()).toString();
						Program.copyToClipboard("post_text", postText);
						Program.toast(R.string.text_copied);
						break;
					case R.id.publish:
						publishPost(post);
						break;
					case R.id.pin:
						pinPost(post);
						break;
					case R.id.unpin:
						unpinPost(post);
						break;
					case R.id.liked:
						Navigator.openLikes("post", post.ownerId, post.id);
						break;
					case R.id.copyLink:
						Program.copyToClipboard("post", post.getWallUrl());
						Program.toast(R.string.link_copied);
						break;
				}
				return false;
			}
		}
	}

	/**
	 * Offers groups and message always, and the wall option only when canPublish is true. The ads
	 * flag is forwarded to each path and selects the "post_ads" or "post" type when sending to
	 * dialogs.
	 */
	public static void showRepostDialog(final Post post,  final boolean ads, final Runnable onDoneListener) {
		final Activity activity = Session.getCurrentActivity();
		if (activity == null) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.title_repost);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.item_dialog_select);
		adapter.add(activity.getString(R.string.repost_on_groups));
		adapter.add(activity.getString(R.string.repost_on_message));
		if (post.canPublish) {
			adapter.add(activity.getString(R.string.repost_on_my_wall));
		}
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The positions rely on insertion order: 0 is groups, 1 is message, and 2 exists
				// only when canPublish added the wall option.
				if (which == 0) {
					Navigator.openRepostGroups(post.ownerId, post.id, ads);
				} else if (which == 1) {
					// Sends the post's JSON as text, so the receiving screen gets the whole post,
					// not a link.
					Navigator.sendTextToDialogs(ads ? "post_ads" : "post", post.json.toString());
				} else if (which == 2) {
					WallRequests.repostAndMark(post, ads, onDoneListener);
				}
			}
		});

		builder.show();
	}

	/**
	 * Subclasses supply onSettingsSaved. publishDate is shared by showPostSettings and both picker
	 * listeners, which are created there, so showPostSettings must run before any picker.
	 */
	public static abstract class PostSettingsDialog {

		private long publishDate;
		private long ownerId;

		public PostSettingsDialog(long ownerId) {
			this.ownerId = ownerId;
		}

		/**
		 * A positive owner id is a user wall and never qualifies; otherwise only the full group
		 * cache is checked, and adminLevel must exceed 1.
		 */
		private boolean hasGroupAdminAccess() {
			if (ownerId > 0) {
				return false;
			}
			Group group = CacheManager.getGroupFullCache().getGroupFull(ownerId);
			if (group == null) {
				return false;
			}
			return group.admin && group.adminLevel > 1;
		}

		public void showPostSettings(Activity activity, boolean fromGroup, boolean signed, long date) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.title_post_settings);
			builder.setNegativeButton(R.string.action_cancel, null);
			final AlertDialog dialog = builder.create();
			View view = dialog.getLayoutInflater().inflate(R.layout.dialog_post_settings, null);
			final AppCompatCheckBox cbFromGroup = (AppCompatCheckBox) view.findViewById(R.id.from_group);
			final AppCompatCheckBox cbSign = (AppCompatCheckBox) view.findViewById(R.id.sign);
			final AppCompatCheckBox cbPublishDate = (AppCompatCheckBox) view.findViewById(R.id.publish_date);
			AppCompatTextView txtDate = (AppCompatTextView) view.findViewById(R.id.date);
			AppCompatTextView txtTime = (AppCompatTextView) view.findViewById(R.id.time);
			final View datePanel = view.findViewById(R.id.date_time_panel);
			// The from-group and sign options are shown only to group admins.
			cbFromGroup.setVisibility(hasGroupAdminAccess() ? View.VISIBLE : View.GONE);
			cbSign.setVisibility(hasGroupAdminAccess() ? View.VISIBLE : View.GONE);
			cbFromGroup.setChecked(fromGroup);
			cbSign.setChecked(signed);
			// Signing only makes sense when posting as the group, so sign starts enabled only with
			// fromGroup; the listener below keeps that and clears sign when fromGroup is
			// unchecked.
			cbSign.setEnabled(fromGroup);
			// A date of 0 means no scheduled time. INVISIBLE rather than GONE keeps the panel's
			// space so the dialog does not resize when toggled.
			cbPublishDate.setChecked(date != 0);
			datePanel.setVisibility(cbPublishDate.isChecked() ? View.VISIBLE : View.INVISIBLE);
			if (date == 0)
			{
				// Adds 4 * 60 * 60 = 14400, so a server time of 1000000 gives 1014400.
				date = TimeUtils.getServerTime() + 4 * 60 * 60; // 4 hours from now
			}
			// The default is stored even while unchecked; the save button below sends 0 in that
			// case.
			publishDate = date;
			txtDate.setText(TimeUtils.formatDateShort(publishDate));
			txtTime.setText(TimeUtils.formatTime(publishDate));
			cbPublishDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					datePanel.setVisibility(cbPublishDate.isChecked() ? View.VISIBLE : View.INVISIBLE);
				}
			});
			txtDate.setOnClickListener(new PostDateClickListener(txtDate, activity));
			txtTime.setOnClickListener(new PostTimeClickListener(txtTime, activity));
			cbFromGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					cbSign.setEnabled(cbFromGroup.isChecked());
					if (!cbFromGroup.isChecked()) {
						cbSign.setChecked(false);
					}
				}
			});
			dialog.setView(view);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.action_save), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The scheduled time is sent only when its box is checked; otherwise 0 tells
					// the subclass there is no schedule.
					onSettingsSaved(cbFromGroup.isChecked(), cbSign.isChecked(), cbPublishDate.isChecked() ? publishDate : 0);
				}
			});
			dialog.show();
		}

		/**
		 * Receives the final choices; date is 0 when no publish time was chosen.
		 */
		public abstract void onSettingsSaved(boolean fromGroup, boolean signed, long date);

		/**
		 * Opens a date picker seeded from publishDate and writes the accepted date back to it.
		 */
		class PostDateClickListener implements View.OnClickListener {
			private final AppCompatTextView dateView;
			private final Activity activity;

			PostDateClickListener(AppCompatTextView dateView, Activity activity) {
				this.dateView = dateView;
				this.activity = activity;
			}

			@Override
			public void onClick(View v) {
				PostDateSetListener pdl = new PostDateSetListener();
				new DatePickerDialog(activity, pdl,
						TimeUtils.getYear(publishDate),
						TimeUtils.getMonth(publishDate),
						TimeUtils.getDayOfMonth(publishDate)).show();
			}

			class PostDateSetListener implements DatePickerDialog.OnDateSetListener {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
					// Combines the picked day with publishDate; a result earlier than server time
					// is rejected with a toast, leaving the field and label unchanged.
					long newDate = TimeUtils.withDate(publishDate, year, month, dayOfMonth);
					if (newDate < TimeUtils.getServerTime()) {
						Program.toast(R.string.toast_incorrect_publish_date);
					} else {
						publishDate = newDate;
						dateView.setText(TimeUtils.formatDateShort(publishDate));
					}
				}
			}
		}

		class PostTimeClickListener implements View.OnClickListener {
			private final AppCompatTextView timeView;
			private final Activity activity;

			PostTimeClickListener(AppCompatTextView timeView, Activity activity) {
				this.timeView = timeView;
				this.activity = activity;
			}

			@Override
			public void onClick(View v) {
				PostTimeSetListener ptl = new PostTimeSetListener();
				// Opens in 24-hour mode, seeded from the hour and minute of publishDate.
				new TimePickerDialog(activity, ptl,
						TimeUtils.getHour(publishDate),
						TimeUtils.getMinute(publishDate), true).show();
			}

			class PostTimeSetListener implements TimePickerDialog.OnTimeSetListener {
				@Override public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Same rule as the date: for example, picking an hour already passed today
					// leaves publishDate and the label unchanged and shows the toast.
					long newDate = TimeUtils.withTime(publishDate, hourOfDay, minute);
					if (newDate < TimeUtils.getServerTime()) {
						Program.toast(R.string.toast_incorrect_publish_date);
					} else {
						publishDate = newDate;
						timeView.setText(TimeUtils.formatTime(publishDate));
					}
				}
			}
		}
	}
}
