/*
 * Tests the local store against a fresh ElvaData singleton and the "ElvaStorage" preferences.
 * saveAllData replaces all sections and FAQs on each sync. A FAQ with no id makes it throw and
 * leaves the store empty. Reads return null while hasSaveFaq is false. The device id is kept both
 * in the preferences and in Settings.System, and can be read back from either. Setting the same
 * language again keeps the FAQ key.
 */
package com.miraro.chatbot.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.miraro.chatbot.controller.ElvaServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {
    private Activity host;

    @Before
    public void init() throws Exception {
        // a new process: no ElvaData yet
        Field instance = ElvaData.class.getDeclaredField("instance");
        // Reflection clears the private static instance, so the next getInstance builds a new
        // ElvaData from storage, as it would when a new process starts.
        instance.setAccessible(true);
        instance.set(null, null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty key map is enough to give the SDK its context for preferences and the database.
        ElvaServiceController.getInstance().init(host, new HashMap<String, String>());
    }

    private SharedPreferences prefs() {
        return host.getSharedPreferences("ElvaStorage", Context.MODE_PRIVATE);
    }

    @Test
    public void faqSyncReplacesTheWholeStore() throws Exception {
        ElvaDbData db = new ElvaDbData();
        db.saveAllData(new JSONArray("[{\"sectionId\":\"s1\",\"title\":\"Account\",\"faqs\":["
                + "{\"faqId\":\"7\",\"publishId\":\"p7\",\"title\":\"Reset\",\"body\":\"<p>reset</p>\"},"
                + "{\"faqId\":\"8\",\"publishId\":\"p8\",\"title\":\"Delete\",\"body\":\"<p>delete</p>\"}]},"
                + "{\"sectionId\":\"s2\",\"title\":\"Pay\"}]"));
        assertEquals("<p>reset</p>", db.getFaq("7").getBody());
        assertEquals("<p>delete</p>", db.getFaqByPublishId("p8").getBody());
        assertEquals(2, db.getFaqListBySectionId("s1").size());
        // A section with no faqs array is still stored, with no FAQs.
        assertEquals(0, db.getFaqListBySectionId("s2").size());
        assertEquals(2, db.getAllSection().size());

        db.saveAllData(new JSONArray("[{\"sectionId\":\"s3\",\"faqs\":[{\"faqId\":\"9\",\"body\":\"b9\"}]}]"));
        // The second save replaced everything, so FAQ 7 and section s1 are gone.
        assertNull(db.getFaq("7"));
        assertNull(db.getSection("s1"));
        assertEquals(1, db.getAllFaq().size());

        // a list with a FAQ lacking its id stores none of its sections
        try {
            // s4 is valid, but s5's FAQ has no faqId, so the call throws, and afterwards even s3
            // from the last save is gone.
            db.saveAllData(new JSONArray("[{\"sectionId\":\"s4\",\"faqs\":[]},{\"sectionId\":\"s5\",\"faqs\":[{\"body\":\"x\"}]}]"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0, db.getAllSection().size());
        // no reads while a sync writes
        db.saveAllData(new JSONArray("[{\"sectionId\":\"s3\",\"faqs\":[{\"faqId\":\"9\",\"body\":\"b9\"}]}]"));
        ElvaServiceController.getInstance().hasSaveFaq = false;
        // The row for FAQ 9 exists, but getFaq returns null while hasSaveFaq is false.
        assertNull(db.getFaq("9"));
        ElvaServiceController.getInstance().hasSaveFaq = true;
        assertEquals("b9", db.getFaq("9").getBody());
    }

    @Test
    public void deviceIdIsKeptInPrefsAndSettingsUnderTheKeysItIsReadFrom() {
        ElvaData data = ElvaData.getInstance();
        String id = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        // The generated id is 32 characters long.
        assertEquals(32, id.length());
        assertEquals(id, prefs().getString("suuid", null));
        assertEquals(id, Settings.System.getString(host.getContentResolver(), "elvaUuid"));
        prefs().edit().clear().commit();
        // With the preferences cleared, the id is still read back, from Settings.System under
        // "elvaUuid".
        assertEquals(id, data.getSysUUID());
    }

    @Test
    public void theSameLanguageAgainKeepsTheFaqKey() {
        ElvaData data = ElvaData.getInstance();
        data.setUserLanguage("fr_FR");
        data.setFaqDbKey("k1");
        data.setUserLanguage("fr_FR");
        // The same language keeps the stored key; a different one resets it, which is why
        // ChatInitTest sees key "0" after switching to fr_FR.
        assertEquals("k1", prefs().getString("faqDbKey", null));
    }
}
