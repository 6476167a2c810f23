/*
 * Binds notification items to list rows. Each row shows the sender's photo, name and date, a type
 * icon, and a sentence chosen by the notification type string. Rows other than follow rows also
 * get a comment or post preview, a second description line and a preview of the item that was
 * commented on or replied to. getItemViewType sends "follow" items to a smaller layout without
 * those parts, and bindItem runs the binders in a fixed order. bindUser sets the shared isFemale
 * field from the cached sender, so it must run before setNotificationText, which picks the
 * gendered string from it.
 */
package com.qualadex.vkontakte.adapter;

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
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.api.TimeUtils;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.NotificationItem;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.attachment.CommentBinder;
import com.qualadex.vkontakte.attachment.PostBinder;
import com.qualadex.vkontakte.util.ImageTransforms;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class NotificationAdapter extends BaseDataAdapter<NotificationItem> {
    /**
     * Width in pixels for photo and post previews. It is computed once from the screen's shorter
     * side, so it is the same in both orientations.
     */
    private float itemWidth;
    /**
     * Set by bindUser for the row being bound and read by setNotificationText. It only holds the
     * current row's sender, so those two calls must stay in that order.
     */
    private boolean isFemale;
    public NotificationAdapter(){

        int shortestSide = Math.min(Program.getDisplayMetrics().widthPixels, Program.getDisplayMetrics().heightPixels);
        // Subtracts m_padding twice on each side and the m_size_40 dimension. For example, a 1080
        // px side with 16 px padding and a 120 px size gives 1080 - 32 - 32 - 120 = 896 px.
        itemWidth = shortestSide - Program.getDimensionPixelSize(R.dimen.m_padding) * 2;
        itemWidth -= Program.getDimensionPixelSize(R.dimen.m_padding) * 2;
        itemWidth -= Program.getDimensionPixelSize(R.dimen.m_size_40);
    }

    /**
     * Fills the first preview container with what the notification refers to: the liked comment's
     * text (parentComment), the photo itself, the post body, or the new comment's text (comment).
     * The container is emptied first because a recycled row still holds the previous item's views.
     * Unknown types hide the container.
     */
    private void bindCommentAttachments(NotificationItem notificationItem, ViewGroup attachmentContainer){
        attachmentContainer.removeAllViews();
        attachmentContainer.setVisibility(View.VISIBLE);
        switch (notificationItem.type){
            case "like_comment":
            case "like_comment_photo":
            case "like_comment_video":
            case "like_comment_topic": {
                // With attachToRoot set to true, inflate adds the layout to attachmentContainer
                // and returns that container, so findViewById searches inside it.
                ViewGroup container = (ViewGroup)LayoutInflater.from(attachmentContainer.getContext())
                        .inflate(R.layout.include_comment_view, attachmentContainer,true);
                TextView commentText = container.findViewById(R.id.commentText);
                CommentBinder.bindText(notificationItem.parentComment, commentText);
                CommentBinder.bindAttachments(null, container);
                break;
            }
            case "like_photo":
            case "copy_photo": {
                // Height follows the photo's aspect ratio. With itemWidth 896 and a ratio of 1.6
                // the view is 896 x 560, and CENTER_CROP fills that box.
                ImageView imageView = new ImageView(attachmentContainer.getContext());
                attachmentContainer.addView(imageView,
                        new ViewGroup.LayoutParams((int) itemWidth, (int) (itemWidth / notificationItem.photo.getAspectRatio())));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Loads through the application context, using the URL for the user's photo
                // quality setting.
                Glide.with(Program.getAppContext())
                        .load(notificationItem.photo.getUrlForSize(Settings2.getPhotoQuality()))
                        .into(imageView);
                break;
            }
            case "copy_post":
            case "like_post": {
                ViewGroup container = (ViewGroup)LayoutInflater.from(attachmentContainer.getContext())
                        .inflate(R.layout.include_post_view, attachmentContainer,true);
                // Hides the post header so only the content and reposts are bound into the
                // preview.
                container.findViewById(R.id.postHeader).setVisibility(View.GONE);
                PostBinder.bindPostContent(container, notificationItem.post, itemWidth);
                PostBinder.bindReposts(container, notificationItem.post, itemWidth);
                break;
            }
            // Comment, mention and reply types show notification.comment, the new comment. The
            // like types above show parentComment instead.
            case "mention_comments":
            case "comment_post": {
                ViewGroup container = (ViewGroup)LayoutInflater.from(attachmentContainer.getContext())
                        .inflate(R.layout.include_comment_view, attachmentContainer,true);
                TextView commentText = container.findViewById(R.id.commentText);
                CommentBinder.bindText(notificationItem.comment, commentText);
                CommentBinder.bindAttachments(null, container);
                break;
            }
            case "comment_photo": {
                ViewGroup container = (ViewGroup)LayoutInflater.from(attachmentContainer.getContext())
                        .inflate(R.layout.include_comment_view, attachmentContainer,true);
                TextView commentText = container.findViewById(R.id.commentText);
                CommentBinder.bindText(notificationItem.comment, commentText);
                CommentBinder.bindAttachments(null, container);
                break;
            }
            case "comment_video":{
                ViewGroup container = (ViewGroup)LayoutInflater.from(attachmentContainer.getContext())
                        .inflate(R.layout.include_comment_view, attachmentContainer,true);
                TextView commentText = container.findViewById(R.id.commentText);
                CommentBinder.bindText(notificationItem.comment, commentText);
                CommentBinder.bindAttachments(null, container);
                break;
            }
            case "reply_comment":
            case "reply_comment_photo":
            case "reply_topic":
            case "reply_comment_video":{
                ViewGroup container = (ViewGroup)LayoutInflater.from(attachmentContainer.getContext())
                        .inflate(R.layout.include_comment_view, attachmentContainer,true);
                TextView commentText = container.findViewById(R.id.commentText);
                CommentBinder.bindText(notificationItem.comment, commentText);
                CommentBinder.bindAttachments(null, container);
                break;
            }
            default:
                attachmentContainer.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Fills the second container with the item the new comment belongs to: the commented post, the
     * commented photo, the parent comment being replied to, or the topic title. Types not listed
     * here, such as comment_video and every like or copy type, hide the container.
     */
    private void bindPostAttachments(NotificationItem notificationItem, ViewGroup attachmentContainer){
        attachmentContainer.setVisibility(View.VISIBLE);
        attachmentContainer.removeAllViews();
        switch (notificationItem.type){
            case "comment_post": {
                ViewGroup container = (ViewGroup)LayoutInflater.from(attachmentContainer.getContext())
                        .inflate(R.layout.include_post_view, attachmentContainer,true);
                container.findViewById(R.id.postHeader).setVisibility(View.GONE);
                PostBinder.bindPostContent(container, notificationItem.post, itemWidth);
                PostBinder.bindReposts(container, notificationItem.post, itemWidth);
                break;
            }
            case "mention_comments": {
                ViewGroup container = (ViewGroup)LayoutInflater.from(attachmentContainer.getContext())
                        .inflate(R.layout.include_post_view, attachmentContainer,true);
                container.findViewById(R.id.postHeader).setVisibility(View.GONE);
                PostBinder.bindPostContent(container, notificationItem.post, itemWidth);
                PostBinder.bindReposts(container, notificationItem.post, itemWidth);
                break;
            }
            case "comment_photo": {
                ImageView imageView = new ImageView(attachmentContainer.getContext());
                attachmentContainer.addView(imageView,
                        new ViewGroup.LayoutParams((int) itemWidth, (int) (itemWidth / notificationItem.photo.getAspectRatio())));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(Program.getAppContext())
                        .load(notificationItem.photo.getUrlForSize(Settings2.getPhotoQuality()))
                        .into(imageView);
                break;
            }
            case "reply_comment_photo":
            case "reply_comment":
            case "reply_comment_video":{
                ViewGroup container = (ViewGroup)LayoutInflater.from(attachmentContainer.getContext())
                        .inflate(R.layout.include_comment_view, attachmentContainer,true);
                TextView commentText = container.findViewById(R.id.commentText);
                // For replies, the parent comment is shown here, while bindCommentAttachments
                // shows the reply itself from comment.
                CommentBinder.bindText(notificationItem.parentComment, commentText);
                CommentBinder.bindAttachments(null, container);
                break;
            }
            case "reply_topic": {
                // A plain TextView built in code shows the topic title in the theme's 900 colour
                // at 18 sp.
                TextView textView = new TextView(Program.getAppContext());
                textView.setTextColor(ThemeColors.resolveColor(R.attr.theme_color_900));
                textView.setTextSize(18);
                textView.setText(notificationItem.topic.title);
                attachmentContainer.addView(textView);
                break;
            }
            default:
                attachmentContainer.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Picks the main sentence from the type, using the _f or _m string according to isFemale. For
     * "follow" with more than one id in userIds it uses the plural string; for example, 3
     * followers passes 3 both as the quantity and as the format argument. One id, no ids or a null
     * list fall back to the gendered single form. Unknown types hide the view.
     */
    private void setNotificationText(NotificationItem item, TextView descText) {
        descText.setVisibility(View.VISIBLE);
        switch (item.type){
            case "like_post":
                descText.setText(isFemale ? R.string.notification_like_post_f : R.string.notification_like_post_m);
                break;
            case "copy_post":
                descText.setText(isFemale ? R.string.notification_copy_post_f : R.string.notification_copy_post_m);
                break;
            case "like_comment":
            case "like_comment_photo":
            case "like_comment_video":
            case "like_comment_topic":
                descText.setText(isFemale ? R.string.notification_like_comment_f : R.string.notification_like_comment_m);
                break;
            case "like_photo":
                descText.setText(isFemale ? R.string.notification_like_photo_f : R.string.notification_like_photo_m);
                break;
            case "copy_photo":
                descText.setText(isFemale ? R.string.notification_copy_photo_f : R.string.notification_copy_photo_m);
                break;
            case "like_video":
                descText.setText(isFemale ? R.string.notification_like_video_f : R.string.notification_like_video_m);
                break;
            case "copy_video":
                descText.setText(isFemale ? R.string.notification_copy_video_f : R.string.notification_copy_video_m);
                break;
            case "comment_post":
            case "comment_photo":
            case "comment_video":
                descText.setText(isFemale ? R.string.notification_comment_f : R.string.notification_comment_m);
                break;
            case "mention_comments":
            case "reply_comment":
            case "reply_comment_photo":
            case "reply_topic":
            case "reply_comment_video":
                descText.setText(isFemale ? R.string.notification_reply_f : R.string.notification_reply_m);
                break;
            case "friend_accepted":
                descText.setText(isFemale ? R.string.notification_friend_accepted_f : R.string.notification_friend_accepted_m);
                break;
            case "follow":
                if(item.userIds != null && item.userIds.size() > 1){
                    descText.setText(Program.getPluralString(R.plurals.notification_follow_p, item.userIds.size(), item.userIds.size()));
                }
                else{
                    descText.setText(isFemale ? R.string.notification_follow_f : R.string.notification_follow_m);
                }
                break;
            default:
                descText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sets the second line naming what was commented on or replied to. Only comment, reply,
     * mention and topic-reply types have one; other types hide the view.
     */
    private void setDescription(NotificationItem item, TextView descriptionText) {
        descriptionText.setVisibility(View.VISIBLE);
        switch (item.type){
            case "comment_post":
                descriptionText.setText(R.string.notification2_comment_post);
                break;
            case "comment_photo":
                descriptionText.setText(R.string.notification2_comment_photo);
                break;
            case "comment_video":
                descriptionText.setText(R.string.notification2_comment_video);
                break;
            case "reply_comment":
            case "reply_comment_photo":
            case "reply_comment_video":
                descriptionText.setText(R.string.notification2_reply_comment);
                break;
            case "mention_comments":
                descriptionText.setText(R.string.notification2_reply_comment_to_post);
                break;
            case "reply_topic":
                descriptionText.setText(R.string.notification2_reply_topic);
                break;
            default:
                descriptionText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Looks up the owner in the user cache first and then the group cache. If neither has it, the
     * row shows no name or photo, and a tap still opens the owner by id.
     */
    private void bindUser(NotificationItem notificationItem, BaseViewHolder holder) {
        // Reset first so a group or unknown sender never keeps the previous row's value.
        isFemale = false;
        String photoUrl;
        String title;

        Transformation<Bitmap> transformation;
        User user = CacheManager.getUserCache().getUser(notificationItem.getSenderId());
        if (user != null) {
            photoUrl = user.photo100;
            title = user.getFullName();
            isFemale = user.sex == User.Sex.Female;
            // Users and unknown senders get a circle crop; groups get corners rounded by m_size_4.
            transformation = new ImageTransforms.CircleTransform();
        }
        else{
            Group group = CacheManager.getGroupCache().getGroup(notificationItem.getSenderId());
            if(group == null) {
                photoUrl = null;
                title = null;
                transformation = new ImageTransforms.CircleTransform();
            } else {
                photoUrl = group.photo100;
                title = group.name;
                transformation = new ImageTransforms.RoundedCornersTransform(Program.getDimensionPixelSize(R.dimen.m_size_4));
            }
        }
        // Positive ids open a user profile and negative ids open a group. An id of 0 does nothing
        // on tap.
        final long ownerId = notificationItem.getSenderId();
        View.OnClickListener iconClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if (ownerId > 0)
                    Navigator.openUser(ownerId, false);
                else if (ownerId < 0)
                    Navigator.openGroup(ownerId);
            }
        };
        DrawableTypeRequest request = Glide.with(Program.getAppContext()).load(photoUrl);
        // Disk caching is off for these avatar loads.
        request.diskCacheStrategy(DiskCacheStrategy.NONE);
        request.bitmapTransform(transformation);
        request.into(holder.photo);
        holder.nameText.setText(title);
        holder.dateText.setText(TimeUtils.formatDateTime(notificationItem.date));

        // Photo, name and date share one listener, so tapping any of them opens the sender.
        holder.photo.setOnClickListener(iconClickListener);
        holder.nameText.setOnClickListener(iconClickListener);
        holder.dateText.setOnClickListener(iconClickListener);
    }

    /**
     * Chooses the badge by type prefix, in this order. "follow" and "friend" both use the friend
     * icon. "mention" matches anywhere in the type, so "mention_comments" gets the reply icon. Any
     * other type hides the badge.
     */
    private void setIcon(NotificationItem notificationItem, ImageView iconImage) {
        iconImage.setVisibility(View.VISIBLE);
        // The white circle drawable is tinted with the theme background colour and set behind the
        // icon.
        iconImage.setBackground(StatusIcons.getTintedIcon(R.drawable.circle_white, ThemeHelper.getThemeBackgroundColor()));
        int color = ThemeColors.getAccentColor();
        if(notificationItem.type.startsWith("follow")) {
            iconImage.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.friend_24, color));
        }
        else if(notificationItem.type.startsWith("like")){
            iconImage.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.like, color));
        }
        else if(notificationItem.type.startsWith("reply") || notificationItem.type.contains("mention")){
            iconImage.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.answer, color));
        }
        else if(notificationItem.type.startsWith("friend")){
            iconImage.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.friend_24, color));
        }
        else if(notificationItem.type.startsWith("copy")){
            iconImage.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.share, color));
        }
        else if(notificationItem.type.startsWith("comment")){
            iconImage.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.comments, color));
        }
        else{
            iconImage.setVisibility(View.GONE);
        }
    }


    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // View type 1 comes from getItemViewType for "follow" items. Every other type gets the
        // full layout with the preview containers.
        if(viewType == 1)
            return new FollowViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_notification_follow, parent, false));
        else
            return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_notification, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        // Nonzero types from BaseDataAdapter are returned unchanged. Only positions of type 0 are
        // mapped through toItemPosition into getItems() and checked for "follow".
        int viewType = super.getItemViewType(position);
        if(viewType != 0)
            return viewType;

        int itemPosition = toItemPosition(position);
        if(TextUtils.equals(getItems().get(itemPosition).type, "follow"))
            return 1;

        return viewType;
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder1, NotificationItem notification) {
        // Every holder made by createItemViewHolder extends BaseViewHolder, so this cast holds.
        BaseViewHolder baseHolder = (BaseViewHolder)holder1;
        // Must run before setNotificationText because it sets isFemale.
        bindUser(notification, baseHolder);
        setIcon(notification, baseHolder.icon);
        setNotificationText(notification, baseHolder.descText);
        // Follow rows have no preview containers or second description, so only the shared parts
        // are bound for them.
        if(!(baseHolder instanceof FollowViewHolder)) {
            ItemViewHolder holder = (ItemViewHolder)baseHolder;
            //attachment from notification
            bindCommentAttachments(notification, holder.container);
            //if exists description, bind it
            setDescription(notification, holder.descText2);
            //post, comment, photo or topic
            bindPostAttachments(notification, holder.attachmentContainer);

        }
    }




    /**
     * Views present in both layouts, looked up once when the holder is created.
     */
    private static class BaseViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final ImageView icon;
        final TextView nameText;
        final TextView dateText;
        final TextView descText;
        BaseViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.photo);
            icon = itemView.findViewById(R.id.icon);
            nameText = itemView.findViewById(R.id.name);
            dateText = itemView.findViewById(R.id.date);
            descText = itemView.findViewById(R.id.desc);
        }

    }

    /**
     * container takes the comment or post preview, desc2 the second description, and container2
     * the target preview.
     */
    private static class ItemViewHolder extends BaseViewHolder{
        FrameLayout container;
        TextView descText2;
        FrameLayout attachmentContainer;
        ItemViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            descText2 = itemView.findViewById(R.id.desc2);
            attachmentContainer = itemView.findViewById(R.id.container2);
        }
    }

    /**
     * Adds no views. Its class alone marks a follow row, so bindItem skips the preview binders.
     */
    private static class FollowViewHolder extends BaseViewHolder{
        FollowViewHolder(View itemView) {
            super(itemView);
        }
    }

}
