package com.naver.glink.android.sdk.api;

import android.text.TextUtils;

/**
 * Base of every response body. Gson fills the fields by their JSON keys; a failed call carries
 * its error object under "error" in a 2xx body.
 */
public class Response {

    private GlinkError error;

    /**
     * Null when the server reported no error.
     */
    public GlinkError getError() {
        return error;
    }

    public boolean hasErrorMessage() {
        return error != null && !TextUtils.isEmpty(error.errorMessage);
    }
}
