/*
 * Checks sign-in state across login and logout, and that a member-only call made while signed out
 * is sent twice: first on the open path without a token and refused, then on the member path with
 * the user's bearer token after the SDK signs in again. The synced id ends up both on the server
 * and in saved preferences.
 */
package com.naver.glink.android.sdk;

import static com.naver.glink.android.sdk.CommunityTestRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.naver.glink.android.sdk.stub.CommunityServer;
import com.naver.glink.android.sdk.util.SdkPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public final CommunityTestRule community = new CommunityTestRule();

    @Test
    public void loginLogoutAndAnAuthenticationErrorSignsInAndSendsOnceMore() {
        Activity activity = community.activity;
        assertFalse(Glink.isLogin(activity));
        community.signIn("user2");
        assertTrue(Glink.isLogin(activity));
        Glink.logout(activity);
        assertFalse(Glink.isLogin(activity));

        // Signed out, the member-only call goes to the open path and is refused; the SDK signs in and sends it again.
        Glink.syncGameUserId(activity, "g-2002");
        // Waits for the id on the server, then runs on so any further send is recorded before the
        // calls are counted.
        until(() -> community.server.member("user2").has("gameUserId"));
        CommunityTestRule.runFor(500);
        assertEquals("g-2002", community.server.member("user2").get("gameUserId").getAsString());
        List<CommunityServer.Call> users = new ArrayList<>();
        // Keeps only calls to the users endpoint, in the order the server received them.
        for (CommunityServer.Call call : community.server.calls()) if (call.path().endsWith("/users")) users.add(call);
        // Exactly two: the refused open call and the signed-in resend, with no third try.
        assertEquals(2, users.size());
        assertEquals("/glink_open/v1/users", users.get(0).path());
        assertNull(users.get(0).headers().get("Authorization"));
        assertEquals("/glink/v1/users", users.get(1).path());
        assertEquals("bearer neoid-user2", users.get(1).headers().get("Authorization"));
        assertEquals("g-2002", users.get(1).params().get("gameUserId"));
        // The synced id is also saved locally as the user's id.
        assertEquals("g-2002", SdkPrefs.loadUser(activity).userId);
        assertTrue(Glink.isLogin(activity));
    }
}
