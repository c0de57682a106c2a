/*
 * Reads FAQ rows from the faqs table that SectionsDataSource creates and fills, and writes one
 * FAQ's helpful flag. It reuses the database handle from SectionsDataSource.database(), so it can
 * only be constructed while that call succeeds. All four lookups go through one query helper that
 * returns rows in rowid order. The single-row lookups take the first match, or null when nothing
 * matches.
 */
package com.miraro.chatbot.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miraro.chatbot.db.model.Faq;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the FAQs that SectionsDataSource stores.
 */
public class FaqsDataSource implements FaqDAO {
    private final SQLiteDatabase db;

    public FaqsDataSource() {
        db = SectionsDataSource.database();
    }

    public List<Faq> getFaqsForSection(String sectionId) {
        return faqs("section_id=?", new String[] { sectionId });
    }

    public List<Faq> getAllFaq() {
        return faqs(null, null);
    }

    public Faq getFaq(String faqId) {
        List<Faq> list = faqs("faq_id=?", new String[] { faqId });
        return list.isEmpty() ? null : list.get(0);
    }

    public Faq getFaqByPublishId(String publishId) {
        List<Faq> list = faqs("publish_id=?", new String[] { publishId });
        return list.isEmpty() ? null : list.get(0);
    }

    public void updateIsHelpFull(boolean isHelpFull, String faqId) {
        ContentValues v = new ContentValues();
        // Stored as 1 or 0 in is_helpful. The query helper does not read that column, so Faq
        // objects never carry it.
        v.put("is_helpful", isHelpFull ? 1 : 0);
        db.update("faqs", v, "faq_id=?", new String[] { faqId });
    }

    private List<Faq> faqs(String selection, String[] args) {
        List<Faq> list = new ArrayList<Faq>();
        // Rows come back in rowid order, which follows the order storeSections inserted them. The
        // cursor is closed in finally even if building a Faq throws.
        Cursor c = db.query("faqs", new String[] { "faq_id", "title", "body" }, selection, args, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                list.add(new Faq(c.getString(0), c.getString(1), c.getString(2)));
            }
        } finally {
            c.close();
        }
        return list;
    }
}
