package com.qualadex.vkontakte.attachment;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.CommentAdapter.CommentHolder;
import com.qualadex.vkontakte.api.TimeUtils;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.api.model.Comment;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.util.ImageTransforms;
import com.qualadex.vkontakte.util.LinkTouchListener;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;

import java.util.List;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class CommentBinder {
    public static void bindAttachments(List<Attachment> photos, ViewGroup container)
    {
        // Uses the shorter screen side so photos fit in either orientation. For example, 1080x1920
        // with 16 px padding gives 1048.
        int screenSize = Math.min(Program.getDisplayMetrics().widthPixels, Program.getDisplayMetrics().heightPixels);
        int maxSize = screenSize - 2*Program.getDimensionPixelSize(R.dimen.m_padding);

        AttachmentRenderer.renderAttachments(container, photos, maxSize);
    }

    public static void bindHeader(Comment comment, CommentHolder holder, View.OnClickListener likeClick)
    {
        int normalTextColor = ThemeColors.getThemeColor200();
        int likeTextColor = ThemeColors.getAccentColor();
        String posterName, posterThumb;
        final long ownerId;

        // fromId is tried as a user first, then as a group. If neither is cached, the poster is
        // shown blank.
        User user = CacheManager.getUserCache().getUser(comment.fromId);
        if( user != null)
        {
            posterThumb = user.photo100;
            posterName = user.getFullName();
            ownerId = user.id;
        }
        else
        {
            Group group = CacheManager.getGroupCache().getGroup(comment.fromId);
            posterThumb = group != null ? group.photo100 : null;
            posterName = group != null ? group.name : "";
            ownerId = group != null ? group.id : 0;
        }

        // open on click
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Positive ids open a user and negative ids open a group. 0 opens nothing.
                if (ownerId > 0)
                    Navigator.openUser(ownerId, false);
                else if (ownerId < 0)
                    Navigator.openGroup(ownerId);
            }
        };

        DrawableTypeRequest req = Glide.with(Program.getAppContext()).load(posterThumb);
        req.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        req.bitmapTransform(new ImageTransforms.CircleTransform());
        req.into(holder.posterPhoto);

        // poster name and date
        holder.posterName.setText(posterName);
        holder.postDate.setText(TimeUtils.formatTimeAgo(comment.date));

        // bind event handlers
        holder.posterPhoto.setOnClickListener(listener);
        holder.posterName.setOnClickListener(listener);
        holder.postDate.setOnClickListener(listener);

        // Likes
        int likesCount = comment.likesCount;

        // Zero likes shows empty text instead of "0".
        holder.likeButton.setText(likesCount>0? Integer.toString(likesCount):"");
        // The tag carries the comment so the shared likeClick listener knows which comment was
        // pressed.
        holder.likeButton.setTag(comment);
        holder.likeButton.setOnClickListener(likeClick);
        holder.likeButton.setTextColor(comment.userLikes? likeTextColor:normalTextColor);
        Drawable d = StatusIcons.getTintedIcon(comment.userLikes? R.drawable.liked : R.drawable.like, comment.userLikes? likeTextColor:normalTextColor);
        holder.likeButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
    }

    public static void bindText(Comment comment, TextView textView)
    {
        // GONE hides the view and frees its space when there is no text.
        if(TextUtils.isEmpty(comment.text))
        {
            textView.setVisibility(View.GONE);
            return;
        }

        textView.setVisibility(View.VISIBLE);
        textView.setText(Program.getFormattedText(comment.text, R.dimen.m_text_size_22));
        textView.setOnTouchListener(new LinkTouchListener());
    }
}
