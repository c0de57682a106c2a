/*
 * Checks the SDK's start and stop against the host's listeners and the server's statistics, the
 * screen's alpha with and without transparency, and the helpers for the Android version and
 * permissions. Start and stop each tell the host once and the server once, in order.
 */
package com.naver.glink.android.sdk;

import static com.naver.glink.android.sdk.CommunityTestRule.screen;
import static com.naver.glink.android.sdk.CommunityTestRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkLifecycleTest {
    @Rule
    public final CommunityTestRule community = new CommunityTestRule();

    @Test
    public void startAndStopTellTheHostAndTheServerAndTransparencyDimsTheScreen() {
        Activity activity = community.activity;
        List<String> events = new ArrayList<>();
        Glink.setOnSdkStartedListener(() -> events.add("started"));
        Glink.setOnSdkStoppedListener(() -> events.add("stopped"));
        // Set before starting, so the screen that opens is drawn at 0.8 alpha.
        Glink.setTransparentable(activity, true);
        assertFalse(Glink.isShowGlink(activity));

        Glink.startMenu(activity);
        until(() -> Glink.isShowGlink(activity) && screen(activity) != null);
        assertEquals(0.8f, screen(activity).findViewById(R.id.glink).getAlpha(), 0.001f);
        Glink.startHome(activity); // already shown: no second start
        Glink.stop(activity);
        // Waits until the server holds one statistic for the start and one for the stop.
        until(() -> community.server.statistics().size() == 2);
        assertFalse(Glink.isShowGlink(activity));
        // Two events only: the startHome call above did not fire a second start.
        assertEquals(Arrays.asList("started", "stopped"), events);
        assertEquals(Arrays.asList("GST", "GSP"), community.server.statistics());

        // Turned off before the next start, so that screen is drawn fully opaque.
        Glink.setTransparentable(activity, false);
        Glink.startMenu(activity);
        until(() -> screen(activity) != null);
        assertEquals(1f, screen(activity).findViewById(R.id.glink).getAlpha(), 0.001f);
        Glink.setOnSdkStartedListener(null);
        Glink.setOnSdkStoppedListener(null);

        assertEquals(35, Glink.getAndroidVersion());
        // Denied until the shadow application grants it; a null activity also yields false instead
        // of throwing.
        assertFalse(Glink.checkPermission(activity, Manifest.permission.RECORD_AUDIO));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(Glink.checkPermission(activity, Manifest.permission.RECORD_AUDIO));
        assertFalse(Glink.checkPermission(null, Manifest.permission.RECORD_AUDIO));
    }
}
