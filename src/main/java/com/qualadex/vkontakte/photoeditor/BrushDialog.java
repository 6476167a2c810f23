package com.qualadex.vkontakte.photoeditor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Sets the brush: a colour row, a size bar and an opacity bar, above a dot that shows the brush
 * as it is set. Each change reaches the listener at once; the dialog keeps the values for the
 * next time it is shown.
 */
public class BrushDialog extends DialogFragment {
    static final int DEFAULT_SIZE = 8;
    static final int DEFAULT_COLOR = Color.BLACK;
    static final int DEFAULT_OPACITY = 100;
    private static final int MAX_SIZE = 48;

    public interface BrushListener {
        /**
         * size in dp.
         */
        void setBrushSize(int size);

        void setBrushColor(int color);

        /**
         * opacity in percent.
         */
        void setBrushOpacity(int opacity);
    }

    private BrushListener listener;
    private int size = DEFAULT_SIZE;
    private int color = DEFAULT_COLOR;
    private int opacity = DEFAULT_OPACITY;

    public void setBrushListener(BrushListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireActivity();
        float density = context.getResources().getDisplayMetrics().density;
        final View preview = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                paint.setColor(color);
                paint.setAlpha(opacity * 255 / 100);
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size * getResources().getDisplayMetrics().density / 2, paint);
            }
        };

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(16 * density);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round((MAX_SIZE + 8) * density)));
        layout.addView(TextDialogs.colorRow(context, TextDialogs.COLORS, new TextDialogs.ColorListener() {
            @Override
            public void onColor(int c) {
                color = c;
                preview.invalidate();
                if (listener != null) listener.setBrushColor(c);
            }
        }));
        layout.addView(seekBar(context, MAX_SIZE - 1, size - 1, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                size = progress + 1;
                preview.invalidate();
                if (listener != null) listener.setBrushSize(size);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        }));
        layout.addView(seekBar(context, 90, opacity - 10, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // at least 10 %, so that a stroke never becomes invisible
                opacity = progress + 10;
                preview.invalidate();
                if (listener != null) listener.setBrushOpacity(opacity);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        }));

        return new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private static SeekBar seekBar(Context context, int max, int progress, SeekBar.OnSeekBarChangeListener listener) {
        SeekBar bar = new SeekBar(context);
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setOnSeekBarChangeListener(listener);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        bar.setPadding(padding, padding, padding, padding);
        return bar;
    }
}
