/*
 * Checks that ArticleAdapter.highlight colours every case-insensitive match of each word of the
 * query, where words are split on blanks and leading, trailing and repeated blanks are ignored.
 */
package com.naver.glink.android.sdk.ui;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ArticleAdapterTest {
    @Test
    public void highlightColoursEveryWordOfTheQueryIgnoringCaseAndBlankWords() {
        Spanned text = (Spanned) ArticleAdapter.highlight("Hello World hello", "  lo  WOR ", 0xff00ff00);
        Set<String> ranges = new TreeSet<>();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            assertEquals(0xff00ff00, span.getForegroundColor());
            ranges.add(text.getSpanStart(span) + "-" + text.getSpanEnd(span));
        }
        // In "Hello World hello", "lo" matches at 3-5 and 15-17 and "wor" at 6-9. The TreeSet
        // sorts the ranges as strings, which puts 15-17 before 3-5.
        assertEquals("[15-17, 3-5, 6-9]", ranges.toString());
    }
}
