package com.naver.glink.android.sdk.api;

/**
 * Responses of the second backend (GRequests).
 */
public class GResponses {

    public static class GCafeResponse extends Response {
    }
}
