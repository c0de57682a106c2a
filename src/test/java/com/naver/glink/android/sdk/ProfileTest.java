/*
 * Walks the profile screen with the stub server: a signed-out user is asked to sign in and then
 * renames, a non-member joins with a synced game user id and a checked nickname, and a user who
 * has not agreed to the terms joins only after ticking the box. Nickname checks answer
 * asynchronously, so type waits for the answer's message before any assertion on the join button.
 * last picks the final match for an id and is used for dialog buttons.
 */
package com.naver.glink.android.sdk;

import static com.naver.glink.android.sdk.CommunityTestRule.tap;
import static com.naver.glink.android.sdk.CommunityTestRule.texts;
import static com.naver.glink.android.sdk.CommunityTestRule.until;
import static com.naver.glink.android.sdk.CommunityTestRule.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Rule
    public final CommunityTestRule community = new CommunityTestRule();

    /** Types the nickname and waits for the check's answer. */
    private void type(String nickname, int answer) {
        ((EditText) views(R.id.nickname).get(0)).setText(nickname);
        // The expected message is resolved from the host's resources, so it matches the text shown
        // in any locale.
        until(() -> texts().contains(community.activity.getString(answer)));
    }

    private static View last(int id) {
        List<View> found = views(id);
        // Throws IndexOutOfBoundsException when no view has the id.
        return found.get(found.size() - 1);
    }

    @Test
    public void signingInIsAskedFirstAndThenAMemberRenames() {
        Activity activity = community.activity;
        Glink.startProfile(activity);
        // Without sign-in, the profile first shows the login-required message.
        until(() -> texts().contains(activity.getString(R.string.require_login_message)));
        assertFalse(Glink.isLogin(activity));
        // button1 is the dialog's positive button; tapping it signs in, after which the profile
        // shows the member's nickname, Pilot.
        tap(last(android.R.id.button1));
        until(() -> texts().contains("Pilot"));

        tap(views(R.id.profile_nickname_modify).get(0));
        until(() -> views(R.id.nickname).size() == 1);
        // A name holding a prohibited word is refused, then an available one is accepted before
        // confirming.
        type("Sysadmin", R.string.exist_prohibit_word_nickname_message);
        type("Ace", R.string.available_nickname_message);
        tap(last(android.R.id.button1));
        // Waits for both the server's stored nickname and the screen, since the screen alone could
        // show the typed text.
        until(() -> "Ace".equals(community.server.member("user1").get("nickname").getAsString()) && texts().contains("Ace"));

        // a check whose answer comes after the dialog is cancelled is dropped
        tap(views(R.id.profile_nickname_modify).get(0));
        until(() -> views(R.id.nickname).size() == 1);
        ((EditText) views(R.id.nickname).get(0)).setText("Bee");
        // button2 cancels the dialog before the check for Bee has been answered.
        tap(last(android.R.id.button2));
        // The check for Bee has reached the server, so its answer arrives after the dialog is
        // gone.
        until(() -> community.server.calls().stream().anyMatch(c -> "Bee".equals(c.params().get("nickname"))));
        CommunityTestRule.runFor(500);
        // After half a second no dialog has come back and the nickname is still Ace.
        assertTrue(views(R.id.nickname).isEmpty() && texts().contains("Ace"));
    }

    @Test
    public void aNonMemberJoinsWithTheSyncedGameUserIdAndACheckedNickname() {
        Activity activity = community.activity;
        List<String> joined = new ArrayList<>();
        Glink.setOnJoinedListener(() -> joined.add("joined"));
        // newbie is signed in but not a member, so the profile shows the join form.
        community.signIn("newbie");
        Glink.syncGameUserId(activity, "g-3003"); // a non-member's id is kept until joining
        Glink.startProfile(activity);
        until(() -> views(R.id.join).size() == 1);
        assertEquals("g-3003", ((TextView) views(R.id.game_user_id).get(0)).getText().toString());

        // A taken nickname leaves the join button disabled; only an available one enables it.
        type("navigator", R.string.already_exist_nickname_message);
        assertFalse(views(R.id.join).get(0).isEnabled());
        type("Rookie", R.string.available_nickname_message);
        assertTrue(views(R.id.join).get(0).isEnabled());
        tap(views(R.id.join).get(0));
        until(() -> texts().contains("Rookie") && views(R.id.join).isEmpty());
        // Joining stored the synced id on the server.
        assertEquals("g-3003", community.server.member("newbie").get("gameUserId").getAsString());
        // The joined listener ran exactly once.
        assertEquals(List.of("joined"), joined);
        Glink.setOnJoinedListener(null);
    }

    @Test
    public void withTermsNotAgreedTheJoinWaitsForTheTickedBox() {
        // user3 has not agreed to the terms, so the form shows the agree box.
        community.signIn("user3");
        Glink.startProfile(community.activity);
        until(() -> views(R.id.agree_check).size() == 1);
        type("Veteran", R.string.available_nickname_message);
        // An available nickname alone does not enable joining; the ticked box is also needed.
        assertFalse(views(R.id.join).get(0).isEnabled());
        tap(views(R.id.agree_check).get(0));
        assertTrue(views(R.id.join).get(0).isEnabled());
        tap(views(R.id.join).get(0));
        until(() -> texts().contains("Veteran") && views(R.id.join).isEmpty());
    }
}
