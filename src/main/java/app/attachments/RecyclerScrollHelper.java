/*
 * Adds tap, long-press and scroll handling to a RecyclerView and passes the results to whichever
 * listener interfaces a single listener object implements. The constructor checks that object
 * once, keeps each role behind a weak reference, and registers the shared touch and scroll
 * handlers on the view. A gesture detector decides whether a touch was a tap or a long press.
 * Positions are then adjusted for header rows before they are reported. Scrolling drives load-more
 * checks, a half-speed parallax shift of a header inside row 0, and position callbacks. Static
 * helpers slide views in step with scroll deltas.
 */
package app.attachments;

import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.DataAdapter;
import app.adapter.HeaderAdapter;
import app.adapter.SectionedAdapter;
import app.ui.ThemeUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.qualadex.vkontakte.ui.ParallaxHeader;

import java.lang.ref.WeakReference;

public class RecyclerScrollHelper {

	/**
	 * Held weakly so the helper does not keep the list alive. Each use fetches it again and
	 * returns early once it has been cleared.
	 */
	private WeakReference<RecyclerView> recyclerView;
	/**
	 * Built once in the constructor. The touch handler feeds it each event over a child and treats
	 * a true result as a tap; the listener below returns true only for a single tap-up.
	 */
	private GestureDetector gestureDetector;
	/**
	 * Stays null until setEmptyView is called. updateEmptyView is only reached through the
	 * observer that call registers.
	 */
	private WeakReference<View> emptyView;

	/**
	 * Runs before the children see each touch. It returns true, taking the gesture from the
	 * children, only after an item click or an interceptor touch has been delivered.
	 */
	private RecyclerView.OnItemTouchListener touchHandler = new RecyclerView.OnItemTouchListener() {
		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
			View child = rv.findChildViewUnder(e.getX(), e.getY());
			// The child check comes first, so the detector never sees touches over empty space
			// between rows.
			if (child != null && gestureDetector.onTouchEvent(e)) {
				int position = rv.f0(child);
				// A child whose f0 value equals NO_POSITION is ignored.
				if (position == RecyclerView.NO_POSITION) return false;
				RecyclerView.Adapter adapter = rv.getAdapter();

				// Header adapters shift positions down by one so listeners receive data indices;
				// the header row at 0 becomes -1 and is dropped by the check below. Data and
				// sectioned adapters instead mark non-item rows with negative view types.
				if (adapter instanceof HeaderAdapter) {
					if (((HeaderAdapter) adapter).hasHeader())
						position--;
				}
				else if (adapter instanceof DataAdapter) {
					if (adapter.getItemViewType(position) < 0)
						return false;
				}
				else if (adapter instanceof SectionedAdapter) {
					if (adapter.getItemViewType(position) < 0)
						return false;
				}
				if (position < 0)
					return false;

				// When an interceptor exists and declines to intercept, the tap becomes an item
				// click at once and is never offered to the child.
				OnTouchInterceptor touchInterceptor = RecyclerScrollHelper.this.touchInterceptor.get();
				if (touchInterceptor != null) {
					if (!touchInterceptor.shouldIntercept()) {
						OnItemClickListener itemClickListener = RecyclerScrollHelper.this.itemClickListener.get();
						if (itemClickListener != null) {
							itemClickListener.onItemClick(rv, child, position);
							return true;
						}
					}
				}

				// Let the child handle the tap first; if it doesn't, report it as an item click
				MotionEvent event = MotionEvent.obtain(e);
				// The copy is moved into the child's coordinates: a child at left 16 and top 200
				// turns a tap at (40, 230) into (24, 30).
				try {
					event.offsetLocation(-child.getLeft(), -child.getTop());
					// When the child consumes the tap and an interceptor exists, the interceptor
					// is told and the gesture is kept. When the child consumes it and there is no
					// interceptor, false is returned and no click is reported.
					if (!child.dispatchTouchEvent(event)) {
						OnItemClickListener itemClickListener = RecyclerScrollHelper.this.itemClickListener.get();
						if (itemClickListener != null) {
							itemClickListener.onItemClick(rv, child, position);
						}
					}
					else if (touchInterceptor != null) {
						touchInterceptor.onItemTouch(position);
						return true;
					}
				}
				finally {
					// The obtained copy must be recycled even if dispatch throws.
					event.recycle();
				}
			}
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {

		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

		}
	};

	public interface OnItemClickListener {
		void onItemClick(RecyclerView rv, View view, int position);
	}

	public interface OnItemLongClickListener {
		void onItemLongClick(RecyclerView rv, View view, int position);
	}

