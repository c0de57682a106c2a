/*
 * Parses JSON bodies through the same Gson parser used for network responses and checks the error
 * object they carry. An error's code decides which single predicate holds: authentication,
 * need-join, agree-terms, or general for any other code. hasErrorMessage depends on non-empty
 * message text, not on the code, and missing board ids of the cafe parse as -1.
 */
package com.naver.glink.android.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.naver.glink.android.sdk.api.request.GsonNetworkResponseParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** The error object of a 2xx body decides how the client reacts: sign in, join, agree to terms, or show it. */
@RunWith(RobolectricTestRunner.class)
public class GlinkErrorTest {

    private static <T> T parse(String json, Class<T> type) {
        // Wraps the JSON in a 200 response with a JSON content type, so the parser reads it as a
        // server body.
        NetworkResponse response = new NetworkResponse(200, json.getBytes(StandardCharsets.UTF_8),
                Collections.singletonMap("Content-Type", "application/json; charset=utf-8"), false);
        // result is the parsed object of the Volley response.
        return new GsonNetworkResponseParser().parseNetworkResponse(response, type).result;
    }

    private static GlinkError error(String code, String message) {
        // A JoinResponse body whose only field is the error.
        return parse("{\"error\":{\"errorCode\":\"" + code + "\",\"errorMessage\":\"" + message + "\"}}",
                Responses.JoinResponse.class).getError();
    }

    @Test
    public void aBodyWithoutErrorHasNone() {
        Responses.JoinResponse response = parse("{\"isApply\":true}", Responses.JoinResponse.class);
        assertNull(response.getError());
        assertFalse(response.hasErrorMessage());
        assertTrue(response.isApply);
    }

    @Test
    public void eachCodeMeetsExactlyOnePredicate() {
        GlinkError auth = error(GlinkError.AUTHENTICATION, "sign in");
        assertTrue(auth.isAuthenticationError());
        // Joined with ||, so any other predicate that holds fails the test.
        assertFalse(auth.isNeedJoinError() || auth.isAgreeTermsError() || auth.isGeneralError());

        GlinkError join = error(GlinkError.NEED_JOIN, "join first");
        assertTrue(join.isNeedJoinError());
        assertFalse(join.isAuthenticationError() || join.isAgreeTermsError() || join.isGeneralError());
        assertEquals("join first", join.errorMessage);

        GlinkError terms = error(GlinkError.AGREE_TERMS, "agree");
        assertTrue(terms.isAgreeTermsError());
        assertFalse(terms.isAuthenticationError() || terms.isNeedJoinError() || terms.isGeneralError());

        // An unknown code falls to the general case.
        GlinkError other = error("NICKNAME_TAKEN", "taken");
        assertTrue(other.isGeneralError());
        assertFalse(other.isAuthenticationError() || other.isNeedJoinError() || other.isAgreeTermsError());
    }

    @Test
    public void anErrorWithoutTextHasNoMessageToShow() {
        // An empty message gives nothing to show, though the code still counts as a general error.
        Response response = parse("{\"error\":{\"errorCode\":\"X\",\"errorMessage\":\"\"}}", Response.class);
        assertTrue(response.getError().isGeneralError());
        assertFalse(response.hasErrorMessage());
        // With no code at all, a non-empty message is still shown.
        assertTrue(parse("{\"error\":{\"errorMessage\":\"boom\"}}", Response.class).hasErrorMessage());
    }

    @Test
    public void missingBoardIdsOfTheCafeReadAsNone() {
        Responses.CafeResponse cafe = parse("{\"hasNewNoticeArticle\":true}", Responses.CafeResponse.class);
        // Missing ids read as -1, not 0.
        assertEquals(-1, cafe.noticeMenuId);
        assertEquals(-1, cafe.eventMenuId);
        assertTrue(cafe.hasNewNoticeArticle);
    }
}
