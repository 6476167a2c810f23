/*
 * Draws a row of tab titles with a white strip under the selected one. setSelectedPage stores the
 * page position and scroll offset, recolours the titles and triggers onDraw. onDraw slides the
 * strip between the selected title and the next one in step with the offset.
 */
package com.qualadex.vkontakte.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class TabIndicatorLayout extends LinearLayout {
    private int selectedPosition;
    private float positionOffset;

    private final int indicatorHeight;
    private final Paint indicatorPaint;

    TabIndicatorLayout(Context context) {
        this(context, null);
    }

    TabIndicatorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    TabIndicatorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // LinearLayout skips onDraw by default; clearing this flag lets the indicator be drawn.
        setWillNotDraw(false);

        float density = getResources().getDisplayMetrics().density;
        // Three density-independent pixels, truncated to whole pixels.
        indicatorHeight = (int) (3 * density);
        indicatorPaint = new Paint();
    }

    void setSelectedPage(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;

        // Every child must be a TextView or the cast fails; the selected title is opaque white,
        // the others white at 0x99 alpha.
        for(int i = 0 ; i < getChildCount() ; ++i)
            ((TextView) getChildAt(i)).setTextColor(i == position ? 0xffffffff : 0x99ffffff);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onDraw method is overridden to draw custom indicator
        int height = getHeight();

        if (getChildCount() > 0) {
            // selectedPosition must index an existing child.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();

            if (positionOffset > 0f && selectedPosition < getChildCount() - 1) {
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear blend toward the next title: with offset 0.25, left 0 and next left 100,
                // the strip starts at 25.
                left = (int) (positionOffset * nextTitle.getLeft() + (1f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() + (1f - positionOffset) * right);
            }

            indicatorPaint.setColor(0xffffffff);
            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }
    }
}
