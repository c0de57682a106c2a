/*
 * Stand-in for the ContentTypes of the Volleyer request builder (com.navercorp.volleyextensions),
 * which is not to be used here: the set of response types a parser accepts.
 */
package com.navercorp.volleyextensions.volleyer.http;

import java.util.Arrays;
import java.util.List;

public final class ContentTypes {

    private final List<ContentType> types;

    public ContentTypes(ContentType... types) {
        this.types = Arrays.asList(types);
    }

    /** True when the Content-Type header value names one of these types. */
    public boolean contains(String headerValue) {
        for (ContentType type : types) {
            if (type.matches(headerValue)) {
                return true;
            }
        }
        return false;
    }
}
