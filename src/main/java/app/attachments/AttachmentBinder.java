/*
 * Binds comment rows and attachment containers from model objects. bindComment finds the author in
 * the user cache, then in the group cache. It fills the header and like button and makes the
 * header open the author. bindCommentText and bindAttachments fill the body separately.
 */
package app.attachments;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import java.util.List;

import app.adapter.CommentAdapter;
import app.cache.CacheManager;
import app.core.DateFormatter;
import app.ui.ClickableSpanTouchListener;
import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.Navigator;
import app.ui.ThemeColors;
import app.vk.model.Attachment;
import app.vk.model.Comment;
import app.vk.model.Group2;
import app.vk.model.User;

public class AttachmentBinder {

    public static void bindAttachments(List<Attachment> attach, ViewGroup root) {
        // The shorter screen side minus padding on both edges, so the width is the same in either
        // orientation. For example, 1080 by 1920 pixels with 48 px padding gives 1080 - 96 = 984.
        int maxWidth = Math.min(Program.getDisplayMetrics().widthPixels, Program.getDisplayMetrics().heightPixels) - Program.getPixelDimen(R.dimen.m_padding) * 2;
        AttachmentViews.bindAttachmentsDefault(root, attach, maxWidth);
    }

    public static void bindComment(final Comment comment, final CommentAdapter.CommentHolder holder, final View.OnClickListener likeClickListener) {
        int likeColor = ThemeColors.themeColor200();
        int userLikeColor = ThemeColors.accentColor();

        String posterPhotoUrl;
        String posterName;
        final long ownerId;

        User user = CacheManager.getUserCache2().get(comment.fromId);
        if (user != null) {
            posterPhotoUrl = user.photo100;
            posterName = user.getFullName();
            ownerId = user.id;
        } else {
            Group2 group = CacheManager.getGroupCache().get(comment.fromId);
            if (group != null ) {
                posterPhotoUrl = group.photo100;
                posterName = group.name;
                ownerId = group.id;
            } else {
                // An author found in neither cache gets no photo and an empty name, so nothing of
                // the previous row stays in the holder.
                posterPhotoUrl = null;
                posterName = "";
                ownerId = comment.fromId;
            }
        }

        // Positive ids open a user profile and negative ids a group; an id of 0 does nothing.
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ownerId > 0) {
                    Navigator.openUser(ownerId, false);
                } else if (ownerId < 0) {
                    Navigator.openGroup(ownerId);
                }
            }
        };

        q0.i_2.w(Program.getAppContext())
                .z(posterPhotoUrl)
                .l(w0.b_2.SOURCE)
                .y(new ImageHelper.CircleTransform())
                .o(holder.posterPhoto);

        holder.posterName.setText(posterName);
        holder.postDate.setText(DateFormatter.formatDate(comment.date));

        holder.posterPhoto.setOnClickListener(ocl);
        holder.posterName.setOnClickListener(ocl);
        holder.postDate.setOnClickListener(ocl);

        int likeButtonColor = likeColor;
        int likeIcon = R.drawable.ic_favorite_border_gray_20dp;

        if (comment.userLikes) {
            likeIcon = R.drawable.ic_favorite_gray_20dp;
            likeButtonColor = userLikeColor;
        }
        // Zero likes show no number, only the icon.
        holder.likeButton.setText(comment.likeCount > 0 ? Integer.toString(comment.likeCount) : "");
        // The comment is stored as the tag so the one shared likeClickListener can tell which
        // comment was tapped.
        holder.likeButton.setTag(comment);
        holder.likeButton.setOnClickListener(likeClickListener);
        holder.likeButton.setTextColor(likeButtonColor);
        holder.likeButton.setCompoundDrawablesWithIntrinsicBounds(DrawableCache.getTintedDrawable(likeIcon, likeButtonColor), null, null, null);
    }

    /**
     * Null or empty text hides the view. Otherwise the formatted text gets a touch listener so its
     * clickable spans respond.
     */
    public static void bindCommentText(Comment comment, TextView postText) {
        if (!TextUtils.isEmpty(comment.text)) {
            postText.setVisibility(View.VISIBLE);
            postText.setText(Program.formatText(comment.text, R.dimen.m_text_size_22));
            postText.setOnTouchListener(new ClickableSpanTouchListener());
        } else {
            postText.setVisibility(View.GONE);
        }
    }
}
