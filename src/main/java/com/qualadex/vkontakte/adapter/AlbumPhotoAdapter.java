/*
 * Shows a square grid that mixes finished photos with uploads still in flight, keyed by attachment
 * id. bindItem draws a tinted selection ring for ids reported by isSelected. It loads a photo at
 * the configured quality, or hands the upload view to an UploadItem and previews its local uri.
 * finishUpload, failUpload and updateUploadProgress look up an item by id and report through their
 * return value whether it was an UploadItem. An upload found already finished or failed at bind
 * time is routed through the same two methods.
 */
package com.qualadex.vkontakte.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.UploadItem;
import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.ui.UploadProgressView;
import com.qualadex.vkontakte.util.ImageTransforms;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;

public class AlbumPhotoAdapter extends BaseDataAdapter<Attachment> {
    private int columns;

    public AlbumPhotoAdapter(int columns) {
        this.columns = columns;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_album_photo, parent, false);
        int width = parent.getMeasuredWidth() / columns;
        // Cells are square: a 1080 px parent with 4 columns gives 270 by 270.
        v.getLayoutParams().height = (int) (width * 1.0f);
        return new PhotoHolder(v);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, Attachment item) {
        PhotoHolder dh = (PhotoHolder)holder;

        Program.dpToPx(128.0f);
        // The spinner is hidden first because a recycled holder may still show it from its
        // previous item.
        dh.progress.setVisibility(View.INVISIBLE);
        if (isSelected(item.id)) {
            // The selection ring is tinted with the theme's primary color on each bind.
            Drawable selectionOverlay = StatusIcons.getTintedIcon(R.drawable.circle_select, ThemeColors.getPrimaryColor());
            dh.select.setImageDrawable(selectionOverlay);
            dh.select.setVisibility(View.VISIBLE);
        } else {
            dh.select.setVisibility(View.INVISIBLE);
        }
        if (item instanceof Photo) {
            Photo photo = (Photo) item;
            dh.itemView.setTag(photo);
            ImageTransforms.loadImage(dh.photo, photo.getUrlForSize(Settings2.getPhotoQuality()), dh.progress);
            // Hidden because this holder may have been used for an upload before.
            dh.uploadProgress.setVisibility(View.INVISIBLE);
        } else if(item instanceof UploadItem) {
            dh.progress.setVisibility(View.INVISIBLE);
            dh.uploadProgress.setVisibility(View.VISIBLE);
            final UploadItem uploadItem = (UploadItem) item;
            // The upload item receives this cell's progress view.
            uploadItem.bindView(dh.uploadProgress);
            // Until the upload finishes, the preview comes from the local uri, not from a server
            // URL.
            dh.photo.setImageURI(uploadItem.uri);
            if(uploadItem.state == UploadItem.UploadState.Uploading) {
                // the spinner is only shown until the first progress report arrives
                if(uploadItem.progress == 0)
                    dh.progress.setVisibility(View.VISIBLE);
            } else if(uploadItem.state == UploadItem.UploadState.Uploaded) {
                // An upload that completed while off screen is finished when it is bound, which
                // hands its replacement to the UploadItem.
                finishUpload(uploadItem.id, uploadItem.replacement);
            } else if(uploadItem.state == UploadItem.UploadState.Error) {
                failUpload(uploadItem.id);
            }
        }
    }

    /**
     * Returns false when the id is unknown or belongs to a plain Photo. The swap to the
     * replacement happens only when the UploadItem runs the Runnable it was given, at which point
     * replaceItemById puts the replacement under the same id.
     */
    public boolean finishUpload(final long id, final Attachment replacement) {
        Attachment item = findItemById(id);
        if(item != null && item instanceof UploadItem) {
            ((UploadItem) item)
                    .onUploaded(replacement, new Runnable() { @Override public void run() { replaceItemById(id, replacement); } });
            return true;
        }
        return false;
    }

    /**
     * Marks the upload with that id as failed; it returns false for unknown ids and for ids of
     * non-upload items.
     */
    public boolean failUpload(long id) {
        Attachment item = findItemById(id);
        if(item != null && item instanceof UploadItem) {
            ((UploadItem)item).onError();
            return true;
        }
        return false;
    }

    /**
     * The progress value is narrowed to int by a cast, so values beyond int range wrap.
     */
    public boolean updateUploadProgress(long id, long progress) {
        Attachment item = findItemById(id);
        if(item != null && item instanceof UploadItem) {
            ((UploadItem)item).setProgress((int)progress);
            return true;
        }
        return false;
    }

    /**
     * Holds the image, selection ring, upload progress and spinner views of one cell.
     */
    private static class PhotoHolder extends RecyclerView.ViewHolder {
        final ImageView photo, select;
        final UploadProgressView uploadProgress;
        final ProgressBar progress;

        PhotoHolder(View itemView) {
            super(itemView);

            photo = (ImageView) itemView.findViewById(R.id.photo);
            select = (ImageView) itemView.findViewById(R.id.select);
            uploadProgress = (UploadProgressView) itemView.findViewById(R.id.upload_progress);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
        }
    }
}
