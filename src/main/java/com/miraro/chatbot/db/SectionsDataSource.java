/*
 * Keeps FAQ sections and their FAQs in a local SQLite file, and owns the shared open helper that
 * FaqsDataSource also reaches through database(). storeSections writes a whole faqlist inside one
 * transaction, and clearSectionsData empties both tables inside another. Reads return Section
 * objects in rowid order. ChatServiceActivity.getActivity() must return an activity whenever this
 * class or FaqsDataSource is constructed.
 */
package com.miraro.chatbot.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The FAQ store, filled from the FAQ sync's faqlist:
 * [{"sectionId","title","faqs":[{"faqId","publishId","title","body"(HTML)}]}].
 */
public class SectionsDataSource implements SectionDAO {
    /**
     * Shared by all instances. It is rebuilt only when the current application context is a
     * different object from the one it was built with.
     */
    private static DbHelper helper;

    private final SQLiteDatabase db;

    public SectionsDataSource() {
        db = database();
    }

    /** One helper per application; throws while no host activity is known. */
    static synchronized SQLiteDatabase database() {
        Context app = ChatServiceActivity.getActivity().getApplicationContext();
        // Contexts are compared by identity, so a changed application context object gets a new
        // helper, which opens its own connection to the same file.
        if (helper == null || helper.app != app) {
            helper = new DbHelper(app);
        }
        // The helper caches its writable database, so repeated calls with the same helper share
        // one connection.
        return helper.getWritableDatabase();
    }

    public List<Section> getAllSections() {
        return sections(null, null);
    }

    public Section getSection(String sectionId) {
        List<Section> list = sections("section_id=?", new String[] { sectionId });
        return list.isEmpty() ? null : list.get(0);
    }

    private List<Section> sections(String selection, String[] args) {
        List<Section> list = new ArrayList<Section>();
        // Ordering by rowid keeps sections in the order storeSections inserted them.
        Cursor c = db.query("sections", new String[] { "section_id", "title" }, selection, args, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                list.add(new Section(c.getString(0), c.getString(1)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Drops the sections and their FAQs. */
    public void clearSectionsData() {
        db.beginTransaction();
        try {
            // FAQs are deleted first because their section_id refers to sections. Both deletes
            // commit together or not at all.
            db.delete("faqs", null, null);
            db.delete("sections", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Stores every section with its FAQs, all or nothing. */
    public void storeSections(JSONArray faqlist) {
        db.beginTransaction();
        try {
            // A section without a faqs array is stored with no FAQs. A section without sectionId,
            // or an FAQ without faqId, raises JSONException, and everything inserted so far is
            // rolled back.
            for (int i = 0; i < faqlist.length(); i++) {
                JSONObject section = faqlist.getJSONObject(i);
                String sectionId = section.getString("sectionId");
                ContentValues sv = new ContentValues();
                sv.put("section_id", sectionId);
                sv.put("title", section.optString("title"));
                // CONFLICT_REPLACE lets a repeated sectionId overwrite the earlier row instead of
                // failing: two sections with id "a" leave one row, titled as the second. Rows from
                // earlier syncs that this list does not mention stay in place unless
                // clearSectionsData ran first.
                db.insertWithOnConflict("sections", null, sv, SQLiteDatabase.CONFLICT_REPLACE);
                JSONArray faqs = section.optJSONArray("faqs");
                for (int j = 0; faqs != null && j < faqs.length(); j++) {
                    JSONObject faq = faqs.getJSONObject(j);
                    ContentValues fv = new ContentValues();
                    fv.put("faq_id", faq.getString("faqId"));
                    // optString turns a missing publishId, title or body into an empty string
                    // instead of throwing.
                    fv.put("publish_id", faq.optString("publishId"));
                    // Each FAQ is filed under the section that lists it in the array.
                    fv.put("section_id", sectionId);
                    fv.put("title", faq.optString("title"));
                    fv.put("body", faq.optString("body"));
                    db.insertWithOnConflict("faqs", null, fv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            // Wraps the checked error in an unchecked one. The finally block still ends the
            // transaction without success, which undoes every insert from this call.
            throw new IllegalArgumentException("bad faqlist", e);
        } finally {
            db.endTransaction();
        }
    }

    private static class DbHelper extends SQLiteOpenHelper {
        final Context app;

        DbHelper(Context app) {
            // Version 1 of the elva_faq.db file. onCreate builds both tables the first time the
            // file is opened.
            super(app, "elva_faq.db", null, 1);
            this.app = app;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE sections (section_id TEXT PRIMARY KEY, title TEXT)");
            // is_helpful starts null for each stored FAQ until updateIsHelpFull sets it. A FAQ row
            // replaced by a later storeSections loses its earlier value, because the replacing
            // values have no is_helpful.
            db.execSQL("CREATE TABLE faqs (faq_id TEXT PRIMARY KEY, publish_id TEXT, section_id TEXT REFERENCES sections(section_id), title TEXT, body TEXT, is_helpful INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
