/*
 * Turns a request description (HTTP method, host, path, string parameters, optional multipart
 * parts and a response class) into a Volley request. The builder and gBuilder factories pick one
 * of two AbstractBuilder subclasses, which differ in headers() and in the path prefix from
 * resolvePath(). AbstractBuilder.buildRequest asks the subclass for url() and headers() and wires
 * them into a Volleyer builder for the chosen method. Parameters go in the URL query for GET and
 * DELETE and in a URL-encoded body for POST and PUT. Every response is mapped by
 * GsonNetworkResponseParser onto the given class, and headers are rebuilt on each build, so they
 * follow the current login state.
 */
package com.naver.glink.android.sdk.api.request;

import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.util.login.Login;
import com.navercorp.volleyextensions.volleyer.Volleyer;
import com.navercorp.volleyextensions.volleyer.builder.DeleteBuilder;
import com.navercorp.volleyextensions.volleyer.builder.GetBuilder;
import com.navercorp.volleyextensions.volleyer.builder.PostBuilder;
import com.navercorp.volleyextensions.volleyer.builder.PutBuilder;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdTokenState;
import com.nhn.android.neoid.util.CookieUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Builders {

    /**
     * Request relies on this contract: its getters expose headers(), userAgent() and url(), and
     * its execute() calls buildRequest with the two Volley callbacks.
     */
    interface Builder<T extends Response> {
        Map<String, String> headers();

        String userAgent();

        String url();

        com.android.volley.Request<T> buildRequest(RequestQueue queue, com.android.volley.Response.Listener<T> listener, com.android.volley.Response.ErrorListener errorListener);
    }

    /**
     * Builder for the main API. It adds client id and secret headers, and a bearer token when
     * logged in, and routes the path by the configured hosts and login state.
     */
    static <T extends Response> Builder<T> builder(int method, String host, String path, Map<String, String> parameters, List<AbstractPart> parts, Class<T> classToken) {
        return new CafeBuilder<T>(method, host, path, parameters, parts, classToken);
    }

    /**
     * Builder for the plug API. It authenticates with a cookie for the host instead of a token,
     * and prefixes the path with the API version only.
     */
    static <T extends Response> Builder<T> gBuilder(int method, String host, String path, Map<String, String> parameters, List<AbstractPart> parts, Class<T> classToken) {
        return new GBuilder<T>(method, host, path, parameters, parts, classToken);
    }

    /**
     * Holds the request description, which is fixed at construction. Subclasses supply url(),
     * headers() and userAgent(), and parameters and parts may be null.
     */
    private abstract static class AbstractBuilder<T extends Response> implements Builder<T> {

        final int method;
        final String host;
        final String path;
        final Map<String, String> parameters;
        final List<AbstractPart> parts;
        final Class<T> classToken;

        AbstractBuilder(int method, String host, String path, Map<String, String> parameters, List<AbstractPart> parts, Class<T> classToken) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.parameters = parameters;
            this.parts = parts;
            this.classToken = classToken;
        }

        /**
         * Joins every entry as key=value with '&', both sides URL-encoded as UTF-8, in the map's
         * iteration order. A null map gives null and an empty map gives "". Example: {q: "a b", n:
         * "1"} gives "q=a+b&n=1" (order may vary).
         */
        public String queryString() {
            if (parameters == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            try {
                for (Map.Entry<String, String> kv : parameters.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(kv.getKey(), "UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(kv.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch should not
                // run. Wrapping the exception unchecked keeps queryString() free of checked
                // exceptions.
                throw new RuntimeException("Encoding not supported: " + "UTF-8", e);
            }
            return sb.toString();
        }

        @Override
        public com.android.volley.Request<T> buildRequest(RequestQueue queue, com.android.volley.Response.Listener<T> listener, com.android.volley.Response.ErrorListener errorListener) {
            // Each branch adds the headers first, then any method-specific payload, then the
            // shared parser and listeners, and returns the request from execute(). Any method
            // besides GET, POST, PUT and DELETE throws IllegalArgumentException.
            switch (method) {
                case com.android.volley.Request.Method.GET: {
                    GetBuilder builder = Volleyer.volleyer(queue)
                            .get(url());
                    // headers() is called once per build, so a login or logout between two builds
                    // changes the headers of the next request.
                    for (Map.Entry<String,String> kv : headers().entrySet()) {
                        builder.addHeader(kv.getKey(), kv.getValue());
                    }
                    return builder.withTargetClass(classToken)
                            .withResponseParser(new GsonNetworkResponseParser())
                            .withListener(listener)
                            .withErrorListener(errorListener)
                            .execute();
                }
                case com.android.volley.Request.Method.POST: {
                    PostBuilder builder = Volleyer.volleyer(queue)
                            .post(url());
                    for (Map.Entry<String,String> kv : headers().entrySet()) {
                        builder.addHeader(kv.getKey(), kv.getValue());
                    }
                    // The query goes in the body here because url() leaves it off for POST and
                    // PUT. A null or empty query sends no body.
                    String query = queryString();
                    if (!TextUtils.isEmpty(query)) {
                        builder.withBody(query.getBytes());
                    }

                    // Multipart parts are added only in the POST branch; the PUT branch ignores
                    // parts.
                    if (parts != null) {
                        for (AbstractPart part : parts) {
                            builder.addPart(part);
                        }
                    }
                    return builder.withTargetClass(classToken)
                            .withResponseParser(new GsonNetworkResponseParser())
                            .withListener(listener)
                            .withErrorListener(errorListener)
                            .execute();
                }
                case com.android.volley.Request.Method.PUT: {
                    PutBuilder builder = Volleyer.volleyer(queue)
                            .put(url());
                    for (Map.Entry<String,String> kv : headers().entrySet()) {
                        builder.addHeader(kv.getKey(), kv.getValue());
                    }
                    String query = queryString();
                    if (!TextUtils.isEmpty(query)) {
                        builder.withBody(query.getBytes());
                    }

                    return builder.withTargetClass(classToken)
                            .withResponseParser(new GsonNetworkResponseParser())
                            .withListener(listener)
                            .withErrorListener(errorListener)
                            .execute();
                }
                // DELETE sends no body, so its parameters reach the server only through the query
                // that url() appends.
                case com.android.volley.Request.Method.DELETE: {
                    DeleteBuilder builder = Volleyer.volleyer(queue)
                            .delete(url());
                    for (Map.Entry<String,String> kv : headers().entrySet()) {
                        builder.addHeader(kv.getKey(), kv.getValue());
                    }

                    return builder.withTargetClass(classToken)
                            .withResponseParser(new GsonNetworkResponseParser())
                            .withListener(listener)
                            .withErrorListener(errorListener)
                            .execute();
                }
                default:
                    throw new IllegalArgumentException("지원하지 않는 method 입니다.");
            }
        }

    }

    /**
     * Builder for the main API host family, whose path prefix depends on the configured URLs and
     * on login state (see resolvePath).
     */
    private static class CafeBuilder<T extends Response> extends AbstractBuilder<T> {

        private static final String API_VERSION = "v1";

        CafeBuilder(int method, String host, String path, Map<String, String> parameters, List<AbstractPart> parts, Class<T> classToken) {
            super(method, host, path, parameters, parts, classToken);
        }

        @Override
        public String userAgent() {
            // Appended after the platform's http.agent system property to form the User-Agent
            // header.
            return "NAVER(client; glink; 100; 1.7.0)";
        }

        /**
         * Builds a fresh map on each call. It sets User-Agent, then Authorization as "bearer "
         * plus the token only when logged in with a non-empty token, then the client id and secret
         * from the SDK configuration, which are sent logged in or not.
         */
        @Override
        public Map<String,String> headers() {
            HashMap<String, String> headers = new HashMap<String, String>();
            if (!TextUtils.isEmpty(userAgent())) {
                headers.put("User-Agent", System.getProperty("http.agent") + " " + userAgent());
            }
            if (Login.isLoggedIn()) {
                String accessToken = Login.getAccessToken();
                if (!TextUtils.isEmpty(accessToken)) {
                    headers.put("Authorization", "bearer " + accessToken);
                }
            }
            headers.put("X-Naver-Client-Id", GlinkSdk.getConfigure().clientId);
            headers.put("X-Naver-Client-Secret", GlinkSdk.getConfigure().clientSecret);
            return headers;
        }

        @Override
        public String url() {
            // POST and PUT leave the query off the URL because buildRequest puts it in the body.
            // Every other method gets "?" plus queryString(), unless it has no parameters.
            switch (method) {
                case com.android.volley.Request.Method.POST:
                case com.android.volley.Request.Method.PUT:
                    return host + resolvePath();
            }
            return host + resolvePath() + (parameters == null ? "" : "?" + queryString());
        }

        /**
         * isKnownUrl is checked before the exact apiHostUrl match, so the second branch applies
         * only when isKnownUrl says false. Path should start with "/". With "/articles": logged
         * in gives "/glink/v1/articles", logged out gives "/glink_open/v1/articles", the
         * exact-host branch gives "/glink/articles", and any other host keeps "/articles".
         */
        public String resolvePath() {
            if (GlinkSdk.getConfigure().isKnownUrl(host)) {
                if (Login.isLoggedIn()) {
                    return "/glink/" + API_VERSION + path;
                } else {
                    return "/glink_open/" + API_VERSION + path;
                }
            } else if (TextUtils.equals(host, GlinkSdk.getConfigure().urls.apiHostUrl)) {
                return "/glink" + path;
            }
            return path;
        }

    }

    /**
     * GRequests uses this builder with urls.plugApiUrl as host.
     */
    private static class GBuilder<T extends Response> extends AbstractBuilder<T> {

        private static final String API_VERSION = "v1";

        GBuilder(int method, String host, String path, Map<String, String> parameters, List<AbstractPart> parts, Class<T> classToken) {
            super(method, host, path, parameters, parts, classToken);
        }

        @Override
        public String userAgent() {
            return "NAVER(client; glink; 100; 1.7.0)";
        }

        @Override
        public Map<String,String> headers() {
            // Sends only User-Agent and, when the NeoId token state is OK, the cookie string
            // CookieUtil returns for this host. No Authorization or client id headers are added.
            HashMap<String, String> headers = new HashMap<String, String>();
            if (!TextUtils.isEmpty(userAgent())) {
                headers.put("User-Agent", System.getProperty("http.agent") + " " + userAgent());
            }
            if (NeoIdSdkManager.getState() == NeoIdTokenState.OK) {
                if (!TextUtils.isEmpty(NeoIdSdkManager.getToken())) {
                }
                headers.put("Cookie", CookieUtil.getCookie(host));
            }
            return headers;
        }

        @Override
        public String url() {
            // Same URL rule as CafeBuilder.url(): POST and PUT keep the parameters for the body,
            // and other methods append them as a query.
            switch (method) {
                case com.android.volley.Request.Method.POST:
                case com.android.volley.Request.Method.PUT:
                    return host + resolvePath();
            }
            return host + resolvePath() + (parameters == null ? "" : "?" + queryString());
        }

        public String resolvePath() {
            // Always prefixes the version, with no host or login check. Example: "/cafe" becomes
            // "/v1/cafe".
            return "/" + API_VERSION + path;
        }

    }
}
