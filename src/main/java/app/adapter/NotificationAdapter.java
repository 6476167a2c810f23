/*
 * Binds notification rows in a RecyclerView. Each Notification's type string picks the layout, the
 * icon, the gendered action text, the subtitle and what fills the two content areas. Rows of type
 * "follow" use a compact holder that shows only the header, icon and action text; every other row
 * uses a holder with two containers and a second text line. onBindViewHolder calls the private
 * bind methods in a fixed order, and bindHeader must run first because it sets the shared isFemale
 * field that bindActionText reads. All image widths come from photoWidth, which the constructor
 * computes once from the display size.
 */
package app.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import app.attachments.AttachmentBinder;
import app.attachments.PostHelper;
import app.cache.CacheManager;
import app.resources.Settings2;
import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.Navigator;
import app.ui.ThemeColors;
import app.ui.ThemeUtils;
import app.util.DateFormatter;
import app.vk.model.Group2;
import app.vk.model.Notification;
import app.vk.model.User;

/**
 * Адаптер уведомлений
 */
public class NotificationAdapter extends DataAdapter<Notification> {

    /**
     * Width in pixels given to photos and post content. It is fixed at construction, so it does
     * not follow a later rotation or resize.
     */
    private float photoWidth;
    /**
     * Gender of the current row's sender. bindHeader sets it and bindActionText reads it, so it is
     * only valid between those two calls for the same item.
     */
    private boolean isFemale;

    /**
     * Starts from the shorter screen side, so the width is the same in portrait and landscape.
     */
    public NotificationAdapter() {
        photoWidth = Math.min(Program.getDisplayMetrics().widthPixels, Program.getDisplayMetrics().heightPixels);
        photoWidth -= Program.getPixelDimen(R.dimen.m_padding) * 2;
        // The padding pair is taken off twice, four paddings in all. For example, a 1080x1920
        // screen with 16px padding and a 40px size gives 1080 - 32 - 32 - 40 = 976.
        photoWidth -= Program.getPixelDimen(R.dimen.m_padding) * 2;
        photoWidth -= Program.getPixelDimen(R.dimen.m_size_40);
    }

