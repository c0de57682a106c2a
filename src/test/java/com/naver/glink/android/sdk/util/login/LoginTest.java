/*
 * Drives Login.requestLogin with a confirm message on a Robolectric activity. The dialog is shown
 * on the main looper, a button is clicked, and the test then checks the login listener, the
 * caller's click listener and Login.isLoggedIn. Each test starts from a fresh activity that has
 * been logged out.
 */
package com.naver.glink.android.sdk.util.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.ui.MessageDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** requestLogin with a confirm message asks first and signs in only on yes. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Activity activity;
    /**
     * Each value passed to onLoggedIn, in order; empty means the listener was never called.
     */
    private final List<Boolean> results = new ArrayList<>();
    /**
     * The button codes seen by the caller's click listener across all dialogs in one test.
     */
    private final List<Integer> clicks = new ArrayList<>();
    private final Glink.OnLoggedInListener listener = new Glink.OnLoggedInListener() {
        @Override
        public void onLoggedIn(boolean isLoggedIn) {
            results.add(isLoggedIn);
        }
    };

    @Before
    public void signedOut() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Login.logout(activity);
    }

    /**
     * Runs the tasks queued on the main looper, so the dialog is showing before a button is looked
     * up, and the click's effects have happened before the asserts run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(int button) {
        Login.requestLogin(activity, listener).withConfirmMessage("sign in?", new MessageDialogFragment.ChainedClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                super.onClick(dialog, which);
                clicks.add(which);
            }
        }).start();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void requestLoginSignsInOnlyOnYes() {
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(results.isEmpty());
        assertFalse(Login.isLoggedIn(activity));

        answer(DialogInterface.BUTTON_POSITIVE);
        // The "no" from the first dialog and the "yes" from this one, so the yes is at index 1;
        // only the yes reached onLoggedIn.
        assertEquals(2, clicks.size());
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(1));
        assertEquals(1, results.size());
        assertTrue(results.get(0));
        assertTrue(Login.isLoggedIn(activity));
    }

    @Test
    public void yesRunsTheCallersButtonActionOnce() {
        Login.requestLogin(activity, listener).withConfirmMessage("sign in?", new MessageDialogFragment.ChainedClickListener() {
            @Override
            public void onButtonClick(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        }).start();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, clicks.size());
        assertEquals(1, results.size());
    }
}