	/**
	 * Lets the listener choose between direct item clicks and offering taps to the item view
	 * first; onItemTouch reports the taps the view consumed.
	 */
	public interface OnTouchInterceptor {
		void onItemTouch(int position);
		boolean shouldIntercept();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	public interface OnParallaxListener {
		void onParallaxOffset(float ratio);
	}

	public interface OnScrollPositionListener {
		/**
		 * Also called with zero deltas and headerOnTop false whenever scrolling comes to rest.
		 */
		void onScrolled(int dx, int dy, boolean headerOnTop);
	}

	/**
	 * Every role starts as an empty weak reference, so get() never needs a null check on the
	 * reference. The listener must be held strongly elsewhere, or its callbacks stop once it is
	 * collected.
	 */
	private WeakReference<OnItemClickListener> itemClickListener = new WeakReference<>(null);
	private WeakReference<OnItemLongClickListener> longPressListener = new WeakReference<>(null);
	private WeakReference<OnTouchInterceptor> touchInterceptor = new WeakReference<>(null);
	private WeakReference<OnLoadMoreListener> loadMoreListener = new WeakReference<>(null);
	private WeakReference<OnParallaxListener> parallaxListener = new WeakReference<>(null);
	private WeakReference<OnScrollPositionListener> scrollListener = new WeakReference<>(null);

