/*
 * Horizontally scrolling strip of tab titles tied to a ViewPager. setViewPager clears the strip,
 * moves the page listener to the new pager and creates one tab per adapter page, from a custom
 * layout or a default TextView. Page scroll events pass the position and offset to the strip's
 * setSelectedPage, keep the current tab scrolled into view and are then forwarded to an optional
 * outer listener. A tab click selects the page at the tab's index in the strip. Views given to
 * setViewTranslationYtoZeroIfScroll slide back to no vertical offset whenever the pager's scroll
 * state changes.
 */
package com.qualadex.vkontakte.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class SlidingTabLayout extends HorizontalScrollView {
	
	private final TabIndicatorLayout tabStrip;
	private ViewPager viewPager;
	private int scrollOffset;
	private int tabLayoutId;
	private int tabTitleId;
	
	private ViewPager.OnPageChangeListener pageChangeListener;
	private PageChangeListener pagerListener;
	
	private View[] tabViews; 

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);

		// 24 dp in pixels; scrollToTab leaves this much space left of the selected tab, e.g. 48 px
		// at density 2.0.
		scrollOffset = (int) (24 * getResources().getDisplayMetrics().density);
		tabStrip = new TabIndicatorLayout(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	private void populateTabs() {
		final PagerAdapter adapter = viewPager.getAdapter();
		final TabClickListener tabClickListener = new TabClickListener();

		// Requires viewPager and its adapter to be non-null; tabs are added in page order so a
		// child's index equals its page index, which TabClickListener and scrollToTab rely on.
		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = null;
			TextView tabTitleView = null;
			
			if (tabLayoutId != 0) {
				// If there is a custom tab view layout id set, try and inflate it
				tabView = LayoutInflater.from(getContext()).inflate(tabLayoutId, tabStrip, false);
				// tabTitleId must name a TextView inside that layout; otherwise tabTitleView stays
				// null unless the inflated root is itself a TextView.
				tabTitleView = (TextView) tabView.findViewById(tabTitleId);
			}

			if (tabView == null) {
				tabView = createTabView(getContext());
			}

			if (tabTitleView == null && TextView.class.isInstance(tabView)) {
				tabTitleView = (TextView) tabView;
			}

			tabTitleView.setText(adapter.getPageTitle(i));
			tabView.setOnClickListener(tabClickListener);

			tabStrip.addView(tabView);
		}
	}

	private void scrollToTab(int tabIndex, int positionOffset) {
		final int tabStripChildCount = tabStrip.getChildCount();
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
			return;
		}

		View selectedChild = tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			// Example: tab left 300 px, positionOffset 50 and scrollOffset 48 give scrollX 302;
			// the first tab at rest scrolls to its own left edge with no offset.
			int targetScrollX = selectedChild.getLeft() + positionOffset;

			if (tabIndex > 0 || positionOffset > 0) {
				// If we're not at the first child and are mid-scroll, make sure we obey the offset
				targetScrollX -= scrollOffset;
			}

			scrollTo(targetScrollX, 0);
		}
	}

	protected TextView createTabView(Context context) {
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setTextColor(context.getResources().getColor(android.R.color.white));
		textView.setAllCaps(true);
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);
		return textView;
	}
	
	public void resetTabTranslations() {
		if (tabViews != null)
			for (int i = 0; i < tabViews.length; i++) {
				// Each view animates from its current translationY to 0 over 200 ms, while its
				// alpha is set to fully opaque at once.
				ObjectAnimator.ofFloat(tabViews[i], "translationY", tabViews[i].getTranslationY(), 0).setDuration(200).start();
				tabViews[i].setAlpha(1f);
			}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Once attached, the strip jumps to the pager's current page without animation.
		if (viewPager != null) 
			scrollToTab(viewPager.getCurrentItem(), 0);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	public void setScrollEnabled(boolean enabled) {
		if (enabled) {
			// Disabling swallows every touch on the pager so it cannot be swiped, while tab clicks
			// still change pages; requires a pager to be set first.
			viewPager.setOnTouchListener(null);
		} else
			viewPager.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					return true;
				}
			});
	}

	public void setViewPager(ViewPager viewPager) {
		// Old tabs are removed even when the new pager is null, leaving the strip empty.
		tabStrip.removeAllViews();
		if (this.viewPager != null && pagerListener != null) {
			this.viewPager.removeOnPageChangeListener(pagerListener);
		}

		this.viewPager = viewPager;
		if (viewPager != null) {
			pagerListener = new PageChangeListener();
			viewPager.addOnPageChangeListener(pagerListener);
			populateTabs();
		}
	}

	private class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The clicked view is matched by identity, so its child index is the page index.
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				if (view == tabStrip.getChildAt(i)) {
					viewPager.setCurrentItem(i);
					return;
				}
			}
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		private int scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int tabStripChildCount = tabStrip.getChildCount();
			if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
				return;
			}

			tabStrip.setSelectedPage(position, positionOffset);

			View selectedTitle = tabStrip.getChildAt(position);
			// Adds the scrolled fraction of the tab width, e.g. positionOffset 0.5 on a 200 px tab
			// adds 100 px, so the strip scrolls smoothly between tabs.
			int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;

			scrollToTab(position, extraOffset);

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
			
			resetTabTranslations();

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Only while the pager is idle is the selection placed here; during a drag or settle
			// onPageScrolled keeps moving it.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.setSelectedPage(position, 0f);
				scrollToTab(position, 0);
			}

			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(position);
			}
		}
	}
	
	/**
	 * Keeps the given views for resetTabTranslations, which runs on every scroll state change.
	 */
	public void setViewTranslationYtoZeroIfScroll(View... views) {
		this.tabViews = views;
	}
}
