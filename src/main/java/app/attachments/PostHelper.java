/*
 * Builds and wires the UI for wall and feed posts. The binding methods fill inflated post layouts
 * with a header (avatar, name, date, overflow menu), text, attachments, nested reposts and a
 * signer line. The action helpers behind the menu send wall and favourites API requests and
 * refresh PostCache only when they succeed. bindPost and bindFeedEntry are the entry points; they
 * call the private binders in a fixed order and then queue the post with LongPollService, which
 * feed entries skip for ads. PostSettingsDialog is a separate subclassable dialog that collects
 * group-posting, signing and scheduling choices and hands them to onSettingsSaved.
 */
package app.attachments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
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

import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.DateFormatter;
import api.Session;

import app.cache.CacheManager;
import app.ui.ClickableSpanTouchListener;
import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.Navigator;
import app.ui.ThemeColors;
import app.vk.model.Attachment;
import app.vk.model.Group2;
import app.vk.model.Post;
import app.vk.model.Post2;
import app.vk.model.User;

import cache.PostCache;

import com.bumptech.glide.Glide;
import media.image.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.services.LongPollService;
import com.qualadex.vkontakte.ui.ExpandableTextView;

import java.util.List;

/**
 * Holds only static members plus one nested dialog class; the binders look views up by id, so each
 * layout passed in must contain the ids its binder reads.
 */
