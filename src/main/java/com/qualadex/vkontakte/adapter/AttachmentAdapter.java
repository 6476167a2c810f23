/*
 * Shows attachments in a RecyclerView with two layouts: a badge layout for forwarded messages,
 * posts and documents, and an image layout for photos and uploads. Item storage and the id index
 * come from BaseDataAdapter. bindItem sends each holder to bindBadge or bindAttachment by its
 * holder class, which follows from the view type chosen in getItemViewType. Upload events arrive
 * by id through markUploaded, markUploadFailed and updateUploadProgress, which find the UploadItem
 * in the base index and pass the event to it. The showClose and showUploadProgress flags are read
 * each time a row is bound.
 */
package com.qualadex.vkontakte.adapter;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.qualadex.vkontakte.ForwardedMessage;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.UploadItem;
import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.api.model.DocItem;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.api.model.Post;
import com.qualadex.vkontakte.ui.UploadProgressView;
import com.qualadex.vkontakte.util.ImageTransforms;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.Locale;

public class AttachmentAdapter extends BaseDataAdapter<Attachment> {
    /**
     * When false, the indeterminate spinner for an upload with no progress yet is not shown;
     * changing it through its setter rebinds every row.
     */
    private boolean showUploadProgress = true;
    /**
     * When false, the close button is made INVISIBLE rather than GONE, so badge and image rows
     * keep their size.
     */
    private boolean showClose = true;

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Type 1 comes from getItemViewType for forwarded messages, posts and documents; any other
        // type gets the image layout.
        if (viewType == 1) {
            return new BadgeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attachment_badge, parent, false));
        }

        return new AttachmentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attachment, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a DocItem gives 1, while a Photo or an UploadItem gives 0.
        if ((getItemAt(position) instanceof ForwardedMessage) || (getItemAt(position) instanceof Post) || (getItemAt(position) instanceof DocItem)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Any UploadItem still in the list makes this false, whatever its state; an empty list gives
     * true.
     */
    public boolean isAllUploaded() {
        for (Attachment attachment : getItems()) {
            if (attachment instanceof UploadItem) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, Attachment item) {
        // Dispatching on the holder class relies on createItemViewHolder building a
        // BadgeViewHolder for type 1 and nothing else.
        if (holder instanceof BadgeViewHolder) {
            bindBadge((BadgeViewHolder) holder, item);
        }
        else {
            bindAttachment((AttachmentViewHolder) holder, item);
        }
    }

    /**
     * Looks the id up in the base position index. It returns false when the id is unknown or
     * belongs to a non-upload item; otherwise it passes the replacement to the UploadItem with a
     * null second argument.
     */
    public boolean markUploaded(long id, Attachment replacement) {
        Attachment item = findItemById(id);
        if (item == null || !(item instanceof UploadItem)) {
            return false;
        }

        UploadItem upload = (UploadItem) item;
        upload.onUploaded(replacement, null);
        return true;
    }

    public boolean markUploadFailed(long id) {
        Attachment item = findItemById(id);
        if (item == null || !(item instanceof UploadItem)) {
            return false;
        }

        UploadItem upload = (UploadItem) item;
        upload.onError();
        return true;
    }

    /**
     * The long progress is narrowed with a plain int cast, and no notify call is made from here.
     */
    public boolean updateUploadProgress(long id, long progress) {
        Attachment item = findItemById(id);
        if (item == null || !(item instanceof UploadItem)) {
            return false;
        }

        UploadItem upload = (UploadItem) item;
        upload.setProgress((int) progress);
        return true;
    }

    /**
     * Takes effect on the next bind; unlike setShowUploadProgress, it does not request a rebind.
     */
    public void setShowClose(boolean value) {
        showClose = value;
    }

    public void setShowUploadProgress(boolean value) {
        showUploadProgress = value;
        notifyDataSetChanged();
    }

    private void bindBadge(final BadgeViewHolder holder, Attachment item) {
        try {
            Context context = holder.itemView.getContext();
            holder.closeButton.setVisibility(showClose ? View.VISIBLE : View.INVISIBLE);

            if (item instanceof ForwardedMessage) {
                // Устанавливаем иконку
                holder.icon.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.message, ThemeColors.getAccentColor()));

                // Цвет бейджа
                Drawable backgroundInvert = ContextCompat.getDrawable(context, R.drawable.badge_invert).getConstantState().newDrawable();
                // A new drawable is built from the resource's constant state and blended with the
                // primary color in SCREEN mode, which lightens the badge background toward that
                // color.
                backgroundInvert.setColorFilter(new PorterDuffColorFilter(ThemeColors.getPrimaryColor(), PorterDuff.Mode.SCREEN));
                holder.badge.setBackground(backgroundInvert);

                // Количество сообщений
                holder.badge.setText(((ForwardedMessage) item).getMessageCount());
                holder.badge.setVisibility(View.VISIBLE);
                holder.text.setVisibility(View.INVISIBLE);
            }
            else if (item instanceof Post) {
                holder.icon.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.share, ThemeColors.getAccentColor()));
                holder.badge.setVisibility(View.INVISIBLE);
                holder.text.setVisibility(View.INVISIBLE);
            }
            else if (item instanceof DocItem) {
                holder.icon.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.doc, ThemeColors.getAccentColor()));
                holder.text.setText(((DocItem) item).ext.toLowerCase(Locale.ENGLISH));
                holder.text.setTextColor(ThemeHelper.getThemeBarColor());
                holder.badge.setVisibility(View.INVISIBLE);
                holder.text.setVisibility(View.VISIBLE);
            }

            // The "animated" flag is kept in the item's own JSON, so the scale-in plays once per
            // item and not each time the row is bound again.
            if (!item.json.optBoolean("animated")) {
                holder.itemView.setScaleX(0.5f);
                holder.itemView.setScaleY(0.5f);
                // The row starts at half size and grows to full size over 200 ms; the scaleY
                // animation is started right after scaleX.
                holder.itemView.animate().scaleX(1).setDuration(200)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Both end and cancel force full scale, so an interrupted
                                // animation does not leave the row at 0.5.
                                holder.itemView.setScaleX(1f);
                                holder.itemView.setScaleY(1f);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                holder.itemView.setScaleX(1f);
                                holder.itemView.setScaleY(1f);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        })
                        .start();
                holder.itemView.animate().scaleY(1).setDuration(200)
                        .start();

                // put declares JSONException; that and any other failure in this method are
                // handled by the catch below.
                item.json.put("animated", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the row is cleared instead of keeping the previous icon and labels of a
            // reused holder.
            holder.icon.setImageDrawable(null);
            holder.badge.setVisibility(View.INVISIBLE);
            holder.text.setVisibility(View.INVISIBLE);
        }
    }

    private void bindAttachment(AttachmentViewHolder holder, Attachment item) {
        try {
            holder.closeButton.setVisibility(showClose ? View.VISIBLE : View.INVISIBLE);
            // The spinner is hidden first and turned back on only for an upload with no progress
            // yet, so a reused holder does not keep a stale spinner.
            holder.progressBar.setVisibility(View.INVISIBLE);

            if (item instanceof Photo) {
                holder.uploadProgress.setVisibility(View.INVISIBLE);
                // Photos load their 130 size, and the spinner is passed to the loader.
                ImageTransforms.loadImage(holder.image, ((Photo) item).getUrlForSize(Photo.PhotoQuality.photo_130), holder.progressBar);
            }
            else if (item instanceof UploadItem) {
                holder.uploadProgress.setVisibility(View.VISIBLE);
                UploadItem upload = ((UploadItem) item);
                upload.bindView(holder.uploadProgress);

                // Photo uploads load their picture from the upload's uri, and file uploads get the
                // tinted document icon; any other name leaves the image as it was.
                if ("photo".equals(upload.name)) {
                    Glide.with(Program.getAppContext()).load(upload.uri).into(holder.image);
                } else if ("file".equals(upload.name)) {
                    holder.image.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.doc, ThemeColors.getAccentColor()));
                }

                if (upload.state == UploadItem.UploadState.Uploading) {
                    // Example: Uploading with progress 0 and the flag on shows the spinner; once
                    // progress is above 0, the next bind leaves it hidden.
                    if (upload.progress == 0 && showUploadProgress) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                }
                else if (upload.state == UploadItem.UploadState.Uploaded) {
                    // An upload found already finished or failed during binding goes through the
                    // same id-based path as a live event, so it is looked up again by
                    // findItemById.
                    markUploaded(upload.id, upload.replacement);
                }
                else if (upload.state == UploadItem.UploadState.Error) {
                    markUploadFailed(upload.id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            holder.image.setImageDrawable(null);
            holder.uploadProgress.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds the badge layout's views; bindBadge fills icon, badge and text according to the item
     * type.
     */
    private static class BadgeViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView badge;
        final TextView text;
        final View closeButton;

        BadgeViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.image);
            badge = itemView.findViewById(R.id.badge);
            text = itemView.findViewById(R.id.text);
            closeButton = itemView.findViewById(R.id.close);
        }
    }

    /**
     * Holds the image layout's views used by bindAttachment.
     */
    private static class AttachmentViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final UploadProgressView uploadProgress;
        final ProgressBar progressBar;
        final View closeButton;

        AttachmentViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.image);
            TextView text = itemView.findViewById(R.id.text);
            uploadProgress = itemView.findViewById(R.id.upload_progress);
            progressBar = itemView.findViewById(R.id.progress);
            closeButton = itemView.findViewById(R.id.close);
        }
    }
}
