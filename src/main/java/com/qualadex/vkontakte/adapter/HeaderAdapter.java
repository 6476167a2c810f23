/*
 * Adapter base with one optional header row and no item storage. The subclass reports its count
 * and binds rows by item index, and this class shifts positions by one when a header is set.
 * attachHeightSync builds a blank header and sizes it after the first layout pass from the views
 * it is given.
 */
package com.qualadex.vkontakte.adapter;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.Program;

public abstract class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private View header;

    public final void attachHeightSync(final View headerView, final View bottomView, final SwipeRefreshLayout swipe) {
        View view = new FrameLayout(Program.getAppContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setHeader(view);

        // The listener is removed on its first call, so the header is sized once; the listener
        // holds the views strongly until then.
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    headerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    headerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Example: a 120 px header view plus a 48 px bottom view give a 168 px header and
                // a spinner end offset of 168.
                int height = headerView.getMeasuredHeight();
                if (bottomView != null) {
                    if (bottomView.getHeight() != 0) {
                        bottomView.getMeasuredHeight();
                    }
                    height += bottomView.getMeasuredHeight();
                }

                // getHeader returns the blank view set above, unless setHeader has replaced it
                // since.
                ViewGroup.LayoutParams lp = getHeader().getLayoutParams();
                lp.height = height;
                getHeader().setLayoutParams(lp);

                if (swipe != null) {
                    swipe.setProgressViewOffset(false, 0, height);
                }
            }
        });
    }

    public final View getHeader() {
        return header;
    }

    public final boolean hasHeader() {
        return header != null;
    }

    public abstract int countItems();

    public abstract void bindItem(RecyclerView.ViewHolder holder, int position);

    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    public final void setHeader(View header) {
        this.header = header;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        // Adds one row for the header.
        int size = countItems();
        if (hasHeader()) {
            size++;
        }

        return size;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && hasHeader()) {
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            return;
        }

        // Example: with a header, adapter position 3 binds item 2.
        bindItem(holder, hasHeader() ? position-1 : position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(header);
        }

        return createItemViewHolder(parent, viewType);
    }

    private static final int TYPE_ITEM = 0;
    /**
     * The header uses type 1 here, whereas BaseDataAdapter uses negative types.
     */
    private static final int TYPE_HEADER = 1;

    /**
     * Wraps the header view as it is; nothing is bound to it.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View headerView) {
            super(headerView);
        }
    }
}
