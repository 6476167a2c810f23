/*
 * Shows each Collection2 as a grid tile with its photo, title and a count of its groups. Each tile
 * is as tall as one column's share of the parent width. The count checks every group id against
 * Settings2.getCollectionIds(). A collection with excluded groups shows "visible / total", and one
 * with none excluded shows only the total. DataAdapter drives the flow: createContentHolder builds
 * each tile and bindContent fills it.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.Settings2;
import app.ui.ImageHelper;
import app.vk.model.Collection2;

import com.qualadex.vkontakte.R;

import java.util.List;

public class CollectionAdapter extends DataAdapter<Collection2> {
    /**
     * Number of grid columns that split the parent's measured width. It must be nonzero, or the
     * division in createContentHolder throws.
     */
    private int columns;

    public CollectionAdapter(int gridColumns) {
        columns = gridColumns;
    }

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_collection, parent, false);
        // Makes square tiles. A 1080 px wide parent with 3 columns gives size 360, so the height
        // becomes 360 px. A parent that is not yet measured has width 0 and so gives a zero-height
        // tile.
        int size = parent.getMeasuredWidth() / columns;
        view.getLayoutParams().height = (int) (size * 1.0f);
        return new CollectionHolder(view);
    }

    /**
     * Counts the group ids that are absent from the disabled list. Each contains call scans that
     * list, so the cost grows with both sizes. Duplicate ids in groupIds are each counted.
     */
    int countVisible(Collection2 collection) {
        List<Long> disabled = Settings2.getCollectionIds();
        if (disabled.isEmpty()) {
            return collection.groupIds.size();
        } else {
            int count = 0;
            for (int i = 0; i < collection.groupIds.size(); i++) {
                if (!disabled.contains(collection.groupIds.get(i))) {
                    ++count;
                }
            }
            return count;
        }
    }

    @Override
    public void bindContent(RecyclerView.ViewHolder item, Collection2 collection) {
        CollectionHolder holder = (CollectionHolder)item;
        // The progress bar is reset to hidden before the image load, which is given the same bar.
        holder.progress.setVisibility(View.INVISIBLE);
        ImageHelper.loadImageInto(
                holder.photo,
                collection.photo,
                holder.progress);
        holder.title.setText(collection.title);
        int visible = countVisible(collection);
        // Example: 5 groups with 2 disabled shows "3 / 5"; with none disabled it shows "5".
        if (visible == collection.groupIds.size()) {
            holder.counter.setText(Integer.toString(collection.groupIds.size()));
        } else {
            String str = Integer.toString(visible)
                    + " / "
                    + Integer.toString(collection.groupIds.size());
            holder.counter.setText(str);
        }
    }

    private static class CollectionHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final ProgressBar progress;
        final TextView title;
        final TextView counter;

        public CollectionHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.photo);
            progress = view.findViewById(R.id.progress);
            title = view.findViewById(R.id.title);
            counter = view.findViewById(R.id.counter);
        }
    }
}
