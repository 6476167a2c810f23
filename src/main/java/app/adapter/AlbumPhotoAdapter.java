/*
 * Shows an album as a grid of square cells, and pending uploads sit in the same list as photos
 * already on the server. bindContent draws a Photo from its URL, or an UploadItem from its local
 * file with an attached upload progress view. Upload events reach the adapter through
 * setUploadedPhoto, markUploadFailed and updateUploadProgress. Each one looks up an item by its
 * local id and returns false unless that item is still an UploadItem. A finished upload is
 * replaced by its server object through replaceItem, once markUploaded calls back.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import app.resources.Settings2;
import app.resources.UploadItem;
import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.ThemeColors;
import app.vk.model.Attachment;
import app.vk.model.Photo;
import com.qualadex.vkontakte.ui.UploadProgressView;

public class AlbumPhotoAdapter extends DataAdapter<Attachment> {

    /**
     * Must be nonzero: it divides the parent width when each cell is created.
     */
    private int columns;

    public AlbumPhotoAdapter(int columns) {
        this.columns = columns;
    }

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_photo, parent, false);

        // Устанавливаем высоту, равную ширине
        int width = parent.getMeasuredWidth();
        // Integer division; for example a 1080 px parent with 3 columns gives 360 px, and the
        // ratio of 1 makes the cell 360 px tall. The parent must already be measured or the height
        // comes out 0.
        int size = width / columns;
        float ratio = 1.0f;
        int height = (int) (size * ratio);
        view.getLayoutParams().height = height;

        return new PhotoHolder(view);
    }

    @Override
    public void bindContent(RecyclerView.ViewHolder holder, Attachment object) {
        PhotoHolder photoHolder = (PhotoHolder) holder;

        int thumbSize = Program.dpToPx(128);

        // Reset first because holders are recycled between photos and uploads.
        photoHolder.progressView.setVisibility(View.INVISIBLE);

        // Selected items show a check mark tinted with the primary colour; all others hide it.
        if(isSelected(object.id)){
            photoHolder.selectView.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.ic_check_circle_24dp, ThemeColors.primaryColor()));
            photoHolder.selectView.setVisibility(View.VISIBLE);
        } else {
            photoHolder.selectView.setVisibility(View.INVISIBLE);
        }



        if (object instanceof Photo){
            Photo photo = (Photo)object;
            // The Photo in the tag lets click handling reach the bound object from the cell view.
            photoHolder.itemView.setTag(photo);

            // Loaded at the grid quality setting, not the best quality that the full-screen pager
            // uses.
            String url = photo.getUrlForSizeType(Settings2.getPhotoQuality());
            ImageHelper.loadImageInto(photoHolder.photoView, url, photoHolder.progressView);
            photoHolder.uploadProgressView.setVisibility(View.INVISIBLE);

        } else if (object instanceof UploadItem){
            photoHolder.progressView.setVisibility(View.INVISIBLE);
            photoHolder.uploadProgressView.setVisibility(View.VISIBLE);

            UploadItem item = (UploadItem)object;
            // Attaching the cell's progress view lets later setProgress calls draw into this cell
            // directly.
            item.attachProgressView(photoHolder.uploadProgressView);

            // Прямо из локального файла
            photoHolder.photoView.setImageURI(item.fileUri);

            if (item.state == UploadItem.UploadState.Uploading){
                // The spinner appears only before the first progress report; after that the upload
                // view alone shows progress.
                if (item.progress == 0){
                    photoHolder.progressView.setVisibility(View.VISIBLE);
                }

            } else if (item.state == UploadItem.UploadState.Uploaded){
                // Binding an already-finished upload triggers its swap for the server object.
                setUploadedPhoto(item.id, item.replacement);

            } else if (item.state == UploadItem.UploadState.Error){
                markUploadFailed(item.id);
            }
        }
    }

    /**
     * Заменяет фото с локальным идентификатором новым.
     * @param uploadId локальный идентификатор
     * @param photo фото
     * @return true в случае успеха
     */
    public boolean setUploadedPhoto(long uploadId, Attachment photo){
        Attachment object = getItemById(uploadId);
        if (object == null || !(object instanceof UploadItem))
            return false;

        ((UploadItem)object).markUploaded(photo, new Runnable() {
            @Override
            public void run() {
                replaceItem(uploadId, photo);
            }
        });

        return true;
    }

    /**
     * Отмечает, что этот объект загрузился с ошибкой
     * @param uploadId локальный идентификатор
     * @return true в случае успеха
     */
    public boolean markUploadFailed(long uploadId){
        Attachment object = getItemById(uploadId);
        if (object == null || !(object instanceof UploadItem))
            return false;

        ((UploadItem)object).markError();
        return true;
    }

    /**
     * The long progress is cast to int before it is passed on.
     */
    public boolean updateUploadProgress(long uploadId, long progress){
        Attachment object = getItemById(uploadId);
        if (object == null || !(object instanceof UploadItem))
            return false;

        ((UploadItem)object).setProgress((int) progress);
        return true;
    }

    private static class PhotoHolder extends RecyclerView.ViewHolder {
        final ImageView photoView;
        final ImageView selectView;
        final UploadProgressView uploadProgressView;
        final ProgressBar progressView;

        PhotoHolder(View view) {
            super(view);
            // The casts rely on the ids in item_album_photo having these widget types.
            photoView = (ImageView) view.findViewById(R.id.photo);
            selectView = (ImageView) view.findViewById(R.id.select);
            uploadProgressView = (UploadProgressView) view.findViewById(R.id.upload_progress);
            progressView = (ProgressBar) view.findViewById(R.id.progress);
        }
    }
}
