/*
 * Checks that MaxLengthFilter limits text by UTF-8 bytes, frees the bytes of any replaced range,
 * and cuts inserted text before a character that would overflow, both when called directly and
 * inside an EditText.
 */
package com.naver.glink.android.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Fields are limited in UTF-8 bytes, cut only at whole characters. */
@RunWith(RobolectricTestRunner.class)
public class MaxLengthFilterTest {
    private static final String EMOJI = "\uD83D\uDE00";

    private static CharSequence insert(int max, String dest, int start, int end, String source) {
        // Per InputFilter, a null result means the whole source is accepted unchanged.
        return new MaxLengthFilter(max).filter(source, 0, source.length(), new SpannableStringBuilder(dest), start, end);
    }

    @Test
    public void countsBytesPerCharacter() {
        assertEquals(1 + 3 + 4, MaxLengthFilter.byteLength("a\uAC00" + EMOJI));
        assertEquals(0, MaxLengthFilter.byteLength(null));
    }

    @Test
    public void keepsWhatFitsAndCutsAtWholeCharacters() {
        // "abc" uses three of five bytes, so "de" fits and "def" is cut to "de".
        assertNull(insert(5, "abc", 3, 3, "de"));
        assertEquals("de", insert(5, "abc", 3, 3, "def").toString());
        assertEquals("\uAC00\uB098", insert(7, "a", 1, 1, "\uAC00\uB098\uB2E4").toString());
        assertEquals("a" + EMOJI, insert(5, "", 0, 0, "a" + EMOJI + "b").toString());
        // Three bytes are free after "a", so the four-byte pair is dropped whole, not split.
        assertEquals("a", insert(4, "", 0, 0, "a" + EMOJI).toString());
    }

    @Test
    public void replacedTextFreesItsBytes() {
        // Replacing "b" leaves one free byte, too few for a three-byte character; replacing all of
        // "abc" frees three, so it fits.
        assertEquals("", insert(3, "abc", 1, 2, "\uAC00").toString());
        assertNull(insert(3, "abc", 0, 3, "\uAC00"));
    }

    @Test
    public void editTextTakesOnlyTheLimit() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[]{new MaxLengthFilter(20)});
        // Nine three-byte characters are 27 bytes; a limit of 20 keeps six (18 bytes), which
        // leaves room for "ab" only.
        field.setText("\uB2C9\uB124\uC784\uB2C9\uB124\uC784\uB2C9\uB124\uC784");
        assertEquals(18, MaxLengthFilter.byteLength(field.getText().toString()));
        field.append("abc");
        assertEquals("ab", field.getText().toString().substring(6));
    }
}
