package com.naver.glink.android.sdk.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Builds a text from pieces, each in its own colour if given one. A null piece adds nothing.
 */
public class TextBuilder {

    private final SpannableStringBuilder text = new SpannableStringBuilder();

    public TextBuilder append(String piece) {
        if (piece != null) {
            text.append(piece);
        }
        return this;
    }

    public TextBuilder appendColored(String piece, int color) {
        if (piece != null) {
            int start = text.length();
            text.append(piece);
            text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    public CharSequence build() {
        return new SpannableStringBuilder(text);
    }
}
