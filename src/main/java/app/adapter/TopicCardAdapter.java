/*
 * Shows discussion topics as cards with a comment count, a title and, when a last comment exists,
 * a preview block with the author's avatar, name, date and comment text. The author is looked up
 * in the user cache when updatedBy is positive and in the group cache otherwise. Users get
 * circular avatars and groups get rounded corners.
 */
package app.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import media.image.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.DateFormatter;
import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.ThemeColors;
import app.vk.model.Group2;
import app.vk.model.Topic;
import app.vk.model.User;
import app.cache.CacheManager;

/**
 * Список карточек обсуждений
 */
public class TopicCardAdapter extends DataAdapter<Topic> {

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_topic, parent, false);
        return new TopicCardHolder(view);
    }

    @Override
    public void bindContent(RecyclerView.ViewHolder holder, Topic item) {
        TopicCardHolder h = (TopicCardHolder) holder;

        h.itemView.setTag(item);

        // Comment count and icon share the theme's 200 shade; the icon is drawn to the right of
        // the number.
        h.commentsView.setText(Integer.toString(item.commentCount));
        h.commentsView.setTextColor(ThemeColors.themeColor200());

        Drawable d = DrawableCache.getTintedDrawable(R.drawable.ic_comment_24dp, ThemeColors.themeColor200());
        h.commentsView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);

        h.titleView.setText(item.title);

        // The default avatar, used when the author is not found in the cache, in which case the
        // name stays null.
        String posterPhotoUrl = "https://vk.com/images/camera_b.gif";
        String posterName = null;
        Transformation<Bitmap> transformation;

        // Positive ids are users; zero and negative ids go to the group cache, which is queried
        // with the raw id as it stands.
        if (item.updatedBy > 0){
            User user = CacheManager.getUserCache2().get(item.updatedBy);
            if (user != null) {
                posterName = user.getFullName();
                posterPhotoUrl = user.photo100;
            }

            // The transform is picked even when the preview is hidden, because it depends only on
            // the author kind.
            transformation = new ImageHelper.CircleTransform();

        } else {
            Group2 group = CacheManager.getGroupCache().get(item.updatedBy);
            if (group != null) {
                posterName = group.name;
                posterPhotoUrl = group.photo100;
            }

            transformation = new ImageHelper.RoundedCornersTransform(Program.getPixelDimen(R.dimen.m_size_4));
        }

        // With no last comment, all four preview views are hidden, so a recycled card never shows
        // another topic's author.
        if (!TextUtils.isEmpty(item.lastComment)) {
            h.posterPhotoView.setVisibility(View.VISIBLE);
            h.posterNameView.setVisibility(View.VISIBLE);
            h.postDateView.setVisibility(View.VISIBLE);
            h.lastCommentView.setVisibility(View.VISIBLE);

            Glide.with(Program.getAppContext())
                    .load(posterPhotoUrl)

                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .bitmapTransform(transformation)
                    .into(h.posterPhotoView);

            h.posterNameView.setText(posterName);
            // The date comes from item.createdAt, formatted by DateFormatter.
            h.postDateView.setText(DateFormatter.formatDate(item.createdAt));
            // Surrounding whitespace is trimmed before formatting, so the preview starts at the
            // first visible character.
            h.lastCommentView.setText(Program.formatText(item.lastComment.trim(), R.dimen.m_text_size_22));

        } else {
            h.posterPhotoView.setVisibility(View.GONE);
            h.posterNameView.setVisibility(View.GONE);
            h.postDateView.setVisibility(View.GONE);
            h.lastCommentView.setVisibility(View.GONE);
        }
    }

    private static class TopicCardHolder extends RecyclerView.ViewHolder{

        final TextView commentsView;
        final TextView titleView;
        final ImageView posterPhotoView;
        final TextView posterNameView;
        final TextView postDateView;
        final TextView lastCommentView;

        public TopicCardHolder(View view) {
            super(view);

            commentsView = view.findViewById(R.id.comments);
            titleView = view.findViewById(R.id.title);

            posterPhotoView = view.findViewById(R.id.posterPhoto);
            posterNameView = view.findViewById(R.id.posterName);
            postDateView = view.findViewById(R.id.postDate);
            lastCommentView = view.findViewById(R.id.lastComment);
        }
    }
}
