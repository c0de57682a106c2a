/*
 * Immutable value for one stored FAQ: its id, title and HTML body as read from the faqs table.
 * Only the body has a getter.
 */
package com.miraro.chatbot.db.model;

public class Faq {
    private final String faqId;
    private final String title;
    private final String body;

    public Faq(String faqId, String title, String body) {
        this.faqId = faqId;
        this.title = title;
        this.body = body;
    }

    /** The FAQ's HTML. */
    public String getBody() {
        return body;
    }
}
