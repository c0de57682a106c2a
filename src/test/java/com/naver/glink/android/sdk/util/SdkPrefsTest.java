/*
 * Checks SdkPrefs through a Robolectric application context: the search history's order,
 * de-duplication and cap, the user account that the join form reads back as the game user, and the
 * default widget position.
 */
package com.naver.glink.android.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The stored settings that screens read back under their own names. */
@RunWith(RobolectricTestRunner.class)
public class SdkPrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void searchHistoryIsNewestFirstWithoutRepeatsAndCapped() {
        SdkPrefs.addHistory(context, "a");
        SdkPrefs.addHistory(context, "b");
        // Adding "a" again moves it to the front instead of storing it twice.
        SdkPrefs.addHistory(context, "a");
        assertEquals(Arrays.asList("a", "b"), SdkPrefs.getHistory(context));

        SdkPrefs.removeHistory(context, "a");
        assertEquals(Arrays.asList("b"), SdkPrefs.getHistory(context));

        // Thirteen entries would be held ("b" plus twelve), so the list is cut to MAX_HISTORY and
        // the newest, "q11", comes first.
        for (int i = 0; i < 12; i++) {
            SdkPrefs.addHistory(context, "q" + i);
        }
        assertEquals(SdkPrefs.MAX_HISTORY, SdkPrefs.getHistory(context).size());
        assertEquals("q11", SdkPrefs.getHistory(context).get(0));
    }

    @Test
    public void joinFormReadsTheGameUserTheHostStored() {
        SdkPrefs.saveUser(context, new SdkPrefs.UserAccount("game-7", null));
        assertEquals("game-7", SdkPrefs.getGameUser(context).gameUserId);

        // Saving null clears the account, so both readers see a null id.
        SdkPrefs.saveUser(context, null);
        assertNull(SdkPrefs.loadUser(context).userId);
        assertNull(SdkPrefs.getGameUser(context).gameUserId);
    }

    @Test
    public void widgetPositionIsMinusOneUntilSaved() {
        // Relies on no position having been saved before this test runs.
        assertEquals(-1, SdkPrefs.getWidgetPosition(context).x);
        SdkPrefs.saveWidgetPosition(context, 2, 300);
        assertEquals(new Point(2, 300), SdkPrefs.getWidgetPosition(context));
    }
}
