/*
 * Fills a navigation list from a list of items, in which a null entry is drawn as a separator row.
 * The header machinery in HeaderAdapter may add a header row at position 0, so item indices are
 * shifted by one whenever hasHeader() is true. Badge counts live on the items themselves;
 * setCounter changes them and refreshes only the rows whose value actually changed.
 */
package com.qualadex.vkontakte.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.List;

public class NavigationAdapter extends HeaderAdapter {
    /**
     * Null entries stand for separators; the whole list is null until setMenuItems is called.
     */
    private List<NavigationItem> items;

    @Override
    public int countItems() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        // The position is used directly as an index into items, and separator entries bind
        // nothing.
        NavigationItem item = getMenuItem(position);
        if (item == null)
            return;

        ItemViewHolder mHolder = (ItemViewHolder) holder;
        // Icons are tinted with the theme's secondary text colour on every bind.
        mHolder.icon.setImageDrawable(StatusIcons.getTintedIcon(item.iconRes, ThemeColors.resolveColor(android.R.attr.textColorSecondary)));
        mHolder.title.setText(item.label);
        // Only a positive count shows a badge, filled with the accent colour and carrying text in
        // the theme background colour.
        if (item.badgeCount > 0) {
            Context ctx = Program.getAppContext();
            // The badge background is built from the resource's constant state as a new drawable
            // object, and the accent filter is then set on that object.
            Drawable back = ctx.getResources().getDrawable(R.drawable.badge_fill).getConstantState().newDrawable();
            back.setColorFilter(new PorterDuffColorFilter(ThemeColors.getAccentColor(), PorterDuff.Mode.SRC_IN));
            mHolder.counter.setBackground(back);
            mHolder.counter.setText(Utils.formatCount(item.badgeCount));
            mHolder.counter.setTextColor(ThemeHelper.getThemeBackgroundColor());
            mHolder.counter.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the counter's space, so rows with and without a badge line up.
            mHolder.counter.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // 0 is a regular item; anything else is a separator
        if (viewType == 0)
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_navigation_item, parent, false));
        else
            return new SeparatorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_navigation_separator, parent, false));
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView counter;

        public ItemViewHolder(View v) {
            super(v);

            icon = (ImageView) v.findViewById(R.id.icon);
            title = (TextView) v.findViewById(R.id.title);
            counter = (TextView) v.findViewById(R.id.counter);
        }
    }

    private static class SeparatorViewHolder extends RecyclerView.ViewHolder {
        public SeparatorViewHolder(View v) {
            super(v);
        }
    }

    public NavigationItem getMenuItem(int position) {
        // Returns null before any items are set; otherwise a null result means the entry is a
        // separator.
        return items == null ? null : items.get(position);
    }

    public void setMenuItems(List<NavigationItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setCounter(Navigator.Screen section, int count) {
        // Expects items to be set already; every non-separator entry for the section whose count
        // differs is updated, so duplicate sections all change.
        for (int i = 0; i < items.size(); i++) {
            NavigationItem item = items.get(i);
            if (item != null && item.section == section && item.badgeCount != count) {
                item.badgeCount = count;
                // Item index 3 becomes row 4 when a header is shown.
                notifyItemChanged(hasHeader() ? i + 1 : i);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // 1 is the header type; a null item is a separator (2), others are regular items (0)
        int headerViewType = super.getItemViewType(position);
        if (headerViewType == 1)
            return headerViewType;

        // The header offset has to be removed before indexing items, just as in setCounter.
        NavigationItem item = items.get(hasHeader() ? position - 1 : position);

        if (item == null)
            return 2;

        return 0;
    }

    /**
     * One navigation entry: the screen it opens, its icon resource, its label and a mutable badge
     * count.
     */
    public static class NavigationItem {
        public Navigator.Screen section;
        public int iconRes;
        /**
         * Passed to TextView.setText as an int, so it is treated as a string resource id.
         */
        public int label;
        public int badgeCount;

        public NavigationItem(Navigator.Screen section, int icon, int label) {
            this.section = section;
            this.iconRes = icon;
            this.label = label;
            // Starts at zero, so a new item shows no badge until setCounter gives it a positive
            // value.
            this.badgeCount = 0;
        }
    }
}
