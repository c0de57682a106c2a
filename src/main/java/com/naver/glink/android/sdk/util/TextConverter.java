package com.naver.glink.android.sdk.util;

/**
 * Prepares an article subject for saving: a subject is one line.
 */
public class TextConverter {

    /** Line breaks and tabs become spaces, and the ends are trimmed. null stays null. */
    public static String convert(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("\\r\\n|[\\r\\n\\t]", " ").trim();
    }
}
