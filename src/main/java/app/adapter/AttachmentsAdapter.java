/*
 * Shows a message's attachments as a row of thumbnails and badges, built on DataAdapter's handling
 * of the item list, header and footer. Forwarded messages, posts and documents use a badge layout.
 * Photos and pending uploads use a thumbnail layout that can show upload progress. When a pending
 * upload is bound, its state decides what happens next: an uploaded item gets its replacement and
 * a failed one is marked as an error, and both are found again by id through the base class. Two
 * flags shared by every row control the close buttons and the first upload spinner.
 */
package app.adapter;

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

import app.resources.ForwardedMessages;
import app.resources.UploadItem;
import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.ThemeColors;
import app.ui.ThemeUtils;
import app.vk.model.Attachment;
import app.vk.model.Document;
import app.vk.model.Photo;
import app.vk.model.Post2;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.UploadProgressView;

import java.util.Locale;

/**
 * Items are Attachment objects keyed by their id field, so upload callbacks can find the pending
 * item again with getItemById.
 */
public class AttachmentsAdapter extends DataAdapter<Attachment> {

    /**
     * Read on every bind of an uploading item. It only controls the spinner shown before any
     * progress has arrived.
     */
    private boolean showUploadProgress = true;
    /**
     * Applied to the close view of both layouts when a row is bound. Rows already on screen keep
     * their old visibility until they are bound again.
     */
    private boolean showCloseButtons = true;

    /**
     * Type 1 picks the badge layout for forwarded messages, posts and documents. Every other
     * attachment, including photos and uploads, gets type 0 and the thumbnail layout.
     */
    @Override
    public int getItemViewType(int position) {

        if (getItem(position) instanceof app.resources.ForwardedMessages) {
            return 1;
        } else if (getItem(position) instanceof app.vk.model.Post2) {
            return 1;
        } else if (getItem(position) instanceof app.vk.model.Document) {
            return 1;
        }

        return 0;
    }

    /**
     * Returns true when no item is an UploadItem, which includes an empty list. A single pending
     * upload anywhere makes it false.
     */
    public boolean hasNoUploads() {

        for (Attachment item : getItems())
            if (item instanceof UploadItem) return false;

        return true;

    }

