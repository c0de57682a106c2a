/*
 * Runs one API call built by a Builders.Builder on the shared Volley queue and reports the result
 * to a RequestLifecycle, with by default at most one login-and-retry. execute() records a
 * PendingRequest with the Activity, listener and remaining retry count, then builds the Volley
 * request with two callbacks. A parsed response with an authentication error and retries left
 * dismisses the progress indicator and starts Login.login. A successful login runs the same
 * Request again with one fewer retry; a failed one fails the pending Volley request, so the
 * listener gets an error. pendingRequest is the state these callbacks share, and it is cleared
 * once a result is delivered.
 */
package com.naver.glink.android.sdk.api.request;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.api.GlinkError;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.listener.RequestLifecycle;
import com.naver.glink.android.sdk.ui.base.ProgressIndicators;
import com.naver.glink.android.sdk.util.login.Login;

import java.lang.ref.WeakReference;
import java.util.Map;

public class Request<T extends Response> {

    private static final String TAG = Request.class.getSimpleName();

    /**
     * Allows one login-and-retry: the retried call runs with 0, so a second authentication error
     * goes straight to the listener.
     */
    private static final int DEFAULT_MAX_RETRY_COUNT = 1;

    private final String path;
    private int timeoutMs;
    /**
     * When false, an authentication error with retries left starts no login.
     */
    private boolean retryLoginError = true;

    private final Builders.Builder<T> builder;
    private PendingRequest<T> pendingRequest;

    public Request(String path, Builders.Builder<T> builder, int timeoutMs) {
        this.path = path;
        this.builder = builder;
        this.timeoutMs = timeoutMs;
    }

    public static void cancelAllRequests(Context context) {
        // The filter accepts every request, so this cancels all requests in the shared queue,
        // whoever queued them.
        VolleyQueue.getInstance(context).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(com.android.volley.Request<?> request) {
                return true;
            }
        });
    }

    public void execute(Activity context, RequestLifecycle<T> listener) {
        execute(context, DEFAULT_MAX_RETRY_COUNT, listener);
    }

    public void execute(final Activity context, final int retryCount, final RequestLifecycle<T> listener) {
        // A null Activity drops the call with no onExecuteBefore or onExecuteFinish.
        if (context == null) {
            return;
        }

        if (listener != null) {
            listener.onExecuteBefore(context);
        }

        this.pendingRequest = new PendingRequest<T>(this, context, listener, retryCount);

        com.android.volley.Response.Listener<T> volleyListener = new com.android.volley.Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                // A null parsed body ends the call without notifying the listener.
                if (response == null) {
                    pendingRequest = null;
                } else {
                    // A retry is considered only while retries remain and the error is an
                    // authentication error. Otherwise the response, error or not, goes to the
                    // listener.
                    if (retryCount > 0) {
                        if (canRetryError(context, response.getError())) {
                            ProgressIndicators.dismiss();
                            executeRetry(context, response.getError());
                            return;
                        }
                    }

                    if (listener != null) {
                        listener.onExecuteFinish(response, null);
                    }
                    pendingRequest = null;
                }

            }
        };
        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onExecuteFinish(null, error);
                }
                pendingRequest = null;
            }
        };
        this.pendingRequest.volleyRequest = builder.buildRequest(VolleyQueue.getRequestQueue(context), volleyListener, errorListener);
        // The Volley retry count of 0 makes a timeout fail at once. timeoutMs is read here, so
        // setTimeoutMs affects only later execute calls.
        this.pendingRequest.volleyRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1.0f));
    }

    public void cancel() {
        if (pendingRequest != null && pendingRequest.volleyRequest != null) {
            pendingRequest.volleyRequest.cancel();
        }
    }

    public boolean isCanceled() {
        // Returns false once a result has been delivered, because pendingRequest is cleared at
        // that point.
        return pendingRequest != null && pendingRequest.volleyRequest != null && pendingRequest.volleyRequest.isCanceled();
    }

    private boolean canRetryError(Context context, GlinkError error) {
        return context != null && error != null && error.isAuthenticationError();
    }

    private void executeRetry(Context context, GlinkError error) {
        if (context != null && error != null) {
            if (retryLoginError && error.isAuthenticationError()) {
                handleLoginError((Activity) context);
            }
        }
    }

    private void handleLoginError(final Activity activity) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "login and retry:" + pendingRequest.request.path);
            Log.d(TAG, "login and retry count:" + pendingRequest.retryCount);
        }

        Login.login(activity, new Glink.OnLoggedInListener() {
            @Override
            public void onLoggedIn(boolean success) {
                if (pendingRequest != null) {
                    if (success) {
                        pendingRequest.retry();
                    } else {
                        pendingRequest.cancel();
                    }
                }
            }
        });
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void setRetryLoginError(boolean retryLoginError) {
        this.retryLoginError = retryLoginError;
    }

    public String getPath() {
        return path;
    }

    public String getUserAgent() {
        return builder.userAgent();
    }

    public String getUrl() {
        return builder.url();
    }

    public Map<String, String> getHeaders() {
        return builder.headers();
    }

    private static class PendingRequest<T extends Response> {

        final Request<T> request;
        /**
         * Holds the Activity weakly so a pending login does not keep it reachable. retry() does
         * nothing once the Activity is collected.
         */
        final WeakReference<Activity> weakActivity;
        final RequestLifecycle<T> listener;
        final int retryCount;

        com.android.volley.Request<T> volleyRequest;

        PendingRequest(Request<T> request, Activity context, RequestLifecycle<T> listener, int retryCount) {
            this.request = request;
            this.weakActivity = new WeakReference<Activity>(context);
            this.listener = listener;
            this.retryCount = retryCount;
        }

        void retry() {
            Activity activity = weakActivity.get();
            if (request != null && activity != null) {
                // Re-runs the whole execute, including onExecuteBefore, with one fewer retry.
                request.execute(activity, retryCount - 1, listener);
            }
        }

        void cancel() {
            if (volleyRequest != null) {
                // Failing the old Volley request sends an error to its errorListener, so a failed
                // login ends in onExecuteFinish(null, error).
                volleyRequest.deliverError(new VolleyError());
            }
        }
    }
}
