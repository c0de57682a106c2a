/*
 * Builds the article save requests after setting up the dev environment, an activity and a saved
 * access token, then checks the URL each one targets. A new article goes to the collection path,
 * and an edit goes to the path ending in its article id.
 */
package com.naver.glink.android.sdk.api.request;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.util.ActivityUtils;
import com.naver.glink.android.sdk.util.SdkPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Where a request goes: a POST or PUT keeps its parameters out of the URL. */
@RunWith(RobolectricTestRunner.class)
public class BuildersTest {
    private static final String API = "http://dev.openapi.naver.com";

    @Test
    public void postAndPutCarryTheParametersInTheBodyNotTheUrl() {
        // The expected URLs below start with API only after this dev initialisation.
        Glink.initDev("client-id", "client-secret", 77);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtils.prepare(activity);
        SdkPrefs.saveAccessToken(activity, "token-1");
        assertEquals(API + "/glink/v1/articles", Requests.saveNewArticleRequest(3, "s", "c").getUrl());
        // The id 9 lands in the path, while menu 3, the subject and the content do not appear in
        // the URL.
        assertEquals(API + "/glink/v1/articles/9", Requests.saveArticleRequest(9, 3, "s", "c").getUrl());
    }
}