    /**
     * Fills the first content container from the notification type. Comment and reply types show a
     * comment, like and copy types show the photo or post, and any other type hides the container.
     */
    private void bindAttachments(final Notification feed, ViewGroup attachmentRootContainer) {
        // Holders are recycled, so old child views are removed and visibility is restored before
        // anything is added. Without this, views would pile up or stay hidden from an earlier row.
        attachmentRootContainer.removeAllViews();
        attachmentRootContainer.setVisibility(View.VISIBLE);

        ViewGroup commentLayout;
        switch (feed.type) {
            case "reply_comment":
            case "reply_comment_photo":
            case "reply_comment_video":
            case "comment_photo":
            case "comment_video":
            case "reply_topic":
            case "mention_comments":
            case "comment_post":
                // With a root given and attach set to true, inflate returns the root container
                // itself. That is why the cast to ViewGroup holds, and why findViewById searches
                // the whole container.
                commentLayout = (ViewGroup) LayoutInflater.from(attachmentRootContainer.getContext())
                        .inflate(R.layout.include_comment_view, attachmentRootContainer, true);

                // Reply and comment types show feed.comment here, while the like_comment types
                // below show feed.feedbackComment instead.
                AttachmentBinder.bindText(feed.comment, commentLayout.findViewById(R.id.commentText));
                AttachmentBinder.applyAttachmentWidths(null, commentLayout);
                break;
            case "like_comment":
            case "like_comment_photo":
            case "like_comment_topic":
            case "like_comment_video":
                commentLayout = (ViewGroup) LayoutInflater.from(attachmentRootContainer.getContext())
                        .inflate(R.layout.include_comment_view, attachmentRootContainer, true);

                AttachmentBinder.bindText(feed.feedbackComment, commentLayout.findViewById(R.id.commentText));
                AttachmentBinder.applyAttachmentWidths(null, commentLayout);
                break;
            case "like_photo":
            case "copy_photo":
                ImageView image = new ImageView(attachmentRootContainer.getContext());
                // Height keeps the photo's shape as width divided by aspect ratio, truncated. For
                // example, 976 / 1.5 = 650.67 becomes 650.
                attachmentRootContainer.addView(image, new ViewGroup.LayoutParams((int) photoWidth,
                        (int) (photoWidth / feed.photo.getAspectRatio())));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                q0.i_2.w(Program.getAppContext()).z(feed.photo.getUrl(Settings2.getPhotoQuality()))
                        .o(image);
                break;
            case "like_post":
            case "copy_post":
                ViewGroup attachRoot = (ViewGroup) LayoutInflater.from(attachmentRootContainer.getContext())
                        .inflate(R.layout.include_post_view, attachmentRootContainer, true);
                // The post's own header is hidden because the notification header above already
                // shows who acted.
                attachRoot.findViewById(R.id.postHeader).setVisibility(View.GONE);
                PostHelper.bindPostContent(attachRoot, feed.post, photoWidth);
                PostHelper.bindReposts(attachRoot, feed.post, photoWidth);
                break;
            // Any type not listed, such as "follow" or "like_video", leaves the container hidden.
            default:
                attachmentRootContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the second container, which sits under the subtitle. Reply types show
     * feed.feedbackComment, "comment_photo" shows the photo, "reply_topic" shows the topic title,
     * and the comment_post and mention types show the post. "comment_video" and the like types
     * fall to the default and hide the container.
     */
    private void bindExtraContent(final Notification feed, ViewGroup extraRootContainer) {
        extraRootContainer.setVisibility(View.VISIBLE);
        extraRootContainer.removeAllViews();

        ViewGroup commentLayout;
        switch (feed.type) {
            case "reply_comment":
            case "reply_comment_photo":
            case "reply_comment_video":
                commentLayout = (ViewGroup) LayoutInflater.from(extraRootContainer.getContext())
                        .inflate(R.layout.include_comment_view, extraRootContainer, true);

                AttachmentBinder.bindText(feed.feedbackComment, commentLayout.findViewById(R.id.commentText));
                AttachmentBinder.applyAttachmentWidths(null, commentLayout);
                break;
            case "comment_photo":
                ImageView image = new ImageView(extraRootContainer.getContext());
                extraRootContainer.addView(image, new ViewGroup.LayoutParams((int) photoWidth,
                        (int) (photoWidth / feed.photo.getAspectRatio())));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                q0.i_2.w(Program.getAppContext()).z(feed.photo.getUrl(Settings2.getPhotoQuality()))
                        .o(image);

                break;
            case "reply_topic":
                // Built in code rather than inflated, so its color and 18sp size are set here each
                // time, because the container is emptied on every bind.
                TextView txtTopic = new TextView(Program.getAppContext());
                txtTopic.setTextColor(ThemeColors.resolveColor(R.attr.theme_color_900));
                txtTopic.setTextSize(18);
                txtTopic.setText(feed.topic.title);
                extraRootContainer.addView(txtTopic);
                break;
            case "comment_post":
            case "mention_comments":
                ViewGroup attachRoot = (ViewGroup) LayoutInflater.from(extraRootContainer.getContext())
                        .inflate(R.layout.include_post_view, extraRootContainer, true);
                attachRoot.findViewById(R.id.postHeader).setVisibility(View.GONE);
                PostHelper.bindPostContent(attachRoot, feed.post, photoWidth);
                PostHelper.bindReposts(attachRoot, feed.post, photoWidth);
                break;

            default:
                extraRootContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses a male or female string from isFemale, so the result depends on bindHeader having
     * run just before for the same item. Types with no entry hide the text.
     */
    private void bindActionText(Notification feed, TextView actionText) {
        actionText.setVisibility(View.VISIBLE);

        switch (feed.type) {
            case "like_comment":
            case "like_comment_photo":
            case "like_comment_video":
            case "like_comment_topic":
                actionText.setText(isFemale ? R.string.notification_like_comment_f : R.string.notification_like_comment_m);
                break;
            case "like_photo":
                actionText.setText(isFemale ? R.string.notification_like_photo_f : R.string.notification_like_photo_m);
                break;
            case "like_video":
                actionText.setText(isFemale ? R.string.notification_like_video_f : R.string.notification_like_video_m);
                break;
            case "like_post":
                actionText.setText(isFemale ? R.string.notification_like_post_f : R.string.notification_like_post_m);
                break;
            case "copy_post":
                actionText.setText(isFemale ? R.string.notification_copy_post_f : R.string.notification_copy_post_m);
                break;
            case "comment_post":
            case "comment_photo":
            case "comment_video":
                actionText.setText(isFemale ? R.string.notification_comment_f : R.string.notification_comment_m);
                break;
            case "friend_accepted":
                actionText.setText(isFemale ? R.string.notification_friend_accepted_f : R.string.notification_friend_accepted_m);
                break;
            case "follow":
                // When more than one liker is listed, the count is passed both as the plural
                // quantity and as the format argument. For example, 3 ids give the plural form
                // with 3. A null list or a single id falls back to the gendered singular.
                if (feed.likerIds != null && feed.likerIds.size() > 1)
                    actionText.setText(Program.formatPlural(R.plurals.notification_follow_p,
                            feed.likerIds.size(), feed.likerIds.size()));
                else
                    actionText.setText(isFemale ? R.string.notification_follow_f : R.string.notification_follow_m);
                break;
            case "copy_photo":
                actionText.setText(isFemale ? R.string.notification_copy_photo_f : R.string.notification_copy_photo_m);
                break;
            case "copy_video":
                actionText.setText(isFemale ? R.string.notification_copy_video_f : R.string.notification_copy_video_m);
                break;

            case "reply_comment":
            case "reply_comment_photo":
            case "reply_comment_video":
            case "reply_topic":
            case "mention_comments":
                actionText.setText(isFemale ? R.string.notification_reply_f : R.string.notification_reply_m);
                break;
            default:
                actionText.setVisibility(View.GONE);

        }
    }

    /**
     * Sets the second text line of full rows, naming what was replied to or commented on. Other
     * types hide it, and the visibility is reset first for recycled holders.
     */
    private void bindSubtitle(Notification feed, TextView subtitleText) {
        subtitleText.setVisibility(View.VISIBLE);

        switch (feed.type) {
            case "reply_comment":
            case "reply_comment_photo":
            case "reply_comment_video":
                subtitleText.setText(R.string.notification2_reply_comment);
                break;
            case "reply_topic":
                subtitleText.setText(R.string.notification2_reply_topic);
                break;
            case "mention_comments":
                subtitleText.setText(R.string.notification2_reply_comment_to_post);
                break;
            case "comment_photo":
                subtitleText.setText(R.string.notification2_comment_photo);
                break;
            case "comment_video":
                subtitleText.setText(R.string.notification2_comment_video);
                break;
            case "comment_post":
                subtitleText.setText(R.string.notification2_comment_post);
                break;
            default:
                subtitleText.setVisibility(View.GONE);

        }
    }

    /**
     * Looks up the sender in the user cache first and then in the group cache, using the same id.
     * Users get a circular avatar and set isFemale, while groups get rounded corners.
     */
    private void bindHeader(final Notification feed, BaseHolder baseHolder) {
        String photoUrl;
        String name;
        u0.g_2<Bitmap> transformation;
        // Reset before the lookups, so a row whose sender is found in neither cache still reads as
        // male in bindActionText.
        isFemale = false;
        User user = CacheManager.getUserCache2().get(feed.getSenderId());
        if (user != null) {
            photoUrl = user.photo100;
            name = user.getFullName();
            isFemale = user.sex == User.Sex.Female;
            transformation = new ImageHelper.CircleTransform();
        } else {
            Group2 group = CacheManager.getGroupCache().get(feed.getSenderId());
            if (group != null) {
                photoUrl = group.photo100;
                name = group.name;
                transformation = new ImageHelper.RoundedCornersTransform(Program.getPixelDimen(R.dimen.m_size_4));
            } else {
                photoUrl = null;
                name = null;
                transformation = new ImageHelper.CircleTransform();
            }
        }
        final long senderId = feed.getSenderId();
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id's sign picks the screen: positive opens a user, negative opens a group,
                // and zero does nothing.
                if (senderId > 0) {
                    Navigator.openUser(senderId, false);
                } else if (senderId < 0) {
                    Navigator.openGroup(senderId);
                }
            }
        };
        q0.i_2.w(Program.getAppContext()).z(photoUrl).l(w0.b_2.NONE)
                .y(transformation).o(baseHolder.avatar);
        baseHolder.nameText.setText(name);
        baseHolder.dateText.setText(DateFormatter.formatDate(feed.date));
        // Avatar, name and date share one listener, so a tap on any of the three opens the sender.
        baseHolder.avatar.setOnClickListener(onClickListener);
        baseHolder.nameText.setOnClickListener(onClickListener);
        baseHolder.dateText.setOnClickListener(onClickListener);

    }

    /**
     * Picks the badge icon by type prefix, tinted with the accent color on a circle tinted with
     * the primary text color. The checks run in order and the first match wins.
     */
    private void bindIcon(Notification feed, ImageView typeIcon) {
        typeIcon.setVisibility(View.VISIBLE);
        typeIcon.setBackground(DrawableCache.getTintedDrawable(R.drawable.circle_white,
                ThemeUtils.getPrimaryTextColor()));

        int iconColor = ThemeColors.getAccentColor();

        if (feed.type.startsWith("follow")) {
            typeIcon.setImageDrawable(DrawableCache.getTintedDrawable(2131231750,
                    iconColor));
        } else if (feed.type.startsWith("like")) {
            typeIcon.setImageDrawable(DrawableCache.getTintedDrawable(2131231771,
                    iconColor));
        } else if (feed.type.startsWith("reply") || feed.type.contains("mention")) {
            typeIcon.setImageDrawable(DrawableCache.getTintedDrawable(2131230810,
                    iconColor));
        } else if (feed.type.startsWith("friend")) {
            // "friend" types use the same drawable as "follow".
            typeIcon.setImageDrawable(DrawableCache.getTintedDrawable(2131231750,
                    iconColor));
        } else if (feed.type.startsWith("copy")) {
            typeIcon.setImageDrawable(DrawableCache.getTintedDrawable(2131231851,
                    iconColor));
        } else if (feed.type.startsWith("comment")) {
            typeIcon.setImageDrawable(DrawableCache.getTintedDrawable(2131230844,
                    iconColor));
        } else {
            typeIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        // View type 1 comes from getItemViewType for "follow" rows. Every other type gets the full
        // item layout.
        if (viewType == 1) {
            return new FollowHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_notification_follow, parent, false));
        } else {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = super.getItemViewType(position);
        // A non-zero type from the base class is passed through unchanged, so only type-0 rows are
        // checked against their data.
        if (viewType != 0) {
            return viewType;
        }
        // The adapter position is mapped to an index in getItems() before the item is read.
        int posIndex = toDataPosition(position);
        Notification notification = getItems().get(posIndex);
        // follow notifications use their own compact layout
        if (TextUtils.equals(notification.type, "follow")) {
            return 1;
        }
        return viewType;
    }

    /**
     * bindHeader runs before bindActionText because the action text depends on the isFemale value
     * it sets.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Notification item) {
        BaseHolder baseHolder = (BaseHolder) holder;
        bindHeader(item, baseHolder);
        bindIcon(item, baseHolder.typeIcon);
        bindActionText(item, baseHolder.descText);
        // Follow rows have no containers or second text line, so only full item rows bind
        // attachments, subtitle and extra content.
        if (!(baseHolder instanceof FollowHolder)) {
            ItemHolder itemHolder = (ItemHolder) baseHolder;
            bindAttachments(item, itemHolder.attachmentContainer);
            bindSubtitle(item, itemHolder.secondaryText);
            bindExtraContent(item, itemHolder.extraContainer);
        }
    }

    /**
     * Holds the views that both layouts share. Each id must exist in item_notification and in
     * item_notification_follow.
     */
    private static class BaseHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final ImageView typeIcon;
        final TextView nameText;
        final TextView dateText;
        final TextView descText;

        BaseHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.photo);
            typeIcon = itemView.findViewById(R.id.icon);
            nameText = itemView.findViewById(R.id.name);
            dateText = itemView.findViewById(R.id.date);
            descText = itemView.findViewById(R.id.desc);
        }
    }

    /**
     * Adds the two content containers and the subtitle text, which only the full item_notification
     * layout has.
     */
    private static class ItemHolder extends BaseHolder {
        FrameLayout attachmentContainer;
        TextView secondaryText;
        FrameLayout extraContainer;

        public ItemHolder(View itemView) {
            super(itemView);

            attachmentContainer = itemView.findViewById(R.id.container);
            secondaryText = itemView.findViewById(R.id.desc2);
            extraContainer = itemView.findViewById(R.id.container2);
        }
    }

    /**
     * Adds nothing to BaseHolder. Its type alone tells onBindViewHolder to skip the content
     * bindings.
     */
    private static class FollowHolder extends BaseHolder {
        public FollowHolder(View itemView) {
            super(itemView);
        }
    }
}
