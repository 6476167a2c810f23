/*
 * Renders an upload indicator that moves through progress, uploading, succeeded, waiting and
 * failing states, each with its own drawing routine. setCurrentProgress draws a percentage arc.
 * startUploading slides a filled circle and then a checkmark up into the ring, and switches to
 * succeeded when the checkmark animation ends. showError grows an error icon, then switches to
 * failing. ObjectAnimators drive the motion through the @Keep setters, whose fields onDraw reads;
 * geometry is sized from the width in onSizeChanged.
 */
package com.qualadex.vkontakte.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.annotation.Keep;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;

import java.util.Locale;

public class UploadProgressView extends View {
    final static int STATE_PROGRESS = 0;
    final static int STATE_UPLOADING = 1;
    final static int STATE_SUCCEEDED = 2;
    final static int STATE_WAITING = 3;
    final static int STATE_FAILING = 4;

    /**
     * Starts in the progress state, so the first setCurrentProgress call does not change state.
     */
    private int state = STATE_PROGRESS;

    private float progress = 0;
    private String progressText;

    private RectF arcRect;
    private Paint strokePaint, fillPaint;

    private Drawable doneIcon;
    private TextPaint textPaint;

    private int strokeWidth;
    private Bitmap maskBitmap;
    private Paint maskPaint;

    private int innerSize;
    /**
     * Offsets are pixels added to the y positions in drawUploading; large initial values keep the
     * shapes below the visible area.
     */
    private float doneBgOffset = 800f;
    private float checkmarkOffset = 400f;
    private float errorSize = 0;

    private int viewSize = 0;

    private ObjectAnimator doneBgAnimator;
    private ObjectAnimator checkmarkAnimator;
    private ObjectAnimator errorAnimator;

    public UploadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void startUploading() {
        setState(STATE_UPLOADING);
        postInvalidate();
    }

    public void showError() {
        setState(STATE_WAITING);
        postInvalidate();
    }

    private void setState(int state) {
        // Repeating the current state is ignored, which keeps a running animation from being
        // restarted.
        if (this.state == state) return;

        this.state = state;
        if (state == STATE_UPLOADING) {
            // Pushes both shapes down before the set runs; the checkmark keeps viewSize/2 while
            // the background animation plays first.
            setCurrentDoneBgOffset(viewSize);
            setCurrentCheckmarkOffset(viewSize / 2);

            AnimatorSet set = new AnimatorSet();
            set.playSequentially(doneBgAnimator, checkmarkAnimator);
            set.start();
        } else if (state == STATE_WAITING) {
            // Rebuilt here because the animator made in init used a viewSize of 0; now it grows to
            // the measured width.
            setupErrorAnimator();

            setCurrentErrorSize(0);
            errorAnimator.start();
        }
        postInvalidate();
    }

    private void drawProgress(Canvas canvas) {
        // Starts at the top (-90°) and sweeps clockwise in proportion: progress 25 gives a 90°
        // arc.
        canvas.drawArc(arcRect, -90, 360 * progress / 100, false, strokePaint);
    }

    private void drawDone(Canvas canvas) {
        // background
        canvas.drawCircle(viewSize / 2, viewSize / 2, innerSize / 2, fillPaint);

        // check
        int checkSize = viewSize / 2;
        // The checkmark occupies the middle half: viewSize 120 gives bounds 30 to 90.
        int checkLeft = viewSize / 2 - checkSize / 2;
        int checkRight = viewSize / 2 + checkSize / 2;

        doneIcon.setBounds(checkLeft, checkLeft, checkRight, checkRight);
        doneIcon.draw(canvas);

        // circle
        canvas.drawArc(arcRect, 0, 360, false, strokePaint);
    }

    private void drawError(Canvas canvas) {
        Drawable doneIcon = StatusIcons.getTintedIcon(R.drawable.error, Color.WHITE);
        doneIcon.setBounds(0, 0, viewSize, viewSize);
        doneIcon.draw(canvas);
    }

    private void drawUploading(Canvas canvas) {
        canvas.drawCircle(viewSize / 2, viewSize / 2 + doneBgOffset, innerSize / 2, fillPaint);

        int checkSize = viewSize / 2;
        int checkLeft = viewSize / 2 - checkSize / 2;
        int checkRight = viewSize / 2 + checkSize / 2;

        doneIcon.setBounds(checkLeft, checkLeft + (int) checkmarkOffset, checkRight, checkRight + (int) checkmarkOffset);
        doneIcon.draw(canvas);

        // DST_IN keeps what was drawn so far only where the mask circle is opaque, clipping the
        // rising circle and checkmark to the inner disc; the ring is drawn afterwards so it is not
        // clipped.
        canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
        canvas.drawArc(arcRect, 0, 360, false, strokePaint);
    }

