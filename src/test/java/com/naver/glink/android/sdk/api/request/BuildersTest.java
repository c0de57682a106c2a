package com.naver.glink.android.sdk.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.util.ActivityUtils;
import com.naver.glink.android.sdk.util.SdkPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

/** Where a request goes and what it is signed with: host of the phase, API prefix by sign-in state, client headers. */
@RunWith(RobolectricTestRunner.class)
public class BuildersTest {
    private static final String API = "http://dev.openapi.naver.com";
    private Activity activity;

    @Before
    public void setUp() {
        Glink.initDev("client-id", "client-secret", 77);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtils.prepare(activity);
    }

    private void signIn(String token) {
        SdkPrefs.saveAccessToken(activity, token);
    }

    @Test
    public void signedOutGetGoesToTheOpenPathWithTheQueryAndClientHeaders() {
        signIn(null);
        Request<Responses.ArticlesResponse> request = Requests.articlesRequest(5, -1, 20);

        Uri url = Uri.parse(request.getUrl());
        assertEquals(API + "/glink_open/v1/articles", url.getScheme() + "://" + url.getHost() + url.getPath());
        assertEquals("77", url.getQueryParameter("cafeId"));
        assertEquals("5", url.getQueryParameter("menuId"));
        assertEquals("-1", url.getQueryParameter("lastArticleId"));
        assertEquals("20", url.getQueryParameter("perPage"));

        Map<String, String> headers = request.getHeaders();
        assertEquals("client-id", headers.get("X-Naver-Client-Id"));
        assertEquals("client-secret", headers.get("X-Naver-Client-Secret"));
        assertTrue(headers.get("User-Agent").endsWith(" NAVER(client; glink; 100; 1.7.0)"));
        assertFalse(headers.containsKey("Authorization"));
    }

    @Test
    public void signedInRequestUsesTheMemberPathAndBearerToken() {
        signIn("token-1");
        Request<Responses.ArticlesResponse> request = Requests.searchRequest(-3, "a b", 2, 20);

        Uri url = Uri.parse(request.getUrl());
        assertEquals("/glink/v1/articles/search", url.getPath());
        assertEquals("a b", url.getQueryParameter("query"));
        assertEquals("bearer token-1", request.getHeaders().get("Authorization"));

        // The prefix is read when the URL is built, so signing out later moves the same request.
        signIn(null);
        assertEquals("/glink_open/v1/articles/search", Uri.parse(request.getUrl()).getPath());
    }

    @Test
    public void postAndPutCarryTheParametersInTheBodyNotTheUrl() {
        signIn("token-1");
        assertEquals(API + "/glink/v1/articles", Requests.saveNewArticleRequest(3, "s", "c").getUrl());
        assertEquals(API + "/glink/v1/articles/9", Requests.saveArticleRequest(9, 3, "s", "c").getUrl());
    }

    @Test
    public void uploadsGoToTheUploadHostWithoutPrefix() {
        signIn("token-1");
        Responses.AttachAuthResponse auth = new Responses.AttachAuthResponse();
        auth.sessionKey = "k";
        Request<Responses.AttachImageResponse> request = Requests.attachImageRequest(auth, new File("a.png"));

        assertEquals("http://dev.up.cafe.naver.com/attachments/image", request.getUrl());
        assertEquals("bearer token-1", request.getHeaders().get("Authorization"));
    }
}
