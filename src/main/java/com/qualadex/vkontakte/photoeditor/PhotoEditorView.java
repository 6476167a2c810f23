package com.qualadex.vkontakte.photoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.qualadex.vkontakte.api.model.Photo;

import java.util.ArrayList;
import java.util.List;

/**
 * The sketch surface: a background (a photo or a gradient), the brush strokes above it, and the
 * text and sticker items that PhotoEditor adds on top. In brush mode every touch draws.
 */
public class PhotoEditorView extends FrameLayout {
    private final ImageView background;
    final BrushView brush;
    PhotoEditorListener listener;

    public PhotoEditorView(Context context) {
        this(context, null);
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        background = new ImageView(context);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(background, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        brush = new BrushView(context);
        addView(brush, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBackgroundPhoto(Photo photo) {
        Glide.with(getContext()).load(photo.getUrlForSize(Photo.PhotoQuality.photo_800)).centerCrop().into(background);
    }

    /**
     * colors run from the top left corner to the bottom right one.
     */
    public void setBackgroundGradient(int[] colors) {
        Glide.clear(background);
        background.setImageDrawable(colors.length == 1
                ? new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{colors[0], colors[0]})
                : new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // in brush mode the items above the strokes don't take the touches
        return brush.enabled || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return brush.enabled ? brush.onTouchEvent(event) : super.onTouchEvent(event);
    }

    /**
     * The strokes drawn so far, each with the paint it was drawn with.
     */
    final class BrushView extends View {
        private final List<Path> paths = new ArrayList<>();
        private final List<Paint> paints = new ArrayList<>();
        private Path current;
        private float lastX, lastY;
        boolean enabled;
        float size;
        int color;
        int opacity;

        BrushView(Context context) {
            super(context);
        }

        private Paint newPaint() {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(size);
            paint.setColor(color);
            paint.setAlpha(opacity * 255 / 100);
            return paint;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!enabled)
                return false;
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    current = new Path();
                    current.moveTo(x, y);
                    // a tap leaves a dot
                    current.lineTo(x + 0.1f, y);
                    paths.add(current);
                    paints.add(newPaint());
                    lastX = x;
                    lastY = y;
                    if (listener != null) listener.onStartViewChange(PhotoEditorItem.BRUSH_DRAWING);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (current == null) break;
                    current.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (current == null) break;
                    current.lineTo(x, y);
                    current = null;
                    if (listener != null) listener.onStopViewChange(PhotoEditorItem.BRUSH_DRAWING);
                    break;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (int i = 0; i < paths.size(); i++)
                canvas.drawPath(paths.get(i), paints.get(i));
        }
    }
}
