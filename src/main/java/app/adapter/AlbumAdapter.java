/*
 * Lays out a grid of album cards, each 75% as tall as its column is wide. Each card shows the
 * cover, title and photo count, plus a lock icon when viewing is restricted.
 */
package app.adapter;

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
import app.ui.ImageHelper;
import app.vk.model.Album;

public class AlbumAdapter extends DataAdapter<Album> {

    /**
     * Must be nonzero: it divides the parent width when each card is created.
     */
    private int columns;

    public AlbumAdapter(int columns) {
        this.columns = columns;
    }

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);

        // Устанавливаем высоту, равную 75% ширины
        int width = parent.getMeasuredWidth();
        int size = width / columns;
        // For example, a 1080 px parent with 2 columns gives 540 px cells, 405 px tall; the parent
        // must already be measured.
        view.getLayoutParams().height = (int) (size * 0.75f);

        return new AlbumHolder(view);
    }

    @Override
    public void bindContent(RecyclerView.ViewHolder holder, Album album) {
        AlbumHolder albumHolder = (AlbumHolder) holder;
        albumHolder.itemView.setTag(album);

        // The cover source is chosen for a 240 dp size, converted to pixels for this screen.
        int thumbSize = Program.dpToPx(240);

        String url = album.getSrc(thumbSize);
        ImageHelper.loadImageInto(albumHolder.coverView, url, albumHolder.progressBar);

        albumHolder.titleView.setText(album.title);

        // The number comes first, then the localized word for photos.
        String countText = Integer.toString(album.size) + " " + Program.getAppContext().getString(R.string.counter_title_photos);
        albumHolder.countView.setText(countText);

        // Treated as private when a privacy value exists and does not contain "all"; a null or
        // empty value counts as public and hides the lock.
        boolean isPrivate = !TextUtils.isEmpty(album.privacyView) && !album.privacyView.contains("all");
        albumHolder.lockView.setVisibility(isPrivate? View.VISIBLE : View.INVISIBLE);
    }

    private static class AlbumHolder extends RecyclerView.ViewHolder {

        final ProgressBar progressBar;
        final ImageView coverView;
        final TextView titleView;
        final TextView countView;
        final ImageView lockView;

        public AlbumHolder(View view) {
            super(view);

            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            coverView = (ImageView) view.findViewById(R.id.photo);
            titleView = (TextView) view.findViewById(R.id.title);
            countView = (TextView) view.findViewById(R.id.counter);
            lockView = (ImageView) view.findViewById(R.id.lock);
        }
    }
}
