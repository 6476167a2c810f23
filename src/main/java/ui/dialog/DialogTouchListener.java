/*
 * Checks whether each touch lands inside the dialog's content view, shifted by the rect given at
 * construction, and lets those touches through unconsumed. A touch outside is copied, rewritten so
 * the dialog sees it as an outside touch, and passed to the dialog's onTouchEvent, whose result
 * onTouch returns.
 */
package ui.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Forwards touches made outside the dialog's content area to the dialog.
 */
public class DialogTouchListener implements View.OnTouchListener {
    private final Dialog dialog;
    private final int left;
    private final int top;
    private final int touchSlop;

    /**
     * @param dialog The dialog that receives touches made outside its content area.
     * @param contentRect The rect whose left and top offset the bounds of the content area.
     */
    public DialogTouchListener(Dialog dialog, Rect contentRect) {
        this.dialog = dialog;
        this.left = contentRect.left;
        this.top = contentRect.top;
        // Read once here; below P it is used to place the forwarded event beyond the slop
        // distance.
        touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        View content = v.findViewById(android.R.id.content);
        // Example: content at left 10, top 20, right 300, bottom 400, with offsets left 5 and top
        // 8, gives the rect from (15, 28) to (305, 408).
        float[] xy = {content.getLeft() + left, content.getTop() + top, content.getRight() + left, content.getBottom() + top};
        RectF rectF = new RectF(xy[0], xy[1], xy[2], xy[3]);
        if (rectF.contains(ev.getX(), ev.getY())) return false; // Normal touch.

        // Not touching the dialog. Pass a copy of the event to the dialog.
        MotionEvent cancel = MotionEvent.obtain(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // On ACTION_UP, report the touch as one outside the dialog.
            cancel.setAction(MotionEvent.ACTION_OUTSIDE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Below P, forward an ACTION_DOWN placed outside the dialog's bounds,
            // so the dialog resets its touch state without any click happening.
            cancel.setAction(MotionEvent.ACTION_DOWN);
            // With a slop of 16 the event lands at (-17, -17), one pixel past the slop, so the
            // dialog treats it as outside; this also replaces the ACTION_OUTSIDE set for
            // ACTION_UP.
            cancel.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        v.performClick();
        return dialog.onTouchEvent(cancel);
    }
}
