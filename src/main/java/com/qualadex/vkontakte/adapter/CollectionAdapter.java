/*
 * Shows collections in a grid in which each cell is as tall as one column is wide, with a picture,
 * a title and a counter of the collection's groups. The counter compares the collection's groups
 * against the ids returned by Settings2.getCollectionIds.
 */
package com.qualadex.vkontakte.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.api.model.Collection;
import com.qualadex.vkontakte.util.ImageTransforms;

import java.util.List;

public class CollectionAdapter extends BaseDataAdapter<Collection> {

    private int columns;

    public CollectionAdapter(int columns) {
        this.columns = columns;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_collection, parent, false);

        // Height is the parent's measured width split across the columns; the integer division
        // runs before the float multiply, so a width of 1000 with 3 columns gives 333. columns
        // must be above zero, and a parent not yet measured gives a height of 0.
        final int width = parent.getMeasuredWidth();
        final int height = (int) (width / columns * 1f);

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;

        return new CollectionHolder(view);
    }

    /**
     * Counts the collection's groups that are missing from the stored id list; an empty list
     * counts every group.
     */
    int countUnselected(Collection item) {
        List<Long> selectedGroupIds = Settings2.getCollectionIds();

        if (selectedGroupIds.isEmpty()) {
            return item.groups.size();
        } else {
            int r = 0;

            for (int i = 0; i < item.groups.size(); i++) {
                if (!selectedGroupIds.contains(item.groups.get(i))) {
                    r++;
                }
            }

            return r;
        }
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, Collection item) {
        final CollectionHolder h = (CollectionHolder) holder;

        // The bar is hidden before each load so a reused row starts without a visible bar;
        // loadImage is then handed the bar.
        h.progress.setVisibility(View.INVISIBLE);

        ImageTransforms.loadImage(h.photo, item.photo, h.progress);
        h.title.setText(item.title);

        final int unselected = countUnselected(item);

        // With 5 groups of which 2 are in the stored list, the counter reads "3 / 5"; when none
        // are in it, the counter reads just "5".
        if (unselected == item.groups.size()) {
            h.counter.setText(Integer.toString(item.groups.size()));
        } else {
            h.counter.setText(Integer.toString(unselected) + " / " + Integer.toString(item.groups.size()));
        }
    }

    private static class CollectionHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final ProgressBar progress;
        final TextView title;
        final TextView counter;

        public CollectionHolder(View itemView) {
            super(itemView);

            photo = (ImageView) itemView.findViewById(R.id.photo);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
            title = (TextView) itemView.findViewById(R.id.title);
            counter = (TextView) itemView.findViewById(R.id.counter);
        }
    }
}
