/*
 * Base RecyclerView adapter that keeps a list of API objects, an optional header row and footer
 * row, and a list of selected ids. positionIndex maps each item's key to its list index, so
 * lookup, replacement and removal by id avoid scanning the list. When a header is present, adapter
 * positions are one more than list positions; toAdapterPosition and toItemPosition convert between
 * the two for notify calls and lookups. Subclasses only create and bind item rows; header and
 * footer rows are wrapped in placeholder holders and never bound.
 */
package com.qualadex.vkontakte.adapter;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.api.model.ApiObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataAdapter<T extends ApiObject> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static, so the last measured bottom-view height is shared by every instance of every
     * subclass.
     */
    private static int headerHeight;
    private View header;
    private View footer;
    /**
     * May be the very list passed to setItems, and getItems returns it directly.
     */
    private List<T> items = new ArrayList<>();
    /**
     * Kept apart from the items: removeItemById drops the removed item's id, but clearItems and
     * setItems leave the selection as it is.
     */
    private List<Long> selectedIds = new ArrayList<>();
    /**
     * Every method that changes items must keep this map equal to the list indices, or
     * findItemById returns the wrong element.
     */
    private LongSparseArray<Integer> positionIndex = new LongSparseArray<>();

    public final void addItem(T item) {
        // Appending needs only one new index entry, because no existing index moves.
        int position = items.size();
        items.add(item);
        positionIndex.put(getItemKey(item), position);
        notifyItemInserted(toAdapterPosition(position));
    }

    public final void prependItem(T item) {
        items.add(0, item);
        // Every existing item moves down one place, so the whole index is rebuilt; example: keys A
        // and B at 0 and 1 become X, A and B at 0, 1 and 2.
        positionIndex.clear();
        for (int i=0; i<items.size(); i++) {
            positionIndex.put(getItemKey(items.get(i)), i);
        }
        notifyItemInserted(toAdapterPosition(0));
    }

    public final void appendItems(List<T> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        int start = this.items.size();
        this.items.addAll(items);

        // Only the appended range is indexed, since earlier entries keep their indices.
        for (int i=start; i<this.items.size(); i++) {
            positionIndex.put(getItemKey(this.items.get(i)), i);
        }
        // The count is the size of the passed list, and the start is shifted past the header row
        // if there is one.
        notifyItemRangeInserted(toAdapterPosition(start), items.size());
    }

    public final void clearItems() {
        positionIndex.clear();
        items.clear();
        notifyDataSetChanged();
    }

    public final void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public final void addFooter() {
        // A blank row as tall as the bottom bar plus 2 dp twice; for instance, a 56 px bar with 2
        // dp equal to 4 px gives 64 px.
        View footer = new FrameLayout(Program.getAppContext());
        footer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Program.getDimensionPixelSize(R.dimen.m_bottom_bar_height) + Program.dpToPx(2.0f) * 2));
        setFooter(footer);
    }

    /**
     * Adds a blank header. After the next layout pass, it sizes that header to the top view's
     * height plus the bottom view's measured height and moves the refresh spinner's end offset to
     * the same value.
     */
    public final void attachHeightSync(final View topView, final View bottomView, final SwipeRefreshLayout swipe) {
        View header = new FrameLayout(Program.getAppContext());
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setHeader(header);

        // Weak references let the listener run later without keeping the views or the refresh
        // layout alive.
        final WeakReference<View> topViewRef = new WeakReference<>(topView);
        final WeakReference<View> bottomViewRef = new WeakReference<>(bottomView);
        final WeakReference<SwipeRefreshLayout> swipeRef = new WeakReference<>(swipe);
        topView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = 0;

                View topView = topViewRef.get();
                if (topView != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // The listener is removed on its first call while the top view still
                        // exists, so sizing happens once and later changes in height are not
                        // followed.
                        topView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        topView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    height += topView.getMeasuredHeight();
                }

                View bottomView = bottomViewRef.get();
                if (bottomView != null) {
                    // headerHeight is updated only once the bottom view has been laid out with a
                    // nonzero height.
                    if (bottomView.getHeight() != 0) {
                        headerHeight = bottomView.getMeasuredHeight();
                    }
                    height += bottomView.getMeasuredHeight();
                }

                View header = getHeader();
                if (header != null) {
                    ViewGroup.LayoutParams lp = header.getLayoutParams();
                    // Example: a 56 px top view and a 48 px bottom view give a 104 px header.
                    lp.height = height;
                    header.setLayoutParams(lp);
                }

                SwipeRefreshLayout swipe = swipeRef.get();
                if (swipe != null) {
                    // When pulled, the spinner travels from 0 to the combined height.
                    swipe.setProgressViewOffset(false, 0, height);
                }
            }
        });
    }

    protected final int toAdapterPosition(int position) {
        // Example: with a header, list index 0 is adapter position 1.
        return hasHeader() ? position + 1 : position;
    }

    public final int getHeaderHeight() {
        return headerHeight;
    }

    @SuppressWarnings("WeakerAccess")
    public long getItemKey(T item) {
        return item.id;
    }

    public final List<T> getItems() {
        return items;
    }

    public final int countItems() {
        return items.size();
    }

    public final View getHeader() {
        return header;
    }

    public final T getItemAt(int adapterPosition) {
        int position = toItemPosition(adapterPosition);
        return items.get(position);
    }

    /**
     * Returns null for an unknown key.
     */
    public final T findItemById(long id) {
        Integer position = positionIndex.get(id);
        if (position == null) {
            return null;
        }

        return items.get(position);
    }

    public final List<Long> getSelectedIds() {
        // A copy, so callers can't change the selection through the returned list.
        return new ArrayList<>(selectedIds);
    }

    public final int countSelected() {
        return selectedIds.size();
    }

    public final boolean hasFooter() {
        return footer != null;
    }

    public final boolean hasHeader() {
        return header != null;
    }

    public final boolean hasSelection() {
        return !selectedIds.isEmpty();
    }

    public final boolean isSelected(long id) {
        return selectedIds.contains(id);
    }

    public final int toItemPosition(int position) {
        return hasHeader() ? position - 1 : position;
    }

    public abstract void bindItem(RecyclerView.ViewHolder holder, T item);

    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    public final boolean removeItemById(long id) {
        Integer index = positionIndex.get(id);
        if (index == null) {
            return false;
        }

        // The int cast selects remove(int index); the Long cast on the next line selects
        // remove(Object), which removes the id by value.
        items.remove((int) index);
        selectedIds.remove((Long) id);

        positionIndex.remove(id);
        // Only items after the removed one move up, so reindexing starts at the removed index.
        for (int i=index; i<items.size(); i++) {
            positionIndex.put(getItemKey(items.get(i)), i);
        }

        notifyItemRemoved(toAdapterPosition(index));
        return true;
    }

    public final boolean replaceItemById(long id, T newItem) {
        Integer index = positionIndex.get(id);
        if (index == null) {
            return false;
        }

        items.set(index, newItem);
        // The old key is dropped and the new item's key takes the same index, because the new item
        // may have a different key.
        positionIndex.remove(id);
        positionIndex.put(getItemKey(newItem), index);

        notifyItemChanged(toAdapterPosition(index));
        return true;
    }

    public void restoreState(Bundle extras) {
        if (extras != null) {
            long[] selectedIds = extras.getLongArray("VkDataAdapter_selected");
            // Replaces the selection with the ids that saveState stored under the same bundle key.
            this.selectedIds = Utils.toLongList(selectedIds);
            notifyDataSetChanged();
        }
    }

    public void saveState(Bundle extras) {
        if (extras != null) {
            long[] selectedIds = Utils.toLongArray(this.selectedIds);
            extras.putLongArray("VkDataAdapter_selected", selectedIds);
        }
    }

    @Override
    public int getItemCount() {
        // Example: 3 items with a header and a footer give 5 rows.
        int size = countItems();
        if (hasHeader()) {
            size++;
        }
        if (hasFooter()) {
            size++;
        }

        return size;
    }

    public final void selectAll() {
        selectedIds.clear();
        for (T item : items) {
            // Selection uses item.id directly, not getItemKey.
            selectedIds.add(item.id);
        }

        notifyDataSetChanged();
    }

    @Override
    public final long getItemId(int position) {
        // Stable ids are the item ids, so the position must be an item row.
        T item = getItemAt(position);
        return item.id;
    }

    public final void setItems(List<T> items) {
        positionIndex.clear();
        if (items != null) {
            // The caller's list is kept, not copied, so later changes made to it directly bypass
            // the index and the notify calls. A null argument clears the current list in place,
            // which empties any list passed in earlier.
            this.items = items;

            for (int i=0; i<this.items.size(); i++) {
                positionIndex.put(getItemKey(this.items.get(i)), i);
            }
        }
        else {
            this.items.clear();
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: 3 items with a header and a footer give the header at row 0 and the footer at
        // row 4; rows 1 to 3 are TYPE_ITEM.
        if (position == 0 && hasHeader()) {
            return TYPE_HEADER;
        }
        if (hasFooter() && position == getItemCount()-1) {
            return TYPE_FOOTER;
        }

        return TYPE_ITEM;
    }

    public final void setFooter(View footer) {
        this.footer = footer;
        notifyDataSetChanged();
    }

    public final void setHeader(View header) {
        this.header = header;
        notifyDataSetChanged();
    }

    public final void setSelectedIds(List<Long> selectedIds) {
        // Stored by reference, so toggleSelection and clearSelection then modify the caller's
        // list.
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    public final void toggleSelectionAt(int adapterPosition) {
        // Reads the item id at that adapter position and toggles it.
        long id = getItemId(adapterPosition);
        toggleSelection(id);
    }

    public final void toggleSelection(long id) {
        if (selectedIds.contains(id)) {
            selectedIds.remove((Long) id);
        }
        else {
            selectedIds.add(id);
        }

        // Only the item's own row is redrawn; an id not in the adapter is still toggled in the
        // selection, but nothing is notified.
        Integer position = positionIndex.get(id);
        if(position != null) {
            notifyItemChanged(toAdapterPosition(position));
        }
    }

    public final boolean updateItem(T newItem) {
        // Matches on the new item's own key and leaves the index as it is, since neither the key
        // nor the position changes.
        Integer index = positionIndex.get(getItemKey(newItem));
        if (index == null) {
            return false;
        }

        items.set(index, newItem);
        notifyItemChanged(toAdapterPosition(index));
        return true;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer rows show their fixed views and need no binding.
        if (getItemViewType(position) == TYPE_HEADER) {
            return;
        }
        if (getItemViewType(position) == TYPE_FOOTER) {
            return;
        }

        bindItem(holder, getItemAt(position));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new PlaceholderViewHolder(header);
        }
        else  if (viewType == TYPE_FOOTER) {
            return new PlaceholderViewHolder(footer);
        }

        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView view) {
        // Once the views are dropped, hasHeader and hasFooter return false, so every position
        // conversion and the row count change.
        header = null;
        footer = null;
        super.onDetachedFromRecyclerView(view);
    }

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = -1;
    private static final int TYPE_FOOTER = -2;

    private static class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        public PlaceholderViewHolder(View itemView) {
            super(itemView);
            // Never reused, so a header or footer set anew gets a holder of its own view.
            setIsRecyclable(false);
        }
    }
}