public class PostHelper {
    /**
     * Adds the post to favourites and, only on success, asks PostCache to refresh that post by
     * owner and id, which is where the favorited flag driving the menu can change. There is no
     * onError override, so failures go to the base callback's handling.
     */
    static void addToFavorites(Post2 post) {
        Session.faves.addPost(post.ownerId, post.id).execute(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                PostCache.updatePost(post.ownerId, post.id);
            }
        });
    }

    /**
     * Shows a single-choice list of report reasons and sends the report only when the positive
     * button is pressed; cancelling sends nothing.
     */
    static void reportPost(Post2 post) {
        AlertDialog.Builder b = new AlertDialog.Builder(Session.getCurrentActivity());
        b.setTitle(R.string.action_report);
        b.setNegativeButton(R.string.action_cancel, null);
        // This reset must happen before setSingleChoiceItems, which takes this value as the
        // initially checked index; without it a previous dialog's choice would carry over.
        selectedReportReason = 0;
        b.setSingleChoiceItems(R.array.reportWall, selectedReportReason, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each tap overwrites the shared static field, so the last tapped reason is the
                // one sent.
                selectedReportReason = which;
            }
        });
        AlertDialog dialog = b.create();
        // The positive button is added to the created dialog rather than the builder, with its
        // label read from the app context.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, Program.getAppContext().getString(R.string.action_report), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the list index as picked, e.g. tapping the third entry sends 2.
                Session.wall.reportPost(post.ownerId, post.id, selectedReportReason).execute(new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        Program.showToastResource(R.string.reportSent);
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Asks yes or no before deleting; if there is no current activity, no dialog is shown and
     * nothing is deleted.
     */
    static void confirmDeletePost(Post2 post) {
        Activity activity = Session.getCurrentActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.post_deletion);
        builder.setMessage(R.string.post_deletion_question);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Session.wall.deleteWallPost(post.ownerId, post.id).execute(new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        // The post is dropped from the cache only after the server confirms the
                        // deletion.
                        PostCache.removePost(post.ownerId, post.id);
                        Program.showToastResource(R.string.post_deleted);
                    }

                    @Override
                    public void onError(ApiError error) {
                        // Keeps the default error handling and adds a specific toast on top of it.
                        super.onError(error);
                        // Only errors of type -101 have their cause code checked; codes 210, 7 and
                        // 15 all lead to the same access-denied toast, and any other code gets no
                        // extra toast.
                        if (error.type == -101) {
                            int code = error.cause.code;
                            if (code == 210 || code == 7 || code == 15) {
                                Program.showToastResource(R.string.post_access_denied);
                            }
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * Pinning changes the order of the whole wall, so on success the owner's entire wall cache is
     * invalidated rather than a single post.
     */
    static void pinPost(Post2 post) {
        Session.wall.pinPost(post.ownerId, post.id).execute(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                PostCache.invalidateWall(post.ownerId);
            }
        });
    }

    /**
     * Reached from the unpin menu item; sends an unpin request and, like pinPost, invalidates the
     * owner's whole wall on success.
     */
    static void restorePost(Post2 post) {
        Session.wall.unpinPost(post.ownerId, post.id).execute(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                PostCache.invalidateWall(post.ownerId);
            }
        });
    }

    /**
     * Publishes a postponed or suggested post; on success it invalidates all cached posts of the
     * owner instead of updating one entry.
     */
    static void publishPost(Post2 post) {
        Session.wall.publishPost(post.ownerId, post.id).execute(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                PostCache.invalidatePosts(post.ownerId);
            }
        });
    }

    /**
     * Mirror of addToFavorites: removes the post, then refreshes it in PostCache on success.
     */
    static void removeFromFavorites(Post2 post) {
        Session.faves.removePost(post.ownerId, post.id).execute(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                PostCache.updatePost(post.ownerId, post.id);
            }
        });
    }

    /**
     * Index of the reason chosen in the open report dialog; shared by every report dialog and
     * reset to 0 each time reportPost runs.
     */
    private static int selectedReportReason;

    /**
     * Offers repost targets in a fixed order: groups, message, then own wall only when
     * canRepostToWall is set. The click handler relies on these adapter positions.
     */
    public static void showRepostDialog(final Post2 post, final boolean ads, final Runnable onReposted) {
        Activity activity = Session.getCurrentActivity();
        if (activity == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_repost);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.item_dialog_select);
        adapter.add(activity.getString(R.string.repost_on_groups));
        adapter.add(activity.getString(R.string.repost_on_message));
        if (post.canRepostToWall)
            adapter.add(activity.getString(R.string.repost_on_my_wall));

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Positions match the order of the adds above; index 2 exists only when the wall
                // entry was added, so the last branch cannot fire otherwise.
                if (which == 0) {
                    Navigator.openRepostToGroups(post.ownerId, post.id, ads);
                } else if (which == 1) {
                    // The share type becomes post_ads for ad posts; shareLink must be non-null
                    // here, since toString is called on it.
                    Navigator.shareObjectsToDialogs(ads ? "post_ads" : "post", post.shareLink.toString());
                } else if (which == 2) {
                    // onReposted is handed to the wall call and is never invoked here.
                    Session.wall.repostAndMark(post, ads, onReposted);
                }
            }
        });

        builder.show();
    }

    /**
     * Fills the header for a post or a repost. Positive author ids are looked up as users and
     * negative ones as groups; a cache miss hides the header and returns early, leaving date, menu
     * and marker unbound.
     */
    private static void bindPostHeader(ViewGroup layout, Post2 post, boolean isRepost, boolean clickable) {
        final View postHeader = layout.findViewById(R.id.postHeader);
        if (postHeader == null)
            return;

        String photo;
        String name;
        long clickId;
        long fromId = post.fromId;
        // Example: a community post with fromId 0 and ownerId -5 is treated as posted by group -5.
        if (fromId == 0)
            fromId = post.ownerId;

        boolean isAdmin = false;
        Transformation<Bitmap> transformation;
        if (fromId > 0) {
            final User from = CacheManager.getUserCache2().get(fromId);
            if (from == null) {
                postHeader.setVisibility(View.GONE);
                return;
            }
            clickId = from.id;
            photo = from.photo100;
            name = from.getFullName();

            if (post.ownerId == Session.currentUserId() && post.type.equals("post")) {
                isAdmin = true;
            }

            // Users get circular avatars, while groups below get rounded corners of size m_size_4.
            transformation = new ImageHelper.CircleTransform();

        } else {
            Group2 group = CacheManager.getGroupCache().get(fromId);
            if (group == null) {
                postHeader.setVisibility(View.GONE);
                return;
            }
            clickId = group.id;
            if (group.isClosed != 0) {
                isAdmin = false;
            } else {
                if (group.isAdmin && group.adminLevel >= 2 && post.type.equals("post")) {
                    isAdmin = true;
                }
            }

            photo = group.photo100;
            name = group.name;
            transformation = new ImageHelper.RoundedCornersTransform(Program.getPixelDimen(R.dimen.m_size_4));
        }

        // The header is made clickable for reposts, when the author differs from the wall owner
        // (someone posting on another wall), or when the caller asks; otherwise no listener is set
        // here.
        if (isRepost || (post.ownerId != clickId) || clickable) {
            final long finalClickId = clickId;
            postHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long id = finalClickId;
                    // The sign of the id picks user or group; an id of 0 does nothing.
                    if (id > 0) {
                        Navigator.openUser(id, false);
                    } else if (id < 0) {
                        Navigator.openGroup(id);
                    }
                }
            });
        }
        postHeader.setVisibility(View.VISIBLE);

        Context context = Program.getAppContext();
        // The avatar load uses the app context, so Glide ties the request to the application
        // rather than to an activity.
        Glide.with(context).load(photo)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .bitmapTransform(transformation)
                .into((ImageView) layout.findViewById(R.id.posterPhoto));

        TextView postName = (TextView) layout.findViewById(R.id.posterName);
        postName.setText(name);

        ImageView repostMarker = (ImageView) layout.findViewById(R.id.repostMarker);
        ImageView postMenu = (ImageView) layout.findViewById(R.id.postMenu);

        // Reposts show a tinted repost marker and hide the overflow menu, so nested posts offer no
        // menu actions.
        if (isRepost) {
            repostMarker.setVisibility(View.VISIBLE);
            int color = ThemeColors.resolveColor(android.R.attr.textColorSecondary);
            Drawable repostDrawable = DrawableCache.getTintedDrawable(2131231851, color);
            repostMarker.setImageDrawable(repostDrawable);
            postMenu.setVisibility(View.GONE);
        } else {
            repostMarker.setVisibility(View.GONE);
            postMenu.setVisibility(View.VISIBLE);
            int color = ThemeColors.resolveColor(android.R.attr.textColorSecondary);
            Drawable menuDrawable = DrawableCache.getTintedDrawable(2131231794, color);
            postMenu.setImageDrawable(menuDrawable);
            postMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The menu is rebuilt on every tap, so item visibility reflects this post
                    // object's field values at tap time.
                    PopupMenu menu = new PopupMenu(Session.getCurrentActivity(), v);
                    menu.inflate(R.menu.popup_post_menu);

                    // Do not show the likes item for postponed posts
                    menu.getMenu().findItem(R.id.liked).setVisible("post".equals(post.type));

                    // Exactly one of add or remove favourites is visible, chosen by favorited.
                    menu.getMenu().findItem(R.id.addToFave).setVisible(!post.favorited);
                    menu.getMenu().findItem(R.id.removeFromFave).setVisible(post.favorited);
                    menu.getMenu().findItem(R.id.liked).setVisible("post".equals(post.type));
                    menu.getMenu().findItem(R.id.copyLink).setVisible("post".equals(post.type));
                    menu.getMenu().findItem(R.id.copyToClipboard).setVisible(post.hasText());
                    menu.getMenu().findItem(R.id.delete).setVisible(post.canDelete);
                    menu.getMenu().findItem(R.id.edit).setVisible(post.canEdit);
                    // Publish appears only when isPostponedOrSuggested grants it for the current
                    // user.
                    menu.getMenu().findItem(R.id.publish).setVisible(isPostponedOrSuggested(post));
                    // Pin and unpin exclude each other by the pinned flag, and both require
                    // canPin.
                    menu.getMenu().findItem(R.id.pin).setVisible(post.canPin && !post.pinned);
                    menu.getMenu().findItem(R.id.unpin).setVisible(post.canPin && post.pinned);
                    // Reporting is hidden only for posts on the current user's own wall.
                    menu.getMenu().findItem(R.id.report).setVisible(post.ownerId != Session.currentUserId());

                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.addToFave:
                                    addToFavorites(post);
                                    break;
                                case R.id.removeFromFave:
                                    removeFromFavorites(post);
                                    break;
                                case R.id.copyLink:
                                    Program.copyToClipboard("post", post.getLink());
                                    Program.showToastResource(R.string.link_copied);
                                    break;
                                case R.id.copyToClipboard:
                                    // The linkified text is converted with toString, so only plain
                                    // characters reach the clipboard.
                                    String plainText = LinkParser.linkify(post.getPlainText()).toString();
                                    Program.copyToClipboard("post_text", plainText);
                                    Program.showToastResource(R.string.text_copied);
                                    break;
                                case R.id.liked:
                                    Navigator.openLikes("post", post.ownerId, post.id);
                                    break;
                                case R.id.edit:
                                    Navigator.openEditPostWithPost(post.ownerId, post);
                                    break;
                                case R.id.report:
                                    reportPost(post);
                                    break;
                                case R.id.unpin:
                                    restorePost(post);
                                    break;
                                case R.id.pin:
                                    pinPost(post);
                                    break;
                                case R.id.delete:
                                    confirmDeletePost(post);
                                    break;
                                case R.id.publish:
                                    publishPost(post);
                                    break;
                            }
                            // Returns false for every item, including the handled ones.
                            return false;
                        }
                    });
                    menu.show();
                }
            });
        }

        // Example: a pinned post shows its formatted date followed by the pinned label in
        // parentheses.
        String postDate = DateFormatter.formatDateTime(post.date);
        if (post.pinned) {
            postDate += " (" + Program.getAppContext().getString(R.string.post_pinned) + ")";
        }
        TextView postTime = (TextView) layout.findViewById(R.id.postDate);
        postTime.setText(postDate);

        if (isRepost) {
            // shrink the repost header to 90%, anchored at its left edge
            View header = layout.findViewById(R.id.postHeader);
            // A pivot of 0 keeps the left edge fixed while scaling; scaling only changes drawing,
            // so the header keeps its full measured space in the layout.
            header.setPivotX(0);
            header.setScaleX(0.9f);
            header.setScaleY(0.9f);
        }
    }

    /**
     * Returns true if post is postponed or suggested and can be published by the current user.
     */
    static boolean isPostponedOrSuggested(Post2 post) {
        // Any other type, including ordinary posts, returns false at once.
        if (!"postpone".equals(post.type) && !"suggest".equals(post.type)) {
            return false;
        }
        // The author or the wall owner always qualifies.
        if (post.fromId == Session.currentUserId() || post.ownerId == Session.currentUserId()) {
            return true;
        }
        // For a community wall the group cache is tried first, then the full-group cache; admin
        // level 2 or higher qualifies, e.g. level 1 returns false, as does a group missing from
        // both caches.
        if (post.ownerId < 0) {
            Group2 group = CacheManager.getGroupCache().get(post.ownerId);
            if (group == null) {
                group = CacheManager.getGroupFullCache().get(post.ownerId);
            }
            return group != null && group.isAdmin && group.adminLevel >= 2;
        }
        // A user wall that neither belongs to the current user nor was written by them never
        // qualifies.
        return false;
    }

    /**
     * Rebuilds the repost section from scratch: each repost gets an inflated header bound as a
     * repost, followed by its content, appended in list order. Clearing the views first stops a
     * reused layout from collecting reposts from earlier binds.
     */
    public static void bindReposts(ViewGroup layout, Post2 post, final float scaleFactor) {
        LinearLayout repostsPlaceholder = (LinearLayout) layout.findViewById(R.id.repostsPlaceholder);
        repostsPlaceholder.removeAllViews();

        // A null list hides the section; an empty list leaves it visible with no children.
        if (post.reposts == null) {
            repostsPlaceholder.setVisibility(View.GONE);
            return;
        }
        repostsPlaceholder.setVisibility(View.VISIBLE);

        for (Post2 repost : post.reposts) {
            {
                // Repost header
                ViewGroup layout2 = (ViewGroup) LayoutInflater.from(repostsPlaceholder.getContext())
                        .inflate(R.layout.include_post_header, repostsPlaceholder, false);
                repostsPlaceholder.addView(layout2);
                // Bound after addView; if the repost's author is missing from the cache only this
                // header is hidden and the content below still shows.
                bindPostHeader(layout2, repost, true, false);
            }
            {
                // Repost content (text and attachments)
                ViewGroup layout2 = (ViewGroup) LayoutInflater.from(repostsPlaceholder.getContext())
                        .inflate(R.layout.include_post_content, repostsPlaceholder, false);
                repostsPlaceholder.addView(layout2);
                // Repost content is bound with no ads post, so ad tracking never fires for nested
                // text or attachments.
                bindPostContent(layout2, repost, scaleFactor);
            }
        }
    }

    /**
     * Shows the signer line with a person icon when signerId resolves in the user cache and hides
     * it otherwise; layouts without the author view are skipped entirely.
     */
    private static void bindAuthor(ViewGroup layout, final Post2 post, final Post adsPost) {
        int color = ThemeColors.resolveColor(android.R.attr.textColorSecondary);

        TextView author = (TextView) layout.findViewById(R.id.author);
        if (author == null)
            return;
        User from = CacheManager.getUserCache2().get(post.signerId);
        if (from != null) {
            author.setVisibility(View.VISIBLE);
            SpannableStringBuilder authorText = new SpannableStringBuilder();
            // Add person icon before user name
            Drawable userIcon = DrawableCache.getTintedDrawable(2131231749, color);
            if (userIcon != null) {
                // An 18 dp icon, converted to pixels for the device density.
                int imageSize = Program.dpToPx(18f);
                userIcon.setBounds(0, 0, imageSize, imageSize);
                // The image span covers the single placeholder space at index 0 to 1, and a second
                // space separates the icon from the name.
                authorText.append(' ');
                authorText.setSpan(new ImageSpan(userIcon, ImageSpan.ALIGN_BOTTOM), 0, authorText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                authorText.append(' ');
            }

            authorText.append(from.getFullName());
            author.setText(authorText);
            author.setTextColor(color);
            final long signerId = post.signerId;
            author.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ad click tracking runs before navigation, and only when the entry is an ad.
                    if (adsPost != null && adsPost.isAds()) {
                        AdsTracker.ClickTracker.trackOpenUser(adsPost);
                    }
                    Navigator.openUser(signerId, false);
                }
            });
        } else {
            author.setVisibility(View.GONE);
        }
    }

    /**
     * Pass-through that routes every attachment bind through one call, carrying the optional ads
     * post along.
     */
    private static void bindAttachments(ViewGroup layout, List<Attachment> attachments, float scaleFactor, Post adsPost) {
        AttachmentViews.bindAttachmentsWithCallback(layout, attachments, scaleFactor, adsPost);
    }

    /**
     * Shows formatted text, or hides the view when the text is null or empty; the touch listener
     * on the inner TextView is what makes clickable spans respond to taps.
     */
    private static void bindWallText(ViewGroup layout, final Post2 post, final Post adsPost) {
        ExpandableTextView wallTextView = (ExpandableTextView) layout.findViewById(R.id.wallText);
        if (!TextUtils.isEmpty(post.text)) {
            wallTextView.setVisibility(View.VISIBLE);
            wallTextView.setText(Program.formatText(post.text, R.dimen.m_text_size_22, adsPost));
            wallTextView.getTextView().setOnTouchListener(new ClickableSpanTouchListener());
            // Only ad posts get an expand listener, which tracks each time the view reports an
            // expanded state.
            if (adsPost != null && adsPost.isAds()) {
                wallTextView.setOnExpandStateChangeListener(new ExpandableTextView.OnExpandStateChangeListener() {
                    @Override
                    public void onExpandStateChange(TextView textView, boolean isExpanded) {
                        if (isExpanded) {
                            AdsTracker.ClickTracker.trackExpand(adsPost);
                        }
                    }
                });
            }
        } else {
            wallTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Binds text and attachments with no ads post; used both for top-level posts and for each
     * repost.
     */
    public static void bindPostContent(ViewGroup layout, Post2 post, float scaleFactor) {
        bindWallText(layout, post, null);
        bindAttachments(layout, post.attachments, scaleFactor, null);
    }

    /**
     * Feed variant of bindPostContent: the entry itself is passed as adsPost only when it is an
     * ad, so text expansion and attachment handling can track it.
     */
    private static void bindFeedItem(ViewGroup layout, Post feed, float scaleFactor) {
        Post adsPost = feed.isAds() ? feed : null;
        bindWallText(layout, feed.post, adsPost);
        bindAttachments(layout, feed.post.attachments, scaleFactor, adsPost);
    }

    /**
     * Binds a feed entry's content, reposts and signer, but no header. Ads are never queued with
     * LongPollService.
     */
    public static void bindFeedEntry(ViewGroup layout, Post feed, float scaleFactor) {
        bindFeedItem(layout, feed, scaleFactor);
        bindReposts(layout, feed.post, scaleFactor);
        bindAuthor(layout, feed.post, feed.isAds() ? feed : null);

        if (!feed.isAds()) {
            LongPollService.queueUpdate(feed.post);
        }
    }

    /**
     * Same as bindPost with clickable false; the header still becomes clickable for reposts or for
     * authors other than the wall owner.
     */
    public static void bindPostWithoutRepost(ViewGroup layout, Post2 post, float scaleFactor) {
        bindPost(layout, post, scaleFactor, false);
    }

    /**
     * Runs in the order header, content, reposts, signer, then queues the post for live updates.
     */
    public static void bindPost(ViewGroup layout, Post2 post, float scaleFactor, boolean clickable) {
        bindPostHeader(layout, post, false, clickable);
        bindPostContent(layout, post, scaleFactor);
        bindReposts(layout, post, scaleFactor);
        bindAuthor(layout, post, null);
        LongPollService.queueUpdate(post);
    }

    /**
     * Abstract dialog for posting options, with the result delivered through onSettingsSaved.
     * publishTime is per instance and shared by all of that instance's pickers.
     */
    public abstract static class PostSettingsDialog {
        /**
         * Held in seconds, matching the four-hour default added below as 4 * 60 * 60.
         */
        private long publishTime;
        private long ownerId;

        public PostSettingsDialog(long ownerId) {
            this.ownerId = ownerId;
        }

        /**
         * True only for a non-positive ownerId whose full-group cache entry is an admin with level
         * above 1; user walls and uncached groups return false.
         */
        private boolean isGroupPost() {
            if (ownerId > 0) {
                return false;
            }
            Group2 group = CacheManager.getGroupFullCache().get(ownerId);
            if (group == null) {
                return false;
            }
            return group.isAdmin && group.adminLevel > 1;
        }

        /**
         * Receives the final choices; datePublished is 0 when scheduling is left unchecked.
         */
        public abstract void onSettingsSaved(boolean fromGroup, boolean sign, long datePublished);

        /**
         * Builds the dialog from the values given; a datePublished of 0 means not scheduled, and
         * the pickers then start four hours from now.
         */
        public void showSettingsDialog(final Activity activity, boolean fromGroup, boolean sign, long datePublished) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.title_post_settings);
            builder.setNegativeButton(R.string.action_cancel, null);
            AlertDialog dialog = builder.create();

            View dialogView = dialog.getLayoutInflater().inflate(R.layout.dialog_post_settings, null);
            final AppCompatCheckBox fromGroupCheckbox = (AppCompatCheckBox) dialogView.findViewById(R.id.from_group);
            final AppCompatCheckBox signCheckbox = (AppCompatCheckBox) dialogView.findViewById(R.id.sign);
            final AppCompatCheckBox publishDateCheckbox = (AppCompatCheckBox) dialogView.findViewById(R.id.publish_date);
            final AppCompatTextView dateTextView = (AppCompatTextView) dialogView.findViewById(R.id.date);
            final AppCompatTextView timeTextView = (AppCompatTextView) dialogView.findViewById(R.id.time);
            final View datePanel = dialogView.findViewById(R.id.date_time_panel);

            // The group options are shown only when isGroupPost allows them.
            fromGroupCheckbox.setVisibility(isGroupPost() ? View.VISIBLE : View.GONE);
            signCheckbox.setVisibility(isGroupPost() ? View.VISIBLE : View.GONE);

            fromGroupCheckbox.setChecked(fromGroup);
            signCheckbox.setChecked(sign);
            // Signing can be changed only while posting as the group.
            signCheckbox.setEnabled(fromGroup);
            publishDateCheckbox.setChecked(datePublished != 0);
            // INVISIBLE rather than GONE keeps the panel's space, so the dialog keeps its height
            // when the box is toggled.
            datePanel.setVisibility(publishDateCheckbox.isChecked() ? View.VISIBLE : View.INVISIBLE);
            if(datePublished == 0) {
                // Example: with no schedule, now plus 14400 seconds becomes the start value, which
                // is reported only if the schedule box gets checked.
                datePublished = DateFormatter.now() + 4 * 60 * 60; // by default + 4hr
            }
            publishTime = datePublished;
            dateTextView.setText(DateFormatter.formatDate(publishTime));
            timeTextView.setText(DateFormatter.formatTime(publishTime));

            publishDateCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    datePanel.setVisibility(publishDateCheckbox.isChecked() ? View.VISIBLE : View.INVISIBLE);
                }
            });
            dateTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            // Keeps the time of day and replaces the date; a result in the past is
                            // refused with a toast and publishTime stays as it was.
                            long date = DateFormatter.withDate(publishTime, year, month, day);
                            if (date < DateFormatter.now()) {
                                Program.showToastResource(R.string.toast_incorrect_publish_date);
                            } else {
                                publishTime = date;
                                dateTextView.setText(DateFormatter.formatDate(publishTime));
                            }
                        }
                    };

                    // The picker opens on the current publishTime, taking its month from
                    // DateFormatter, which is the same form the date listener hands back to
                    // withDate.
                    DatePickerDialog datePicker = new DatePickerDialog(activity, datePickerListener,
                            DateFormatter.getYear(publishTime),
                            DateFormatter.getMonth(publishTime),
                            DateFormatter.getDay(publishTime));
                    datePicker.show();
                }
            });
            timeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            // The same past check applies to time, e.g. picking an earlier hour
                            // today is refused.
                            long time = DateFormatter.withTime(publishTime, hour, minute);
                            if(time < DateFormatter.now()) {
                                Program.showToastResource(R.string.toast_incorrect_publish_date);
                            } else {
                                publishTime = time;
                                timeTextView.setText(DateFormatter.formatTime(publishTime));
                            }
                        }
                    };
                    TimePickerDialog timePicker = new TimePickerDialog(activity, timePickerListener,
                            DateFormatter.getHour(publishTime), DateFormatter.getMinute(publishTime),
                            true);
                    timePicker.show();
                }
            });
            // Unchecking from-group disables and clears sign; checking it again only re-enables
            // sign without ticking it.
            fromGroupCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    signCheckbox.setEnabled(fromGroupCheckbox.isChecked());
                    if(!fromGroupCheckbox.isChecked()) {
                        signCheckbox.setChecked(false);
                    }
                }
            });

            // The view is set before show, so it becomes the dialog's content.
            dialog.setView(dialogView);

            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    activity.getString(R.string.action_save),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Checkbox states are read at save time; publishTime is reported only
                            // when the schedule box is checked, else 0, and hidden group boxes
                            // still report their initial values.
                            onSettingsSaved(fromGroupCheckbox.isChecked(), signCheckbox.isChecked(),
                                    publishDateCheckbox.isChecked() ? publishTime : 0);
                        }
                    });

            dialog.show();
        }
    }
}
