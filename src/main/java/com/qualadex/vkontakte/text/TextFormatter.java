package com.qualadex.vkontakte.text;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.qualadex.vkontakte.attachment.LinkHandler;
import com.qualadex.vkontakte.emoji.model.Emoji;

/**
 * Shows the emoji in a text as images of the text's size, and makes its links clickable.
 */
public class TextFormatter {

    /**
     * Each emoji, with a variation selector that follows it, becomes an image of size pixels.
     * A null text gives an empty one.
     */
    public static CharSequence format(CharSequence text, float size) {
        if (text == null)
            return "";
        int px = Math.round(size);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        int i = 0;
        while (i < text.length()) {
            int codePoint = Character.codePointAt(text, i);
            int end = i + Character.charCount(codePoint);
            if (Emoji.isEmoji(codePoint)) {
                if (end < text.length() && text.charAt(end) == '\uFE0F')
                    end++;
                ssb.setSpan(new ImageSpan(new Emoji(codePoint).getDrawable(px), ImageSpan.ALIGN_BOTTOM), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i = end;
        }
        return ssb;
    }

    public static CharSequence formatText(CharSequence text, float size) {
        return format(text, size);
    }

    public static CharSequence linkify(CharSequence text) {
        return LinkHandler.linkify(text);
    }

    /**
     * Replaces the selection of input with the emoji, shown as an image of the dimension sizeRes.
     */
    public static void insertEmoji(EditText input, Emoji emoji, int sizeRes) {
        int size = input.getResources().getDimensionPixelSize(sizeRes);
        int start = Math.max(0, Math.min(input.getSelectionStart(), input.getSelectionEnd()));
        int end = Math.max(0, Math.max(input.getSelectionStart(), input.getSelectionEnd()));
        String value = emoji.getText();
        Editable text = input.getText();
        text.replace(start, end, value);
        text.setSpan(new ImageSpan(emoji.getDrawable(size), ImageSpan.ALIGN_BOTTOM), start, start + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
