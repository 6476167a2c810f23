package com.qualadex.vkontakte.photoeditor;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The dialog that asks for the text of a text item, with a row of text colours and a row of
 * background colours; the text shows in the chosen colours as it is typed.
 */
public class TextDialogs {
    static final int[] COLORS = {Color.WHITE, Color.BLACK, 0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA};
    private static final int[] BACKGROUNDS = {Color.TRANSPARENT, Color.WHITE, Color.BLACK, 0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA};

    public interface OnTextEnteredListener {
        void onTextEntered(String text, int color, int background);
    }

    interface ColorListener {
        void onColor(int color);
    }

    private OnTextEnteredListener listener;
    private int color;
    private int background;

    public static TextDialogs forNewText(AppCompatActivity activity) {
        return forEditText(activity, "", Color.WHITE, Color.TRANSPARENT);
    }

    public static TextDialogs forEditText(AppCompatActivity activity, String text, int color, int background) {
        TextDialogs dialogs = new TextDialogs();
        dialogs.color = color;
        dialogs.background = background;
        if (activity != null)
            dialogs.show(activity, text);
        return dialogs;
    }

    /**
     * Gets the text once OK is pressed; an empty text is not reported.
     */
    public void setOnTextEnteredListener(OnTextEnteredListener listener) {
        this.listener = listener;
    }

    private void show(AppCompatActivity activity, String text) {
        final EditText input = new EditText(activity);
        input.setText(text);
        input.setSelection(input.length());
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        final GradientDrawable inputBackground = new GradientDrawable();
        input.setBackground(inputBackground);
        final Runnable preview = new Runnable() {
            @Override
            public void run() {
                input.setTextColor(color);
                // a transparent background shows grey, so that white text stays readable
                inputBackground.setColor(background == Color.TRANSPARENT ? Color.GRAY : background);
            }
        };
        preview.run();

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(input);
        layout.addView(colorRow(activity, COLORS, new ColorListener() {
            @Override
            public void onColor(int c) {
                color = c;
                preview.run();
            }
        }));
        layout.addView(colorRow(activity, BACKGROUNDS, new ColorListener() {
            @Override
            public void onColor(int c) {
                background = c;
                preview.run();
            }
        }));

        new AlertDialog.Builder(activity)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = input.getText().toString().trim();
                        if (listener != null && !TextUtils.isEmpty(value))
                            listener.onTextEntered(value, color, background);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A row of round swatches; the transparent one is drawn as a grey ring.
     */
    static LinearLayout colorRow(Context context, int[] colors, final ColorListener listener) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = Math.round(28 * density);
        int margin = Math.round(4 * density);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, margin * 2, 0, 0);
        for (final int c : colors) {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(c);
            swatch.setStroke(Math.round(density), Color.GRAY);
            View view = new View(context);
            view.setBackground(swatch);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onColor(c);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            row.addView(view, params);
        }
        return row;
    }
}
