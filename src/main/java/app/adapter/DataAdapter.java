/*
 * Keeps a list of API objects for a RecyclerView and maps between item indexes and adapter
 * positions when an optional header row and footer row are present. Subclasses supply content
 * holders and binding. This class owns the items, the selected ids and positionById, and every
 * insert, remove or replace updates positionById alongside the list before sending the matching
 * change notice. Adapter position equals item index plus one while a header view is set, and the
 * footer, when set, is always the last position. Header and footer are plain views wrapped in
 * spacer holders and are never bound.
 */
package app.adapter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.CounterFormatter;
import app.vk.model.ApiObject;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class DataAdapter<T extends ApiObject> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so the last recorded footer height is shared by every adapter instance and outlives
     * any single adapter.
     */
    private static int cachedFooterHeight = 0;
    private View footerView;
    private View headerView;
    private List<T> items = new ArrayList<>();
    private List<Long> selectedIds = new ArrayList<>();
    /**
     * Fed each item's id together with its index in items, and lookups by id read the index back
     * from it. It must be rewritten whenever indexes shift.
     */
    private k.d_2<Integer> positionById = new k.d_2<>();

    /**
     * View type -1 wraps the header view and -2 the footer view in a spacer holder. Any other type
     * goes to the subclass.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == -1)
            return new DataAdapter.SpacerHolder(headerView);
        else if (viewType == -2) {
            return new DataAdapter.SpacerHolder(footerView);
        }
        return createContentHolder(parent, viewType);
    }

    /**
     * Turns an item index into an adapter position. With a header, index 0 becomes position 1.
     */
    protected final int withHeaderOffset(int position) {
        return hasHeader() ? position + 1 : position;
    }

    /**
     * The size before adding is the new item's index, so only that one entry needs registering.
     */
    public final void addItem(T item) {
        int index = items.size();
        items.add(item);
        positionById.m(itemIdOf(item), index);
        notifyItemInserted(withHeaderOffset(index));
    }

    /**
     * Inserting at 0 shifts every index up by one, so positionById is emptied and rebuilt for the
     * whole list. With 3 items, the old index 2 becomes 3.
     */
    public final void prependItem(T item) {
        items.add(0, item);
        positionById.b();
        for (int i = 0; i < items.size(); i++) {
            positionById.m(itemIdOf(items.get(i)), i);
        }
        notifyItemInserted(withHeaderOffset(0));
    }

    /**
     * Sets a blank footer as tall as the bottom bar plus twice 2 dp. For example, a 112 px bar
     * with 2 dp equal to 4 px gives 120 px.
     */
    public final void addBottomSpacer() {
        View space = new FrameLayout(Program.getAppContext());

        int dimen = Program.getPixelDimen(R.dimen.m_bottom_bar_height);
        dimen += 2 * Program.dpToPx(2.0F);

        space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dimen));
        setFooterView(space);
    }

    /**
     * Null or empty input is ignored. Otherwise only the appended tail, from the old size onward,
     * is registered and announced as one range insert.
     */
    public final void addItems(List<T> items) {
        if (items != null && !items.isEmpty()) {
            int offset = this.items.size();
            this.items.addAll(items);
            for (int i = offset; i < this.items.size(); i++) {
                positionById.m(itemIdOf(this.items.get(i)), i);
            }
            notifyItemRangeInserted(withHeaderOffset(offset), items.size());
        }
    }

    /**
     * Replaces the header with an empty padding view and sizes it once the real header has laid
     * out. Its height is the header's measured height plus the footer's, so 120 px and 48 px give
     * 168 px, and the refresh indicator's end offset is set to the same value. Weak references let
     * the listener run without keeping the views or the refresh layout alive.
     */
    public final void adjustListPadding(View header, View footer, SwipeRefreshLayout swipeRefreshLayout) {
        View headerPadding = new FrameLayout(Program.getAppContext());
        headerPadding.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setHeaderView(headerPadding);

        WeakReference<View> headerRef = new WeakReference<>(header);
        WeakReference<View> footerRef = new WeakReference<>(footer);
        WeakReference<SwipeRefreshLayout> refreshRef = new WeakReference<>(swipeRefreshLayout);

        header.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int headerHeight = 0;

                View measuredHeader = headerRef.get();
                if (measuredHeader != null) {
                    // The listener removes itself on the first layout pass where the header still
                    // exists, so the padding is measured once.
                    measuredHeader.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    headerHeight += measuredHeader.getMeasuredHeight();
                }

                View measuredFooter = footerRef.get();
                if (measuredFooter != null) {

                    // The footer height is cached only when the footer already has a nonzero
                    // height. Before the footer has laid out, the earlier value is kept.
                    if (measuredFooter.getHeight() != 0)
                        cachedFooterHeight = measuredFooter.getMeasuredHeight();

                    headerHeight += measuredFooter.getMeasuredHeight();
                }

                View padding = getHeaderView();
                if (padding != null) {
                    // The padding view was given LayoutParams above, so only the height is changed
                    // here.
                    ViewGroup.LayoutParams params = padding.getLayoutParams();
                    params.height = headerHeight;
                    padding.setLayoutParams(params);
                }

                SwipeRefreshLayout refreshLayout = refreshRef.get();
                if (refreshLayout != null) {
                    // move the refresh indicator below the header
                    refreshLayout.setProgressViewOffset(false, 0, headerHeight);
                }

            }
        });
    }

    /**
     * Returns null when positionById gives no index for the id, otherwise the item at that index.
     */
    public final T getItemById(long id) {
        Integer index = positionById.e(id);
        if (index == null)
            return null;
        return items.get(index);
    }

    /**
     * intValue makes List.remove take an index instead of searching for the Integer as an object,
     * while the selected id is removed by value through Long.valueOf. Entries from the removed
     * index onward are rewritten because those items each moved down by one.
     */
    public final boolean removeItem(long id) {
        Integer index = positionById.e(id);
        if (index == null)
            return false;

        items.remove(index.intValue());
        selectedIds.remove(Long.valueOf(id));
        positionById.n(id);
        for (int i = index; i < items.size(); i++) {
            positionById.m(itemIdOf(items.get(i)), i);
        }
        notifyItemRemoved(withHeaderOffset(index));
        return true;
    }

    /**
     * The replacement may carry a different id, so the old id's entry is dropped and the new id is
     * registered at the same index. Returns false when the old id is unknown.
     */
    public final boolean replaceItem(long id, T item) {
        Integer index = positionById.e(id);
        if (index == null) {
            return false;
        }
        items.set(index, item);
        positionById.n(id);
        positionById.m(itemIdOf(item), index);
        notifyItemChanged(withHeaderOffset(index));
        return true;
    }

    /**
     * Restores the selected ids that saveState wrote under the same key. A null bundle changes
     * nothing.
     */
    public void restoreState(Bundle bundle) {
        if (bundle != null) {
            selectedIds = CounterFormatter.toLongList(bundle.getLongArray("VkDataAdapter_selected"));
            notifyDataSetChanged();
        }
    }

    public void saveState(Bundle bundle) {
        if (bundle != null) {
            bundle.putLongArray("VkDataAdapter_selected", CounterFormatter.toLongArray(selectedIds));
        }
    }

    /**
     * Counts items plus one for each spacer row, so 10 items with a header and footer give 12.
     */
    @Override
    public int getItemCount() {
        int n = itemCount();
        if (hasHeader()) {
            n++;
        }
        if (hasFooter()) {
            n++;
        }
        return n;
    }

    public final void clearItems() {
        positionById.b();
        items.clear();
        notifyDataSetChanged();
    }

    public final void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public abstract RecyclerView.ViewHolder createContentHolder(ViewGroup viewGroup, int viewType);

    public abstract void bindContent(RecyclerView.ViewHolder holder, T item);

    /**
     * Position 0 is the header type -1 when a header exists, and the last position is the footer
     * type -2 when a footer exists. Everything else is 0, which subclasses may refine for content
     * rows.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0 && hasHeader()) {
            return -1;
        }
        if (!hasFooter() || position != getItemCount() - 1) {
            return 0;
        }
        return -2;
    }

    public final int getCachedFooterHeight() {
        return cachedFooterHeight;
    }

    /**
     * Returns the backing list itself, unlike getSelectedIds, which returns a copy.
     */
    public final List<T> getItems() {
        return items;
    }

    public final int itemCount() {
        return items.size();
    }

    public final View getHeaderView() {
        return headerView;
    }

    /**
     * Default id used to register items in positionById. Subclasses can override it.
     */
    public long itemIdOf(T item) {
        return item.id;
    }

    /**
     * Takes an adapter position, not an item index, and removes the header row from it first.
     */
    public final T getItem(int position) {
        return items.get(toDataPosition(position));
    }

    public final List<Long> getSelectedIds() {
        return new ArrayList<>(selectedIds);
    }

    public final boolean hasFooter() {
        return footerView != null;
    }

    public final boolean hasHeader() {
        return headerView != null;
    }

    public final boolean hasSelection() {
        return !selectedIds.isEmpty();
    }

    public final boolean isSelected(long id) {
        return selectedIds.contains(id);
    }

    public final int selectedCount() {
        return selectedIds.size();
    }

    /**
     * With a header, adapter position 5 is item index 4.
     */
    public final int toDataPosition(int position) {
        return hasHeader() ? position - 1 : position;
    }

    /**
     * Selects every item by its id field and rebinds all rows.
     */
    public final void selectAll() {
        selectedIds.clear();
        for (T item : items) {
            selectedIds.add(item.id);
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps the given list itself instead of a copy and indexes it from scratch. Null empties the
     * current list instead.
     */
    public final void setItems(List<T> items) {
        positionById.b();
        if (items != null) {
            this.items = items;
            for (int i = 0; i < this.items.size(); i++) {
                positionById.m(itemIdOf(this.items.get(i)), i);
            }
        } else {
            this.items.clear();
        }
        notifyDataSetChanged();
    }

    public final void setFooterView(View view) {
        footerView = view;
        notifyDataSetChanged();
    }

    public final void setHeaderView(View view) {
        headerView = view;
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list as the selection without copying it.
     */
    public final void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    /**
     * Flips one id's selection and rebinds only its row, and only when positionById has an index
     * for it. The removal goes through Long.valueOf so it removes by value.
     */
    public final void toggleSelection(long id) {
        if (selectedIds.contains(id)) {
            selectedIds.remove(Long.valueOf(id));
        } else {
            selectedIds.add(id);
        }

        Integer index = positionById.e(id);
        if (index != null) {
            notifyItemChanged(withHeaderOffset(index));
        }
    }

    /**
     * Swaps an item in place when its id is already present. The id stays the same, so
     * positionById needs no change. Returns false when the id is unknown.
     */
    public final boolean updateItem(T item) {
        Integer index = positionById.e(itemIdOf(item));
        if (index != null) {
            items.set(index, item);
            notifyItemChanged(withHeaderOffset(index));

            return true;
        }
        return false;
    }

    /**
     * Spacer rows are skipped, and only content rows are passed to bindContent with their item.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != -1 && getItemViewType(position) != -2) {
            bindContent(holder, getItem(position));
        }
    }

    @Override
    public final long getItemId(int position) {
        return getItem(position).id;
    }

    /**
     * Drops the header and footer views on detach so the adapter no longer holds them. Afterwards
     * hasHeader and hasFooter are false, and positions map straight to indexes.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        footerView = null;
        headerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Takes an adapter position and toggles the id of the item found there.
     */
    public final void toggleSelectionAt(int position) {
        toggleSelection(getItemId(position));
    }

    /**
     * Holds a header or footer view and is never bound.
     */
    private static class SpacerHolder extends RecyclerView.ViewHolder {

        public SpacerHolder(View frameLayout) {
            super(frameLayout);
        }
    }

}