    private void drawFailing(Canvas canvas) {
        Drawable warningIcon = StatusIcons.getTintedIcon(R.drawable.error, Color.WHITE);
        // The icon's half-side is errorSize/4, so at errorSize = viewSize = 120 it spans 30 to 90.
        warningIcon.setBounds(viewSize / 2 - (int) (errorSize / 4), viewSize / 2 - (int) (errorSize / 4), viewSize / 2 + (int) (errorSize / 4), viewSize / 2 + (int) (errorSize / 4));
        warningIcon.draw(canvas);
    }

    private void drawProgressText(Canvas canvas) {
        if (progress == 0) return;

        float xPos = arcRect.centerX();
        // Moving the baseline down by a third of the text size roughly centres the digits
        // vertically.
        float yPos = arcRect.centerY() + textPaint.getTextSize() / 3f;

        canvas.drawText(progressText, xPos, yPos, textPaint);
    }

    private void init() {
        initStrokePaint();
        initPaints();
        setupAnimators();
        setupErrorAnimator();

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    private void loadDoneIcon() {
        doneIcon = StatusIcons.getTintedIcon(R.drawable.done, Color.WHITE);
    }

    private void setupAnimators() {
        // Property names map to the setCurrent... setters by reflection; the background rises from
        // 800px to 0 and the checkmark from 400px to 0, 300 ms each.
        doneBgAnimator = ObjectAnimator.ofFloat(this, "currentDoneBgOffset", 800f, 0f).setDuration(300);
        doneBgAnimator.setInterpolator(new DecelerateInterpolator());

        checkmarkAnimator = ObjectAnimator.ofFloat(this, "currentCheckmarkOffset", 400f, 0f).setDuration(300);
        checkmarkAnimator.setInterpolator(new OvershootInterpolator());
        checkmarkAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setState(STATE_SUCCEEDED);
            }
        });
    }

    private void createMaskBitmap(){
        // The inner disc is six stroke widths narrower than the view: viewSize 120 and stroke 4
        // give 96.
        innerSize = viewSize - strokeWidth * 6;

        maskBitmap = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(maskBitmap);
        // A default Paint is opaque black, so the mask is opaque inside the disc and transparent
        // elsewhere.
        maskCanvas.drawCircle(viewSize / 2, viewSize / 2, innerSize / 2, new Paint());
    }

    private void initPaints(){
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ThemeColors.getPrimaryColor());

        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    private void setupErrorAnimator() {
        errorAnimator = ObjectAnimator.ofFloat(this, "currentErrorSize", 0, viewSize).setDuration(300);
        errorAnimator.setInterpolator(new AccelerateInterpolator());
        errorAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setState(STATE_FAILING);
            }
        });
    }
    private void initStrokePaint(){
        strokeWidth = Program.dpToPx(2);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    private void initArcRect() {
        // Insetting by the stroke width keeps the stroked ring inside the view bounds.
        arcRect = new RectF(strokeWidth, strokeWidth, viewSize - strokeWidth, viewSize - strokeWidth);
    }

    @Keep
    public void setCurrentDoneBgOffset(float offset) {
        doneBgOffset = offset;
        postInvalidate();
    }

    @Keep
    public void setCurrentCheckmarkOffset(float offset) {
        checkmarkOffset = offset;
        postInvalidate();
    }

    @Keep
    public void setCurrentErrorSize(float size) {
        errorSize = size;
        postInvalidate();
    }

    public void setCurrentProgress(float progress) {
        setState(STATE_PROGRESS);
        this.progress = progress;
        // Rounds to a whole percent with an English format: 42.6 gives "43%".
        progressText = String.format(Locale.ENGLISH, "%.0f%%", progress);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing into a fresh offscreen bitmap confines the DST_IN mask to this view's own pixels
        // rather than what lies beneath it; the bitmap is recycled after copying.
        Bitmap b = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        if (state == STATE_PROGRESS) {
            drawProgress(c);
            drawProgressText(c);
        } else if (state == STATE_UPLOADING) {
            drawUploading(c);
            // Animated states request another frame on every draw until the state changes.
            postInvalidate();
        } else if (state == STATE_WAITING) {
            drawFailing(c);
            postInvalidate();
        } else if (state == STATE_SUCCEEDED) {
            drawDone(c);
        } else if (state == STATE_FAILING) {
            drawError(c);
        }
        canvas.drawBitmap(b, 0, 0, null);
        b.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero width is ignored, so geometry is not built for an unlaid view; only the width is
        // used and the view is drawn as a square.
        if (w == 0) {
            return;
        }
        viewSize = w;

        initArcRect();
        loadDoneIcon();
        createMaskBitmap();

        textPaint.setTextSize(viewSize / 3);
    }
}
