/*
 * Drives NicknameValidator.checkNickname with a member whose current nickname is "Current" and
 * records every listener callback as a string in calls. An availability result is recorded as its
 * response, message, available flag and colour joined by bars, with the gray4 resource written by
 * name. Each callback can therefore be compared as a single string. The tests cover three cases:
 * the immediate answer for empty or unchanged input, the deferred check for a new nickname, and
 * silence for a finishing activity.
 */
package com.naver.glink.android.sdk.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NicknameValidatorTest {
    /**
     * Holds the callbacks in order of arrival; a fresh list exists for each test because JUnit
     * makes a new instance per test.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private NicknameValidator validator;
    private Responses.MemberResponse member;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        member = new Responses.MemberResponse();
        member.nickname = "Current";
        validator = new NicknameValidator(new NicknameValidator.NicknameCheckListener() {
            @Override
            public void onCheckStarted() {
                calls.add("started");
            }

            @Override
            public void onAvailabilityChecked(Responses.AvailableResponse response, String message, boolean available, int color) {
                // For example, the rule message result is recorded as null, the rule text, false
                // and gray4 joined by bars.
                calls.add(response + "|" + message + "|" + available + "|" + (color == R.color.gray4 ? "gray4" : color));
            }

            @Override
            public void onModified(Response response) {
                calls.add("modified");
            }

            @Override
            public void onModifyFailed(Response response, VolleyError volleyError) {
                calls.add("failed");
            }
        });
    }

    @Test
    public void emptyOrUnchangedNicknameGivesTheRuleAndSendsNothing() {
        String rule = "null|" + activity.getString(R.string.nickname_rule_message) + "|false|gray4";
        // Empty input, the unchanged nickname and a null member each produce the rule message
        // synchronously, with no started callback.
        validator.checkNickname("", true, member, activity);
        validator.checkNickname("Current", true, member, activity);
        validator.checkNickname("", true, null, activity);
        assertEquals(List.of(rule, rule, rule), calls);
    }

    @Test
    public void newNicknameIsCheckedOnlyWhenAskedAndALaterEditCancelsTheCheck() {
        // Passing false asks for no check, so a new nickname produces no callback at all.
        validator.checkNickname("Other", false, member, activity);
        assertEquals(List.of(), calls);

        validator.checkNickname("Other", true, member, activity);
        // Only started is reported immediately; the rest of the check is deferred.
        assertEquals(List.of("started"), calls);

        // Cleared before the 1 s wait ends: the pending check is dropped and only the rule shows.
        validator.checkNickname("", true, member, activity);
        // Two seconds of looper time pass the deferred point, so a check still pending would fire
        // now; a count of 2 shows it was dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, calls.size());
        assertEquals("null|" + activity.getString(R.string.nickname_rule_message) + "|false|gray4", calls.get(1));
    }

    @Test
    public void aFinishingScreenGetsNoAnswer() {
        // finish() only marks the activity as finishing; the validator is expected to stay silent
        // for both the synchronous rule answer and a new check.
        activity.finish();
        validator.checkNickname("", true, member, activity);
        validator.checkNickname("Other", true, member, activity);
        assertEquals(List.of(), calls);
    }
}
