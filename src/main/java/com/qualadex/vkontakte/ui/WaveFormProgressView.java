/*
 * Draws an audio waveform as vertical bars, one per sample. Bars up to the played position use the
 * accent colour and the rest a lighter theme colour. setWaveform stores the samples and their
 * peak, and setMax and setProgress turn a playback position into a count of played bars. onMeasure
 * supplies the width and centre line that onDraw uses.
 */
package com.qualadex.vkontakte.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.util.ThemeColors;

public class WaveFormProgressView extends View {
    private int[] waveform;
    private float viewWidth, centerY, maxAmplitude;
    private int strokeWidth;
    private Paint playedPaint, unplayedPaint;
    private long max;
    private int playedCount;

    public WaveFormProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints(){
        strokeWidth = Program.dpToPx(1);
        playedPaint = new Paint();
        playedPaint.setAntiAlias(true);
        playedPaint.setStyle(Paint.Style.STROKE);
        playedPaint.setColor(ThemeColors.getAccentColor());
        playedPaint.setStrokeWidth(strokeWidth);

        unplayedPaint = new Paint();
        unplayedPaint.setAntiAlias(true);
        unplayedPaint.setStyle(Paint.Style.STROKE);
        unplayedPaint.setColor(ThemeColors.getThemeColor300());
        unplayedPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // setWaveform must have been called first; each bar gets an equal slice of the width, e.g.
        // 300px over 100 samples gives 3px.
        float step = viewWidth / (float) waveform.length;

        for(int i = 0; i < waveform.length; ++i) {
            // Bars are scaled so the loudest sample fills half the height. A waveform with all
            // zeros makes maxAmplitude 0, so its bars start at zero height.
            float amplitude = maxAmplitude > 0 ? centerY * waveform[i] / maxAmplitude : 0;
            // Bars never shrink below the stroke width, so silent samples remain visible.
            if(amplitude < strokeWidth) amplitude = strokeWidth;

            // strokeWidth / 2 is integer division and shifts each bar right by half the stroke, so
            // the first line is not cut at the left edge.
            float x = i * step + strokeWidth / 2;
            canvas.drawLine(x, centerY + amplitude, x, centerY - amplitude, i < playedCount ? playedPaint : unplayedPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        centerY = getMeasuredHeight() / 2;
        viewWidth = getMeasuredWidth();
    }

    public void setMax(long max){
        // Non-positive values are ignored and the previous max stays.
        if(max > 0) this.max = max;
    }

    public void setProgress(long progress){
        // Computed in long arithmetic: 100 samples, max 200000 and progress 50000 give 25 played
        // bars.
        if(waveform != null && max != 0) playedCount = (int) (progress * waveform.length / max);
        else playedCount = 0;
        postInvalidate();
    }

    public void setWaveform(int[] waveform) {
        this.waveform = waveform;

        // Does not invalidate; the new bars appear on the next draw.
        maxAmplitude = 0;
        for (int i : waveform) {
            if (i > maxAmplitude) maxAmplitude = i;
        }
    }
}
