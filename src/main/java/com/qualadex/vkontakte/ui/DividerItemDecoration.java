/*
 * Adds a divider drawable between RecyclerView children, taken from the theme's listDivider
 * attribute. getItemOffsets reserves the divider's thickness after each item, and onDraw paints
 * the divider into that gap for attached children. The orientation from the constructor or
 * setOrientation picks both the offset side and the drawing routine. For VERTICAL the lines run
 * horizontally below items and are indented by contentLeftMargin.
 */
package com.qualadex.vkontakte.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import androidx.core.view.ViewCompat;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;

    /**
     * Single-entry attribute array, so the divider is read at index 0 of the TypedArray.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;
    private int contentLeftMargin;
    private int orientation;

    /**
     * Default divider will be used
     */
    public DividerItemDecoration(Context context, int orientation) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        // The default indent comes from a dimension resource; setContentLeftMargin can replace it
        // later.
        contentLeftMargin = Program.getDimensionPixelSize(R.dimen.m_list_content_left_margin);
        divider = styledAttributes.getDrawable(0);
        // The TypedArray is recycled once the drawable has been read from it.
        styledAttributes.recycle();

        // Validates the argument, so an orientation other than 0 or 1 throws from the constructor.
        setOrientation(orientation);
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if(orientation == VERTICAL) {
            // Vertical lists reserve the divider's intrinsic height below each item; horizontal
            // ones reserve its width to the right.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if(orientation == VERTICAL) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        // Subtracting one skips the last attached child, so no line is drawn after it even though
        // getItemOffsets reserved space for it.
        final int childCount = parent.getChildCount() - 1;
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            // Adding the translation makes the line follow the child while it is moved sideways.
            final int left = child.getRight() + params.rightMargin + Math.round(ViewCompat.getTranslationX(child));
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        // Lines start after the content margin: padding 0 and a 72px margin give a line from x=72
        // to the right padding edge.
        final int left = parent.getPaddingLeft() + contentLeftMargin;
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount() - 1;
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin + Math.round(ViewCompat.getTranslationY(child));
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public DividerItemDecoration setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        return this;
    }

    public DividerItemDecoration setContentLeftMargin(int margin) {
        // Takes a dimension resource id, not a pixel value, and converts it here.
        contentLeftMargin = Program.getDimensionPixelSize(margin);
        return this;
    }
}
