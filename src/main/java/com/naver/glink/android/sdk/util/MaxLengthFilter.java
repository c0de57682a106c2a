package com.naver.glink.android.sdk.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits a field's text to a number of bytes in UTF-8, the way the server counts it: ASCII takes
 * one byte, Hangul three, an emoji four. Input that does not fit is cut at a whole character.
 */
public class MaxLengthFilter implements InputFilter {

    private final int maxBytes;

    public MaxLengthFilter(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int keep = maxBytes - (byteLength(dest, 0, dest.length()) - byteLength(dest, dstart, dend));
        int i = start;
        while (i < end) {
            int next = nextCharEnd(source, i, end);
            int bytes = byteLength(source, i, next);
            if (bytes > keep) {
                break;
            }
            keep -= bytes;
            i = next;
        }
        if (i == end) {
            return null; // all of it fits: keep the input as it is
        }
        return source.subSequence(start, i);
    }

    public static int byteLength(String text) {
        return text == null ? 0 : byteLength(text, 0, text.length());
    }

    private static int byteLength(CharSequence text, int start, int end) {
        int bytes = 0;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c < 0x80) {
                bytes += 1;
            } else if (c < 0x800) {
                bytes += 2;
            } else if (Character.isHighSurrogate(c) && i + 1 < end && Character.isLowSurrogate(text.charAt(i + 1))) {
                bytes += 4;
                i++;
            } else {
                bytes += 3;
            }
        }
        return bytes;
    }

    /** The end of the character at i: a surrogate pair stays together. */
    private static int nextCharEnd(CharSequence text, int i, int end) {
        if (Character.isHighSurrogate(text.charAt(i)) && i + 1 < end && Character.isLowSurrogate(text.charAt(i + 1))) {
            return i + 2;
        }
        return i + 1;
    }
}
