/*
 * Shows subscription items as a flat list of photo and name rows on item_interesting. bindItem
 * stores the whole item in the row's tag and, for items isSelected reports, shows an accent-tinted
 * select mark in place of the photo.
 */
package com.qualadex.vkontakte.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.model.SubscriptionItem;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ImageTransforms.RoundedCornersTransform;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class InterestingAdapter extends BaseDataAdapter<SubscriptionItem> {

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_interesting, parent, false);
        return new InterestingHolder(v);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, SubscriptionItem item) {
        InterestingHolder h = (InterestingHolder) holder;

        // The item object, not just its id, is stored on the row view, so code holding the view
        // can read the bound item back with getTag.
        h.itemView.setTag(item);

        // Unselected items load their photo with corners rounded by m_size_4 and the downloaded
        // source cached on disk.
        if (isSelected(item.id)) {
            Drawable d = StatusIcons.getTintedIcon(R.drawable.circle_select, ThemeColors.getAccentColor());
            h.photo.setImageDrawable(d);
        } else {
            DrawableTypeRequest req = Glide.with(Program.getAppContext()).load(item.photo100);
            req.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            req.bitmapTransform(new RoundedCornersTransform(Program.getDimensionPixelSize(R.dimen.m_size_4)));
            req.into(h.photo);
        }

        h.name.setText(item.name);
    }

    private static class InterestingHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;

        /**
         * Only the photo and name views are looked up, since these are the only ones bindItem
         * writes.
         */
        public InterestingHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.photo);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }
}
