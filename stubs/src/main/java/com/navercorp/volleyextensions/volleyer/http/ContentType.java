/*
 * Stand-in for the ContentType of the Volleyer request builder (com.navercorp.volleyextensions),
 * which is not to be used here. Written from its callers in this project.
 */
package com.navercorp.volleyextensions.volleyer.http;

import java.util.Locale;

public final class ContentType {

    public static final ContentType CONTENT_TYPE_APPLICATION_JSON = new ContentType("application/json");
    public static final ContentType CONTENT_TYPE_TEXT_JSON = new ContentType("text/json");

    private final String mimeType;

    private ContentType(String mimeType) {
        this.mimeType = mimeType;
    }

    /** True when a Content-Type header value ("text/json; charset=utf-8") names this type. */
    public boolean matches(String headerValue) {
        if (headerValue == null) {
            return false;
        }
        int semicolon = headerValue.indexOf(';');
        String type = (semicolon < 0) ? headerValue : headerValue.substring(0, semicolon);
        return mimeType.equals(type.trim().toLowerCase(Locale.US));
    }
}
