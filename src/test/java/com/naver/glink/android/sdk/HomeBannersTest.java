/*
 * Drives the Home screen against the test community server and checks what its banners do. The
 * first test waits for four banner rows in the one list view, then taps them so that each kind of
 * banner acts once: one hands an app scheme to the host's listener, one starts the video player,
 * and one brings a notice's text on screen. The second recreates a separately built host while
 * Home is up and waits for Home's request to end before checking the SDK is no longer shown. The
 * third reloads Home in landscape and checks the main banner container still holds a single child.
 */
package com.naver.glink.android.sdk;

import static com.naver.glink.android.sdk.CommunityTestRule.tap;
import static com.naver.glink.android.sdk.CommunityTestRule.texts;
import static com.naver.glink.android.sdk.CommunityTestRule.until;
import static com.naver.glink.android.sdk.CommunityTestRule.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.naver.glink.android.sdk.api.request.VolleyQueue;
import com.naver.glink.android.sdk.ui.VideoPlayActivity;
import com.naver.glink.android.sdk.ui.home.HomeFragment;
import com.naver.glink.android.sdk.ui.tabs.Tab;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h900dp") // tall enough to lay out all four banners
public class HomeBannersTest {
    @Rule
    public final CommunityTestRule community = new CommunityTestRule();

    @Test
    public void homeShowsTheServersBannersAndATapActsByTheBannersType() {
        List<String> schemes = new ArrayList<>();
        // The listener is set through a static call, so it outlives this test unless it is cleared
        // again at the end.
        Glink.setOnClickAppSchemeBannerListener(schemes::add);
        Glink.startHome(community.activity);
        // Both conditions are needed: getChildAt only reaches rows the ListView has already laid
        // out, which is why the screen is tall enough for all four.
        until(() -> views(R.id.list_view).size() == 1 && ((ListView) views(R.id.list_view).get(0)).getChildCount() == 4);
        ListView banners = (ListView) views(R.id.list_view).get(0); // main A, main M, small S, small I

        // Row 2 is the small S banner; its tap reaches only the scheme listener, so the list holds
        // exactly that one scheme.
        tap(banners.getChildAt(2));
        assertEquals(Arrays.asList("game://shop/sale"), schemes);

        tap(banners.getChildAt(1));
        // The player is started asynchronously, so peek until it appears; getNextStartedActivity
        // then takes it off the shadow's queue.
        until(() -> shadowOf(community.activity).peekNextStartedActivity() != null);
        Intent video = shadowOf(community.activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://dev.openapi.naver.com/files/trailer-1.mp4", video.getStringExtra(VideoPlayActivity.ARG_VIDEO_URL));

        // Tapping the main A banner is checked only by the text it brings on screen.
        tap(banners.getChildAt(0));
        until(() -> texts().contains("Season two starts on Monday"));
        Glink.setOnClickAppSchemeBannerListener(null);
    }

    @Test
    public void homeRecreatedWithItsActivityStopsWithoutTouchingItsGoneScreen() {
        // A host built apart from the rule's activity, so this test can recreate and destroy it
        // itself.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        Glink.startHome(host.get());
        until(() -> views(R.id.list_view).size() == 1);
        // A copy-on-write list, so events can be appended from whichever thread reports them while
        // until reads the list on the test thread.
        List<Integer> homeEvents = new CopyOnWriteArrayList<>();
        RequestQueue.RequestEventListener listener = (request, event) -> {
            // Only URLs holding /home count, so other SDK traffic during recreation cannot satisfy
            // the wait.
            if (request.getUrl().contains("/home")) homeEvents.add(event);
        };
        // Registered before recreate so the restored Home's request is seen from its start.
        VolleyQueue.getRequestQueue(host.get()).addRequestEventListener(listener);
        host.recreate();
        // The restored Home's request ends answered or dropped, sent or not; an answer that reaches its gone screen fails here.
        until(() -> homeEvents.contains(RequestQueue.RequestEvent.REQUEST_FINISHED));
        VolleyQueue.getRequestQueue(host.get()).removeRequestEventListener(listener);
        // Leaves half a second for any late callback to run before checking the recreated host
        // shows no SDK.
        CommunityTestRule.runFor(500);
        assertFalse(Glink.isShowGlink(host.get()));
        // Drives the host to destroyed so it does not outlive the test.
        host.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeAReloadShowsTheMainBannerOnce() {
        Glink.startHome(community.activity);
        // Waits until the container exists once and its first banner has been added.
        until(() -> views(R.id.main_banner).size() == 1 && ((ViewGroup) views(R.id.main_banner).get(0)).getChildCount() == 1);
        ViewGroup mainBanner = (ViewGroup) views(R.id.main_banner).get(0);
        // Kept so the banner added by the reload can be told apart from it.
        View first = mainBanner.getChildAt(0);
        ((HomeFragment) GlinkSdk.getFragmentManagerFor(community.activity).findFragmentByTag(Tab.Type.HOME.fragmentTag)).loadData();
        // The last child differs from first once the reload's banner is in; a count of 1 then
        // means the old banner was replaced, not stacked.
        until(() -> mainBanner.getChildAt(mainBanner.getChildCount() - 1) != first);
        assertEquals(1, mainBanner.getChildCount());
    }
}
