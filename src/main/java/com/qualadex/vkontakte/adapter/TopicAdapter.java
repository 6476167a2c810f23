/*
 * Binds discussion topics to card rows: the comment count, the title and, when a last comment
 * exists, the avatar, name, time and text of whoever last updated the topic. Author data comes
 * from the user cache or the group cache, chosen by the sign of updatedBy. When the cache has no
 * entry, a default image and a null name are used.
 */
package com.qualadex.vkontakte.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.TimeUtils;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.Topic;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.util.ImageTransforms;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;

public class TopicAdapter extends BaseDataAdapter<Topic> {

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_topic, parent, false);

        return new TopicViewHolder(view);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, Topic item) {
        TopicViewHolder view  = (TopicViewHolder) holder;
        // The tag carries the bound topic, so code that holds the card view can read it.
        view.itemView.setTag(item);

        view.commentCount.setText(Integer.toString(item.comments));
        view.commentCount.setTextColor(ThemeColors.getThemeColor200());
        // The comments icon is tinted with the same theme color as the count text.
        view.commentCount.setCompoundDrawablesWithIntrinsicBounds(null, null, StatusIcons.getTintedIcon(R.drawable.comments, ThemeColors.getThemeColor200()), null);
        view.title.setText(item.title);

        // Загружаем аватар
        String photo = "http://vk.com/images/camera_b.gif";
        // Stays null when the author is not cached, which leaves the name label empty.
        String name = null;
        Transformation<Bitmap> transform;
        // Positive ids are read as users, and zero or negative ids as groups; example: updatedBy 5
        // reads user 5, while updatedBy -5 is passed unchanged to the group cache.
        if (item.updatedBy > 0) {
            User user = CacheManager.getUserCache().getUser(item.updatedBy);
            if (user != null) {
                photo = user.photo100;
                name = user.getFullName();
            }
            // Пользователи - круглые, группы - со скруглёнными углами
            transform = new ImageTransforms.CircleTransform();
        }
        else {
            Group group = CacheManager.getGroupCache().getGroup(item.updatedBy);
            if (group != null) {
                photo = group.photo100;
                name = group.name;
            }
            // Group avatars get the rounded-corners transform, sized by the m_size_4 dimension.
            transform = new ImageTransforms.RoundedCornersTransform(Program.getDimensionPixelSize(R.dimen.m_size_4));
        }

        // Выводим информацию о комментарии
        if (!TextUtils.isEmpty(item.lastComment)) {
            view.posterPhoto.setVisibility(View.VISIBLE);
            view.posterName.setVisibility(View.VISIBLE);
            view.postDate.setVisibility(View.VISIBLE);
            view.lastComment.setVisibility(View.VISIBLE);

            // Loads with the application context; SOURCE keeps the original download in the disk
            // cache, and the transform shapes the image for a user or a group.
            Glide.with(Program.getAppContext())
                    .load(photo)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .bitmapTransform(transform)
                    .into(view.posterPhoto);
            view.posterName.setText(name);
            view.postDate.setText(TimeUtils.formatTimeAgo(item.updated));
            // The comment is trimmed before formatting at the m_text_size_22 dimension.
            view.lastComment.setText(Program.getFormattedText(item.lastComment.trim(), R.dimen.m_text_size_22));
        }
        else {
            // Если комментария нет, то все скрываем
            view.posterPhoto.setVisibility(View.GONE);
            view.posterName.setVisibility(View.GONE);
            view.postDate.setVisibility(View.GONE);
            view.lastComment.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the card's views, looked up once for each holder.
     */
    private static class TopicViewHolder extends RecyclerView.ViewHolder {
        final TextView commentCount;
        final TextView title;
        final ImageView posterPhoto;
        final TextView posterName;
        final TextView postDate;
        final TextView lastComment;

        public TopicViewHolder(View itemView) {
            super(itemView);

            commentCount = itemView.findViewById(R.id.comments);
            title = itemView.findViewById(R.id.title);
            posterPhoto = itemView.findViewById(R.id.posterPhoto);
            posterName = itemView.findViewById(R.id.posterName);
            postDate = itemView.findViewById(R.id.postDate);
            lastComment = itemView.findViewById(R.id.lastComment);
        }
    }
}
