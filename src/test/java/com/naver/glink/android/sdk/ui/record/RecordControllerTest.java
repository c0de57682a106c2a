/*
 * Exercises screen recording without a real consent screen or capture. grant() builds the Intent a
 * consent screen would return, holding a binder whose IMediaProjection proxy answers every call.
 * The proxy also keeps the callback passed to start in systemSide, so a test can end the capture
 * the way the system would. Tests add a plain host fragment, start recording through the static
 * RecordController calls, run the main looper and read the results from events.
 * RecordController.release() is called after each test.
 */
package com.naver.glink.android.sdk.ui.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Screen recording: the consent fragment, and a capture the system ends. */
@RunWith(RobolectricTestRunner.class)
public class RecordControllerTest {
    /**
     * Static because the proxy handler is created inside the static grant(); it holds the callback
     * from the latest start call.
     */
    private static IMediaProjectionCallback systemSide;
    private Activity activity;
    private Fragment host;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new Fragment();
        // commitNow attaches the host synchronously, so it is in place before any test uses it.
        activity.getFragmentManager().beginTransaction().add(host, "host").commitNow();
    }

    @After
    public void tearDown() {
        RecordController.release();
    }

    /** The consent screen's answer: an Intent carrying a projection binder that agrees to everything. */
    public static Intent grant() {
        final Binder binder = new Binder() {
            IInterface impl;

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // The proxy is created once and cached, so every lookup on this binder returns the
                // same interface.
                if (impl == null) {
                    impl = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                            new Class<?>[]{IMediaProjection.class}, (p, m, args) -> {
                                // Inside the lambda, this is the enclosing Binder, so the
                                // interface and its binder point at each other.
                                if (m.getName().equals("asBinder")) return this;
                                if (m.getName().equals("start")) systemSide = (IMediaProjectionCallback) args[0];
                                Class<?> r = m.getReturnType();
                                // Every other method succeeds with a neutral value: true for
                                // boolean, 0 for int and null otherwise, which also covers void
                                // methods such as start.
                                return r == boolean.class ? Boolean.TRUE : r == int.class ? 0 : null;
                            });
                }
                return impl;
            }
        };
        Bundle extras = new Bundle();
        // The binder is stored under the framework's projection extra, where a result Intent from
        // the consent screen carries it.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }

    private void listen() {
        // Each callback adds a tag to events; the capture test expects the save to be the second
        // event recorded.
        RecordController.getInstance().setCallback(new RecordController.RecordCallback() {
            public void onRecordStarted() { events.add("started"); }
            public void onRecordSaved(String filePath) { events.add("saved " + filePath); }
            public void onRecordError() { events.add("error"); }
            public void onTimeUpdated(long seconds) { events.add(seconds + "s"); }
        });
    }

    @Test
    public void sessionFragmentAsksOnceAndRemovesItself() {
        final List<RecordSession> sessions = new ArrayList<>();
        // Cancel first, then OK. Both are expected to remove the fragment, but only the granted
        // result reaches the listener, which is why one session is expected.
        for (int resultCode : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            RecordSessionFragment fragment = RecordSessionFragment.newInstance();
            fragment.setListener(sessions::add);
            activity.getFragmentManager().beginTransaction().add(fragment, "R_S_T").commitNow();

            ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
            // The fragment asks for the same component that a fresh capture intent would start.
            assertEquals(RecordSession.createCaptureIntent(activity).getComponent(), asked.intent.getComponent());
            shadowOf(activity).receiveResult(asked.intent, resultCode, resultCode == Activity.RESULT_OK ? grant() : null);
            // Runs the fragment's removal of itself before the tag lookup.
            activity.getFragmentManager().executePendingTransactions();
            assertNull(activity.getFragmentManager().findFragmentByTag("R_S_T"));
        }
        assertEquals(1, sessions.size());
    }

    @Test
    public void captureEndedBySystemIsSavedAndAskedForAgain() throws Exception {
        // Turns a granted result into a session directly, without going through the fragment.
        RecordSession session = RecordSession.fromResult(Activity.RESULT_OK, grant());
        RecordController.startRecording(host, session);
        listen();
        shadowOf(Looper.getMainLooper()).idle();

        // Ends the capture from the projection side, as the system would.
        systemSide.onStop();
        shadowOf(Looper.getMainLooper()).idle();
        // The save is the second event, and its text carries the file path after the prefix.
        assertTrue(events.get(1).startsWith("saved "));

        // The next start needs a new consent, asked from the host fragment.
        RecordController.startRecording(host, session);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The consent request uses REQUEST_SCREEN_CAPTURE, even though the old session was passed
        // again.
        assertEquals(RecordController.REQUEST_SCREEN_CAPTURE, asked.requestCode);

        // Another request code is not handled and a cancelled consent returns false; only a
        // granted capture result returns true and starts recording again.
        assertFalse(RecordController.handleActivityResult(1, Activity.RESULT_OK, grant()));
        assertFalse(RecordController.handleActivityResult(RecordController.REQUEST_SCREEN_CAPTURE, Activity.RESULT_CANCELED, null));
        assertTrue(RecordController.handleActivityResult(RecordController.REQUEST_SCREEN_CAPTURE, Activity.RESULT_OK, grant()));
        assertEquals("started", events.get(events.size() - 1));
    }
}
