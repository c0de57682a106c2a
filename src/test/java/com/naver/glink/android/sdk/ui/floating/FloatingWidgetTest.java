/*
 * Shows the floating launcher through the FloatingWidgetManager singleton and finds its windows
 * among the views held by the shadow window manager. Touches are fed straight to the widget view
 * as MotionEvents. settle() then lets the snap animation, which runs on its own thread, post its
 * steps to the main looper before results are read. A snap saves a side and a y through SdkPrefs,
 * and show() places the widget from that saved pair. The display is mdpi, where one dp is one
 * pixel.
 */
package com.naver.glink.android.sdk.ui.floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.naver.glink.android.sdk.DisplayCache;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.SdkPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The floating launcher: where it appears, edge snapping with the saved place, the trash and the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class FloatingWidgetTest {
    private Activity activity;
    /**
     * Filled with the display size in setUp; the expected coordinates are derived from it.
     */
    private final Point screen = new Point();
    /**
     * Pixel size of the normal widget dimension; a widget on the right side is expected at
     * screen.x - size.
     */
    private int size;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        new DisplayCache(activity); // the SDK's session for this screen, as an attach makes it
        size = activity.getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal);
    }

    @After
    public void tearDown() {
        // getInstance returns one shared manager and the trash is reached through static calls, so
        // both are shut down after every test.
        FloatingWidgetManager.getInstance().hide();
        WidgetTrashLayout.close();
    }

    private <T extends View> T window(Class<T> type) {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        // Returns the first attached window root of the given class, or null once that window has
        // been removed.
        for (View view : wm.getViews()) if (type.isInstance(view)) return type.cast(view);
        return null;
    }

    private WindowManager.LayoutParams show() {
        FloatingWidgetManager.getInstance().show(activity, activity.getFragmentManager());
        // There is nothing specific to wait for here, so this only drains the looper until it
        // stays quiet.
        settle(() -> true);
        return (WindowManager.LayoutParams) window(WidgetFloatingLayout.class).getLayoutParams();
    }

    /** Runs the main looper until done holds and it is quiet; the snap timer is a real thread. */
    private static void settle(BooleanSupplier done) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs up to 3000 rounds of a 2 ms real sleep plus 50 ms of looper time. It stops once the
        // looper has been idle for more than 10 rounds in a row and done holds; any busy round
        // resets quiet to 0.
        for (int i = 0, quiet = 0; i < 3000 && !(quiet > 10 && done.getAsBoolean()); i++) {
            try {
                // The real sleep gives the snap thread time to post its next step, which idleFor
                // alone cannot advance.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            quiet = looper.isIdle() ? quiet + 1 : 0;
            looper.idleFor(Duration.ofMillis(50));
        }
    }

    private static void touch(View view, int action, long down, long time, float x, float y) {
        // down is the gesture's start time and time is this event's time; the gap between them
        // decides whether a press counts as long.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void firstShowParksLeftAtMidHeightThenTheSavedPlace() {
        // With no saved place, the widget parks at x 0 and half the screen height.
        WindowManager.LayoutParams params = show();
        assertEquals(0, params.x);
        assertEquals(screen.y / 2, params.y);
        FloatingWidgetManager.getInstance().hide();

        // Side 2 puts the widget flush with the right edge at screen.x - size, keeping the saved y
        // of 123.
        SdkPrefs.saveWidgetPosition(activity, 2, 123);
        params = show();
        assertEquals(screen.x - size, params.x);
        assertEquals(123, params.y);
        FloatingWidgetManager.getInstance().hide();

        // A saved y beyond the screen height is not used; the widget falls back to the left side
        // at mid-height.
        SdkPrefs.saveWidgetPosition(activity, 1, screen.y + 1);
        params = show();
        assertEquals(0, params.x);
        assertEquals(screen.y / 2, params.y);
    }

    @Test
    public void releaseSnapsToTheFingersSideAndSavesIt() {
        WindowManager.LayoutParams params = show();
        View widget = window(WidgetFloatingLayout.class);
        long t = SystemClock.uptimeMillis();
        // All three events share one timestamp, so this drag never lasts long enough to count as a
        // long press.
        touch(widget, MotionEvent.ACTION_DOWN, t, t, 10, screen.y / 2);
        touch(widget, MotionEvent.ACTION_MOVE, t, t, screen.x * 3 / 4, 100);
        touch(widget, MotionEvent.ACTION_UP, t, t, screen.x * 3 / 4, 100);
        // Waits until the snap has saved side 2 rather than for a fixed time, since the animation
        // finishes on its own thread.
        settle(() -> SdkPrefs.getWidgetPosition(activity).x == 2);

        // Snapped right: x is the screen width less the btremove view's width, and the saved y is
        // the 100 where the finger was released.
        assertEquals(screen.x - widget.findViewById(R.id.btremove).getWidth(), params.x);
        assertEquals(new Point(2, 100), SdkPrefs.getWidgetPosition(activity));

        touch(widget, MotionEvent.ACTION_DOWN, t, t, screen.x - 5, 100);
        // Released left of the middle at screen.x / 4, the widget snaps left. The saved y stays
        // 100, so the up event's y of 300, reached with no move event, does not move the widget.
        touch(widget, MotionEvent.ACTION_UP, t, t, screen.x / 4, 300);
        settle(() -> SdkPrefs.getWidgetPosition(activity).x == 1);
        assertEquals(0, params.x);
        assertEquals(new Point(1, 100), SdkPrefs.getWidgetPosition(activity));
    }

    @Test
    public void longPressShowsTheTrashAndDroppingOnItClosesTheWidget() {
        show();
        View widget = window(WidgetFloatingLayout.class);
        long t = SystemClock.uptimeMillis();
        touch(widget, MotionEvent.ACTION_DOWN, t, t, 10, 300);
        // A move 500 ms after the down counts as a long press and opens the trash window.
        touch(widget, MotionEvent.ACTION_MOVE, t, t + 500, 100, 200);
        assertTrue(WidgetTrashLayout.isShowing());
        settle(() -> true);

        int[] trash = new int[2];
        window(WidgetTrashLayout.class).findViewById(R.id.btn_trash).getLocationOnScreen(trash);
        // Moving one pixel inside the trash button's on-screen corner is expected to make its
        // background visible.
        touch(widget, MotionEvent.ACTION_MOVE, t, t + 600, trash[0] + 1, trash[1] + 1);
        assertEquals(View.VISIBLE, window(WidgetTrashLayout.class).findViewById(R.id.trash_background).getVisibility());
        // Releasing over the trash is expected to close both windows and show the widget_trash
        // toast.
        touch(widget, MotionEvent.ACTION_UP, t, t + 700, trash[0] + 1, trash[1] + 1);

        assertFalse(FloatingWidgetManager.getInstance().isShowing());
        assertFalse(WidgetTrashLayout.isShowing());
        assertEquals(activity.getString(R.string.widget_trash), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOpensTheMenuAndTheWidgetComesBackWhenItCloses() {
        show();
        View widget = window(WidgetFloatingLayout.class);
        long t = SystemClock.uptimeMillis();
        touch(widget, MotionEvent.ACTION_DOWN, t, t, 10, 300);
        // A down and an up 2 px apart at the same time read as a tap, not a drag.
        touch(widget, MotionEvent.ACTION_UP, t, t, 12, 302);
        settle(() -> true);
        // The menu is found by its W_T tag; while it is open the widget is set to GONE rather than
        // removed.
        DialogFragment menu = (DialogFragment) activity.getFragmentManager().findFragmentByTag("W_T");
        assertNotNull(menu);
        assertEquals(View.GONE, widget.getVisibility());

        // Clicking the menu's root view closes it, and the widget is expected to be visible again
        // once the dialog is gone.
        menu.getView().performClick();
        settle(() -> true);
        assertNull(activity.getFragmentManager().findFragmentByTag("W_T"));
        assertEquals(View.VISIBLE, widget.getVisibility());
    }

    @Test
    public void aTrashShownRightAfterACloseCanBeClosedAgain() {
        WidgetTrashLayout.show(activity);
        settle(() -> true);
        // This is the case under test: close is followed at once by show, with no looper run
        // between them, and the second trash must still be closable.
        WidgetTrashLayout.close();
        WidgetTrashLayout.show(activity);
        settle(() -> true);
        assertTrue(WidgetTrashLayout.isShowing());
        WidgetTrashLayout.close();
        settle(() -> true);
        // After the final close, no trash window is left in the window manager.
        assertNull(window(WidgetTrashLayout.class));
    }
}
