/*
 * Builds a host activity holding the SDK root: a FullscreenDialogFragment wrapping a first Screen,
 * added under the tag "glink.root.fragment". The tests then work through the fragment manager that
 * GlinkSdk returns for that activity. They push and pop screens through DialogHost, press Back on
 * the root dialog, swap in a fullscreen custom view and recreate the activity, checking the back
 * stack names and which fragments remain. Committed transactions run later on the main looper, so
 * idle() follows each step before anything is asserted.
 */
package com.naver.glink.android.sdk.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.FullscreenDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

/** The SDK root dialog hosts the screens; DialogHost stacks them and Back takes them off again. */
@RunWith(RobolectricTestRunner.class)
public class DialogHostTest {
    /**
     * Empty fragments; the lookups below expect DialogHost to tag a shown screen with its class
     * name.
     */
    public static class Screen extends Fragment {
    }

    public static class Editor extends Fragment {
    }

    private ActivityController<Activity> host;
    private Activity activity;
    private FullscreenDialogFragment root;
    private FragmentManager manager;

    @Before
    public void attachRoot() {
        host = Robolectric.buildActivity(Activity.class).setup();
        activity = host.get();
        root = FullscreenDialogFragment.newInstance(new Screen(), false);
        // Added as a dialog fragment with no container, under the tag that the recreation test
        // later uses to find it again.
        activity.getFragmentManager().beginTransaction().add(root, "glink.root.fragment").commit();
        idle();
        // Looked up only after idle() has run the commit that attaches the root.
        manager = GlinkSdk.getFragmentManagerFor(activity);
    }

    private static void idle() {
        // Runs all queued main-looper work, which is where committed fragment transactions
        // actually execute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstScreenStaysAndShownScreensStackAboveIt() {
        assertNotNull(manager.findFragmentByTag(Screen.class.getName()));
        // The first screen is present but is not a back-stack entry, so Back has nothing to pop it
        // with.
        assertTrue(DialogHost.getBackStackNames(manager).isEmpty());

        Editor editor = new Editor();
        DialogHost.show(activity, editor);
        idle();
        assertSame(editor, manager.findFragmentByTag(Editor.class.getName()));
        assertEquals(Collections.singletonList(Editor.class.getName()), DialogHost.getBackStackNames(manager));

        DialogHost.goBack(activity);
        idle();
        assertNull(manager.findFragmentByTag(Editor.class.getName()));
        assertNotNull(manager.findFragmentByTag(Screen.class.getName()));
        assertTrue(DialogHost.getBackStackNames(manager).isEmpty());
    }

    @Test
    public void popByNameTakesTheEntriesAboveAndBackKeyPopsTheTop() {
        for (String name : Arrays.asList("a", "b", "c", "d")) {
            // Each screen goes into the root's content container as its own back-stack entry named
            // after its tag, giving the stack a, b, c, d.
            manager.beginTransaction().add(R.id.glink_content, new Screen(), name).addToBackStack(name).commit();
            idle();
        }
        // Popping by name removes the named entry and every entry above it, so c and d go while a
        // and b stay.
        DialogHost.popBackStack(activity, manager, "c");
        idle();
        assertEquals(Arrays.asList("a", "b"), DialogHost.getBackStackNames(manager));

        // Back on the root dialog is expected to pop only the top entry b and leave the dialog
        // showing rather than dismiss it.
        root.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(Collections.singletonList("a"), DialogHost.getBackStackNames(manager));
        assertTrue(root.getDialog().isShowing());
        // A null manager yields an empty list rather than an exception.
        assertTrue(DialogHost.getBackStackNames(null).isEmpty());
    }

    @Test
    public void fullscreenViewTurnsTheDimOffAndHidingRestoresTheDimThatWasSet() {
        final boolean[] hidden = {false};
        root.setDimAmount(0.3f);
        // The second argument is a callback that the test expects to run when the view is hidden.
        root.showCustomView(new FrameLayout(activity), () -> hidden[0] = true);
        // While the custom view shows, the dialog window's dim is 0 regardless of the 0.3 set
        // before.
        assertEquals(0f, root.getDialog().getWindow().getAttributes().dimAmount, 0f);

        root.hideCustomView();
        assertTrue(hidden[0]);
        // Hiding restores 0.3, the amount that was set before showing, not a default.
        assertEquals(0.3f, root.getDialog().getWindow().getAttributes().dimAmount, 0f);
    }

    @Test
    public void aRecreatedRootStillTakesBackThroughItsScreens() {
        DialogHost.show(activity, new Editor());
        idle();
        // The old activity and root references are stale after recreation, so both are fetched
        // again.
        activity = host.recreate().get();
        idle();
        root = (FullscreenDialogFragment) activity.getFragmentManager().findFragmentByTag("glink.root.fragment");
        root.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(root.getDialog().isShowing());
        // Back on the restored root still pops Editor from its child fragment manager, leaving the
        // dialog and the first Screen in place.
        assertNull(root.getChildFragmentManager().findFragmentByTag(Editor.class.getName()));
        assertNotNull(root.getChildFragmentManager().findFragmentByTag(Screen.class.getName()));
    }
}
