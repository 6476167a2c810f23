package com.qualadex.vkontakte.emoji.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.qualadex.vkontakte.Program;

import java.util.ArrayList;
import java.util.List;

/**
 * One emoji, by its code point. Its image is the glyph drawn into a square bitmap of the size
 * asked for; images are kept for reuse.
 */
public class Emoji {
    /**
     * The emoji offered in the picker: the emoticons block, then hearts.
     */
    private static final int[][] PICKER_RANGES = {{0x1F600, 0x1F64F}, {0x1F493, 0x1F49F}};

    private static final LruCache<String, Bitmap> images = new LruCache<>(300);

    public final int codePoint;

    public Emoji(int codePoint) {
        this.codePoint = codePoint;
    }

    public String getText() {
        return new String(Character.toChars(codePoint));
    }

    /**
     * The image at size pixels square, with its bounds set, ready for an ImageSpan or ImageView.
     */
    public Drawable getDrawable(int size) {
        size = Math.max(size, 1);
        String key = codePoint + "_" + size;
        Bitmap bitmap = images.get(key);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(size * 0.85f);
            // the glyph is centred vertically between its ascent and descent
            float baseline = size / 2f - (paint.ascent() + paint.descent()) / 2f;
            new Canvas(bitmap).drawText(getText(), size / 2f, baseline, paint);
            images.put(key, bitmap);
        }
        Drawable drawable = new BitmapDrawable(Program.getAppContext().getResources(), bitmap);
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    public static boolean isEmoji(int codePoint) {
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF) || (codePoint >= 0x2600 && codePoint <= 0x27BF);
    }

    public static List<Emoji> getAll() {
        List<Emoji> list = new ArrayList<>();
        for (int[] range : PICKER_RANGES) {
            for (int c = range[0]; c <= range[1]; c++)
                list.add(new Emoji(c));
        }
        return list;
    }
}
