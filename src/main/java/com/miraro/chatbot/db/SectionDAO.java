/*
 * Listing and lookup of stored FAQ sections, and clearing the store or filling it from a synced
 * faqlist JSON array.
 */
package com.miraro.chatbot.db;

import com.miraro.chatbot.db.model.Section;

import java.util.List;

import org.json.JSONArray;

public interface SectionDAO {
    List<Section> getAllSections();

    Section getSection(String sectionId);

    void clearSectionsData();

    void storeSections(JSONArray faqlist);
}
