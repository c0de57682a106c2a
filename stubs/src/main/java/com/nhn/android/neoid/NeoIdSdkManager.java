/*
 * Stand-in for the NeoId sign-in SDK (com.nhn.android.neoid), which can't be had here. A plain
 * stand-in: login signs the member in at once, without a screen, and reports success on the main
 * thread. The token names the member: TOKEN_PREFIX + member id, e.g. "neoid-user1". The member id
 * is the system property "neoid.memberId", or DEFAULT_MEMBER_ID. The session lives in memory.
 */
package com.nhn.android.neoid;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nhn.android.neoid.data.NeoIdTokenState;

public class NeoIdSdkManager {

    public static final String TOKEN_PREFIX = "neoid-";
    public static final String DEFAULT_MEMBER_ID = "user1";

    public interface NeoIdListener {
        void onResult(boolean success);
    }

    private static volatile String token;

    public static NeoIdTokenState getState() {
        return token != null ? NeoIdTokenState.OK : NeoIdTokenState.NEED_LOGIN;
    }

    /** The token of the signed-in member, or null when signed out. */
    public static String getToken() {
        return token;
    }

    public static void login(Activity activity, final NeoIdListener listener) {
        token = TOKEN_PREFIX + System.getProperty("neoid.memberId", DEFAULT_MEMBER_ID);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(true);
            }
        });
    }

    public static void logout(Context context) {
        token = null;
    }
}
