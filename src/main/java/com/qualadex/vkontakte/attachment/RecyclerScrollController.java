/*
 * Attaches tap, long-press, load-more, parallax, scroll-offset and empty-view behaviour to one
 * RecyclerView. The constructor checks which listener interfaces the given object implements and
 * wires each one. Every view and listener is held weakly, so each use re-reads the reference and
 * stops on null. A shared touch listener turns single taps into item clicks, adjusting positions
 * for header adapters. A shared scroll listener drives load-more, parallax progress and offset
 * callbacks. The static slide helpers move headers, buttons and views by scroll deltas.
 */
package com.qualadex.vkontakte.attachment;

import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.qualadex.vkontakte.adapter.BaseDataAdapter;
import com.qualadex.vkontakte.adapter.HeaderAdapter;
import com.qualadex.vkontakte.adapter.SectionedAdapter;
import com.qualadex.vkontakte.ui.ParallaxHeader;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.lang.ref.WeakReference;

public class RecyclerScrollController {
    /**
     * Weak references let the view and listeners be collected while this controller lives on, so
     * every get() may return null.
     */
    private WeakReference<RecyclerView> recyclerView;
    private WeakReference<ItemClickListener> clickListener = new WeakReference<>(null);
    private WeakReference<ItemLongClickListener> longClickListener = new WeakReference<>(null);
    private WeakReference<TouchInterceptor> touchInterceptor = new WeakReference<>(null);
    private WeakReference<LoadMoreListener> loadMoreListener = new WeakReference<>(null);
    private WeakReference<ParallaxListener> parallaxListener = new WeakReference<>(null);
    private WeakReference<ScrollOffsetListener> offsetListener = new WeakReference<>(null);
    /**
     * Stays null until setEmptyView, which is the only place that registers the observer calling
     * updateEmptyView.
     */
    private WeakReference<View> emptyView;

