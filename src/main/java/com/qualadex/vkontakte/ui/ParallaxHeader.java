package com.qualadex.vkontakte.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * List header that scrolls slower than the list: the list's scroll controller moves it down by
 * part of the scroll and sets that part as its y offset, and the header draws only the part that
 * stays above its original bottom, so it never covers the rows below it.
 */
public class ParallaxHeader extends FrameLayout {
    private int yOffset;

    public ParallaxHeader(Context context) {
        super(context);
        // built in code as a list header, it spans the list's width
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public ParallaxHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setYOffset(int offset) {
        if (offset == yOffset)
            return;
        yOffset = offset;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight() - yOffset);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
