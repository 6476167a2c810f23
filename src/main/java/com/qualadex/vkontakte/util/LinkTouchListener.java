/*
 * Turns touches on a TextView, or on the inner TextView of an ExpandableTextView, into clicks on
 * the ClickableSpan under the finger. Any other view type fails the TextView cast.
 */
package com.qualadex.vkontakte.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.qualadex.vkontakte.ui.ExpandableTextView;

public class LinkTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean big;
        CharSequence txt;
        if (v instanceof ExpandableTextView) {
            big = true;
            txt = ((ExpandableTextView)v).getText();
        } else {
            big = false;
            txt = ((TextView)v).getText();
        }
        Spannable spannableString = Spannable.Factory.getInstance().newSpannable(txt);
        TextView tv;
        if (big) {
            tv = ((ExpandableTextView)v).getTextView();
        } else {
            tv = (TextView)v;
        }
        int action = event.getAction();
        // Both down and up are examined. Returning true on a down over a span keeps the later
        // events of that gesture coming to this listener, and the click fires only on up.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {

            int x = (int) event.getX();
            int y = (int) event.getY();
            // Convert view coordinates to layout coordinates by removing padding and adding
            // scroll. For example, a touch at x 50 with 16 left padding and no scroll lands at 34.
            x -= tv.getTotalPaddingLeft();
            y -= tv.getTotalPaddingTop();
            x += tv.getScrollX();
            y += tv.getScrollY();
            Layout layout = tv.getLayout();
            // Before layout there is no text position to hit, so the touch is not handled.
            if (layout == null) {
                return false;
            }

            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Only the first span found at that offset is clicked.
            ClickableSpan[] link = spannableString.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(tv);
                }
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
}
