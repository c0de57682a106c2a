package com.naver.glink.android.sdk.api.listener;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.ui.base.ProgressIndicators;

/**
 * Splits the end of a request into onSuccess (a response without error), onFailure (an error
 * response or a network error) and onFinally, which always runs last. With showProgress the
 * progress indicator is shown while the request runs.
 */
public abstract class RequestListener<T extends Response> implements RequestLifecycle<T> {

    private final boolean showProgress;

    public RequestListener() {
        this(false);
    }

    public RequestListener(boolean showProgress) {
        this.showProgress = showProgress;
    }

    @Override
    public void onExecuteBefore(Activity activity) {
        if (showProgress) {
            ProgressIndicators.show(activity, null);
        }
    }

    @Override
    public void onExecuteFinish(T response, VolleyError error) {
        if (showProgress) {
            ProgressIndicators.dismiss();
        }
        try {
            if (error == null && response != null && response.getError() == null) {
                onSuccess(response);
            } else {
                onFailure(response, error);
            }
        } finally {
            onFinally(response, error);
        }
    }

    public abstract void onSuccess(T response);

    public void onFailure(T response, VolleyError error) {
    }

    public void onFinally(T response, VolleyError error) {
    }
}
