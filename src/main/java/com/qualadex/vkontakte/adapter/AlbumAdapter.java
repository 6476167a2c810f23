/*
 * Binds album models into grid cells that are three quarters as tall as one column is wide.
 * createItemViewHolder sizes each inflated cell from the parent's measured width. bindItem fills
 * the cell with a cover image, the title, a photo count and a lock marker.
 */
package com.qualadex.vkontakte.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.model.Album;
import com.qualadex.vkontakte.util.ImageTransforms;

public class AlbumAdapter extends BaseDataAdapter<Album> {
    /**
     * Divisor of the parent's width when cells are sized, so it must be nonzero.
     */
    private int columns;

    public AlbumAdapter(int columns) {
        this.columns = columns;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_album, parent, false);
        int width = parent.getMeasuredWidth() / columns;
        v.getLayoutParams().height = (int) (width * 0.75f);
        return new AlbumHolder(v);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, Album item) {
        Album album = (Album)item;
        // The cell's view carries its album as a tag, so code holding only the view can read back
        // the bound model.
        holder.itemView.setTag(album);
        AlbumHolder ah = (AlbumHolder)holder;
        // The cover URL is requested for 240 dp converted to pixels, rather than for the measured
        // cell width.
        int size = Program.dpToPx(240);
        ImageTransforms.loadImage(ah.photo, album.getSizeUrl(size), ah.progress);
        ah.title.setText(album.title);
        // Produces the count followed by the localized word, for example "12 photos".
        ah.counter.setText(Integer.toString(album.size) + " " +
                Program.getAppContext().getString(R.string.counter_title_photos));
        // albums not visible to everyone get a lock icon
        boolean isPrivate = !TextUtils.isEmpty(album.privacyView) && !album.privacyView.contains("all");
        // INVISIBLE rather than GONE keeps the icon's space in the layout, so cells stay aligned.
        ah.lock.setVisibility(isPrivate ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Looks up each child view once per inflated cell so that rebinding a recycled cell does not
     * search the tree again.
     */
    private static class AlbumHolder extends RecyclerView.ViewHolder {
        final ImageView photo, lock;
        final TextView title, counter;
        final ProgressBar progress;

        public AlbumHolder(View itemView) {
            super(itemView);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
            photo = (ImageView) itemView.findViewById(R.id.photo);
            title = (TextView) itemView.findViewById(R.id.title);
            counter = (TextView) itemView.findViewById(R.id.counter);
            lock = (ImageView)itemView.findViewById(R.id.lock);
        }
    }
}
