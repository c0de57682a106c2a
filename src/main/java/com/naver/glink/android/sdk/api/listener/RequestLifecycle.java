package com.naver.glink.android.sdk.api.listener;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.Response;

/**
 * What Request reports while it runs: once before it is sent, once when it ends with either a
 * parsed response or a network error.
 */
public interface RequestLifecycle<T extends Response> {

    void onExecuteBefore(Activity activity);

    void onExecuteFinish(T response, VolleyError error);
}
