/*
 * Lays out a RecyclerView as an optional header row, then one block per section, then an optional
 * footer row; each block is an optional title row followed by that section's items. Each Section
 * caches its first adapter position in offset. updateOffsets recomputes those offsets in list
 * order after any change to row counts, so resolveItem, getItemViewType and toAdapterPosition stay
 * consistent. Subclasses supply the item and title holders and binders, while the header and
 * footer rows reuse the given views through SpacerHolder. Selection is a list of item ids,
 * independent of position, and can be saved to and restored from a Bundle.
 */
package app.adapter;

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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.vk.model.ApiObject;
import core.CounterFormatter;
import k.d_2;

public abstract class SectionedAdapter<T extends ApiObject> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public abstract void bindItem(RecyclerView.ViewHolder holder, T item);

    public abstract RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType);

    public abstract void bindSectionHeader(RecyclerView.ViewHolder holder, Section section);

    public abstract RecyclerView.ViewHolder createSectionHolder(ViewGroup parent, int viewType);

    /**
     * View types returned by getItemViewType. The negative values mark non-item rows, and
     * onCreateViewHolder routes any other value to createItemHolder, so ordinary items reach
     * subclasses as STATUS_ITEM (0).
     */
    private static final int STATUS_HEADER = -2;
    private static final int STATUS_FOOTER = -3;
    private static final int STATUS_ERROR = -1;
    private static final int STATUS_SECTION = -4;
    private static final int STATUS_ITEM = 0;

    private static int footerHeight = 0;

    private View header;
    private View footer;

    private ArrayList<Section> sections = new ArrayList<Section>() {
    };
    /**
     * Ids of selected items, kept by id rather than by position so that selection is unaffected
     * when rows shift.
     */
    private List<Long> selectedIds = new ArrayList<>();

    /**
     * Walks the sections in order, starting each one right where the previous one ends; the first
     * starts at 1 when a header occupies row 0. Example: with a header, a titled section A with 3
     * items gets offset 1 and end 5, and an untitled section B with 2 items then gets offset 5 and
     * end 7.
     */
    private void updateOffsets() {
        int offset = hasHeader() ? 1 : 0;
        for (Section section : sections) {
            section.setOffset(offset);
            offset = section.getEnd();
        }
    }

    /**
     * Returns the new section's index for use with the other per-section methods. The section
     * joins the list before setTitle and setItems run, so the updateOffsets calls they make
     * already include it.
     */
    public final int addSection(String title, List<T> items) {
        Section s = new Section();
        sections.add(s);
        s.setTitle(title);
        s.setItems(items);
        return sections.size() - 1;
    }

    public final void appendToSection(int index, List<T> items) {
        sections.get(index).append(items);
    }

    public void clearSections() {
        sections.clear();
    }

    public final void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds a footer spacer as high as the bottom bar.
     */
    public final void addFooterSpace() {
        View view = new FrameLayout(Program.getAppContext());
        int h = Program.getPixelDimen(R.dimen.m_bottom_bar_height) + 2 * Program.dpToPx(2);
        view.setLayoutParams(new ViewGroup.LayoutParams(-1, h));
        setFooter(view);
    }

    /**
     * Inserts an empty header whose height follows the measured heights of the two given views,
     * and moves the refresh indicator below them.
     */
    public final void attachScrollSpacer(View appBarLayout, View tabLayout, SwipeRefreshLayout swipeRefreshLayout) {
        // The header starts at match-parent height; the layout listener below replaces that with
        // the measured total once the app bar has been laid out.
        View view = new FrameLayout(Program.getAppContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        this.setHeader(view);

        // Weak references stop the listener from keeping these views alive, and each one is
        // checked for null when the callback runs.
        WeakReference<View> appBarLayoutWeak = new WeakReference<>(appBarLayout);
        WeakReference<View> tabLayoutWeak = new WeakReference<>(tabLayout);
        WeakReference<SwipeRefreshLayout> swipeRefreshLayoutWeak = new WeakReference<>(swipeRefreshLayout);

        appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int totalHeight = 0;

                View appBarView = appBarLayoutWeak.get();
                if (appBarView != null) {
                    // The listener unregisters itself on its first callback, so the spacer is
                    // sized once, from the first layout.
                    appBarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    totalHeight += appBarView.getMeasuredHeight();
                }

                View tabView = tabLayoutWeak.get();
                if (tabView != null) {
                    if(tabView.getHeight() != 0)
                        footerHeight =tabView.getMeasuredHeight();

                    totalHeight += tabView.getMeasuredHeight();
                }

                // The header gets the sum of both measured heights, e.g. 168 + 144 px gives a 312
                // px spacer. The refresh indicator's end position is set to the same 312 so that
                // it appears below both bars.
                View header = getHeader();
                if (header != null) {
                    ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
                    layoutParams.height = totalHeight;
                    header.setLayoutParams(layoutParams);
                }

                SwipeRefreshLayout srl = swipeRefreshLayoutWeak.get();
                if (srl != null) {
                    srl.setProgressViewOffset(false, 0, totalHeight);
                }
            }
        });
    }

    /**
     * Wraps the header or footer view passed in; onBindViewHolder skips those types, so this
     * holder is never rebound.
     */
    private static class SpacerHolder extends RecyclerView.ViewHolder {
        public SpacerHolder(View view) {
            super(view);
        }
    }


    /**
     * Returns null for any row that is not an item. The cast is checked against ApiObject, the
     * erasure of T, so a header or footer View or a Section fails it and the ClassCastException is
     * caught. A position outside every section also yields null.
     */
    public final T getItem(int position) {
        try {
            return (T) resolveItem(position);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Drops the id from the selection and from every section that indexes it, returning true if
     * any section held it. Each section reports its own removed rows.
     */
    public final boolean removeById(long id) {
        selectedIds.remove(id);
        boolean b = false;
        for (Section section : sections) {
            if (section.removeById(id))
                b = true;
        }
        return b;
    }

    /**
     * Header and footer are tested first, so they win over sections at row 0 and at the last row.
     * Otherwise the first section whose range holds the position decides: its offset is the title
     * row when it is titled, and any other position is an item. Returns null when no section
     * contains the position.
     */
    protected final Object resolveItem(int position) {
        if (position == 0 && hasHeader()) {
            return header;
        } else if (hasFooter() && position == getItemCount() - 1) {
            return footer;
        } else {
            for (Section section : sections) {
                if (section.containsPosition(position)) {
                    if (section.hasTitle() && section.getOffset() == position) {
                        return section;
                    } else {
                        return section.getItemAt(position);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Replaces the selection with the ids that saveState stored under the same key; a null bundle
     * leaves the current selection as it is.
     */
    public void restoreState(Bundle bundle) {
        if (bundle != null) {
            selectedIds = CounterFormatter.toList(bundle.getLongArray("VkDataAdapter_selected"));
            notifyDataSetChanged();
        }
    }

    @Override
    public final int getItemCount() {
        // Adds the header, each section's rows (items plus one if titled) and the footer. This has
        // to agree with updateOffsets: the last section's end plus the footer equals the count.
        int count = hasHeader() ? 1 : 0;
        for (Section s : sections) {
            count += s.getCount();
        }
        if (hasFooter())
            count++;
        return count;
    }

    /**
     * Key for each Section's id index, used by append, setItems, removeById and replaceItem; the
     * base returns the plain id.
     */
    public long getStableId(T item) {
        return item.id;
    }

    /**
     * Selects every item the sections currently hold, replacing any previous selection, then
     * redraws all rows.
     */
    public final void selectAll() {
        selectedIds.clear();
        for (Section section : sections) {
            for (T item : section.getItems()) {
                selectedIds.add(item.id);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public final long getItemId(int position) {
        // Header, footer, title and unresolved positions map to 0, because getItem returns null
        // for them.
        T item = getItem(position);
        return item == null ? 0 : item.id;
    }

    public final void setFooter(View footer) {
        this.footer = footer;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Header and footer are checked in the same order as in resolveItem, so both methods agree
        // on which row is which.
        if (position == 0 && hasHeader())
            return STATUS_HEADER;
        else if (hasFooter() && position == getItemCount() - 1)
            return STATUS_FOOTER;

        Object item = resolveItem(position);
        if (item == null)
            return STATUS_ERROR;
        else if (item instanceof SectionedAdapter.Section)
            return STATUS_SECTION;
        else
            return STATUS_ITEM;
    }

    /**
     * Setting or clearing the header shifts every section by one row, so the offsets are
     * recomputed before the refresh.
     */
    public final void setHeader(View h) {
        header = h;
        updateOffsets();
        notifyDataSetChanged();
    }

    public final void setSectionItems(int section, List<T> items) {
        sections.get(section).setItems(items);
    }

    /**
     * Toggles by the item's id; a non-item row toggles id 0.
     */
    public final void toggleSelectionAt(int position) {
        toggleSelection(getItemId(position));
    }

    /**
     * Each section looks the id up in its own index, and sections without it ignore the call.
     */
    public final void toggleSelection(long id) {
        if (selectedIds.contains(id))
            selectedIds.remove(id);
        else
            selectedIds.add(id);

        // only the toggled item's state changes
        for (Section section : sections)
            section.notifyItemChanged(id);
    }

    /**
     * Replaces the entry with the same stable id in every section that holds it and returns
     * whether any did; an item that is not present is never added.
     */
    public final boolean updateItem(T item) {
        boolean b = false;
        for (Section section : sections)
            if (section.replaceItem(item))
                b = true;
        return b;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header, footer and unresolved rows need no binding. Title rows receive their Section,
        // and everything else is bound as an item.
        int status = getItemViewType(position);
        switch (status) {
            case STATUS_SECTION:
                bindSectionHeader(holder, (Section) resolveItem(position));
                break;
            case STATUS_HEADER:
            case STATUS_FOOTER:
            case STATUS_ERROR:
                break;
            case STATUS_ITEM:
            default:
                bindItem(holder, getItem(position));
                break;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and footer holders wrap the stored view itself instead of inflating a new one.
        if (viewType == STATUS_HEADER)
            return new SpacerHolder(header);
        else if (viewType == STATUS_FOOTER)
            return new SpacerHolder(footer);
        else if (viewType == STATUS_SECTION)
            return createSectionHolder(parent, viewType);
        else
            return createItemHolder(parent, viewType);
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

    public final boolean isSelected(long itemId) {
        return selectedIds.contains(itemId);
    }

    /**
     * One block of rows: an optional title followed by items. It keeps the items list together
     * with an index from stable id to list index, and every mutation must keep the two in step.
     */
    final class Section {
        private int offset;
        private String title;
        private List<T> items = new ArrayList<>();
        private d_2<Integer> idIndex = new d_2<>(); // long to Integer map (index in ArrayList)

        /**
         * New items are indexed from the old size onward, and later sections' offsets are shifted
         * before the insert range is passed on. Example: a titled section at offset 1 with 3 items
         * (4 rows) that appends 2 passes position 1 + 4 = 5 and a count of 2; a titled section
         * that was empty also reports its new title row. Null or empty input changes nothing.
         */
        void append(List<T> items) {
            if (items != null && !items.isEmpty()) {
                int oldSize = this.items.size();
                int oldCount = getCount();
                this.items.addAll(items);
                for (int i = oldSize; i < this.items.size(); i++) {
                    this.idIndex.m(getStableId(this.items.get(i)), i);
                }
                updateOffsets();
                m(getOffset() + oldCount, getCount() - oldCount);
            }
        }

        /**
         * Only the entries after the removed one change index, so reindexing starts at pos. When
         * the last item goes, the title row goes with it, because hasTitle needs items, so the
         * whole old span from the offset is passed on. Example: a titled section at offset 1 with
         * one item passes offset 1 and count 2.
         */
        boolean removeById(long id) {
            Integer pos = idIndex.e(id);
            if (pos == null) {
                return false;
            }

            int oldCount = getCount();
            this.items.remove((int)pos);
            this.idIndex.n(id);
            for (int i = pos; i < this.items.size(); i++) {
                this.idIndex.m(getStableId(this.items.get(i)), i);
            }

            updateOffsets();
            if (this.items.isEmpty()) {
                n(getOffset(), oldCount);
            } else {
                o(toAdapterPosition(pos));
            }
            return true;
        }

        /**
         * Adopts the given list itself rather than a copy, so the caller and the section share
         * later changes; a null list empties the current one. The index is rebuilt from scratch
         * and the whole adapter is refreshed.
         */
        void setItems(List<T> items) {
            this.idIndex.b();
            if (items != null) {
                this.items = items;
                for (int i = 0; i < this.items.size(); i++) {
                    this.idIndex.m(getStableId(this.items.get(i)), i);
                }
            } else {
                this.items.clear();
            }

            updateOffsets();
            notifyDataSetChanged();
        }

        /**
         * A title changes this section's row count only while it has items, yet later offsets are
         * recomputed either way.
         */
        void setTitle(String title) {
            this.title = title;
            updateOffsets();
            notifyDataSetChanged();
        }

        /**
         * Ids that are not in this section are ignored.
         */
        void notifyItemChanged(long itemId) {
            Integer pos = idIndex.e(itemId);
            if (pos != null)
                k(toAdapterPosition(pos));
        }

        /**
         * Overwrites the existing entry in place; the index stays valid because the stable id is
         * unchanged.
         */
        boolean replaceItem(T item) {
            Integer pos = idIndex.e(getStableId(item));
            if (pos == null) {
                return false;
            }

            items.set(pos, item);
            k(toAdapterPosition(pos));
            return true;
        }

        int getOffset() {
            return offset;
        }

        /**
         * Half-open range [offset, end), so an empty untitled section contains no position.
         */
        boolean containsPosition(int position) {
            return getOffset() <= position && position < getEnd();
        }

        boolean containsId(long id) {
            return idIndex.e(id) != null;
        }

        int toAdapterPosition(int index) {
            return getOffset() + index + (hasTitle() ? 1 : 0);
        }

        int getEnd() {
            return getOffset() + getCount();
        }

        List<T> getItems() {
            return items;
        }

        int getSize() {
            return items.size();
        }

        T getItemAt(int position) {
            return items.get(toIndex(position));
        }

        int getCount() {
            return getSize() + (hasTitle() ? 1 : 0);
        }

        String getTitle() {
            return title;
        }

        /**
         * A title row exists only when the title is non-empty and there is at least one item, so
         * empty sections take no rows.
         */
        boolean hasTitle() {
            return !TextUtils.isEmpty(title) && !items.isEmpty();
        }

        /**
         * Inverse of toAdapterPosition: with offset 5 and a title, position 7 maps to index 1.
         */
        int toIndex(int position) {
            return position - getOffset() - (hasTitle() ? 1 : 0);
        }

        void setOffset(int offset) {
            this.offset = offset;
        }
    }

    @Override
    public void t(RecyclerView recyclerView) {
        // Releases the header and footer views this adapter holds before calling through to the
        // parent.
        header = null;
        footer = null;
        super.t(recyclerView);
    }

    /**
     * Stores the selection under the key that restoreState reads.
     */
    public void saveState(Bundle bundle) {
        if (bundle != null) {
            bundle.putLongArray("VkDataAdapter_selected", CounterFormatter.toLongArray(selectedIds));
        }
    }

    public boolean containsIdInSection(int section, long id) {
        return sections.get(section).containsId(id);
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

    /**
     * Returns a copy, so callers cannot change the selection through it; getSectionItems, by
     * contrast, hands out a section's live list.
     */
    public final List<Long> getSelectedIds() {
        return new ArrayList<>(selectedIds);
    }

    public final int getSelectedCount() {
        return selectedIds.size();
    }

    public final View getHeader() {
        return header;
    }
}
