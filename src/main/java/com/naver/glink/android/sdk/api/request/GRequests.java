/*
 * Builds the plug API requests for cafe information, login and logout. Each public method fixes a
 * path and the default parameters and goes through get() and request(). request() makes a gBuilder
 * for the configured plug host and wraps it in a Request, which the caller then executes.
 */
package com.naver.glink.android.sdk.api.request;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Every request here goes to urls.plugApiUrl through gBuilder, uses GET and has a 10 s timeout.
 */
public class GRequests {

    public static Request<GResponses.GCafeResponse> cafeRequest() {
        // Resolves to plugApiUrl + "/v1/cafe?cafeId=..." and maps the reply onto GCafeResponse.
        return get("/cafe", defaultParameters(), GResponses.GCafeResponse.class);
    }

    public static Request<Response> loginRequest() {
        // Login and logout map onto the base Response, so callers see only its error state.
        return get("/login", defaultParameters(), Response.class);
    }

    public static Request<Response> logoutRequest() {
        return get("/logout", defaultParameters(), Response.class);
    }

    private static <T extends Response> Request<T> get(String path, Map<String, String> parameters, Class<T> classToken) {
        return request(com.android.volley.Request.Method.GET, path, parameters, classToken);
    }

    private static <T extends Response> Request<T> post(String path, Map<String, String> parameters, Class<T> classToken) {
        return request(com.android.volley.Request.Method.POST, path, parameters, classToken);
    }

    private static <T extends Response> Request<T> delete(String path, Map<String, String> parameters, Class<T> classToken) {
        return request(com.android.volley.Request.Method.DELETE, path, parameters, classToken);
    }

    private static <T extends Response> Request<T> put(String path, Map<String, String> parameters, Class<T> classToken) {
        return request(com.android.volley.Request.Method.PUT, path, parameters, classToken);
    }

    private static <T extends Response> Request<T> request(int method, String path, Map<String, String> parameters, Class<T> classToken) {
        Builders.Builder<T> builder = Builders.gBuilder(method, GlinkSdk.getConfigure().urls.plugApiUrl, path, parameters, null, classToken);
        // Request keeps the path for its login-retry log lines, and 10000 ms is the per-attempt
        // timeout.
        return new Request<T>(path, builder, 10000);
    }


    /**
     * Returns a new mutable map on each call, so one caller can add entries without affecting
     * other requests.
     */
    static Map<String, String> defaultParameters() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cafeId", "1000001");
        return params;
    }
}
