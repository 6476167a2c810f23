package com.qualadex.vkontakte.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;

/**
 * Vertical layout of a text view and an expand/collapse button. Text longer than collapsedLines is
 * cut and can be expanded with an animated height change. Hidden while the text is empty.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

	/** The text view. */
	protected TextView textView;
	
	protected ImageButton expandButton;

	/** Listener for callback */
	private OnExpandStateChangeListener expandListener;

	/** The animation duration. */
	private int animationDuration;

	/** The alpha value when animating. */
	private float textAlpha;

	/** The max lines when collapsed. */
	private int collapsedLines;

	/** True when the text has been set and needs to be measured again. */
	private boolean needsMeasure;

	/** Computed full height of the text. */
	private int fullHeight;

	/** My computed collapsed height. */
	private int collapsedHeight;
	
	private boolean collapsed = true;
	
	private Drawable moreIcon;
	
	private Drawable lessIcon;

	/** Indicates that the text view is currently animating. */
	private boolean animating;

	/** The height offset. */
	private int heightOffset;
	
	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}
	
	/**
	 * Below API 11 there is no View.setAlpha; a zero-length AlphaAnimation with fillAfter holds
	 * the alpha instead.
	 */
	@TargetApi(11)
	private static void setViewAlpha(View v, float alpha) {
		if (isHoneycombOrLater()) {
			v.setAlpha(alpha);
		} else {
			AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
			animation.setDuration(0);
			animation.setFillAfter(true);
			v.startAnimation(animation);
		}
	}

	/**
	 * Bind the inner view components.
	 */
	private void bindViews() {
		// Requires children with ids expandable_text and expand_collapse; tapping the text toggles
		// just like the button.
		textView = (TextView) findViewById(R.id.expandable_text);
		textView.setOnClickListener(this);
		
		expandButton = (ImageButton) findViewById(R.id.expand_collapse);
		expandButton.setImageDrawable(collapsed ? moreIcon : lessIcon);
		expandButton.setOnClickListener(this);
	}
	
	/**
	 * Gets the height of the text including compound padding
	 */
	private static int getTextHeight(TextView textView) {
		final Layout layout = textView.getLayout();
		// Needs a laid-out TextView; it is only called after super.onMeasure has built the layout.
		return layout.getLineTop(textView.getLineCount()) + 
			textView.getCompoundPaddingTop() + textView.getCompoundPaddingBottom();
	}

	/**
	 * Reads the attributes
	 */
	private void readAttributes(AttributeSet attributeSet) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.ExpandableTextView);
		// Indices follow R.styleable.ExpandableTextView. Defaults are 8 collapsed lines, 300 ms and
		// alpha 1.0, which means no fade.
		collapsedLines = typedArray.getInt(4, 8);
		animationDuration = typedArray.getInt(1, 300);
		textAlpha = typedArray.getFloat(0, 1.0f);
		moreIcon = typedArray.getDrawable(3);
		lessIcon = typedArray.getDrawable(2);
		if (moreIcon == null)
			moreIcon = StatusIcons.getTintedIcon(R.drawable.more_24, ThemeColors.resolveColor(R.attr.theme_color_content));
		if (lessIcon == null)
			lessIcon = StatusIcons.getTintedIcon(R.drawable.less_24, ThemeColors.resolveColor(R.attr.theme_color_content));
		typedArray.recycle();

		setOrientation(VERTICAL);
		// Stays hidden until setText receives non-empty text.
		setVisibility(GONE);
	}
	
	/**
	 * Returns true if device is Honeycomb or later
	 */
	private static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public CharSequence getText() {
		if (textView == null)
			return "";
		return textView.getText();
	}

	/**
	 * Gets the text view.
	 */
	public TextView getTextView() {
		return textView;
	}

	@Override
	public void onClick(View view) {
		// The button is only visible when the text exceeds collapsedLines, so taps on short text
		// do nothing.
		if (expandButton.getVisibility() != View.VISIBLE)
			return;

		collapsed = !collapsed;
		// mark that the animation is in progress
		animating = true;

		Animation animation;
		if (collapsed) {
			// collapsedHeight is the whole view's measured height saved during the last collapsed
			// measure.
			animation = new ExpandAnimation(this, getHeight(), collapsedHeight);
		} else {
			// Expanded target is the current height with the text view's height swapped for the
			// full text height.
			animation = new ExpandAnimation(this, getHeight(), getHeight() + fullHeight - textView.getHeight());
		}

		// fillAfter holds the last frame until the end listener clears it; the height itself stays
		// in the layout params.
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				clearAnimation();
				animating = false;
				expandButton.setImageDrawable(collapsed ? moreIcon : lessIcon);

				// notify the listener
				if (expandListener != null) {
					expandListener.onExpandStateChanged(textView, !collapsed);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				ExpandableTextView.setViewAlpha(textView, textAlpha);
			}
		});

		// reset the animation
		clearAnimation();
		// start the animation
		startAnimation(animation);
	}

	@Override
	protected void onFinishInflate() {
		// Children exist only once inflation has finished, so they are bound here before any
		// measure or click.
		bindViews();
		super.onFinishInflate();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// while an animation is in progress, intercept all the touch events to children to
		// prevent extra clicks during the animation
		return animating;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// If no change, measure and return
		if (!needsMeasure || getVisibility() == View.GONE) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// Setup with optimistic case
		// i.e. Everything fits. No button needed
		needsMeasure = false;
		expandButton.setVisibility(View.GONE);
		
		// Measure
		textView.setMaxLines(Integer.MAX_VALUE);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Lines are counted with no limit; if they fit, the button stays GONE and no heights are
		// recorded.
		if (textView.getLineCount() <= collapsedLines) {
			return;
		}

		// Doesn't fit in collapsed mode. Collapse text view as needed.
		// Expander visible
		fullHeight = getTextHeight(textView);
		if (collapsed) {
			textView.setMaxLines(collapsedLines);
		}
		expandButton.setVisibility(View.VISIBLE);
		
		// Re-measure
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (collapsed) {
			// Real heights are known only after this layout pass, so heightOffset is read in a
			// posted runnable.
			textView.post(new Runnable() {
				@Override
				public void run() {
					// Height taken by everything except the text view
					heightOffset = getHeight() - textView.getHeight();
				}
			});

			// Save collapsed height
			collapsedHeight = getMeasuredHeight();
		}
	}

	/**
	 * Sets the listener to be called when the expanded state of a ExpandableTextView changes.
	 * @param listener Listener to notify
	 */
	public void setOnExpandStateChangeListener(final OnExpandStateChangeListener listener) {
		this.expandListener = listener;
	}

	/**
	 * Only vertical orientation is supported.
	 */
	@Override
	public void setOrientation(int orientation) {
		if (LinearLayout.HORIZONTAL == orientation) {
			throw new IllegalArgumentException("ExpandableTextView only supports Vertical Orientation.");
		}
		super.setOrientation(orientation);
	}

	/**
	 * Sets the text and resets the view to the collapsed state.
	 */
	public void setText(CharSequence text) {
		clearAnimation();
		// Forces the next onMeasure to recount lines and recompute the heights.
		needsMeasure = true;
		collapsed = true;
		expandButton.setImageDrawable(moreIcon);
		textView.setText(text);
		setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		// The animation leaves a fixed pixel height in the layout params; WRAP_CONTENT lets the
		// new text size the view again. Layout params must already exist.
		getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		requestLayout();
	}

	/**
	 * The listener interface for receiving expandStateChange events.
	 */
	public static interface OnExpandStateChangeListener {

		/**
		 * Called when the expand state changes.
		 * @param textView
		 *            The TextView for which the expand state has changed.
		 * @param isExpanded
		 *            The new expanded state.
		 */
		public void onExpandStateChanged(TextView textView, boolean isExpanded);
	}

	/**
	 * The Class ExpandAnimation.
	 */
	class ExpandAnimation extends Animation {

		/** The target view. */
		private final View targetView;

		/** The starting height. */
		private final int startHeight;

		/** The ending height. */
		private final int endHeight;

		/**
		 * Instantiates a new expand animation.
		 * @param view
		 *            the view
		 * @param start
		 *            the start
		 * @param end
		 *            the end
		 */
		public ExpandAnimation(View view, int start, int end) {
			targetView = view;
			startHeight = start;
			endHeight = end;
			setDuration(animationDuration);
		}

		/**
		 * Changes the height of the targetView through its LayoutParams and fades the text if needed.
		 */
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// calculate new height
			int viewHeight = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);

			// The text view is limited to the animated height minus the space taken by the other
			// children.
			textView.setMaxHeight(viewHeight - heightOffset);

			// if we do not need to animate the text fade
			// we do not want to update all the time
			if (Float.compare(textAlpha, 1.0f) != 0) {
				// Fades from textAlpha up to opaque in both directions: with textAlpha 0.5,
				// halfway gives 0.75.
				ExpandableTextView.setViewAlpha(textView, textAlpha + (interpolatedTime * (1.0f - textAlpha)));
			}

			targetView.getLayoutParams().height = viewHeight;
			targetView.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}
}
