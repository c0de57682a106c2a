/*
 * Immutable section id and title as read from the sections table; it has no getters.
 */
package com.miraro.chatbot.db.model;

public class Section {
    private final String sectionId;
    private final String title;

    public Section(String sectionId, String title) {
        this.sectionId = sectionId;
        this.title = title;
    }
}
