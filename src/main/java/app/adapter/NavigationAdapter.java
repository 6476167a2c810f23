/*
 * Fills a navigation list from NavigationItem entries, placed after the optional header that the
 * HeaderAdapter base manages. A null entry in the list is drawn as a separator row, and other
 * entries show a tinted icon, a title and an optional count badge. updateCounter changes a count
 * in place and redraws only the rows whose value changed, shifting positions by one when a header
 * is present.
 */
package app.adapter;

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

import java.util.List;

import app.ui.DrawableCache;
import app.ui.Navigator;
import app.ui.ThemeColors;
import app.ui.ThemeUtils;
import utils.CounterFormatter;

public class NavigationAdapter extends HeaderAdapter {

    private List<NavigationItem> items;

    @Override
    public void bindContent(RecyclerView.ViewHolder holder, int position) {
        // Separator rows have a null item, so they bind nothing.
        NavigationItem item = getItem(position);
        if (item == null) {
            return;
        }

        NavigationHolder navigationHolder = (NavigationHolder) holder;
        navigationHolder.icon.setImageDrawable(DrawableCache.getTintedDrawable(
                item.iconRes,
                ThemeColors.resolveColor(android.R.attr.textColorSecondary)));
        navigationHolder.title.setText(item.titleRes);

        // Zero or negative counts hide the badge with INVISIBLE, which keeps its space so titles
        // stay aligned.
        if (item.counter > 0) {
            // A new drawable made from the constant state keeps the accent filter from spreading
            // to other users of badge_fill.
            Drawable drawable = Program.getAppContext().getResources().getDrawable(R.drawable.badge_fill).getConstantState().newDrawable();
            drawable.setColorFilter(new PorterDuffColorFilter(ThemeColors.accentColor(), PorterDuff.Mode.SRC_IN));
            navigationHolder.counter.setBackground(drawable);
            navigationHolder.counter.setText(CounterFormatter.format(item.counter));
            navigationHolder.counter.setTextColor(ThemeUtils.getPrimaryTextColor());
            navigationHolder.counter.setVisibility(View.VISIBLE);
        } else {
            navigationHolder.counter.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent,
                                                       int viewType) {
        // Type 0 is a normal item; the separator type 2 from getItemViewType, or any other type
        // that reaches here, gets the separator layout.
        if (viewType == 0) {
            return new NavigationHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_navigation_item, parent, false));
        }
        return new SeparatorHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_navigation_separator, parent, false));
    }

    @Override
    public int contentCount() {
        return items == null ? 0 : items.size();
    }

    public NavigationItem getItem(int position) {
        return items == null ? null : items.get(position);
    }

    /**
     * Keeps the given list by reference and redraws every row.
     */
    public void setItems(List<NavigationItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Expects setItems to have been called. Every item with the given destination is updated, and
     * unchanged counts are skipped to avoid needless redraws; item i sits at adapter position i +
     * 1 when a header comes first.
     */
    public void updateCounter(Navigator.Screen destination, int counter) {
        for (int i = 0; i < items.size(); i++) {
            NavigationItem navigationItem = items.get(i);
            if (navigationItem == null) continue;
            if (navigationItem.destination != destination) continue;
            if (navigationItem.counter == counter) continue;

            navigationItem.counter = counter;
            notifyItemChanged(hasHeader() ? i + 1 : i);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A base type of 1 is returned unchanged; any other position is mapped back to a list
        // index by removing the header offset.
        int viewType = super.getItemViewType(position);
        if (viewType == 1) return viewType;
        NavigationItem navigationItem = items.get(hasHeader() ? position - 1 : position);
        // a null entry is drawn as a separator
        if (navigationItem == null) return 2;
        return 0;
    }


    private static class NavigationHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView counter;


        public NavigationHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            counter = itemView.findViewById(R.id.counter);
        }
    }

    private static class SeparatorHolder extends RecyclerView.ViewHolder {
        public SeparatorHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Mutable holder for one navigation row; the count starts at 0, so no badge shows until
     * updateCounter sets a positive value.
     */
    public static class NavigationItem {
        public Navigator.Screen destination;
        public int iconRes;
        public int titleRes;
        public int counter;

        public NavigationItem(Navigator.Screen destination,
                              int iconRes,
                              int titleRes) {
            this.destination = destination;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.counter = 0;
        }
    }
}
