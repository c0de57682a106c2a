package com.naver.glink.android.sdk.util;

import android.app.Activity;

import com.naver.glink.android.sdk.util.login.Login;

/**
 * Runs before the SDK opens on an activity.
 */
public class ActivityUtils {

    /** The helpers called without a context (the sign-in state of the requests) read through it. */
    public static void prepare(Activity activity) {
        Login.attach(activity);
    }
}
