/*
 * Builds one immutable client setup and derives from its build phase the set of server base URLs
 * that the SDK talks to. The constructor picks the URL set first, then stores the client id,
 * secret, name and cafe id; isKnownUrl later checks a URL against part of that set.
 */
package com.naver.glink.android.sdk;

import java.util.Arrays;
import java.util.List;

public class GlinkConfigure {
    public enum BuildPhase {
        DEV, STAGE, REAL
    }

    /**
     * Four base URLs fixed per build phase; the constructor is package-private, so only this
     * package creates them.
     */
    public static class ServerUrls {
        public final String apiBaseUrl;
        public final String uploadBaseUrl;
        public final String apiHostUrl;
        public final String plugApiUrl;

        ServerUrls(String apiBaseUrl, String uploadBaseUrl, String apiHostUrl, String plugApiUrl) {
            this.apiBaseUrl = apiBaseUrl;
            this.uploadBaseUrl =uploadBaseUrl;
            this.apiHostUrl = apiHostUrl;
            this.plugApiUrl = plugApiUrl;
        }
    }

    public final BuildPhase buildPhase;
    public final String clientId;
    public final String clientSecret;
    public final String clientName;
    public final int cafeId;
    public final ServerUrls urls;

    GlinkConfigure(BuildPhase buildPhase, String clientId, String clientSecret, String clientName, int cafeId) {
        this.buildPhase = buildPhase;
        // Every current phase has its own case, so default is reached only by a phase constant
        // with no case above; a null phase fails in the switch itself.
        switch (this.buildPhase) {
            case DEV:
                this.urls = new ServerUrls("http://dev.openapi.naver.com", "http://dev.up.cafe.naver.com",
                        "http://dev.openapi.naver.com", "http://dev.api.plug.naver.com");
                break;
            case STAGE:
                this.urls = new ServerUrls("http://stg.openapi.naver.com", "http://up.cafe.naver.com",
                                "http://stg.openapi.naver.com", "http://dev.api.plug.naver.com");
                break;
            case REAL:
                this.urls = new ServerUrls("https://openapi.naver.com", "https://up.cafe.naver.com",
                                "https://openapi.naver.com", "https://api.plug.naver.com");

                break;
            default:
                throw new IllegalArgumentException("buildPhase 파라미터가 잘못되었습니다.");
        }
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.cafeId = cafeId;
        this.clientName = clientName;
    }

    /**
     * Returns a DEV setup with no client identity or cafe filled in.
     */
    static GlinkConfigure createDev() {
        return new GlinkConfigure(BuildPhase.DEV, "", "", "", 0);
    }

    /**
     * Exact string match against the API base and API host only; the upload and plug URLs, or the
     * base URL with a path such as "/v1" appended, give false.
     */
    public boolean isKnownUrl(String url) {
        List<String> knownUrl = Arrays.asList(urls.apiBaseUrl, urls.apiHostUrl);
        return knownUrl.contains(url);
    }

}
