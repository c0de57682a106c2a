/*
 * Starts VideoPlayActivity under Robolectric and checks that its window requests fullscreen and
 * that it has no action bar.
 */
package com.naver.glink.android.sdk.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {
    @Test
    public void playsFullscreenWithoutActionBar() {
        VideoPlayActivity activity = Robolectric.buildActivity(VideoPlayActivity.class).setup().get();
        // FLAG_FULLSCREEN is a single bit of the flags mask, so it is tested with a bitwise and.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNull(activity.getActionBar());
    }
}
