/*
 * Maps a flat RecyclerView position space onto an optional header, a list of sections and an
 * optional footer. Position 0 is the header when one is set, and the footer takes the last
 * position. Between them, each section spans a title row, present only when it has both a title
 * and items, followed by its items. Each section caches its starting position in offset;
 * refreshOffsets recomputes them all and must run after any change in header or row counts, before
 * positions are used or change notifications are sent. Sections keep an id-to-index map for
 * removal, replacement and row refresh, and the adapter tracks selected item ids that persist
 * through saveState and restoreState.
 */
package com.qualadex.vkontakte.adapter;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.api.model.ApiObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import androidx.collection.LongSparseArray;

public abstract class SectionedAdapter<T extends ApiObject> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Item rows use 0 and fixed rows use negative types, so a subclass sees viewType 0 in
     * onCreateItemViewHolder for ordinary items and -1 for positions that no section covers.
     */
    private static final int NORMAL_VIEW = 0;
    private static final int EMPTY_VIEW = -1;
    private static final int HEADER_VIEW = -2;
    private static final int FOOTER_VIEW = -3;
    private static final int TITLE_VIEW = -4;

    private ArrayList<Section> sections = new ArrayList<>();
    private View footerView;
    private View headerView;
    /**
     * Holds item ids, not positions; toggleSelection adds an id only when it is absent.
     */
    private List<Long> selectedIds = new ArrayList<>();

    /**
     * Example: with a header, a titled section of 3 items gets offset 1 and ends at 5, so the next
     * section starts at 5. A section with no items has zero rows and shares the next section's
     * start.
     */
    private void refreshOffsets() {
        int offset = hasHeaderView() ? 1 : 0;
        for (Section section: sections) {
            section.setOffset(offset);
            offset = section.getEnd();
        }
    }

    public final void addItem(int section, T item) {
        sections.get(section).addItem(item);
    }

    /**
     * setTitle and setItems each refresh offsets and notify a full data change. The returned index
     * is the section's place in the list, used by getSectionOffset and the other section
     * accessors.
     */
    public final int addSection(String title, List<T> items) {
        Section section = new Section();
        sections.add(section);
        section.setTitle(title);
        section.setItems(items);
        return sections.size() - 1;
    }

    public final void addItems(int section, List<T> items) {
        sections.get(section).addItems(items);
    }

    /**
     * No notification is sent here; addSection notifies when new sections arrive.
     */
    public void clearSections() {
        sections.clear();
    }

    public final void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public final void addBottomSpace() {
        View view = new FrameLayout(Program.getAppContext());
        // The footer height is the bottom bar height plus twice dpToPx(2), in pixels.
        int height = Program.getDimensionPixelSize(R.dimen.m_bottom_bar_height) + Program.dpToPx(2) * 2;
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        setFooter(view);
    }

    /**
     * Puts a blank header row in front of the list. After the header view is first laid out, it
     * sizes that row to the measured heights of header plus footer and moves the swipe-refresh
     * spinner's end offset down by the same amount.
     */
    public final void bindHeightToViews(final View header, final View footer, final SwipeRefreshLayout layout) {
        View d = new FrameLayout(Program.getAppContext());
        d.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setHeader(d);

        // Weak references keep the layout listener from holding the views alive; a view that is
        // gone by then simply adds nothing to the height.
        final WeakReference<View> headerRef = new WeakReference<>(header);
        final WeakReference<View> footerRef = new WeakReference<>(footer);
        final WeakReference<SwipeRefreshLayout> layoutRef = new WeakReference<>(layout);

        header.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                int mHeight = 0;
                View header = headerRef.get();
                if (header != null) {
                    // called once layout is done, so the measured height is available
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        header.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    mHeight += header.getMeasuredHeight();
                }

                View footer = footerRef.get();
                if (footer != null) {
                    mHeight += footer.getMeasuredHeight();
                }

                // This is the blank header set above, not the header argument.
                View headerView = getHeaderView();
                if (headerView != null) {
                    ViewGroup.LayoutParams params = headerView.getLayoutParams();
                    params.height = mHeight;
                    headerView.setLayoutParams(params);
                }

                SwipeRefreshLayout layout = layoutRef.get();
                if (layout != null) {
                    // With scale false the spinner is not scaled, and it ends mHeight pixels from
                    // the top.
                    layout.setProgressViewOffset(false, 0, mHeight);
                }
            }
        });

    }

    public abstract void onBindItem(RecyclerView.ViewHolder viewHolder, T item);

    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup viewGroup, int viewType);

    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType);

    public abstract void onBindSection(RecyclerView.ViewHolder viewHolder, Section section);

    public long idOf(T item) { return item.id; }

    public final View getHeaderView() {
        return headerView;
    }

    @SuppressWarnings("unchecked")
    public final T getItem(int position) {
        // The cast is checked against ApiObject, so header, footer and title positions throw
        // ClassCastException inside the try and return null. Index errors from getRawItem are
        // caught the same way.
        try {
            return (T) getRawItem(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final int getSectionOffset(int section) {
        return sections.get(section).getOffset();
    }

    public final List<T> getSectionItems(int section) {
        return sections.get(section).getItems();
    }

    public final int getSectionSize(int section) {
        return sections.get(section).getSize();
    }

    public final List<Long> getSelectedIds() {
        // Returns a copy, so callers can't change the selection through it.
        return new ArrayList<>(selectedIds);
    }

    public final int countSelected() {
        return selectedIds.size();
    }

    public final boolean hasFooter() {
        return footerView != null;
    }

    public final boolean hasHeaderView() {
        return headerView != null;
    }

    public final boolean hasSelection() {
        return !selectedIds.isEmpty();
    }

    public final boolean isSelected(long id) {
        return selectedIds.contains(id);
    }

    public final boolean removeItemById(long key) {
        // The long key boxes to Long, so this removes by value rather than by index.
        selectedIds.remove(key);
        boolean changes = false;
        for (Section section : sections) {
            // removeId is called before the || so every section is visited even after a match.
            changes = section.removeId(key) || changes;
        }
        return changes;
    }

    /**
     * Returns the header View, the footer View, a Section for a title row, an item, or null when
     * no section covers the position. Header and footer are tested first because section ranges
     * never cover those positions.
     */
    protected final Object getRawItem(int position) {
        if (position == 0 && hasHeaderView()) return headerView;
        if (hasFooter() && position == getItemCount() - 1) {
            return footerView;
        }
        for (Section section : sections) {
            if (section.containsPosition(position)) {
                // A titled section's first row, at its offset, is the title; later rows map to
                // items through toItemIndex.
                if (section.hasTitle() && section.getOffset() == position) return section;
                return section.getItemAt(position);
            }
        }
        return null;
    }

    public void restoreState(Bundle state) {
        if (state == null) return;
        // Replaces the selection with the saved ids and redraws all rows; the key matches the one
        // in saveState.
        selectedIds = Utils.toLongList(state.getLongArray("VkDataAdapter_selected"));
        notifyDataSetChanged();
    }

    public void saveState(Bundle out) {
        if (out == null) return;
        out.putLongArray("VkDataAdapter_selected", Utils.toLongArray(selectedIds));
    }

    @Override
    public final int getItemCount() {
        // Example: a header, sections of 4 and 2 rows, and a footer give 1 + 4 + 2 + 1 = 8.
        int count = hasHeaderView() ? 1 : 0;
        for (Section section : sections) {
            count += section.getRowCount();
        }
        return hasFooter() ? count + 1 : count;
    }

    public boolean containsIdInSection(int section, long id) {
        return sections.get(section).containsId(id);
    }

    @Override
    public final long getItemId(int position) {
        final T item = getItem(position);
        // Non-item rows have a null item and get id 0.
        return item == null ? 0 : item.id;
    }

    public final void selectAll() {
        // Selects every item across all sections, replacing any earlier selection.
        selectedIds.clear();
        for (Section section : sections) {
            for (T item : section.getItems()) {
                selectedIds.add(item.id);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && hasHeaderView()) return HEADER_VIEW;
        if (hasFooter() && position == getItemCount() - 1) {
            return FOOTER_VIEW;
        }
        Object raw = getRawItem(position);
        // A position no section covers becomes EMPTY_VIEW, which onBindViewHolder leaves unbound.
        if (raw == null) return EMPTY_VIEW;
        if (raw instanceof SectionedAdapter.Section) return TITLE_VIEW;
        return NORMAL_VIEW;
    }

    public final void setFooter(View footer) {
        this.footerView = footer;
        notifyDataSetChanged();
    }

    public final void setHeader(View view) {
        headerView = view;
        // Setting or clearing the header shifts every section by one, so offsets are recomputed
        // before notifying. setFooter needs no refresh because the footer comes after all
        // sections.
        refreshOffsets();
        notifyDataSetChanged();
    }

    public final void setSectionItems(int section, List<T> items) {
        sections.get(section).setItems(items);
    }

    public final void toggleSelectionAt(int position) {
        // getItemId gives 0 for non-item rows, so toggling such a row toggles id 0.
        toggleSelection(getItemId(position));
    }

    public final void toggleSelection(long id) {
        if (selectedIds.contains(id)) {
            // id boxes to Long, so remove works by value.
            selectedIds.remove(id);
        } else {
            selectedIds.add(id);
        }
        // Only rows carrying this id are redrawn, in whichever sections hold it.
        for (Section section : sections) {
            section.refreshItem(id);
        }
    }

    public final boolean updateItem(T updated) {
        boolean changes = false;
        for (Section section : sections) {
            // |= does not short-circuit, so every section holding the id gets the new item.
            changes |= section.replaceItemInSection(updated);
        }
        return changes;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            // Header, footer and empty rows hold prebuilt or blank views and need no binding.
            case HEADER_VIEW:
                break;
            case FOOTER_VIEW:
                break;
            case EMPTY_VIEW:
                break;
            case TITLE_VIEW:
                onBindSection(holder, (Section) getRawItem(position));
                break;
            default:
                onBindItem(holder, getItem(position));
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        // Header and footer reuse the same View instances. EMPTY_VIEW falls to the default branch
        // and is created by onCreateItemViewHolder.
        switch (itemType) {
            case HEADER_VIEW:
                return new FixedViewHolder(headerView);
            case FOOTER_VIEW:
                return new FixedViewHolder(footerView);
            case TITLE_VIEW:
                return createItemViewHolder(parent, itemType);
            default:
                return onCreateItemViewHolder(parent, itemType);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Dropping header and footer makes sections start at position 0 again.
        headerView = null;
        footerView = null;
        refreshOffsets();
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Wraps the fixed header or footer view; it is never bound.
     */
    private static class FixedViewHolder extends RecyclerView.ViewHolder {

        public FixedViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The rows of one section: an optional title row at offset, then the items. indexById maps
     * idOf(item) to its list index and must be rewritten for every index that shifts; with
     * duplicate ids, the later index wins.
     */
    final class Section {
        private List<T> items = new ArrayList<>();
        private LongSparseArray<Integer> indexById = new LongSparseArray<>();
        private int offset;
        private String title;

        void addItem(T item) {
            int itemIndex = items.size();
            items.add(item);
            indexById.put(idOf(item), itemIndex);

            // Offsets are refreshed before notifying so that the reported positions use the new
            // layout.
            refreshOffsets();
            // The first item also makes the title row appear, so the whole section is reported as
            // inserted; for example, a titled empty section at offset 3 gains rows 3 and 4.
            if (itemIndex == 0 && hasTitle()) {
                notifyItemRangeInserted(getOffset(), getRowCount());
            } else {
                notifyItemInserted(getPositionOf(itemIndex));
            }
        }

        void addItems(List<T> items2) {
            if (items2 == null || items2.isEmpty()) return;
            int firstItem = items.size();
            items.addAll(items2);
            for (int i = firstItem; i < items.size(); i++) {
                indexById.put(idOf(items.get(i)), i);
            }
            refreshOffsets();
            if (firstItem == 0 && hasTitle()) {
                notifyItemRangeInserted(getOffset(), getRowCount());
            } else {
                // Otherwise only the new items are inserted, starting at the position of the first
                // one.
                notifyItemRangeInserted(getPositionOf(firstItem), items2.size());
            }
        }

        int getOffset() {
            return offset;
        }

        boolean containsPosition(int position) {
            // Half-open range: offset is included, end is excluded.
            return getOffset() <= position && position < getEnd();
        }

        boolean containsId(long id) {
            return indexById.get(id) != null;
        }

        int getPositionOf(int index) {
            // Example: offset 5 with a title and index 2 gives position 8.
            return getOffset() + index + (hasTitle() ? 1 : 0);
        }

        int getEnd() {
            return offset + getRowCount();
        }

        List<T> getItems() {
            return items;
        }

        int getSize() {
            return items.size();
        }

        T getItemAt(int position) {
            return items.get(toItemIndex(position));
        }

        int getRowCount() {
            return getSize() + (hasTitle() ? 1 : 0);
        }

        String getTitle() {
            return title;
        }

        boolean hasTitle() {
            // A titled section with no items shows no title row.
            return !TextUtils.isEmpty(title) && !items.isEmpty();
        }

        int toItemIndex(int position) {
            // Inverse of getPositionOf: position 8 in a titled section at offset 5 gives index 2.
            return position - getOffset() - (hasTitle() ? 1 : 0);
        }

        boolean removeId(long id) {
            Integer foundIndex = indexById.get(id);
            if (foundIndex == null) return false;

            // The row count is read before removal because removing the last item also drops the
            // title row.
            int oldSize = getRowCount();
            // intValue() makes this remove by index; passing the Integer itself would remove by
            // value.
            items.remove(foundIndex.intValue());
            indexById.remove(id);

            // Items after the removed one moved down by one, so their indexes are rewritten.
            for (int i = foundIndex; i < items.size(); i++) {
                indexById.put(idOf(items.get(i)), i);
            }
            refreshOffsets();

            if (items.isEmpty()) {
                // the whole section goes away, title row included
                notifyItemRangeRemoved(getOffset(), oldSize);
            } else {
                // A section's own removal leaves its offset unchanged, so getPositionOf still
                // gives the removed row's former position.
                notifyItemRemoved(getPositionOf(foundIndex));
            }
            return true;
        }

        void setOffset(int offset) {
            this.offset = offset;
        }

        /**
         * Adopts the given list itself rather than copying it, so later changes to that list show
         * here without a notification; null empties the current list in place.
         */
        void setItems(List<T> items) {
            indexById.clear();

            if (items != null) {
                this.items = items;
                for (int i = 0; i < this.items.size(); i++) {
                    indexById.put(idOf(this.items.get(i)), i);
                }
            } else {
                this.items.clear();
            }
            refreshOffsets();
            notifyDataSetChanged();
        }

        void setTitle(String title) {
            this.title = title;
            refreshOffsets();
            // A title change can add or drop the title row, so offsets and all rows are refreshed.
            notifyDataSetChanged();
        }

        void refreshItem(long id) {
            Integer index = indexById.get(id);
            // Ids not in this section are ignored.
            if (index != null) notifyItemChanged(getPositionOf(index));
        }

        boolean replaceItemInSection(T item) {
            // The item is found by its id, so the replacement keeps the same row.
            Integer index = indexById.get(idOf(item));
            if (index == null) return false;

            items.set(index, item);
            // redraw the changed row
            notifyItemChanged(getPositionOf(index));
            return true;
        }
    }
}