    /**
     * Built in the constructor before setClickListener adds touchListener, which relies on it
     * being set.
     */
    private GestureDetector gestureDetector;
    private RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent ev) {
            View v = rv.findChildViewUnder(ev.getX(), ev.getY());
            // onSingleTapUp returns true, so only the up event of a single tap gets past this
            // check; other events are not intercepted.
            if (v != null && gestureDetector.onTouchEvent(ev)) {
                int position = rv.getChildAdapterPosition(v);
                if (position == RecyclerView.NO_POSITION) return false;

                RecyclerView.Adapter adapter = rv.getAdapter();

                if (adapter instanceof HeaderAdapter) {
                    // The header takes adapter position 0, so positions shift down by one. Adapter
                    // position 3 reports item 2, and the header itself becomes -1 and is rejected
                    // below.
                    if(((HeaderAdapter) adapter).hasHeader()) position--;
                } else if (adapter instanceof BaseDataAdapter) {
                    // Rows with a negative view type are treated as not clickable.
                    if(adapter.getItemViewType(position) < 0) {
                        return false;
                    }
                } else if (adapter instanceof SectionedAdapter) {
                    if(adapter.getItemViewType(position) < 0) {
                        return false;
                    }
                }

                if (position < 0) {
                    return false;
                }

                TouchInterceptor interceptor = touchInterceptor.get();

                // When the interceptor disables child touches, the tap goes straight to the click
                // listener without reaching the child. With no click listener, it falls through to
                // normal dispatch.
                if (interceptor != null && interceptor.isTouchEnabled() == false) {
                    ItemClickListener listener = clickListener.get();

                    if (listener != null) {
                        listener.onItemClick(rv, v, position);
                        return true;
                    }
                }

                // The copy is moved into the child's coordinates because ev is relative to the
                // RecyclerView. It is recycled in finally even if dispatch throws.
                MotionEvent childEv = MotionEvent.obtain(ev);
                try {
                    childEv.offsetLocation(-v.getLeft(), -v.getTop());

                    // If the child consumed the tap, the interceptor is told and the event is
                    // intercepted. Otherwise the tap counts as an item click but is still not
                    // intercepted.
                    if (v.dispatchTouchEvent(childEv)) {
                        if (interceptor != null) {
                            interceptor.onChildTouched(position);
                            return true;
                        }
                    } else {
                        ItemClickListener listener = clickListener.get();

                        if (listener != null) {
                            listener.onItemClick(rv, v, position);
                        }
                    }
                } finally {
                    childEv.recycle();
                }
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {}
        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            ScrollOffsetListener listener = offsetListener.get();
            // Reaching idle reports (0, 0, false) so offset listeners can settle.
            if (listener != null && RecyclerView.SCROLL_STATE_IDLE == newState) {
                listener.onScrollOffset(0, 0, false);
            }
        }

        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            super.onScrolled(rv, dx, dy);

            LoadMoreListener listener = loadMoreListener.get();
            if (listener != null) {
                // Assumes a LinearLayoutManager; any other layout manager fails this cast.
                LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                int visibleItemCount = rv.getChildCount();

                // Fires when the last visible position reaches the final screenful. With 50 items
                // and 8 children, position 42 triggers it. It runs on every scroll callback while
                // this holds, so the listener gets repeated calls.
                if (lastVisibleItem >= totalItemCount - visibleItemCount) {
                    if (loadMoreListener != null) {
                        listener.onLoadMore();
                    }
                }
            }

            // Parallax is updated on every scroll, and whether its header is visible is passed on
            // to the offset listener.
            boolean isParallaxVisible = updateParallax(rv);
            ScrollOffsetListener offsteListener = offsetListener.get();
            if (offsteListener != null) {
                offsteListener.onScrollOffset(dx, dy, isParallaxVisible);
            }
        }
    };

    /**
     * o may implement any mix of the listener interfaces. TouchInterceptor is only used when o is
     * also an ItemClickListener.
     */
    public RecyclerScrollController(RecyclerView rv, Object o) {
        recyclerView = new WeakReference<>(rv);
        gestureDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                RecyclerView rv = recyclerView.get();
                if (rv == null) return;
                ItemLongClickListener listener = longClickListener.get();
                if (listener == null) return;
                View v = rv.findChildViewUnder(e.getX(), e.getY());
                if (v != null) {

                    int position = rv.getChildAdapterPosition(v);
                    if (position == RecyclerView.NO_POSITION) return;

                    RecyclerView.Adapter adapter = rv.getAdapter();
                    if (adapter instanceof HeaderAdapter) {
                        // As on the tap path, a long press on the header becomes -1 and is
                        // rejected below.
                        if(((HeaderAdapter) adapter).hasHeader()) position--;
                    } else if (adapter instanceof BaseDataAdapter) {
                        if(adapter.getItemViewType(position) < 0) return;
                    } else if (adapter instanceof SectionedAdapter) {
                        if(adapter.getItemViewType(position) < 0) return;
                    }

                    if (position >=0) listener.onItemLongClick(rv, v, position);
                }
            }
        });

        if (o instanceof ItemClickListener) {
            setClickListener((ItemClickListener) o);

            if (o instanceof TouchInterceptor) {
                touchInterceptor = new WeakReference<>((TouchInterceptor) o);
            }
        }

        if (o instanceof ItemLongClickListener) {
            longClickListener = new WeakReference<>((ItemLongClickListener) o);
        }

        // The load-more, parallax and offset setters all install the same scrollListener through
        // setOnScrollListener, which replaces any listener set that way before.
        if (o instanceof LoadMoreListener)
            setLoadMoreListener((LoadMoreListener) o);

        if (o instanceof ParallaxListener)
            setParallaxListener((ParallaxListener) o);

        if (o instanceof ScrollOffsetListener)
            setOffsetListener((ScrollOffsetListener) o);
    }

    private void updateEmptyView() {
        RecyclerView rv = recyclerView.get();
        View v = emptyView.get();
        if (rv == null || v == null) return;
        RecyclerView.Adapter adapter = rv.getAdapter();
        if (adapter == null) return;
        // The empty view shows only when the adapter has no items at all, header rows included.
        v.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private boolean updateParallax(RecyclerView rv) {
        ParallaxListener listener = parallaxListener.get();
        if (listener == null) return false;
        LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
        // When the first layout position is on screen, the parallax header found in it follows
        // the scroll. Otherwise the header is fully scrolled away and progress is reported as 1.
        if (layoutManager.findFirstVisibleItemPosition() == 0) {
            View topView = rv.findViewHolderForLayoutPosition(0).itemView;
            ParallaxHeader header = findParallaxHeader(topView);
            if (header != null) {
                // Passes how far the first row has scrolled above the top, e.g. a top of -200
                // gives 200.
                applyParallax(header, -topView.getTop());
                return true;
            }
        } else {
            listener.onParallaxProgress(1);
        }
        return false;
    }

    private void applyParallax(ParallaxHeader header, float dy) {
        // The header moves at half the scroll speed. Progress divides by half of the header height
        // minus the action bar height and is capped at 1. With a 400 header, a 100 bar and a
        // scroll of 200: dy 100 gives 100/150 ≈ 0.67, and a scroll of 300 gives 1.
        dy = dy * .5f;
        header.setTranslationY(dy);
        float progress = Math.min(1f, dy / (0.5f * (header.getHeight() - ThemeHelper.getActionBarHeight())));
        ParallaxListener listener = parallaxListener.get();
        if (listener != null) {
            listener.onParallaxProgress(progress);
        }
        header.setYOffset(Math.round(dy));
    }

    /**
     * Depth-first search that returns the first ParallaxHeader in child order, or null.
     */
    private ParallaxHeader findParallaxHeader(View topView) {
        if (topView instanceof ParallaxHeader) {
            return (ParallaxHeader) topView;
        } else if (topView instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) topView;
            for (int i = 0; i < vg.getChildCount(); i++) {
                ParallaxHeader header = findParallaxHeader(vg.getChildAt(i));
                if (header != null) {
                    return header;
                }
            }
        }
        return null;
    }

    /**
     * The hidden amount is kept between 0 and the container height. Scrolling down hides the
     * header only while the parallax header is not visible; scrolling up always reveals it.
     */
    public static void slideHeader(View headerContainer, View headerView, int dy, boolean isParallaxVisible) {
        if (headerContainer == null) {
            return;
        }
        int headerHeight = headerContainer.getHeight();
        int scroll = (int) -headerContainer.getTranslationY();

        if (dy > 0 && !isParallaxVisible) {
            if (scroll < headerHeight) {
                scroll += dy;
                if (scroll > headerHeight) {
                    scroll = headerHeight;
                }
            }
        }

        if (dy < 0) {
            if (scroll > 0) {
                scroll += dy;
                if (scroll < 0) scroll = 0;
            }
        }

        headerContainer.setTranslationY(-scroll);

        if (headerView != null) {
            headerView.setTranslationY(-scroll);
            headerView.setAlpha(
                    headerHeight > 0 ? 1.6f - ((float) scroll) / headerHeight : 1
            );
        }
    }

    /**
     * Slides the button down off screen by at most its bottom margin plus its height, e.g. 16 + 56
     * = 72. From 60, a dy of 20 gives 80, clamped to 72. Scrolling up brings it back to 0. The
     * layout params must be FrameLayout's.
     */
    public static void slideFab(FloatingActionButton fab, int dy) {
        if (fab == null) {
            return;
        }
        int translation = (int) fab.getTranslationY();
        if (dy > 0) {
            int height = ((FrameLayout.LayoutParams) fab.getLayoutParams()).bottomMargin + fab.getHeight();
            if (translation < height) {
                translation += dy;
                if (translation > height)
                    translation = height;
            }
        } else if (dy < 0) {
            if (translation > 0) {
                translation += dy;
                if (translation < 0)
                    translation = 0;
            }
        }
        fab.setTranslationY(translation);
    }

    /**
     * Same clamped slide as slideFab, for any view whose layout params are FrameLayout's.
     */
    public static void slideView(View v, int dy) {
        if (v == null) {
            return;
        }
        int translation = (int) v.getTranslationY();
        if (dy > 0) {
            int height = ((FrameLayout.LayoutParams) v.getLayoutParams()).bottomMargin + v.getHeight();
            if (translation < height) {
                translation += dy;
                if (translation > height)
                    translation = height;
            }
        } else if (dy < 0) {
            if (translation > 0) {
                translation += dy;
                if (translation < 0)
                    translation = 0;
            }
        }
        v.setTranslationY(translation);
    }

    private void setClickListener(ItemClickListener listener) {
        clickListener = new WeakReference<>(listener);
        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return;
        }
        // A null listener detaches touchListener, which ends tap handling.
        if (listener != null) {
            rv.addOnItemTouchListener(touchListener);
        } else {
            rv.removeOnItemTouchListener(touchListener);
        }
    }

    private void setOffsetListener(ScrollOffsetListener listener) {
        offsetListener = new WeakReference<>(listener);
        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return;
        }
        rv.setOnScrollListener(scrollListener);
    }

    private void setLoadMoreListener(LoadMoreListener listener) {
        loadMoreListener = new WeakReference<>(listener);
        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return;
        }
        rv.setOnScrollListener(scrollListener);
    }

    private void setParallaxListener(ParallaxListener listener) {
        parallaxListener = new WeakReference<>(listener);
        final RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return;
        }
        rv.setOnScrollListener(scrollListener);
        // Posted so the first parallax update runs after the list has laid out its rows.
        rv.post(new Runnable() {
            @Override
            public void run() {
                updateParallax(rv);
            }
        });
    }

    public void setVisibleIfNotAtEnd(MenuItem denyFling, int firstVisibleLimit) {
        if (denyFling == null) {
            return;
        }
        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return;
        }
        LinearLayoutManager ll = (LinearLayoutManager) rv.getLayoutManager();
        // Visible while the last visible position is before the final firstVisibleLimit items.
        // With 30 items and a limit of 5, it shows until position 25 is reached.
        denyFling.setVisible(ll.findLastVisibleItemPosition() < (ll.getItemCount() - firstVisibleLimit));
    }

    public void setVisibleIfScrolledPast(MenuItem denyFling, int lastVisibleLimit) {
        if (denyFling == null) {
            return;
        }
        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return;
        }
        LinearLayoutManager ll = (LinearLayoutManager) rv.getLayoutManager();
        // Visible once the first visible position passes the limit, e.g. a limit of 10 shows it
        // from position 11.
        denyFling.setVisible(ll.findFirstVisibleItemPosition() > lastVisibleLimit);
    }

    public void setEmptyView(View v) {
        if (v == null) {
            return;
        }
        emptyView = new WeakReference<>(v);
        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return;
        }
        // Only the adapter attached now is observed. With no adapter the view is stored but never
        // updated. Visibility first changes at the next adapter notification, and each call adds
        // another observer.
        RecyclerView.Adapter adapter = rv.getAdapter();
        if (adapter == null) {
            return;
        }
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyView();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyView();
            }
        });
    }

    public interface ItemClickListener {
        void onItemClick(RecyclerView recyclerView, View view, int position);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(RecyclerView recyclerView, View view, int position);
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }

    public interface ParallaxListener {
        void onParallaxProgress(float progress);
    }

    /**
     * When isTouchEnabled returns false, taps skip the child view. onChildTouched receives the
     * header-adjusted position when the child consumed a tap.
     */
    public interface TouchInterceptor {
        boolean isTouchEnabled();
        void onChildTouched(int adapterIndex);
    }

    /**
     * dy is positive when scrolling toward later items; isParallaxVisible tells whether the
     * parallax header is still on screen.
     */
    public interface ScrollOffsetListener {
        void onScrollOffset(int dx, int dy, boolean isParallaxVisible);
    }
}