	/**
	 * Every interface the listener implements is wired up. Touch interception is only set when the
	 * listener is also an item click listener.
	 */
	public RecyclerScrollHelper(RecyclerView rv, Object listener) {
		recyclerView = new WeakReference<>(rv);

		gestureDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Claiming tap-up makes the detector report single taps as handled, and the touch
				// handler treats that as a click.
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// Long presses come from the detector's own timer, not from the touch handler, so
				// the list is fetched again here.
				RecyclerView rv = recyclerView.get();
				if (rv == null) return;
				OnItemLongClickListener longPressListener = RecyclerScrollHelper.this.longPressListener.get();
				if (longPressListener == null) return;

				View child = rv.findChildViewUnder(e.getX(), e.getY());

				if (child != null) {
					int position = rv.f0(child);
					if (position == RecyclerView.NO_POSITION) return;
					RecyclerView.Adapter adapter = rv.getAdapter();

					// As in the tap path, the header row at 0 becomes -1 and is dropped by the
					// check below.
					if (adapter instanceof HeaderAdapter) {
						if (((HeaderAdapter) adapter).hasHeader())
							position--;
					}
					else if (adapter instanceof DataAdapter) {
						if (adapter.getItemViewType(position) < 0)
							return;
					}
					else if (adapter instanceof SectionedAdapter) {
						if (adapter.getItemViewType(position) < 0)
							return;
					}
					if (position >= 0)
						longPressListener.onItemLongClick(rv, child, position);
				}
			}
		});

		if (listener instanceof OnItemClickListener) {
			setItemClickListener((OnItemClickListener) listener);
			if (listener instanceof OnTouchInterceptor) {
				touchInterceptor = new WeakReference<>((RecyclerScrollHelper.OnTouchInterceptor) listener);
			}
		}
		if (listener instanceof OnItemLongClickListener) {
			longPressListener = new WeakReference<>((OnItemLongClickListener) listener);
		}
		if (listener instanceof OnLoadMoreListener) {
			setLoadMoreListener((OnLoadMoreListener) listener);
		}
		if (listener instanceof OnParallaxListener) {
			setParallaxListener((OnParallaxListener) listener);
		}
		if (listener instanceof OnScrollPositionListener) {
			setScrollListener((OnScrollPositionListener) listener);
		}
	}

	/**
	 * One handler serves the load-more, parallax and position roles. Each setter re-registers the
	 * same object through setOnScrollListener, so it is registered only once.
	 */
	private RecyclerView.OnScrollListener scrollHandler = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			OnScrollPositionListener scrollListener = RecyclerScrollHelper.this.scrollListener.get();
			if (scrollListener != null) {
				// Only the idle state is forwarded.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					scrollListener.onScrolled(0, 0, false);
				}
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			OnLoadMoreListener loadMoreListener = RecyclerScrollHelper.this.loadMoreListener.get();
			if (loadMoreListener != null) {
				LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				int last = layoutManager.a2();
				int itemCount = layoutManager.Y();
				// Load-more fires whenever the a2 value comes within getChildCount of the Y value.
				// With 50 and 10 children, any a2 value from 40 up triggers it, on every scroll
				// event while that holds.
				if (last >= itemCount - recyclerView.getChildCount()) {
					if (RecyclerScrollHelper.this.loadMoreListener != null)
						loadMoreListener.onLoadMore();
				}
			}
			// Parallax runs on every scroll, even without a load-more listener. Its result tells
			// the position listener whether a header was found.
			boolean headerOnTop = RecyclerScrollHelper.this.updateParallax(recyclerView);
			OnScrollPositionListener scrollListener = RecyclerScrollHelper.this.scrollListener.get();
			if (scrollListener != null) {
				scrollListener.onScrolled(dx, dy, headerOnTop);
			}
		}
	};

	/**
	 * Adds the touch handler for a non-null listener and removes it for null. The constructor only
	 * ever passes a non-null listener.
	 */
	private void setItemClickListener(OnItemClickListener listener) {
		itemClickListener = new WeakReference<>(listener);

		RecyclerView view = recyclerView.get();
		if (view == null) return;

		if (listener != null) {
			view.j(touchHandler);
		} else {
			view.a1(touchHandler);
		}
	}

	private void setScrollListener(OnScrollPositionListener listener) {
		scrollListener = new WeakReference<>(listener);
		RecyclerView view = recyclerView.get();
		if (view == null) return;
		view.setOnScrollListener(scrollHandler);
	}

	private void setLoadMoreListener(OnLoadMoreListener listener) {
		loadMoreListener = new WeakReference<>(listener);
		RecyclerView view = recyclerView.get();
		if (view == null) return;
		view.setOnScrollListener(scrollHandler);
	}

	private void setParallaxListener(final OnParallaxListener listener) {
		parallaxListener = new WeakReference<>(listener);
		final RecyclerView view = recyclerView.get();
		if (view == null) return;
		view.setOnScrollListener(scrollHandler);
		// Posted rather than run now, so the header gets its first position without waiting for
		// the user to scroll.
		view.post(new Runnable() {
			@Override
			public void run() {
				updateParallax(view);
			}
		});
	}

	/**
	 * Returns true only when Y1 is 0 and a ParallaxHeader sits inside row 0. A non-zero Y1 sends a
	 * full ratio of 1. A row 0 without a header sends nothing. With no listener, nothing is done
	 * at all.
	 */
	private boolean updateParallax(RecyclerView recyclerView) {
		OnParallaxListener parallaxListener = this.parallaxListener.get();
		if (parallaxListener == null) return false;
		LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		if (layoutManager.Y1() == 0) {
			View firstView = recyclerView.a0(0).itemView;
			ParallaxHeader headerView = findParallaxHeader(firstView);
			if (headerView != null) {
				// Passes how far row 0 has moved above the list's top edge, as a positive number.
				applyParallax(headerView, -firstView.getTop());
				return true;
			}
		} else {
			parallaxListener.onParallaxOffset(1.0f);
		}
		return false;
	}

	private void applyParallax(ParallaxHeader headerView, float offset) {
		// The header moves at half the scroll distance. With a header 400 high and an action bar
		// 56 high, totalDistance is 172. A row scrolled 200 gives offset 100 and a ratio of about
		// 0.58. From 344 on, the ratio stays capped at 1.
		offset *= .5f;
		headerView.setTranslationY(offset);
		float totalDistance = .5f * (headerView.getHeight() - ThemeUtils.getActionBarHeight());
		float ratio = Math.min(1f, offset / totalDistance);
		OnParallaxListener parallaxListener = this.parallaxListener.get();
		if (parallaxListener != null) {
			parallaxListener.onParallaxOffset(ratio);
		}

		headerView.setYOffset(Math.round(offset));
	}

	/**
	 * Depth-first search that returns the first ParallaxHeader in child order, or null.
	 */
	private ParallaxHeader findParallaxHeader(View v) {
		if (v instanceof ParallaxHeader) {
			return (ParallaxHeader) v;
		}
		if (v instanceof ViewGroup) {
			final int n = ((ViewGroup) v).getChildCount();
			for (int i = 0; i < n; i++) {
				ParallaxHeader view = findParallaxHeader(((ViewGroup) v).getChildAt(i));
				if (view != null) return view;
			}
		}
		return null;
	}

	/**
	 * Shows the item only while a2 stays below the Y value minus ofs. With 100 and ofs 5, the item
	 * hides once a2 reaches 95.
	 */
	public void updateMenuItemForBottom(MenuItem item, int ofs) {
		if (item == null) return;
		RecyclerView view = recyclerView.get();
		if (view == null) return;

		LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
		int last = layoutManager.a2();
		int itemCount = layoutManager.Y();
		item.setVisible(last < itemCount - ofs);
	}

	/**
	 * Shows the item once Y1 exceeds ofs, so with ofs 0 it is hidden only while Y1 is 0.
	 */
	public void updateMenuItemForTop(MenuItem item, int ofs) {
		if (item == null) return;
		RecyclerView view = recyclerView.get();
		if (view == null) return;

		LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
		int first = layoutManager.Y1();
		item.setVisible(first > ofs);
	}

	/**
	 * Only the empty view's visibility changes; the list itself is left as it is.
	 */
	private void updateEmptyView() {
		RecyclerView rv = recyclerView.get();
		View ev = emptyView.get();
		if (rv == null || ev == null) return;
		RecyclerView.Adapter adapter = rv.getAdapter();
		if (adapter == null) return;
		boolean empty = (adapter.getItemCount() == 0);
		ev.setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	/**
	 * The observer goes on the adapter set at this moment, so set the adapter first. A later
	 * adapter swap is not followed, and each call adds one more observer. The empty view is not
	 * updated until the adapter reports its first change.
	 */
	public void setEmptyView(View v) {
		if (v == null) return;

		emptyView = new WeakReference<>(v);
		RecyclerView rv = recyclerView.get();
		if (rv == null) return;
		RecyclerView.Adapter adapter = rv.getAdapter();
		if (adapter == null) return;
		// Every overridden callback recomputes visibility from the whole item count rather than
		// from the range it is given.
		adapter.y(new RecyclerView.AdapterDataObserver() {
			@Override
			public void b(int positionStart, int itemCount) {
				super.b(positionStart, itemCount);
				updateEmptyView();
			}

			@Override
			public void e(int positionStart, int itemCount) {
				super.e(positionStart, itemCount);
				updateEmptyView();
			}

			@Override
			public void d(int positionStart, int itemCount) {
				super.d(positionStart, itemCount);
				updateEmptyView();
			}

			@Override
			public void onChanged() {
				super.onChanged();
				updateEmptyView();
			}
		});
	}

	/**
	 * Moves arcView up by the scroll delta, clamped between 0 and its height. A downward scroll
	 * (dy > 0) moves it only when skip is false; an upward scroll always can. With height 120,
	 * current 100 and dy 40, current becomes 120.
	 */
	public static void translateHeader(View arcView, View headerView, int dy, boolean skip) {
		if (arcView == null) return;

		int max = arcView.getHeight();
		int current = (int) -arcView.getTranslationY();

		if (dy > 0) {
			if (!skip) {
				if (current < max) {
					current += dy;
					if (current > max)
						current = max;
				}
			}
		} else if (dy < 0) {
			if (current > 0) {
				current += dy;
				if (current < 0)
					current = 0;
			}
		}

		arcView.setTranslationY(-current);

		if (headerView != null) {
			// Alpha drops by 1 over the full travel from a start of 1.6, so it stays above 1 until
			// current passes 0.6 of max, and ends at 0.6. A zero height would divide by zero, so
			// alpha is forced to 1 in that case.
			float alpha = 1.6f - current / (float) max;

			alpha = max > 0 ? alpha : 1.0f;
			headerView.setTranslationY(-current);
			headerView.setAlpha(alpha);
		}
	}

	/**
	 * Same clamping as translateHeader but downward, with travel equal to the button's height plus
	 * its bottom margin. The layout params must be FrameLayout.LayoutParams, and they are read
	 * only when dy is positive.
	 */
	public static void translateFab(FloatingActionButton fab, int dy) {
		if (fab == null) return;

		int current = (int) fab.getTranslationY();

		if (dy > 0) {
			int max = fab.getHeight() + ((FrameLayout.LayoutParams) fab.getLayoutParams()).bottomMargin;
			if (current < max) {
				current += dy;
				if (current > max)
					current = max;
			}
		} else if (dy < 0) {
			if (current > 0) {
				current += dy;
				if (current < 0)
					current = 0;
			}
		}

		fab.setTranslationY(current);
	}

	/**
	 * Same as translateFab for any view, including the FrameLayout.LayoutParams requirement when
	 * dy is positive.
	 */
	public static void translateView(View view, int dy) {
		if (view == null) return;

		int current = (int) view.getTranslationY();

		if (dy > 0) {
			int max = view.getHeight() + ((FrameLayout.LayoutParams) view.getLayoutParams()).bottomMargin;
			if (current < max) {
				current += dy;
				if (current > max)
					current = max;
			}
		} else if (dy < 0) {
			if (current > 0) {
				current += dy;
				if (current < 0)
					current = 0;
			}
		}

		view.setTranslationY(current);
	}
}
