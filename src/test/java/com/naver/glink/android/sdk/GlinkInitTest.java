/*
 * Checks that Glink.init, initStage and initDev each point requests at their own hosts, by reading
 * the URLs of built requests without sending them. After initDev, one cafe request goes through
 * the proxy to CommunityServer. The server records the host, path, parameters and headers of that
 * request.
 */
package com.naver.glink.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.stub.CommunityServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlinkInitTest {
    @Rule
    public final CommunityTestRule community = new CommunityTestRule();

    @Test
    public void eachInitPicksItsPhaseHostsAndRequestsCarryTheClientHeaders() {
        // The production phase uses https hosts, and stage uses http with stg. hosts.
        Glink.init("real-id", "real-secret", 7);
        assertEquals("https://openapi.naver.com/glink_open/v1/home?cafeId=7", Requests.homeRequest().getUrl());
        assertEquals("https://up.cafe.naver.com/attachments/image", uploadUrl());
        Glink.initStage("stage-id", "stage-secret", 7);
        assertEquals("http://stg.openapi.naver.com/glink_open/v1/home?cafeId=7", Requests.homeRequest().getUrl());
        assertEquals("http://up.cafe.naver.com/attachments/image", uploadUrl());
        // Returning to dev with the rule's cafe id sends the request below to CommunityServer,
        // which holds that cafe's data.
        Glink.initDev("dev-id", "dev-secret", CommunityTestRule.CAFE_ID);
        assertEquals("http://dev.up.cafe.naver.com/attachments/image", uploadUrl());

        // A one-element array lets the anonymous listener hand the response back to the test.
        final Responses.CafeResponse[] cafe = {null};
        Requests.cafeRequest().execute(community.activity, new RequestListener<Responses.CafeResponse>() {
            @Override
            public void onSuccess(Responses.CafeResponse response) {
                cafe[0] = response;
            }
        });
        CommunityTestRule.until(() -> cafe[0] != null);
        // The cafe info names board 1 as the notice board.
        assertEquals(1, cafe[0].noticeMenuId);
        List<CommunityServer.Call> calls = community.server.calls();
        CommunityServer.Call call = calls.get(calls.size() - 1);
        // The recorded host is the dev API host, although the connection went to the proxy.
        assertEquals("dev.openapi.naver.com", call.host());
        assertEquals("/glink_open/v1/cafe", call.path());
        assertEquals(String.valueOf(CommunityTestRule.CAFE_ID), call.params().get("cafeId"));
        assertEquals("dev-id", call.headers().get("X-Naver-Client-Id"));
        assertEquals("dev-secret", call.headers().get("X-Naver-Client-Secret"));
        // The User-Agent ends with the SDK's own token.
        assertTrue(call.headers().get("User-Agent").endsWith(" NAVER(client; glink; 100; 1.7.0)"));
    }

    private static String uploadUrl() {
        // An empty auth response and a file that need not exist are enough, since only the URL is
        // read.
        return Requests.attachImageRequest(new Responses.AttachAuthResponse(), new File("shot.png")).getUrl();
    }
}
