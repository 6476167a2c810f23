/*
 * Adds an optional header row in front of a subclass's content in a RecyclerView, using a padding
 * view that can be sized to match a header and footer drawn over the list. While a header view is
 * set, position 0 is the header with type 1, and every content position reaches bindContent
 * shifted down by one.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualadex.vkontakte.Program;

public abstract class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so the value it records is shared by all instances.
     */
    private static int cachedHeaderHeight = 0;
    private View headerView;

    /**
     * Works like DataAdapter.adjustListPadding but holds direct references. The padding height
     * becomes the header's measured height plus the optional footer's, and the refresh indicator's
     * end offset follows it. header must not be null. The footer's height is recorded in
     * cachedHeaderHeight only when the footer already has a nonzero height.
     */
    public final void attachListPadding(View header, View footer, SwipeRefreshLayout swipeRefreshLayout) {

        // add padding for list
        View headerPadding = new FrameLayout(Program.getAppContext());
        headerPadding.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setHeaderView(headerPadding);

        header.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removed on the first callback, so the sizing runs once.
                header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int headerHeight = header.getMeasuredHeight();

                if (footer != null) {

                    // cache footer height
                    if (footer.getHeight() != 0)
                        cachedHeaderHeight = footer.getMeasuredHeight();

                    headerHeight += footer.getMeasuredHeight();
                }

                // set padding/offset
                ViewGroup.LayoutParams params = getHeaderView().getLayoutParams();
                params.height = headerHeight;
                getHeaderView().setLayoutParams(params);

                if (swipeRefreshLayout != null) {
                    // move the refresh indicator below the header
                    swipeRefreshLayout.setProgressViewOffset(false, 0, headerHeight);
                }

            }
        });
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1)
            return new HeaderAdapter.HeaderHolder(headerView);
        return createContentHolder(parent, viewType);
    }

    public final View getHeaderView() {
        return headerView;
    }

    public final boolean hasHeader() {
        return headerView != null;
    }

    public final void setHeaderView(View view) {
        headerView = view;
        notifyDataSetChanged();
    }

    public abstract int contentCount();

    public abstract RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType);

    public abstract void bindContent(RecyclerView.ViewHolder holder, int offsetPosition);

    @Override
    public int getItemViewType(int position) {

        if (position == 0 && hasHeader())
            return 1;

        return 0;
    }

    /**
     * Content count plus one when a header is set.
     */
    @Override
    public final int getItemCount() {
        int n = contentCount();

        if (hasHeader())
            n++;

        return n;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1)
            return;

        // With a header, adapter position 3 reaches bindContent as 2.
        int offsetPosition = hasHeader() ? position - 1 : position;
        bindContent(holder, offsetPosition);
    }

    private static class HeaderHolder extends RecyclerView.ViewHolder {

        HeaderHolder(View itemView) {
            super(itemView);
        }
    }

}
