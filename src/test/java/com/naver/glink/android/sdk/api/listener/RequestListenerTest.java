/*
 * Drives RequestListener's dispatch and progress handling by calling onExecuteBefore and
 * onExecuteFinish directly, with no network involved. A Recorder subclass appends a tag for each
 * callback to the shared calls list. Each test can then compare the exact order in which the
 * callbacks arrived. The list is cleared between cases because every new Recorder writes into the
 * same list.
 */
package com.naver.glink.android.sdk.api.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.ui.base.ProgressIndicators;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** onSuccess only for a response without error, else onFailure; onFinally always, last. */
@RunWith(RobolectricTestRunner.class)
public class RequestListenerTest {
    /**
     * Shared by every Recorder, including the anonymous subclass in the second test. JUnit makes a
     * fresh test instance per test method, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    private class Recorder extends RequestListener<Response> {
        Recorder(boolean showProgress) {
            super(showProgress);
        }

        @Override
        public void onSuccess(Response response) {
            calls.add("success");
        }

        @Override
        public void onFailure(Response response, VolleyError error) {
            // Records whether each argument was non-null; for example, an error body with no
            // VolleyError gives "failure true false".
            calls.add("failure " + (response != null) + " " + (error != null));
        }

        @Override
        public void onFinally(Response response, VolleyError error) {
            calls.add("finally");
        }
    }

    private static Response body(String json) {
        // Builds a Response from JSON so a test can have one with or without an error object; "{}"
        // gives a response with no error object.
        return new Gson().fromJson(json, Response.class);
    }

    @Test
    public void dispatchesByResponseAndError() {
        new Recorder(false).onExecuteFinish(body("{}"), null);
        assertEquals(Arrays.asList("success", "finally"), calls);

        calls.clear();
        // An error object in the body is enough on its own to route to onFailure, with the
        // response passed and no VolleyError.
        new Recorder(false).onExecuteFinish(body("{\"error\":{\"errorCode\":\"X\"}}"), null);
        assertEquals(Arrays.asList("failure true false", "finally"), calls);

        calls.clear();
        // A network failure arrives as a null response together with a VolleyError.
        new Recorder(false).onExecuteFinish(null, new VolleyError());
        assertEquals(Arrays.asList("failure false true", "finally"), calls);
    }

    @Test
    public void finallyRunsEvenWhenSuccessHandlingThrows() {
        RequestListener<Response> listener = new Recorder(false) {
            @Override
            public void onSuccess(Response response) {
                throw new IllegalStateException();
            }
        };
        try {
            listener.onExecuteFinish(body("{}"), null);
            // Reaching this line would mean the exception from onSuccess never reached the caller.
            fail();
        } catch (IllegalStateException expected) {
            // onFinally still ran after onSuccess threw, and the exception still propagated out of
            // onExecuteFinish.
            assertEquals(Arrays.asList("finally"), calls);
        }
    }

    @Test
    public void progressShowsOnlyWhenAskedAndEndsWithTheRequest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Recorder quiet = new Recorder(false);
        quiet.onExecuteBefore(activity);
        // With showProgress false, onExecuteBefore leaves the shared indicator hidden.
        assertFalse(ProgressIndicators.isShowing());

        Recorder loud = new Recorder(true);
        loud.onExecuteBefore(activity);
        assertTrue(ProgressIndicators.isShowing());
        // Finishing hides the indicator that onExecuteBefore showed, even when the request failed.
        loud.onExecuteFinish(null, new VolleyError());
        assertFalse(ProgressIndicators.isShowing());
    }
}
