/*
 * Extends SpannableStringBuilder so that append calls chain while keeping the TextBuilder type,
 * with helpers for numbers and inline images.
 */
package com.qualadex.vkontakte.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

public class TextBuilder extends SpannableStringBuilder {

    public TextBuilder appendInt(int number) {
        return (TextBuilder) super.append(Integer.toString(number));
    }

    @Override
    public TextBuilder append(CharSequence text) {
        return (TextBuilder) super.append(text);
    }

    /**
     * Appends one space and spans the image over it; the exclusive bounds keep text appended later
     * out of the span.
     */
    public TextBuilder appendImage(ImageSpan image) {
        append(" ").setSpan(image, length() - 1, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

}
