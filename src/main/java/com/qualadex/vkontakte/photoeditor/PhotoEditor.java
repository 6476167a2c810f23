package com.qualadex.vkontakte.photoeditor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Edits a PhotoEditorView: brush strokes in brush mode, and text and sticker items that are moved
 * by dragging, resized by pinching (text only when the builder allows it), edited by tapping a
 * text and removed by a long press. The item touched last is outlined until clearSelection.
 */
public class PhotoEditor {
    private final Context context;
    private final PhotoEditorView view;
    private final boolean textScalable;
    private final float density;
    private PhotoEditorListener listener;
    private View selected;
    private int itemCount;

    public static class PhotoEditorBuilder {
        private final Context context;
        private final PhotoEditorView view;
        private boolean textScalable;

        public PhotoEditorBuilder(Context context, PhotoEditorView view) {
            this.context = context;
            this.view = view;
        }

        public PhotoEditorBuilder setTextScalable(boolean scalable) {
            textScalable = scalable;
            return this;
        }

        public PhotoEditor build() {
            return new PhotoEditor(this);
        }
    }

    private PhotoEditor(PhotoEditorBuilder builder) {
        context = builder.context;
        view = builder.view;
        textScalable = builder.textScalable;
        density = context.getResources().getDisplayMetrics().density;
        setBrushSize(BrushDialog.DEFAULT_SIZE);
        setBrushColor(BrushDialog.DEFAULT_COLOR);
        setBrushOpacity(BrushDialog.DEFAULT_OPACITY);
    }

    public void setListener(PhotoEditorListener listener) {
        this.listener = listener;
        view.listener = listener;
    }

    public boolean isBrushDrawingMode() {
        return view.brush.enabled;
    }

    public void setBrushDrawingMode(boolean enabled) {
        view.brush.enabled = enabled;
    }

    /**
     * size is the stroke width in dp.
     */
    public void setBrushSize(int size) {
        view.brush.size = size * density;
    }

    public void setBrushColor(int color) {
        view.brush.color = color;
    }

    /**
     * opacity in percent, 0 to 100.
     */
    public void setBrushOpacity(int opacity) {
        view.brush.opacity = opacity;
    }

    public void addText(String text, int color, int background) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        int padding = Math.round(8 * density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.CENTER);
        textView.setBackground(new GradientDrawable());
        applyText(textView, text, color, background);
        addItem(textView, PhotoEditorItem.TEXT, textScalable);
    }

    /**
     * editorText is a text item as onEditText handed it out.
     */
    public void editText(View editorText, String text, int color, int background) {
        if (editorText instanceof TextView && editorText.getParent() == view)
            applyText((TextView) editorText, text, color, background);
    }

    /**
     * url is the sticker's image.
     */
    public void addSticker(String url) {
        ImageView image = new ImageView(context);
        image.setBackground(new GradientDrawable());
        int size = Math.round(160 * density);
        Glide.with(context).load(url).override(size, size).fitCenter().into(image);
        addItem(image, PhotoEditorItem.STICKER, true);
    }

    public void clearSelection() {
        select(null);
    }

    private void applyText(TextView textView, String text, int color, int background) {
        textView.setText(text);
        textView.setTextColor(color);
        ((GradientDrawable) textView.getBackground()).setColor(background);
        textView.setTag(new int[]{color, background});
    }

    private void addItem(View item, PhotoEditorItem type, boolean scalable) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        view.addView(item, params);
        item.setOnTouchListener(new ItemTouchListener(item, type, scalable));
        select(item);
        itemCount++;
        if (listener != null) listener.onViewAdded(itemCount);
    }

    private void removeItem(View item, PhotoEditorItem type) {
        if (selected == item) selected = null;
        view.removeView(item);
        itemCount--;
        if (listener != null) listener.onViewRemoved(type, itemCount);
    }

    private void select(View item) {
        if (selected != null)
            ((GradientDrawable) selected.getBackground()).setStroke(0, Color.TRANSPARENT);
        selected = item;
        if (item != null)
            ((GradientDrawable) item.getBackground()).setStroke(Math.round(2 * density), Color.LTGRAY, 6 * density, 4 * density);
    }

    /**
     * One finger drags the item, two pinch it; a tap on a text edits it and a long press removes
     * the item.
     */
    private final class ItemTouchListener implements View.OnTouchListener {
        private final View item;
        private final PhotoEditorItem type;
        private final ScaleGestureDetector scaleDetector;
        private final GestureDetector gestureDetector;
        private float lastX, lastY;

        ItemTouchListener(final View item, final PhotoEditorItem type, boolean scalable) {
            this.item = item;
            this.type = type;
            scaleDetector = !scalable ? null : new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float scale = Math.max(0.3f, Math.min(6f, item.getScaleX() * detector.getScaleFactor()));
                    item.setScaleX(scale);
                    item.setScaleY(scale);
                    return true;
                }
            });
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    if (type == PhotoEditorItem.TEXT && listener != null) {
                        int[] colors = (int[]) item.getTag();
                        listener.onEditText(item, ((TextView) item).getText().toString(), colors[0], colors[1]);
                    }
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    removeItem(item, type);
                }
            });
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (scaleDetector != null) scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    select(item);
                    if (listener != null) listener.onStartViewChange(type);
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    lastX = Float.NaN;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() == 1 && !Float.isNaN(lastX)) {
                        item.setTranslationX(item.getTranslationX() + event.getRawX() - lastX);
                        item.setTranslationY(item.getTranslationY() + event.getRawY() - lastY);
                    }
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (listener != null) listener.onStopViewChange(type);
                    break;
            }
            return true;
        }
    }
}
