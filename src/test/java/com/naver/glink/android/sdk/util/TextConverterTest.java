package com.naver.glink.android.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A subject is saved as one trimmed line. */
public class TextConverterTest {
    @Test
    public void subjectBecomesOneLine() {
        assertEquals("a b c d", TextConverter.convert(" a\r\nb\tc\nd \n"));
        assertNull(TextConverter.convert(null));
    }
}
