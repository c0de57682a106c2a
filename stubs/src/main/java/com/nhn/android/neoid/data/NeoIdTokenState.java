/*
 * Stand-in for the token state of the NeoId sign-in SDK (com.nhn.android.neoid), which can't be
 * had here.
 */
package com.nhn.android.neoid.data;

public enum NeoIdTokenState {
    /** Signed in: NeoIdSdkManager.getToken() holds the token. */
    OK,
    /** Signed out: there is no token. */
    NEED_LOGIN
}
