/*
 * Starts the floating widget as a host would and picks items from its menu: capture hands off to
 * the host's screenshot listener, cafe opens the Home tab, write opens the writing screen, and
 * video records the screen until tapped again. pick waits for the widget, taps it to open the
 * menu, waits for the item, runs an optional check and taps the item. With showWidgetWhenUnloadSdk
 * set, the widget returns each time the SDK stops until stopWidget removes it. Listeners and the
 * widget are cleared after every test, since they are static state.
 */
package com.naver.glink.android.sdk;

import static com.naver.glink.android.sdk.CommunityTestRule.tap;
import static com.naver.glink.android.sdk.CommunityTestRule.texts;
import static com.naver.glink.android.sdk.CommunityTestRule.until;
import static com.naver.glink.android.sdk.CommunityTestRule.views;
import static com.naver.glink.android.sdk.ui.record.RecordControllerTest.grant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.ui.floating.RecordWidgetFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The floating widget as the host starts it: its menu's items, its return after stop, and screen recording. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    @Rule
    public final CommunityTestRule community = new CommunityTestRule();

    @After
    public void tearDown() {
        Glink.stopWidget(community.activity);
        Glink.setOnWidgetScreenshotClickListener(null);
        Glink.setOnRecordFinishListener(null);
    }

    /** Taps the floating widget and then, once the menu has opened (and check holds), the item. */
    private static void pick(int item, Runnable check) {
        // btremove present once means the widget is on screen.
        until(() -> views(R.id.btremove).size() == 1);
        // Tapping the widget's root view opens its menu.
        tap(views(R.id.btremove).get(0).getRootView());
        // Waits until the item is present once and at full alpha before checking and tapping it.
        until(() -> views(item).size() == 1 && views(item).get(0).getAlpha() == 1f);
        check.run();
        tap(views(item).get(0));
    }

    private static void pick(int item) {
        pick(item, () -> { });
    }

    @Test
    public void menuCapturesOpensTheCafeAndWritesAndTheWidgetComesBackAfterStop() {
        Activity activity = community.activity;
        // A one-element array, so the lambda can count calls.
        int[] shots = {0};
        Glink.setOnWidgetScreenshotClickListener(() -> shots[0]++);
        Glink.startWidget(activity);
        // Video recording is not turned on in this test, so the video item is absent from the
        // menu.
        pick(R.id.float_item_capture, () -> assertTrue(views(R.id.float_item_video).isEmpty())); // not in use
        assertEquals(1, shots[0]);
        // Capturing closes the widget.
        assertTrue(views(R.id.btremove).isEmpty());

        // Started again because the capture removed it.
        Glink.startWidget(activity);
        pick(R.id.float_item_cafe);
        until(() -> views(R.id.list_view).size() == 1); // the Home tab's banners
        // Opening the cafe also removes the widget.
        assertTrue(views(R.id.btremove).isEmpty());

        // From here on, stopping the SDK brings the widget back.
        Glink.showWidgetWhenUnloadSdk(activity, true);
        Glink.stop(activity);
        until(() -> !Glink.isShowGlink(activity) && views(R.id.btremove).size() == 1);
        pick(R.id.float_item_write);
        until(() -> GlinkSdk.findWritingFragment(activity) != null);

        Glink.stop(activity);
        until(() -> views(R.id.btremove).size() == 1);
        // stopWidget removes the widget at once, with no wait.
        Glink.stopWidget(activity);
        assertTrue(views(R.id.btremove).isEmpty());
    }

    @Test
    public void videoItemRecordsUntilTappedAgainAndHandsTheFileToTheHost() {
        Activity activity = community.activity;
        List<String> files = new ArrayList<>();
        Glink.setOnRecordFinishListener(files::add);
        Glink.setUseVideoRecord(activity, true);
        Glink.startWidget(activity);
        // Without storage and audio permissions the video item only shows an error toast and asks
        // for nothing.
        pick(R.id.float_item_video);
        assertEquals(activity.getString(R.string.record_permission_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        pick(R.id.float_item_video);
        // With permissions, the item asks for screen capture through startActivityForResult;
        // grant() supplies the approving result.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, grant());
        until(() -> views(R.id.record_view).size() == 1);
        // While the record widget is shown, the floating widget is gone.
        assertTrue(views(R.id.btremove).isEmpty());

        // The record view's grandparent is the view that takes taps.
        View record = (View) views(R.id.record_view).get(0).getParent().getParent();
        tap(record);
        // Start time for the 800 ms debounce waited out below.
        long started = System.currentTimeMillis();
        until(() -> views(R.id.record_view_stop).size() == 1);
        TextView timer = CommunityTestRule.<TextView>views(R.id.record_timer).get(0);
        // Records until the timer reads two seconds.
        until(() -> timer.getText().toString().equals("00:02"));
        // As a person would: once the widget takes taps again, after its edge snap and its 800 ms debounce.
        Fragment widget = activity.getFragmentManager().findFragmentByTag("R_T");
        until(() -> !snapping(widget) && System.currentTimeMillis() - started >= 800);
        tap(record);
        until(() -> files.size() == 1);
        // The file URI points into a Movies folder, named glink_, eight digits, an underscore, six
        // digits and .mp4.
        assertTrue(files.get(0), files.get(0).matches("file:///.*/Movies/glink_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(activity.getString(R.string.record_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(views(R.id.record_view).isEmpty());
    }

    /** True while the record widget runs its edge snap, when it drops every touch. */
    private static boolean snapping(Fragment widget) {
        try {
            // Reads the private animating field; renaming it turns every use of this helper into
            // an AssertionError.
            Field animating = RecordWidgetFragment.class.getDeclaredField("animating");
            animating.setAccessible(true);
            return animating.getBoolean(widget);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
