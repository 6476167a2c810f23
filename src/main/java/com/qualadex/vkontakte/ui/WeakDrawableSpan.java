/*
 * Image span that keeps its drawable behind a weak reference, fetching it again from getDrawable
 * when it has been collected. getSize reports the drawable's width while keeping the paint's font
 * metrics. draw shifts the drawable vertically relative to the text.
 */
package com.qualadex.vkontakte.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class WeakDrawableSpan extends ImageSpan {
    private WeakReference<Drawable> drawableRef;

    public WeakDrawableSpan(Drawable d) {
        super(d, ALIGN_BASELINE);
    }

    private Drawable getCachedDrawable(){
        Drawable d = null;

        if(drawableRef != null) {
            d = drawableRef.get();
        }

        if(d == null) {
            d = getDrawable();
            // Reassigned on every miss, so the reference points at the drawable most recently
            // returned.
            drawableRef = new WeakReference<>(d);
        }

        return d;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bot, Paint paint){
        Drawable drawable = getCachedDrawable();

        canvas.save();
        int transY = bot - drawable.getBounds().bottom;
        // Ascent is negative: intrinsic height 40, ascent -30 and descent 8 add (40 - 8 - 30) / 2
        // = 1 pixel.
        transY += ((drawable.getIntrinsicHeight() - paint.getFontMetricsInt().descent + paint.getFontMetricsInt().ascent) / 2);
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt){
        Drawable drawable = getCachedDrawable();
        Rect rect = drawable.getBounds();

        if (fontMetricsInt != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            // Copying the paint's metrics keeps the line height that of the text, regardless of
            // the drawable's height.
            fontMetricsInt.ascent = fmPaint.ascent;
            fontMetricsInt.descent = fmPaint.descent;

            fontMetricsInt.top = fmPaint.top;
            fontMetricsInt.bottom = fmPaint.bottom;
        }

        // The width reported is the right edge of the drawable's bounds.
        return rect.right;
    }
}