    /**
     * The view type picks the layout: 1 inflates the badge row and any other value the thumbnail
     * row. Both are inflated without attaching to the parent, so the RecyclerView adds them
     * itself.
     */
    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        if (viewType == 1)
            return new BadgeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attachment_badge, parent, false));
        else
            return new AttachmentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attachment, parent, false));
    }

    /**
     * Dispatches on the holder's class instead of the item type. The two agree because
     * createContentHolder made the holder from the same type test.
     */
    @Override
    public void bindContent(RecyclerView.ViewHolder holder, Attachment item) {
        if (holder instanceof BadgeHolder)
            bindBadge((BadgeHolder) holder, item);
        else
            bindAttachment((AttachmentHolder) holder, item);
    }

    private void bindAttachment(AttachmentHolder holder, Attachment item) {

        // Any exception while binding is printed and swallowed, so the row keeps the views set
        // before the failure and the list keeps going.
        try {

            // Both visibilities are reset first because holders are recycled and may still show a
            // close button or spinner from an earlier item.
            holder.closeView.setVisibility(showCloseButtons ? View.VISIBLE : View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);

            if (item instanceof Photo) {

                holder.uploadProgress.setVisibility(View.INVISIBLE);
                // Loads the photo_130 size into the thumbnail and passes the row's progress bar
                // along to the loader.
                ImageHelper.loadImageInto(holder.imageView, ((Photo) item).getUrlForSizeType(Photo.PhotoSizeType.photo_130), holder.progressBar);

            } else if (item instanceof UploadItem) {

                holder.uploadProgress.setVisibility(View.VISIBLE);
                UploadItem uploadItem = (UploadItem) item;
                // Hands this holder's progress view to the upload item.
                uploadItem.attachProgressView(holder.uploadProgress);

                // fileName is compared with the literals photo and file to choose the preview. A
                // photo shows the local file from fileUri, a file shows the accent-tinted file
                // icon, and any other value leaves the image view as the recycled holder had it.
                if ("photo".equals(uploadItem.fileName))
                    q0.i_2.w(Program.getAppContext()).w(uploadItem.fileUri).o(holder.imageView);
                else if ("file".equals(uploadItem.fileName))
                    holder.imageView.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.icon_file, ThemeColors.accentColor()));


                // The spinner appears only while uploading, with progress still 0 and
                // showUploadProgress on. For example, Uploading at progress 0 shows it, while
                // progress 35 leaves it hidden from the reset above.
                if (uploadItem.state == UploadItem.UploadState.Uploading) {
                    if (uploadItem.progress == 0 && showUploadProgress)
                        holder.progressBar.setVisibility(View.VISIBLE);

                } else if (uploadItem.state == UploadItem.UploadState.Uploaded) {

                    // The upload has finished but the entry is still the pending item, so it is
                    // looked up again by id and handed its replacement.
                    replaceAttachment(uploadItem.id, uploadItem.replacement);

                } else if (uploadItem.state == UploadItem.UploadState.Error) {

                    // A failed upload is looked up by id and marked as an error. The row keeps the
                    // preview and progress view set above.
                    setUploadError(uploadItem.id);

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the badge row according to the item type and plays a pop-in animation once per item.
     * As in bindAttachment, exceptions are printed and ignored.
     */
    private void bindBadge(BadgeHolder holder, Attachment item) {

        try {

            Context context = holder.itemView.getContext();
            holder.closeView.setVisibility(showCloseButtons ? View.VISIBLE : View.INVISIBLE);

            if (item instanceof ForwardedMessages) {

                holder.imageView.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.icon_forward, ThemeColors.accentColor()));

                // A separate drawable is built from the badge's constant state, and the SCREEN
                // color filter with the primary color is set on that instance.
                Drawable badgeDrawable = ContextCompat.getDrawable(context, R.drawable.badge_invert).getConstantState().newDrawable();
                badgeDrawable.setColorFilter(new PorterDuffColorFilter(ThemeColors.primaryColor(), PorterDuff.Mode.SCREEN));
                holder.badgeView.setBackground(badgeDrawable);
                
                // Forwarded messages show their count in the badge and hide the extension text.
                holder.badgeView.setText(((ForwardedMessages) item).getMessageCount());
                holder.badgeView.setVisibility(View.VISIBLE);
                holder.textView.setVisibility(View.INVISIBLE);

            } else if (item instanceof Post2) {

                holder.imageView.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.icon_posts, ThemeColors.accentColor()));
                holder.badgeView.setVisibility(View.INVISIBLE);
                holder.textView.setVisibility(View.INVISIBLE);

            } else if (item instanceof Document) {

                holder.imageView.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.icon_file, ThemeColors.accentColor()));
                // The extension is lowercased with a fixed English locale, so PDF becomes pdf
                // whatever the device language.
                holder.textView.setText(((Document) item).ext.toLowerCase(Locale.ENGLISH));
                holder.textView.setTextColor(ThemeUtils.getAccentTextColor());
                holder.badgeView.setVisibility(View.INVISIBLE);
                holder.textView.setVisibility(View.VISIBLE);

            }

            ////////////////////////////////////////////////
            // pop-in animation, played once per item

            if (!item.json.optBoolean("animated")) {

                // Set initial size
                holder.itemView.setScaleX(0.5F);
                // Y starts at half size as well, so the view grows evenly on both axes.
                holder.itemView.setScaleY(0.5F);

                // Grows X from 0.5 to 1.0 over 200 ms. The listener forces both axes back to 1.0
                // when the animation ends or is cancelled, so an interrupted row never stays at
                // half size.
                holder.itemView.animate()
                        .scaleX(1.0F)
                        .setDuration(200)
                        .setListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                holder.itemView.setScaleX(1.0F);
                                holder.itemView.setScaleY(1.0F);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                holder.itemView.setScaleX(1.0F);
                                holder.itemView.setScaleY(1.0F);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        })
                        .start();

                // Y is animated by a second call on the same view's animator with the same 200 ms,
                // so both axes grow together.
                holder.itemView.animate()
                        .scaleY(1.0F)
                        .setDuration(200)
                        .start();

                // Flags the item's JSON so later binds of the same item, such as after scrolling
                // back, skip the animation. A missing flag reads as false, so new items animate.
                item.json.put("animated", true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the id is unknown or belongs to an attachment that is not an UploadItem.
     * Otherwise it calls markUploaded with the replacement and null and returns true. The list
     * entry itself is not swapped here.
     */
    public boolean replaceAttachment(long uploadItemId, Attachment replacement) {


        Attachment item = getItemById(uploadItemId);

        if (item != null) {

            if (item instanceof UploadItem) {
                UploadItem uploadItem = (UploadItem) item;
                uploadItem.markUploaded(replacement, null);
                return true;
            }
        }

        return false;
    }

    /**
     * Same lookup as replaceAttachment, but marks the pending upload as failed. Returns false when
     * no UploadItem has that id.
     */
    public boolean setUploadError(long uploadItemId) {

        Attachment item = getItemById(uploadItemId);

        if (item != null) {

            if (item instanceof UploadItem) {
                UploadItem uploadItem = (UploadItem) item;
                uploadItem.markError();
                return true;
            }
        }

        return false;
    }

    /**
     * progress is narrowed to int before it is stored, so only values within int range arrive
     * unchanged.
     */
    public boolean setUploadProgress(long uploadItemId, long progress) {

        Attachment item = getItemById(uploadItemId);

        if (item != null) {

            if (item instanceof UploadItem) {
                UploadItem uploadItem = (UploadItem) item;
                uploadItem.setProgress((int) progress);
                return true;
            }
        }

        return false;
    }

    /**
     * Rebinds every row, because spinner visibility is decided only during bind.
     */
    public void setShowUploadProgress(boolean value) {
        showUploadProgress = value;
        notifyDataSetChanged();
    }

    public void setShowCloseButtons(boolean value) {
        showCloseButtons = value;
    }

    ///////////////////////////////////////////////
    // Holders

    private static class AttachmentHolder extends RecyclerView.ViewHolder {

        /**
         * Views of the thumbnail layout, looked up once per holder so binds don't search the view
         * tree again.
         */
        final ImageView imageView;
        final TextView textView;
        final UploadProgressView uploadProgress;
        final ProgressBar progressBar;
        final View closeView;

        AttachmentHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image);
            textView = itemView.findViewById(R.id.text);
            uploadProgress = itemView.findViewById(R.id.upload_progress);
            progressBar = itemView.findViewById(R.id.progress);
            closeView = itemView.findViewById(R.id.close);

        }
    }

    /**
     * Holder for the badge layout: icon, count badge, extension text and close button, each found
     * once at creation.
     */
    private static class BadgeHolder extends RecyclerView.ViewHolder {

        final ImageView imageView;
        final TextView badgeView;
        final TextView textView;
        final View closeView;

        BadgeHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image);
            badgeView = itemView.findViewById(R.id.badge);
            textView = itemView.findViewById(R.id.text);
            closeView = itemView.findViewById(R.id.close);

        }
    }

}
