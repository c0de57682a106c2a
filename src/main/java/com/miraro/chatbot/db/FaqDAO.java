/*
 * Lookups of stored FAQs by section, FAQ id or publish id, and setting one FAQ's helpful flag.
 */
package com.miraro.chatbot.db;

import com.miraro.chatbot.db.model.Faq;

import java.util.List;

public interface FaqDAO {
    List<Faq> getFaqsForSection(String sectionId);

    List<Faq> getAllFaq();

    Faq getFaq(String faqId);

    Faq getFaqByPublishId(String publishId);

    void updateIsHelpFull(boolean isHelpFull, String faqId);
}
