/*
 * Stand-in for the cookie helper of the NeoId sign-in SDK (com.nhn.android.neoid), which can't be
 * had here. The session cookie carries the NeoId token and is the same for every host.
 */
package com.nhn.android.neoid.util;

import com.nhn.android.neoid.NeoIdSdkManager;

public class CookieUtil {

    private static final String SESSION_COOKIE = "neoid_ses";

    /** The Cookie header value for the host, or null when signed out. */
    public static String getCookie(String host) {
        String token = NeoIdSdkManager.getToken();
        return token == null ? null : SESSION_COOKIE + "=" + token;
    }
}
